/*
 * Reads and writes segmenter_partition rows, where each row records one run of a segmenter for one
 * base time, with its status, count, day and timing columns. Rows are created with a status and
 * base time. They are then found again by the pair (segmenter_id, base_time) to set the content
 * id, status, day, start time or finished time as the run moves on. Most methods go through
 * AbstractDao's query, insert and update. The Connection variants of insert and delete run on a
 * connection the caller supplies, so they take part in the caller's transaction. updateLastUpdate
 * and getAllSegmenterPartitionByUpdateTime work as a pair for picking up rows touched since a
 * given time.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.SegmenterPartitionBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.StringUtils;

import shaded.com.google.common.base.Joiner;

public class SegmenterPartitionDao extends AbstractDao {

    public static final String TABLE_NAME = "segmenter_partition";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_SEGMENTER_ID = "segmenter_id";

    public static final String COLUMN_DAY = "day";

    public static final String COLUMN_CONTENT_ID = "content_id";

    public static final String COLUMN_CRON_ID = "cron_id";

    public static final String COLUMN_STATUS = "status";

    public static final String COLUMN_COUNT = "count";

    public static final String COLUMN_FAIL_TIMES = "fail_times";

    public static final String COLUMN_BASE_TIME = "base_time";

    public static final String COLUMN_START_TIME = "start_time";

    public static final String COLUMN_FINISHED_TIME = "finished_time";

    /**
     * Formatter that renders a Date as text to the second in the JVM's default time zone.
     * getByIdAndBaseTime, updateStatusFinishedAndTime and getPartitionBySegmenterIdAndBaseTimeList
     * use it; the other methods bind Date objects directly.
     */
    public final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Inserts only segmenter_id, status, content_id, cron_id and base_time, so day, count and the
     * time columns are not set here. The ScalarHandler reads the first generated key, which is
     * returned as the new row id.
     */
    public Long addSegmenterPartition(final SegmenterPartitionBean segmenterPartitionBean) throws SQLException {
        String sql = SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_SEGMENTER_ID, COLUMN_STATUS, COLUMN_CONTENT_ID, COLUMN_CRON_ID, COLUMN_BASE_TIME);
        return insert(sql, new ScalarHandler<>(), segmenterPartitionBean.getSegmenterId(),
                segmenterPartitionBean.getStatus(), segmenterPartitionBean.getContentId(),
                segmenterPartitionBean.getCronId(), segmenterPartitionBean.getBaseTime());
    }

    /**
     * Same insert as the overload above, but run on the given connection through a QueryRunner
     * built without a DataSource, so the row joins whatever transaction the caller holds on that
     * connection. Committing and closing that connection stay with the caller.
     */
    public Long addSegmenterPartition(Connection connection, final SegmenterPartitionBean segmenterPartitionBean) throws SQLException {
        String sql = SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_SEGMENTER_ID, COLUMN_STATUS, COLUMN_CONTENT_ID, COLUMN_CRON_ID, COLUMN_BASE_TIME);
        QueryRunner queryRunner = new QueryRunner();
        java.util.Date baseTime = segmenterPartitionBean.getBaseTime();
        return queryRunner.insert(connection, sql, new ScalarHandler<>(), segmenterPartitionBean.getSegmenterId(),
                segmenterPartitionBean.getStatus(), segmenterPartitionBean.getContentId(),
                segmenterPartitionBean.getCronId(), baseTime);
    }

    /**
     * Sets status and content_id on every row matching the segmenter and base time. Parameters
     * bind in SET order first (status, contentId), then in WHERE order (segmenterId, baseTime).
     */
    public void updatePartitionContentId(int segmenterId, int contentId, java.util.Date baseTime, String status) throws SQLException {
        String sql = "UPDATE `" + TABLE_NAME + "` SET " + COLUMN_STATUS + "=?, " + COLUMN_CONTENT_ID + "=? WHERE " + COLUMN_SEGMENTER_ID + "=? AND " + COLUMN_BASE_TIME + "=?";
        update(sql, status, contentId, segmenterId, baseTime);
    }

    /**
     * Stamps start_time with the database clock rather than the JVM clock, for the run identified
     * by segmenter and base time.
     */
    public void updateStartTime(Integer segmenterId, java.util.Date baseTime) throws SQLException {
        update(String.format("UPDATE %s SET %s = now() WHERE %s = ? AND %s = ?", TABLE_NAME,
                SegmenterPartitionDao.COLUMN_START_TIME, COLUMN_SEGMENTER_ID, COLUMN_BASE_TIME),
                segmenterId, baseTime);
    }

    /**
     * Touches last_update on every partition of the segmenter, not on one base time, so the whole
     * set shows up in a later getAllSegmenterPartitionByUpdateTime call.
     */
    public void updateLastUpdate(Integer segmenterId) throws SQLException {
        update(String.format("UPDATE %s SET last_update = now() WHERE %s = ?", TABLE_NAME,
                COLUMN_SEGMENTER_ID),
                segmenterId);
    }

    public List<SegmenterPartitionBean> getAllSegmenterPartition(int segmenterId) throws SQLException {
        String sql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        sql += " WHERE `" + COLUMN_SEGMENTER_ID + "`=?";
        return query(sql, SqlUtil.createListResultHandler(SegmenterPartitionBean.class), segmenterId);
    }

    public List<SegmenterPartitionBean> getAllSegmenterPartitionBySegIdList(List<Integer> segIdList) throws SQLException {
        // An empty list would produce IN (), which SQL rejects, so the method returns an empty
        // list without querying.
        if (segIdList.isEmpty()) {
            return Collections.emptyList();
        }
        String sql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        // The ids are written into the SQL text joined by commas rather than bound, so [3, 7]
        // yields IN (3,7) and the query takes no parameters.
        sql += " WHERE `" + COLUMN_SEGMENTER_ID + "` IN (" + StringUtils.join(segIdList, ',') + ")";
        return query(sql, SqlUtil.createListResultHandler(SegmenterPartitionBean.class));
    }

    public List<SegmenterPartitionBean> getAllSegmenterPartitionByUpdateTime(Date maxUpdateTime, List<Integer> segmenterIdList) throws SQLException {
        if (segmenterIdList.isEmpty()) {
            return Collections.emptyList();
        }
        String sql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        // Only last_update is bound and the id list is inlined as in the method above. The result
        // holds only rows changed strictly after maxUpdateTime.
        sql += " WHERE `last_update` > ? AND `" + COLUMN_SEGMENTER_ID + "` " +
                "IN (" + StringUtils.join(segmenterIdList, ',') +")";
        return query(sql, SqlUtil.createListResultHandler(SegmenterPartitionBean.class), maxUpdateTime);
    }

    public SegmenterPartitionBean getByIdAndBaseTime(int segmenterId, java.util.Date baseTime) throws SQLException {
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", new String[]{COLUMN_SEGMENTER_ID, COLUMN_BASE_TIME});
        // baseTime is passed as text formatted through df rather than as a Date, so the match is
        // against the second-precision string.
        return query(sql, SqlUtil.createResultHandler(SegmenterPartitionBean.class), segmenterId, df.format(baseTime));
    }

    public List<SegmenterPartitionBean> getSegmenterPartitionLimited(Integer segmenterId, int limit) throws SQLException {
        String sql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        // With a null segmenterId, neither the WHERE nor the ORDER BY and LIMIT are appended, so
        // every row of the table is returned. Otherwise the newest limit rows by base_time come
        // back.
        if (null != segmenterId) {
            sql += " WHERE `" + COLUMN_SEGMENTER_ID + "` = " + segmenterId + " ORDER BY base_time DESC LIMIT " + limit;
        }
        return query(sql, SqlUtil.createListResultHandler(SegmenterPartitionBean.class));
    }

    public List<SegmenterPartitionBean> getAllSegmenterPartitionByIdAndDate(int segmenterId, String startTime, String endTime) throws SQLException {
        String sql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        // Both bounds are inclusive and are bound as the given strings, so the database must be
        // able to compare their format with base_time.
        sql += " WHERE `" + COLUMN_SEGMENTER_ID + "`=? AND " + COLUMN_BASE_TIME + " >=? AND " + COLUMN_BASE_TIME + " <=?";
        return query(sql, SqlUtil.createListResultHandler(SegmenterPartitionBean.class), segmenterId, startTime, endTime);
    }

    public SegmenterPartitionBean getSegmenterPartitionByIdAndDate(int segmenterId, java.util.Date dateTime) throws SQLException {
        String sql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        sql += " WHERE `" + COLUMN_SEGMENTER_ID + "`=? AND " + COLUMN_BASE_TIME + " =?";
        return query(sql, SqlUtil.createResultHandler(SegmenterPartitionBean.class), segmenterId, dateTime);
    }

    public List<SegmenterPartitionBean> getAllFailedPartition(int segmenterId) throws SQLException {
        String sql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        // The status literal failed is formatted into the SQL; only the segmenter id is bound.
        sql += String.format(" WHERE %s = ? AND `%s`='%s'", COLUMN_SEGMENTER_ID, COLUMN_STATUS, "failed");
        return query(sql, SqlUtil.createListResultHandler(SegmenterPartitionBean.class), segmenterId);
    }

    public void updateStatus(int segmenterId, java.util.Date baseTime, String status) throws SQLException {
        String sql = "UPDATE `" + TABLE_NAME + "` SET " + COLUMN_STATUS + "=? WHERE " + COLUMN_SEGMENTER_ID + "=? AND " + COLUMN_BASE_TIME + "=?";
        update(sql, status, segmenterId, baseTime);
    }

    /**
     * Unlike updateCountAndStatusToSuccessed, finished_time here comes from the JVM clock
     * formatted through df, not from the database's now().
     */
    public void updateStatusFinishedAndTime(int segmenterId, java.util.Date baseTime, String status) throws SQLException {
        String sql = "UPDATE `" + TABLE_NAME + "` SET " + COLUMN_STATUS + "=?, " + COLUMN_FINISHED_TIME + "=? WHERE " + COLUMN_SEGMENTER_ID + "=? AND " + COLUMN_BASE_TIME + "=?";
        update(sql, status, df.format(new java.util.Date()), segmenterId, baseTime);
    }

    public void updateCountAndStatusToSuccessed(Long count, int segmenterId, java.util.Date baseTime) throws SQLException {
        // Status is fixed to succeed and count is written into the SQL with %d, so only segmenter
        // id and base time are bound. A null count is rendered by String.format as the word null,
        // which stores NULL.
        String sql = String.format("UPDATE `%s` SET %s='%s', %s=%d, %s = now() WHERE %s=? AND %s=?",
                TABLE_NAME, COLUMN_STATUS, "succeed", COLUMN_COUNT, count,
                SegmenterPartitionDao.COLUMN_FINISHED_TIME, COLUMN_SEGMENTER_ID, COLUMN_BASE_TIME);
        update(sql, segmenterId, baseTime);
    }

    public void updatePartitionDay(int segmenterId, java.util.Date baseTime, Integer dayTime) throws SQLException {
        String sql = "UPDATE `" + TABLE_NAME + "` SET " + COLUMN_DAY + "=? WHERE " + COLUMN_SEGMENTER_ID + "=? AND " + COLUMN_BASE_TIME + "=?";
        update(sql,dayTime, segmenterId, baseTime);
    }

    public SegmenterPartitionBean getLastPartition(int segmenterId) throws SQLException {
        // Descending base_time order with LIMIT 1 selects the newest partition of the segmenter.
        String sql = "SELECT * FROM `" + TABLE_NAME + "` WHERE `" + COLUMN_SEGMENTER_ID + "`=? ORDER BY " + COLUMN_BASE_TIME + " DESC LIMIT 1";
        return query(sql, SqlUtil.createResultHandler(SegmenterPartitionBean.class), segmenterId);
    }

    public List<SegmenterPartitionBean> getPartitionByLimit(int segmenterId, int limit) throws SQLException {
        // Same ordering as getLastPartition but returns up to limit rows, with the id and limit
        // formatted into the SQL as integers.
        String sql = String.format("SELECT * FROM `%s` WHERE `%s`=%d ORDER BY %s DESC LIMIT %d", TABLE_NAME, COLUMN_SEGMENTER_ID, segmenterId, COLUMN_BASE_TIME, limit);
        return query(sql, SqlUtil.createListResultHandler(SegmenterPartitionBean.class));
    }

    public SegmenterPartitionBean getFirstPartition(int segmenterId) throws SQLException {
        // Ascending order with LIMIT 1 picks the partition with the earliest base_time.
        String sql = "SELECT * FROM `" + TABLE_NAME + "` WHERE `" + COLUMN_SEGMENTER_ID + "`=? ORDER BY " + COLUMN_BASE_TIME + " LIMIT 1";
        return query(sql, SqlUtil.createResultHandler(SegmenterPartitionBean.class), segmenterId);
    }

    public Integer getPartitionDay(int segmenterId, java.util.Date baseTime) throws SQLException {
        String sql = "SELECT day FROM `" + TABLE_NAME + "` WHERE `" + COLUMN_SEGMENTER_ID + "`=? AND `" + COLUMN_BASE_TIME + "`=?";
        // ScalarHandler returns the day column of the first matching row, or null when no row
        // matches.
        return query(sql, new ScalarHandler<>(), segmenterId, baseTime);
    }

    public void deletePartitionBySegmenterId(Connection connection, int segmenterId) throws SQLException {
        String sql = SqlUtil.getDeleteByColumnQuery(TABLE_NAME, COLUMN_SEGMENTER_ID);
        QueryRunner queryRunner = new QueryRunner();
        // Runs on the caller's connection, so the delete takes part in the caller's transaction
        // and the connection is left open.
        queryRunner.update(connection, sql, segmenterId);
    }

    public void deletePartitionBySegmenterIds(Connection connection, Set<Integer> segmenterIds) throws SQLException {
        // The helper receives only the set size to build its placeholders, and the ids then bind
        // in the set's iteration order. When it returns null, nothing is executed.
        String sql = SqlUtil.getDeleteInQuery(TABLE_NAME, COLUMN_SEGMENTER_ID, segmenterIds.size());
        if (sql != null) {
            QueryRunner queryRunner = new QueryRunner();
            queryRunner.update(connection, sql, segmenterIds.toArray());
        }
    }

    public List<SegmenterPartitionBean> getPartitionBySegmenterIdAndBaseTimeList(int segmenterId, List<java.util.Date> baseTimeList) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("SELECT * FROM %s WHERE %s=%d AND %s IN (", TABLE_NAME, COLUMN_SEGMENTER_ID, segmenterId, COLUMN_BASE_TIME));
        // Each date is formatted through df, wrapped in double quotes and joined with commas, so
        // two dates give IN ("a","b") in the SQL text and no values are bound.
        sb.append(Joiner.on(",").join(baseTimeList.stream().map(base -> "\"" + df.format(base) + "\"").collect(Collectors.toList()))).append(")");
        return query(sb.toString(), SqlUtil.createListResultHandler(SegmenterPartitionBean.class));
    }

    public SegmenterPartitionBean getLastSuccessPartition(int segmenterId, java.util.Date baseTime) throws SQLException {
        // Filters on segmenter, the status 'succeed' and the exact base_time. When several rows
        // match, the most recently finished one wins.
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", new String[]{COLUMN_SEGMENTER_ID, COLUMN_STATUS, COLUMN_BASE_TIME});
        sql += " ORDER BY finished_time DESC LIMIT 1";
        // The status is bound as succeed, the same literal that updateCountAndStatusToSuccessed
        // writes, so only rows finished through that method can match.
        return query(sql, SqlUtil.createResultHandler(SegmenterPartitionBean.class), segmenterId, "succeed", baseTime);
    }
}
