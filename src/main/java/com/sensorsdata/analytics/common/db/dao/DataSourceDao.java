/*
 * Stores per-project data source statistics and disabled-source rules in the meta database.
 * saveDataSourceCount writes one JSON row per project. Record counters are created lazily through
 * initRecordCount before updateCount adds to them, and getRecordCount reads them back keyed by
 * enum. Counter types are persisted by ordinal, so READ, SEND and WRITE are stored as 0, 1 and 2.
 * Disabled-source rows are read, added and deleted through the AbstractDao helpers and the SqlUtil
 * query builders.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.DataSourceDisabledBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.annotation.JsonInclude;
import shaded.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;
import shaded.com.fasterxml.jackson.databind.PropertyNamingStrategy;

public class DataSourceDao extends AbstractDao {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceDao.class);
    public static ObjectMapper CUSTOM_OBJECT_MAPPER = new ObjectMapper();

    static {
        // Properties holding their default value are left out of the JSON, so a count of 0 or a
        // null field does not appear in the stored content.
        CUSTOM_OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        // Java camelCase property names are written as lower_case_with_underscores keys.
        CUSTOM_OBJECT_MAPPER.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        // Unknown keys are ignored on reading, so stored JSON with extra fields still
        // deserializes.
        CUSTOM_OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Writes one data_source_count row per map key: the key is the project id and the value is
     * serialized to JSON. from_time is the caller's startTime, and to_time is taken fresh for each
     * row as the loop runs.
     */
    public void saveDataSourceCount(String instance, Date startTime, Map<Integer, ? extends Map<String, ?>> dataSourceCountMap) throws SQLException, JsonProcessingException {
        Connection metaConnection = null;
        try {
            QueryRunner queryRunner = new QueryRunner();
            metaConnection = MetaConnectionPool.getConnection();
            // All inserts share this one connection with auto-commit off, so a SQLException rolls
            // back the rows already inserted in this call before it is logged and rethrown.
            metaConnection.setAutoCommit(false);
            for (Map.Entry<Integer, ? extends Map<String, ?>> entry : dataSourceCountMap.entrySet()) {
                queryRunner.update(metaConnection, "INSERT INTO `data_source_count` (`instance`, `from_time`, `to_time`, `content`, `project_id`) VALUES (?, ?, ?, ?, ?)",
                        instance, startTime, new Date(), CUSTOM_OBJECT_MAPPER.writeValueAsString(entry.getValue()), entry.getKey());
            }
        } catch (SQLException e) {
            if (metaConnection != null) {
                metaConnection.rollback();
            }
            logger.warn("save data source count with exception", e);
            throw e;
        } finally {
            if (metaConnection != null) {
                // Auto-commit is restored before the connection is closed, on both the success and
                // the failure path.
                metaConnection.setAutoCommit(true);
                DbUtils.closeQuietly(metaConnection);
            }
        }
    }

    /**
     * Stored by ordinal(), so reordering or inserting constants changes which existing rows each
     * type reads and writes.
     */
    public enum RecordCountType {
        READ, SEND, WRITE
    }

    /**
     * Holds the (project, type) pairs this instance has already passed through initRecordCount, so
     * later updates skip that insert check.
     */
    private Set<Pair<Integer, RecordCountType>> recordCountInitSet = ConcurrentHashMap.newKeySet();

    public void updateCount(int projectId, RecordCountType type, long count) throws SQLException {
        // The UPDATE below only changes an existing row, so the row is created first. For example,
        // the first updateCount(5, SEND, 10) inserts the (5, 1) row and then adds 10; later calls
        // for that pair go straight to the UPDATE.
        if (!recordCountInitSet.contains(Pair.of(projectId, type))) {
            initRecordCount(projectId, type);
            recordCountInitSet.add(Pair.of(projectId, type));
        }
        String sql = "UPDATE `record_count` SET `count` = `count` + ?, `update_time` = CURRENT_TIMESTAMP WHERE `project_id` = ? AND `type` = ?";
        update(sql, count, projectId, type.ordinal());
    }

    public void initRecordCount(int projectId, RecordCountType type) throws SQLException {
        // The INSERT ... SELECT ... WHERE NOT EXISTS adds a row only when no row with this
        // project_id and type exists, so repeated calls leave one row. count and update_time are
        // left to the table's defaults.
        String sql = "INSERT INTO record_count (`project_id`, `type`) SELECT * FROM (SELECT ? AS `project_id`, ? AS `type`) AS tmp " +
                "WHERE NOT EXISTS (SELECT `id` FROM `record_count` WHERE `project_id` = ? AND `type` = ?) LIMIT 1";
        update(sql, projectId, type.ordinal(), projectId, type.ordinal());
    }

    public Map<RecordCountType, Pair<Date, Long>> getRecordCount(int projectId) throws SQLException {
        String sql = "SELECT `type`, `count`, `update_time` FROM `record_count` WHERE `project_id` = ?";
        List<Map<String, Object>> dbResult = query(sql, projectId);
        Map<RecordCountType, Pair<Date, Long>> result = new HashMap<>();
        for (Map<String, Object> entry : dbResult) {
            // The type column is cast to Integer and used as an index into values(), so 2 gives
            // WRITE. count must come back as a Long and update_time as a Date, or the casts throw.
            result.put(RecordCountType.values()[(Integer) entry.get("type")],
                    Pair.of((Date) entry.get("update_time"), (Long) entry.get("count")));
        }
        return result;
    }

    public List<DataSourceDisabledBean> getDataSourceDisabledByProjectId(int projectId) throws SQLException {
        String sql = SqlUtil.getSelectQuery("data_source_disabled", "AND", "project_id");
        return query(sql, SqlUtil.createListResultHandler(DataSourceDisabledBean.class), projectId);
    }

    public List<DataSourceDisabledBean> getDataSourceDisabled() throws SQLException {
        String sql = SqlUtil.getSelectAllQuery("data_source_disabled");
        return query(sql, SqlUtil.createListResultHandler(DataSourceDisabledBean.class));
    }

    public Long addDataSourceDisabled(DataSourceDisabledBean bean) throws SQLException {
        String sql = "INSERT INTO `data_source_disabled` (`project_id`, `event`, `lib`, `lib_version`, `app_version`, `lib_method`, `lib_detail`) VALUES (?, ?, ?, ?, ?, ?, ?)";
        return insert(sql,
                bean.getProjectId(),
                bean.getEvent(),
                bean.getLib(), bean.getLibVersion(), bean.getAppVersion(),
                bean.getLibMethod(), bean.getLibDetail()
        );
    }

    /**
     * The generated delete filters on both id and project_id, so an id belonging to another
     * project deletes nothing.
     */
    public void deleteDataSourceDisabled(int id, int projectId) throws SQLException {
        String sql = SqlUtil.getDeleteByColumnQuery("data_source_disabled", "id", "project_id");
        update(sql, id, projectId);
    }
}
