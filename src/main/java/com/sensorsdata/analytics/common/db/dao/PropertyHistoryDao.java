/*
 * Reads and appends rows of property_history, the per-property log of data type and load changes,
 * through the inherited helpers or, for one lookup, a Connection the caller supplies. Rows link to
 * property_define by property_define_id. Per-property and per-project history reads order by
 * update_time. The latest-row read and the incremental read use id instead, so a caller can fetch
 * the newest id and later ask for everything added after it.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyHistoryBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;

public class PropertyHistoryDao extends AbstractDao {
    public static final String TABLE_NAME = "property_history";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PROPERTY_DEFINE_ID = "property_define_id";
    public static final String COLUMN_PROJECT_ID = "project_id";
    public static final String COLUMN_TABLE_TYPE = "table_type";
    public static final String COLUMN_NEW_DATA_TYPE = "new_data_type";
    public static final String COLUMN_NEW_IS_LOAD = "new_is_load";
    public static final String COLUMN_ONLY_NEW_TYPE_ACTIVE = "only_new_type_active";
    public static final String COLUMN_REASON = "reason";
    public static final String COLUMN_CLIENT_LABEL = "client_label";
    public static final String COLUMN_UPDATE_TIME = "update_time";

    public List<PropertyHistoryBean> getAll() throws SQLException {
        return query("SELECT * FROM property_history", SqlUtil.createListResultHandler(PropertyHistoryBean.class));
    }

    public int deletePropertyHistoryByPropertyDefineId(int id) throws SQLException {
        return update("DELETE FROM property_history WHERE property_define_id = ?", id);
    }

    /**
     * Returns rows oldest first, because ORDER BY update_time defaults to ascending.
     */
    public List<PropertyHistoryBean> getHistoryByPropertyDefineId(int id) throws SQLException {
        return query("SELECT * FROM property_history WHERE property_define_id= ? ORDER BY update_time", SqlUtil.createListResultHandler(PropertyHistoryBean.class), id);
    }

    public PropertyHistoryBean getLatestHistoryByProjectAndTableType(int projectId, int tableType) throws SQLException {
        return getLatestHistoryByProjectAndTableType(null, projectId, tableType);
    }

    /**
     * Fetches a list capped at one row and takes its first element, returning null when the
     * project and table type have no history. A non-null conn runs the read on the caller's
     * connection, which the caller still owns.
     */
    public PropertyHistoryBean getLatestHistoryByProjectAndTableType(Connection conn, int projectId, int tableType) throws SQLException {
        String sql = "SELECT * FROM property_history WHERE project_id= ? AND table_type = ? ORDER BY update_time DESC LIMIT 1";
        List<PropertyHistoryBean> result;
        if (null == conn) {
            result = query(sql, SqlUtil.createListResultHandler(PropertyHistoryBean.class), projectId, tableType);
        } else {
            result = new QueryRunner().query(conn, sql, SqlUtil.createListResultHandler(PropertyHistoryBean.class), projectId, tableType);
        }
        if (result.size() == 0) {
            return null;
        }

        return result.get(0);
    }

    /**
     * Copies id, project, table type, data type and load flag from the bean, so the bean must
     * carry the id of an existing definition; onlyNewTypeActive is stored as 1 or 0.
     */
    public Long addHistoryByNewDefine(PropertyBean propertyBean, boolean onlyNewTypeActive, String reason, String clientLabel) throws SQLException {
        return insert(SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_PROPERTY_DEFINE_ID, COLUMN_PROJECT_ID, COLUMN_TABLE_TYPE, COLUMN_NEW_DATA_TYPE, COLUMN_NEW_IS_LOAD, COLUMN_ONLY_NEW_TYPE_ACTIVE, COLUMN_REASON, COLUMN_CLIENT_LABEL),
                propertyBean.getId(), propertyBean.getProjectId(), propertyBean.getTableType(), propertyBean.getDataType(), propertyBean.isLoad(), onlyNewTypeActive ? 1 : 0, reason, clientLabel);
    }

    /**
     * count caps the rows returned: with desc true and count 5 it gives the five newest changes,
     * newest first, and with desc false the five oldest, oldest first.
     */
    public List<PropertyHistoryBean> showHistory(int propertyId, int count, boolean desc) throws SQLException {
        String sql = "select * from property_history where property_define_id = ? order by update_time ";
        if (desc) {
            sql += "desc limit ?";
        } else {
            sql += "asc limit ?";
        }
        return query(sql, SqlUtil.createListResultHandler(PropertyHistoryBean.class), propertyId, count);
    }

    public PropertyHistoryBean getLatestPropertyHistory() throws SQLException {
        return query("SELECT * FROM property_history ORDER BY id DESC LIMIT 1", SqlUtil.createResultHandler(PropertyHistoryBean.class));
    }

    /**
     * Returns history rows with id above sinceId, joined to their definitions. The left join keeps
     * rows whose definition is gone, with null name, type and project columns.
     */
    public List<Map<String, Object>> getNewPropertyHistory(int sinceId) throws SQLException {
        return query("SELECT property_history.id, property_define.table_type, property_define.name, property_define.project_id, property_define.data_type FROM property_history LEFT JOIN property_define ON property_history.property_define_id = property_define.id WHERE property_history.id > ?",
                sinceId);
    }
}
