/*
 * Keeps per-SDK configuration JSON in vtrack_config, keyed by the lib column. Each change is a new
 * inserted row, and the row with the highest id counts as current. getLatestConfig reads that
 * newest row; when none exists, it seeds a default through initConfig and addConfig, then reads
 * again. combineConfig takes the newest iOS and Android configs, forces both disable flags to
 * false, and appends the results as new rows.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.db.bean.VtrackConfigBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.io.IOException;
import java.sql.SQLException;

import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

public class VtrackConfigDao extends AbstractDao {
    public static final String WEB_NAME = "Web";
    public static final String IOS_NAME = "iOS";
    public static final String ANDROID_NAME = "Android";
    public static final String TABLE_NAME = "vtrack_config";
    public static final String COLUMN_LIB = "lib";
    public static final String COLUMN_CONFIG = "config";

    public VtrackConfigBean getLatestConfig(String lib) throws SQLException {
        String select = SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_LIB);
        // The lib argument is bound to the select built on the lib column, and ordering by id
        // descending with limit 1 picks the most recently inserted row.
        final String sql = select + " ORDER BY id DESC LIMIT 1";

        VtrackConfigBean vtrackConfigBean = query(sql, SqlUtil.createResultHandler(VtrackConfigBean.class), lib);

        // A missing config is created lazily. After seeding, the same query runs again, so the
        // caller receives the stored row rather than a hand-built bean.
        if (vtrackConfigBean == null) {
            initConfig(lib);
            vtrackConfigBean = query(sql, SqlUtil.createResultHandler(VtrackConfigBean.class), lib);
        }
        return vtrackConfigBean;
    }


    public void initConfig(String lib) throws SQLException {
        // Any lib other than Web, including null, gets both flags set to false, while Web gets an
        // empty JSON object.
        String config = "{\"disableSDK\":false,\"disableDebugMode\":false}";

        if (WEB_NAME.equals(lib)) {
            config = "{}";

        }

        addConfig(lib, config);
    }

    public void combineConfig() throws SQLException, IOException {
        // Web is not in this list, so its config is left untouched.
        String[] libs = {IOS_NAME, ANDROID_NAME};

        for (String lib : libs) {
            String select = SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_LIB);
            final String selectSql = select + " ORDER BY id DESC LIMIT 1";

            VtrackConfigBean vtrackConfigBean = query(selectSql, SqlUtil.createResultHandler(VtrackConfigBean.class), lib);
            if (vtrackConfigBean == null) {
                continue;
            }

            // The stored config must parse as a JSON object, or the cast fails. put overwrites
            // existing flag values and adds missing ones, and all other keys are kept.
            ObjectNode objectNode = (ObjectNode) Constants.DEFAULT_OBJECT_MAPPER.readTree(vtrackConfigBean.getConfig());
            objectNode.put("disableSDK", false);
            objectNode.put("disableDebugMode", false);

            String insertSql = SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_CONFIG, COLUMN_LIB);

            // A new row is appended rather than the old one updated, so it becomes the latest for
            // that lib.
            insert(insertSql, Constants.DEFAULT_OBJECT_MAPPER.writeValueAsBytes(objectNode), lib);
        }
    }

    public void addConfig(String lib, String config) throws SQLException {
        String sql = SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_CONFIG, COLUMN_LIB);
        insert(sql, config, lib);
    }

}
