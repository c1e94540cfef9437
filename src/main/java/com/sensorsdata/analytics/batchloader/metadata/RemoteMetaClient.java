/*
 * Runs SQL against the metadata database, opening a new JDBC connection for each statement to the
 * master URL from MetaConfigInfo. It records migration progress in a migration_record table, with
 * one row per project and day holding a row count, and it reads physical table names for a logical
 * table.
 */
package com.sensorsdata.analytics.batchloader.metadata;

import com.sensorsdata.analytics.common.config.MetaConfigInfo;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteMetaClient {

    private static final Logger logger = LoggerFactory.getLogger(RemoteMetaClient.class);

    private String jdbcUrl;
    private String user;
    private String password;

    public RemoteMetaClient(MetaConfigInfo metaConfigInfo) {
        // The master index picks which URL in the list is used; the other URLs are never
        // contacted.
        jdbcUrl = metaConfigInfo.getJdbcUrlList().get(metaConfigInfo.getMasterIndex());
        user = metaConfigInfo.getUser();
        password = metaConfigInfo.getPassword();
    }

    /**
     * Like the query and insert helpers below, this opens a connection, runs the statement through
     * QueryRunner, logs and rethrows any SQLException, and closes the connection in finally.
     */
    private int executeUpdate(String sql, Object ... params) throws SQLException{
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(jdbcUrl, user, password);
            return new QueryRunner().update(conn, sql, params);
        } catch (SQLException sqlException) {
            logger.error("run update sql failed: {}", sql, sqlException);
            throw sqlException;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    private List<Map<String, Object>> executeQuery(String sql, Object ... params) throws SQLException {
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(jdbcUrl, user, password);
            return new QueryRunner().query(conn, sql, new MapListHandler(), params);
        } catch (SQLException sqlException) {
            logger.error("run query sql failed: {}", sql, sqlException);
            throw sqlException;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    private Long executeInsert(String sql, Object ... params) throws SQLException{
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(jdbcUrl, user, password);
            // ScalarHandler returns the first generated key reported by the driver; its runtime
            // type depends on the driver.
            return new QueryRunner().insert(conn, sql, new ScalarHandler<>(), params);
        } catch (SQLException sqlException) {
            logger.error("run insert sql failed: {}", sql, sqlException);
            throw sqlException;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * The unique key on (project_id, day) makes a second record for the same project and day fail
     * when inserted.
     */
    public void createRecoverTableIfNotExist() throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS `migration_record` (" +
                "`id` int(11) NOT NULL AUTO_INCREMENT," +
                "`project_id` int(11) NOT NULL," +
                "`day` int(11) NOT NULL," +
                "`row_count` bigint(20) NOT NULL DEFAULT '0'," +
                "PRIMARY KEY (`id`)," +
                "UNIQUE KEY `union_project_date` (`project_id`, `day`)" +
                ")";
        executeUpdate(sql);
    }

    /**
     * Inserts the record, then reads its id back with a second query; the key returned by
     * executeInsert is not used. Returns null if the select finds no row, and a duplicate
     * (project, day) makes the insert throw SQLException.
     */
    public Integer insertDoneDay(int projectId, int day, long rowCount) throws SQLException {
        String sql = "insert into `migration_record` (`project_id`, `day`, `row_count`) values (?, ?, ?)";
        executeInsert(sql, projectId, day, rowCount);
        String sql2 = "select id from migration_record where project_id=? and day=?";
        return executeQuery(sql2, projectId, day).stream().findFirst().map(row -> (Integer)row.get("id")).orElse(null);
    }

    /**
     * Maps each recorded day to its row count; the Long cast relies on BIGINT columns being
     * returned as Long.
     */
    public Map<Integer, Long> getDayMapByProjectId(int projectId) throws SQLException {
        String sql = "select day,row_count from migration_record where project_id=?";
        List<Map<String, Object>> rows = executeQuery(sql, projectId);
        Map<Integer, Long> dayRowCountMap = new HashMap<>();
        for (Map<String, Object> row : rows) {
            dayRowCountMap.put((Integer)row.get("day"), (Long)row.get("row_count"));
        }
        return dayRowCountMap;
    }

    /**
     * Expects at least one row: with none, get(0) throws IndexOutOfBoundsException, and with
     * several, only the first row is used.
     */
    public PhysicalTableBean getPhysicalTableByLogicalTableId(int logicalTableId) throws SQLException {
        String sql = "select table_name, kudu_table_name from physical_table_define where logical_table_id=?";
        List<Map<String, Object>> rows = executeQuery(sql, logicalTableId);
        PhysicalTableBean bean = new PhysicalTableBean();
        bean.setTableName((String)rows.get(0).get("table_name"));
        bean.setKuduTableName((String)rows.get(0).get("kudu_table_name"));
        return bean;
    }
}
