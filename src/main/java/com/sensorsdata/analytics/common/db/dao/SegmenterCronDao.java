/*
 * Reads and writes rows of the segmenter_cron table, which stores a scheduler cron expression and,
 * optionally, a scheduler job id for each row. Rows can be created with only the cron and have
 * scheduler_job_id filled in later by updateSegmenterCronJobId. They can be found by id, by cron
 * text or by job id. As with the other DAOs, the plain methods use the inherited helpers, and the
 * Connection overload uses a QueryRunner on the caller's connection.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.SegmenterCronBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: segmenter_cron table operations
 */
public class SegmenterCronDao extends AbstractDao {
    public static final String TABLE_NAME = "segmenter_cron";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SCHEDULER_CRON = "scheduler_cron";
    public static final String COLUMN_SCHEDULER_JOB_ID = "scheduler_job_id";
    public static final String COLUMN_CREATE_TIME = "create_time";
    public static final String COLUMN_UPDATE_TIME = "update_time";

    /**
     * add schedulerCronBean info
     */
    public Long addSegmenterSchedulerCron(SegmenterCronBean cronBean) throws SQLException {
        // Inserts only scheduler_cron and leaves scheduler_job_id to a later
        // updateSegmenterCronJobId call.
        String insertQuery =
                SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_SCHEDULER_CRON);
        return insert(
                insertQuery, cronBean.getSchedulerCron());
    }

    /**
     * add schedulerCronBean info
     */
    public Long addSegmenterCron(SegmenterCronBean cronBean) throws SQLException {
        // Writes both the cron and the job id in one statement. The value order matches the column
        // order given to getInsertQuery.
        String insertQuery =
                SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_SCHEDULER_CRON, COLUMN_SCHEDULER_JOB_ID);
        return insert(
                insertQuery, cronBean.getSchedulerCron(), cronBean.getSchedulerJobId());
    }
    /**
     * add schedulerCronBean info
     */
    public Long addSegmenterCron(Connection conn, SegmenterCronBean cronBean) throws SQLException {
        // This overload writes only scheduler_cron, like addSegmenterSchedulerCron, and not the
        // two columns that the other addSegmenterCron writes.
        String insertQuery = SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_SCHEDULER_CRON);
        QueryRunner queryRunner = new QueryRunner();

        // ScalarHandler<Long> takes the generated key of the inserted row as the returned id.
        return queryRunner.insert(conn, insertQuery, new ScalarHandler<Long>(), new Object[]{
                cronBean.getSchedulerCron()
        });
    }

    /**
     * get one SegmenterCronBean by cron id
     */
    public SegmenterCronBean getCronById(int id) throws SQLException {
        String querySql = SqlUtil
                .getSelectQuery(TABLE_NAME, "AND", COLUMN_ID);
        return query(querySql, SqlUtil.createResultHandler(SegmenterCronBean.class), id);
    }

    /**
     * get all SegmenterCronBeans
     */
    public List<SegmenterCronBean> getAllSchedulerCron(Set<Integer> cronIdSet) throws SQLException {
        String searchSql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        // A null or empty set adds no WHERE clause, so every cron row comes back. For example, {2,
        // 5} appends " WHERE id IN (2,5)".
        if (CollectionUtils.isNotEmpty(cronIdSet)) {
            // A null or empty set adds no WHERE clause and returns every cron row. For example, {2, 5}
            // appends " WHERE id IN (2,5)".
            searchSql += " WHERE id IN (" + StringUtils.join(cronIdSet, ',') + ")";
        }
        return query(searchSql, SqlUtil.createListResultHandler(SegmenterCronBean.class));
    }

    /**
     * update scheduler_job_id in cron table
     */
    public void updateSegmenterCronJobId(SegmenterCronBean cronBean) throws SQLException {
        String updateByIdQuery = SqlUtil
                .getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_SCHEDULER_JOB_ID);
        // Only scheduler_job_id is changed. The value comes first and the id last, to match the
        // SET-then-WHERE order of the built query.
        update(updateByIdQuery, cronBean.getSchedulerJobId(), cronBean.getId());
    }

    /**
     * update scheduler_cron in cron table
     */
    public void updateSegmenterCron(SegmenterCronBean schedulerCronBean) throws SQLException {
        // Only scheduler_cron is changed, and scheduler_job_id keeps its value.
        String updateByIdQuery = SqlUtil
                .getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_SCHEDULER_CRON);
        update(updateByIdQuery, schedulerCronBean.getSchedulerCron(), schedulerCronBean.getId());
    }

    /**
     * get SchedulerCronBean by id
     */
    public List<SegmenterCronBean> getSchedulerCronById(int id) throws SQLException {
        // Uses the same id filter as getCronById, but with a list handler, so the matches come
        // back as a list rather than a single bean.
        String querySql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_ID);
        return query(querySql, SqlUtil.createListResultHandler(SegmenterCronBean.class), id);
    }

    /**
     * get SegmenterCronBean by scheduler_cron
     */
    public SegmenterCronBean getByCron(String cron) throws SQLException {
        // Built with String.format rather than SqlUtil. The cron text is bound as a parameter and
        // compared exactly, so the same schedule with different spacing does not match.
        String sql = String.format("SELECT * FROM `%s` WHERE `%s` = ?", TABLE_NAME, SegmenterCronDao.COLUMN_SCHEDULER_CRON);
        return query(sql, SqlUtil.createResultHandler(SegmenterCronBean.class), cron);
    }

    /**
     * get SegmenterCronBean by scheduler_job_id
     */
    public SegmenterCronBean getBySchedulerJobId(int schedulerJobId) throws SQLException {
        // Finds the cron row from the scheduler job id. This is the reverse of what
        // updateSegmenterCronJobId stores.
        String querySql = SqlUtil
                .getSelectQuery(TABLE_NAME, "AND", COLUMN_SCHEDULER_JOB_ID);
        return query(querySql, SqlUtil.createResultHandler(SegmenterCronBean.class), schedulerJobId);
    }

}
