/*
 * Reads and writes rows of the segmenter table. Each row belongs to a project and points to a
 * segmenter_cron row through cron_id and to a segmenter_content row through content_id. Writes use
 * the inherited helpers, or a QueryRunner on a caller-supplied connection for insert, full update
 * and delete. Lookups cover id, name, project, cron, update time and id pages.
 * getSegmenterBySchedulerJobId resolves a scheduler job to its cron row first and then to the
 * segmenters on that cron. Run-state changes flip the running column between '0' and '1'. One
 * method drops the profile_segmentation table.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.SegmenterBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: segmenter table operations
 */

public class SegmenterDao extends AbstractDao{
    /**
     * Used only by getSegmenterBySchedulerJobId to log when no cron row matches.
     */
    private static final Logger logger = LoggerFactory.getLogger(SegmenterDao.class);

    public static final String TABLE_NAME = "segmenter";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CNAME = "cname";
    public static final String COLUMN_TYPE = "type";
    /**
     * Despite its name, this constant maps to the running column, and it is paired with getRunning
     * in both the inserts and the update.
     */
    public static final String COLUMN_STATUS = "running";
    public static final String COLUMN_PROJECT_ID = "project_id";
    public static final String COLUMN_CRON_ID = "cron_id";
    public static final String COLUMN_CONTENT_ID = "content_id";
    public static final String COLUMN_DEFAULT_VALUE = "default_value";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_CREATE_TIME = "create_time";
    public static final String COLUMN_UPDATE_TIME = "update_time";

    /**
     * add Segmenter
     */
    public Long addSegmenter(SegmenterBean segmenterBean) throws SQLException {
        // Lists nine columns, and the values below follow the same order. create_time and
        // update_time are not listed, so they get whatever the table supplies.
        String insertQuery = SqlUtil
                .getInsertQuery(TABLE_NAME, COLUMN_NAME, COLUMN_CNAME, COLUMN_TYPE, COLUMN_STATUS, COLUMN_PROJECT_ID,
                        COLUMN_CRON_ID, COLUMN_CONTENT_ID, COLUMN_DEFAULT_VALUE, COLUMN_USER_ID);
        return insert(
                insertQuery,segmenterBean.getName(),segmenterBean.getCname(),segmenterBean.getType(),segmenterBean.getRunning(),
                segmenterBean.getProjectId(),segmenterBean.getCronId(),segmenterBean.getContentId(),segmenterBean.getDefaultValue(),
                segmenterBean.getUserId()
        );
    }

    /**
     * add Segmenter
     */
    public Long addSegmenter(Connection conn, SegmenterBean segmenterBean) throws SQLException {
        // Same column list and value order as the plain addSegmenter, but it runs on the caller's
        // connection and returns the generated key via ScalarHandler<Long>.
        String insertQuery = SqlUtil
                .getInsertQuery(TABLE_NAME, COLUMN_NAME, COLUMN_CNAME, COLUMN_TYPE, COLUMN_STATUS, COLUMN_PROJECT_ID,
                        COLUMN_CRON_ID, COLUMN_CONTENT_ID, COLUMN_DEFAULT_VALUE, COLUMN_USER_ID);
        QueryRunner queryRunner = new QueryRunner();
        return queryRunner.insert(conn, insertQuery, new ScalarHandler<Long>(), new Object[]{
                segmenterBean.getName(),segmenterBean.getCname(),segmenterBean.getType(), segmenterBean.getRunning(),
                segmenterBean.getProjectId(),segmenterBean.getCronId(),segmenterBean.getContentId(),segmenterBean.getDefaultValue(),
                segmenterBean.getUserId()
        });
    }

    /**
     * get SegmenterBean in assigned status
     */
    public SegmenterBean getSegmenterBeanInAssignedStatus(int segmenterId) throws SQLException {
        // Returns the row only when its status is one of the listed values or matches rlike
        // 'failed.*'. Because that MySQL regex is unanchored, it matches any status containing
        // "failed".
        String querySql = String.format(
                "SELECT * FROM `%s` WHERE id=? and (status in ('new ', 'finish', 'failed') or status rlike 'failed.*')",
                TABLE_NAME);
        return query(querySql, SqlUtil.createResultHandler(SegmenterBean.class), segmenterId);
    }

    public SegmenterBean getSegmenterBeanById(int segmenterId) throws SQLException {
        // Fetches by id with no status condition, unlike getSegmenterBeanInAssignedStatus.
        String querySql = String.format("SELECT * FROM `%s` WHERE id=?", TABLE_NAME);
        return query(querySql, SqlUtil.createResultHandler(SegmenterBean.class), segmenterId);
    }

    /**
     * get segmenterBean by segmenterName
     */
    public SegmenterBean getSegmenterBeanByName(String segmenterName) throws SQLException {
        // Matches on name alone across all projects. getSegmenterBeanByProjectIdAndName limits the
        // match to one project.
        String querySql = String.format("SELECT * FROM `%s` WHERE name=?", TABLE_NAME);
        return query(querySql, SqlUtil.createResultHandler(SegmenterBean.class), segmenterName);
    }

    /**
     * get segmenterBean by projectId and segmenterName
     */
    public SegmenterBean getSegmenterBeanByProjectIdAndName(Integer projectId, String segmenterName) throws SQLException {
        String querySql = String.format("SELECT * FROM `%s` WHERE project_id=? AND name=?", TABLE_NAME);
        // Values bind in the order project_id then name, to match the WHERE clause.
        return query(querySql, SqlUtil.createResultHandler(SegmenterBean.class), projectId,segmenterName);
    }

    /**
     * update segmenter cname
     */
    public void updateSegmenterCname(String cname, int id) throws SQLException {
        // Changes only the cname column of the row with the given id.
        String updateSql = "UPDATE `" + TABLE_NAME + "` SET cname = ? WHERE id = ?";
        update(updateSql, cname, id);
    }


    public int updateStatusTostop(int id) throws SQLException {
        // Stops the segmenter by setting running to '0'. It returns the int from the inherited
        // update, so callers can check how many rows changed.
        String updateSql = "UPDATE `" + TABLE_NAME + "` SET running = '0' WHERE id =?";
        return this.update(updateSql, id);
    }

    public int updateStatusToRunning(int id) throws SQLException {
        // Counterpart of updateStatusTostop, setting running to '1'.
        String updateSql = "UPDATE `" + TABLE_NAME + "` SET running='1' WHERE id=? ";
        return this.update(updateSql, id);
    }

    /**
     * update segmenter by id
     */
    public void updateSegmenterBean(Connection conn, SegmenterBean segmenterBean) throws SQLException {
        // id is the key column and is bound last. project_id and user_id are not in the SET list,
        // so an update never moves a segmenter to another project or owner.
        String updateByIdQuery = SqlUtil
                .getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_NAME, COLUMN_CNAME, COLUMN_TYPE, COLUMN_STATUS, COLUMN_CRON_ID, COLUMN_CONTENT_ID,
                        COLUMN_DEFAULT_VALUE);

        QueryRunner queryRunner = new QueryRunner();
        // The values follow the column order passed to getUpdateByIdQuery: name, cname, type,
        // running, cron_id, content_id, default_value, then id.
        queryRunner.update(conn, updateByIdQuery,
                segmenterBean.getName(), segmenterBean.getCname(), segmenterBean.getType(), segmenterBean.getRunning(),
                segmenterBean.getCronId(), segmenterBean.getContentId(), segmenterBean.getDefaultValue(),
                segmenterBean.getId());
    }

    /**
     * delete segmenter
     */
    public void deleteSegmenter(Connection conn, int segmenterId) throws SQLException {
        // Removes only the segmenter row. The segmenter_cron and segmenter_content rows it points
        // to are not touched here.
        String deleteByColumnQuery = SqlUtil.getDeleteByColumnQuery(TABLE_NAME, COLUMN_ID);
        QueryRunner queryRunner = new QueryRunner();
        queryRunner.update(conn, deleteByColumnQuery, segmenterId);
    }

    /**
     * get segmenters by projectId
     */
    public List<SegmenterBean> getAllSegmenterByProjectId(int projectId) throws SQLException {
        String searchSql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_PROJECT_ID);
        return query(searchSql, SqlUtil.createListResultHandler(SegmenterBean.class), projectId);
    }

    /**
     * get segmenters by projectId and limit
     */
    public List<SegmenterBean> getAPartOfSegmenterByProjectIdAndLimit(int projectId, int startSegmenterId, int limit)
            throws SQLException {
        // Pages through a project by id: start is inclusive and rows are ordered by id. With ids
        // 5, 8, 9, 12, a limit of 2 and a start of 0, the result is 5 and 8. The next call uses
        // the last id plus 1 (9) and gets 9 and 12.
        String searchSql =
                "SELECT * FROM `" + TABLE_NAME + "` where `project_id` = ? and `id` >= ? " + "order by `id` limit ?";
        return query(searchSql, SqlUtil.createListResultHandler(SegmenterBean.class), projectId, startSegmenterId,
                limit);
    }


    public List<SegmenterBean> getAllSegmenter(Set<Integer> projectIds) throws SQLException {
        String searchSql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        // A null or empty set adds no filter, so segmenters of every project are returned. For
        // example, {1, 4} appends " WHERE project_id IN (1,4)".
        if (CollectionUtils.isNotEmpty(projectIds)) {
            searchSql += " WHERE project_id IN (" + StringUtils.join(projectIds, ',') + ")";
        }
        return query(searchSql, SqlUtil.createListResultHandler(SegmenterBean.class));
    }

    /**
     * get all segmenters by update_time
     * UPDATE_TIME > ?
     * project_id in (projectId)
     */
    public List<SegmenterBean> getAllSegmenterByUpdateTime(Date updateTime, Set<Integer> projectIdList) throws SQLException {
        // An empty project set returns an empty list without querying, so no empty IN () is ever
        // built.
        if(projectIdList.isEmpty()){
            return new ArrayList<>();
        }
        // Project ids are joined into the SQL text, and only updateTime is bound. The comparison
        // is strict, so rows updated exactly at updateTime are excluded.
        String querySql = String
                .format("SELECT * FROM %s WHERE update_time > ? AND project_id IN (%s)", TABLE_NAME,
                        StringUtils.join(projectIdList, ','));
        return query(querySql, SqlUtil.createListResultHandler(SegmenterBean.class), updateTime);
    }

    /**
     * get segmenters by ID
     */
    public List<SegmenterBean> getAllSegmenterBySegmenterIdSet(Set<Long> segmenterIdSet) throws SQLException {

        String searchSql = SqlUtil.getSelectAllQuery(TABLE_NAME);

        // A null or empty set returns every segmenter row rather than none.
        if (CollectionUtils.isNotEmpty(segmenterIdSet)) {
            searchSql += " WHERE id IN (" + StringUtils.join(segmenterIdSet, ',') + ")";
        }
        return query(searchSql, SqlUtil.createListResultHandler(SegmenterBean.class));
    }


    public List<SegmenterBean> getAllSegmenter(int limit) throws SQLException {
        // The row cap is passed to SqlUtil, which builds it into the select-all query.
        String searchSql = SqlUtil.getSelectAllQuery(TABLE_NAME, limit);
        return query(searchSql, SqlUtil.createListResultHandler(SegmenterBean.class));
    }


    public List<SegmenterBean> getSegmenterBySchedulerJobId(int schedulerJobId) throws SQLException {
        // First step: find the cron row that carries this scheduler job id.
        String getCronIdByJobIdSql = "SELECT id FROM segmenter_cron WHERE scheduler_job_id = ?";
        Integer cronId = query(getCronIdByJobIdSql, new ScalarHandler<Integer>(), schedulerJobId);

        // With no matching cron row, ScalarHandler yields null. The method then logs the job id
        // and returns an empty list instead of querying segmenters.
        if (null == cronId) {
            logger.debug("get cron id by schedulerJobId={}, got cronId={}", schedulerJobId, cronId);
            return new ArrayList<>();
        }

        // Second step: every segmenter that uses the found cron row.
        String getProfilesByCronIdSql = "SELECT * FROM " + TABLE_NAME + " WHERE cron_id = ?";
        return query(getProfilesByCronIdSql, SqlUtil.createListResultHandler(SegmenterBean.class), cronId);
    }

    /**
     * get list by cron id
     *
     */
    public List<SegmenterBean> getSegmenterByCronId(int cronId) throws SQLException {
        // Same query as the second step of getSegmenterBySchedulerJobId, for callers that already
        // hold the cron id.
        String getProfilesByCronIdSql = "SELECT * FROM " + TABLE_NAME + " WHERE cron_id = ?";
        return query(getProfilesByCronIdSql, SqlUtil.createListResultHandler(SegmenterBean.class), cronId);
    }

    /**
     * get all segmenter ids of the given projects
     */
    public List<Integer> getAllSegmenterId(Set<Integer> projectIds) throws SQLException {
        // Project ids are joined into the IN list, so {1, 2} gives "IN (1,2)". ColumnListHandler
        // collects the id column of each row into the returned list.
        String sql = String.format("SELECT id FROM `%s` WHERE `project_id` IN " + "(%s)", TABLE_NAME, StringUtils.join(projectIds, ','));
        return query(sql, new ColumnListHandler<Integer>());
    }


    public void dropOldProfileSegmentationTable() throws SQLException {
        String oldTable = "profile_segmentation";
        // IF EXISTS makes the drop a no-op once the table is gone, so repeated calls succeed.
        String dropOldTableSql = String.format("DROP TABLE IF EXISTS %s", oldTable);
        update(dropOldTableSql);
    }
}
