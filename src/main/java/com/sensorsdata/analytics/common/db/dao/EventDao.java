/*
 * Reads and writes event definitions in event_define, plus their tag links in event_tag. Most
 * statements are built by SqlUtil from the column constants and run through AbstractDao's query,
 * insert and update helpers. Events added through the name-based addEvent overloads are placed
 * into one of ten buckets. The bucket is either the one the caller gives or, when none is given,
 * the bucket of the project holding the fewest events, as chosen by findLeastLoadedBucketId.
 * updateEventTag is the only method here that manages its own connection and transaction.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.EventBean;
import com.sensorsdata.analytics.common.utils.SqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.lang3.StringUtils;

public class EventDao extends AbstractDao {
    /**
     * These column names feed every SqlUtil-built statement below, so renaming one changes all of
     * the generated SQL.
     */
    public static final String TABLE_NAME = "event_define";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CNAME = "cname";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_VISIBLE = "visible";
    public static final String COLUMN_VIRTUAL = "virtual";
    public static final String COLUMN_VIRTUAL_DEFINE = "virtual_define";
    public static final String COLUMN_PROJECT_ID = "project_id";
    public static final String COLUMN_BUCKET_ID = "bucket_id";

    public List<EventBean> getAllEventByProjectId(int projectId) throws SQLException {
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_PROJECT_ID);
        return query(sql, SqlUtil.createListResultHandler(EventBean.class), projectId);
    }

    public List<EventBean> getAllEvent() throws SQLException {
        String sql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        return query(sql, SqlUtil.createListResultHandler(EventBean.class));
    }

    public List<EventBean> getAllEventByUpdateTime(Date updateTime, Set<Integer> projectIds) throws SQLException {
        // An empty set would produce "IN ()", which is invalid SQL, so it returns an empty list
        // instead.
        if (projectIds.size() == 0) {
            return new ArrayList<>();
        }
        // The project ids are joined into the SQL text, so {3, 7} gives IN (3,7); only updateTime
        // is bound as a parameter.
        String sql = String.format("SELECT * FROM `%s` WHERE `update_time` > ? AND `%s` IN (%s)",
                TABLE_NAME, COLUMN_PROJECT_ID, StringUtils.join(projectIds, ','));
        return query(sql, SqlUtil.createListResultHandler(EventBean.class), updateTime);
    }

    public EventBean getEvent(int id) throws SQLException {
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_ID);
        return query(sql, SqlUtil.createResultHandler(EventBean.class), id);
    }

    public EventBean getEventByName(String name, int projectId) throws SQLException {
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_NAME, COLUMN_PROJECT_ID);
        return query(sql, SqlUtil.createResultHandler(EventBean.class), name, projectId);
    }

    public EventBean getEventByCname(String cname, int projectId) throws SQLException {
        String sql = SqlUtil.getSelectQuery(TABLE_NAME, "AND", COLUMN_CNAME, COLUMN_PROJECT_ID);
        return query(sql, SqlUtil.createResultHandler(EventBean.class), cname, projectId);
    }

    public List<EventBean> getVirtualEventsByProjectId(int projectId) throws SQLException {
        // virtual != 0 selects every virtual event of the project, whatever non-zero value marks
        // it.
        String sql = String.format(
                "SELECT * FROM `%s` WHERE `%s` != 0 AND `%s` = ?",
                TABLE_NAME, COLUMN_VIRTUAL, COLUMN_PROJECT_ID);
        return query(sql, SqlUtil.createListResultHandler(EventBean.class), projectId);
    }

    public Long addEvent(EventBean event) throws SQLException {
        // The column list order must match the argument order below: name, cname, visible,
        // virtual, virtual_define, project_id, comment, user_id.
        String sql = SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_NAME, COLUMN_CNAME,
                COLUMN_VISIBLE, COLUMN_VIRTUAL, COLUMN_VIRTUAL_DEFINE, COLUMN_PROJECT_ID, COLUMN_COMMENT, COLUMN_USER_ID);
        return insert(sql,
                event.getName(), event.getCname(), event.isVisible(), event.isVirtual(),
                event.getVirtualDefine(), event.getProjectId(), event.getComment(), event.getUserId());
    }

    public void deleteEvent(int id) throws SQLException {
        String sql = SqlUtil.getDeleteByColumnQuery(TABLE_NAME, COLUMN_ID);
        update(sql, id);
    }

    public void updateEventCname(int id, String value) throws SQLException {
        String sql = SqlUtil.getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_CNAME);
        // The value is bound before the id, following the order of the SET column and then the id
        // column given to getUpdateByIdQuery; the other single-field updates follow the same
        // order.
        update(sql, value, id);
    }

    public void updateEventVisible(int id, int value) throws SQLException {
        String sql = SqlUtil.getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_VISIBLE);
        update(sql, value, id);
    }

    public void updateEventComment(int id, String value) throws SQLException {
        String sql = SqlUtil.getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_COMMENT);
        update(sql, value, id);
    }

    public void updateEvent(EventBean event) throws SQLException {
        // Only cname, visible, virtual_define and comment are rewritten; name, virtual, project
        // and bucket keep their stored values.
        String sql = SqlUtil.getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_CNAME,
                COLUMN_VISIBLE, COLUMN_VIRTUAL_DEFINE, COLUMN_COMMENT);
        update(sql, event.getCname(), event.isVisible(), event.getVirtualDefine(), event.getComment(),
                event.getId());
    }

    /**
     * A negative bucketId makes the bucket be chosen as the least loaded one outside bucketIdSet.
     */
    public Long addEvent(String name, String cname, int projectId, int visible,
                         int bucketId, Set<Integer> bucketIdSet) throws SQLException {
        if (bucketId < 0) {
            bucketId = findLeastLoadedBucketId(projectId, bucketIdSet);
        }
        // virtual is fixed to 0. INSERT IGNORE makes a row that would break a unique key be
        // skipped instead of raising an error.
        String sql = "INSERT IGNORE INTO `event_define` (`name`, `cname`, `create_time`, `visible`, `virtual`, `bucket_id`, `project_id`) " +
                "VALUES (?, ?, ?, ?, '0', ?, ?)";
        return insert(sql, name, cname, new Date(), visible, bucketId, projectId);
    }

    public Long addEvent(String name, String cname, int projectId) throws SQLException {
        // Uses the least loaded bucket with nothing excluded, and stores the event as visible (1).
        int bucketId = getCandidateBucketId(projectId);
        String sql = "INSERT IGNORE INTO `event_define` (`name`, `cname`, `create_time`, `visible`, `virtual`, `bucket_id`, `project_id`) " +
                "VALUES (?, ?, ?, '1', '0', ?, ?)";
        return insert(sql, name, cname, new Date(), bucketId, projectId);
    }

    public int getCandidateBucketId(int projectId) throws SQLException {
        return findLeastLoadedBucketId(projectId, null);
    }

    // Returns the bucket (0..9) holding the fewest events of the project, skipping excluded buckets
    private int findLeastLoadedBucketId(int projectId, Set<Integer> excludedBucketIds)
            throws SQLException {
        String countSQL = "SELECT `bucket_id`, count(*) AS cnt FROM `event_define` " +
                "WHERE project_id = ? GROUP BY `bucket_id`";

        List<Map<String, Object>> items = query(countSQL, projectId);

        // Buckets with no rows in the query result stay at a count of 0. Rows with a null or
        // out-of-range bucket_id are ignored.
        long[] bucketIdAry = new long[10];
        for (Map<String, Object> map : items) {
            Integer bucketId = (Integer) map.get("bucket_id");
            if (bucketId != null && bucketId >= 0 && bucketId < 10) {
                bucketIdAry[bucketId] = (Long) map.get("cnt");
            }
        }

        int result = -1;
        // The strict < keeps the lowest index on ties. For example, counts {0:5, 1:2, 2:2, rest 0}
        // with {3..9} excluded give bucket 1. With no exclusions they give bucket 3, the first
        // empty one.
        for (int i = 0; i < 10; i++) {
            if ((excludedBucketIds == null || !excludedBucketIds.contains(i)) &&
                    (result < 0 || bucketIdAry[i] < bucketIdAry[result])) {
                result = i;
            }
        }
        // When all ten buckets are excluded, result stays -1 and bucket 0 is returned.
        return result < 0 ? 0 : result;
    }

    public int getMaxBucketId(int projectId) throws SQLException {
        String sql = "SELECT MAX(bucket_id) AS max_of_bucket_id FROM " +
                TABLE_NAME + " WHERE " + COLUMN_PROJECT_ID + " = ?";
        List<Map<String, Object>> items = query(sql, projectId);
        // MAX over no rows returns a single null value, so a project with no events yields -1.
        if (CollectionUtils.isNotEmpty(items) && items.get(0).get("max_of_bucket_id") != null) {
            return (Integer) items.get(0).get("max_of_bucket_id");
        } else {
            return -1;
        }
    }

    /**
     * Replaces the tag set of one event: it deletes the old links and inserts one row per tagId on
     * a single connection. The changes are committed together, or the delete is rolled back with
     * the inserts. An empty list just clears the tags.
     */
    public void updateEventTag(int eventId, List<Integer> tagIds) throws SQLException {
        Connection metaConnection = null;
        try {
            QueryRunner queryRunner = new QueryRunner();
            metaConnection = MetaConnectionPool.getConnection();
            metaConnection.setAutoCommit(false);
            queryRunner.update(metaConnection, "DELETE FROM `event_tag` WHERE `event_id` = ?", eventId);
            for (Integer tagId : tagIds) {
                queryRunner.update(metaConnection, SqlUtil.getInsertQuery("event_tag", "event_id", "tag_id"),
                        eventId, tagId);
            }
            metaConnection.commit();
        } catch (SQLException e) {
            if (metaConnection != null) {
                metaConnection.rollback();
            }
            throw e;
        } finally {
            if (metaConnection != null) {
                metaConnection.setAutoCommit(true);
                DbUtils.closeQuietly(metaConnection);
            }
        }
    }

    public List<EventBean> getEventListByIdList(List<Integer> idList) throws SQLException {
        StringBuilder sqlBuilder = new StringBuilder("select * from " + TABLE_NAME + " where " + COLUMN_ID + " = ?");
        String suffix = " or " + COLUMN_ID + " = ?";
        // For n ids this adds n-1 "or id = ?" clauses after the first one, so the placeholder
        // count matches idList.toArray(). For example, [4, 9] gives "where id = ? or id = ?".
        for (int i = 1; i < idList.size(); i++) {
            sqlBuilder.append(suffix);
        }
        return query(sqlBuilder.toString(), SqlUtil.createListResultHandler(EventBean.class), idList.toArray());
    }

    public void deleteEventList(List<Integer> idList) throws SQLException {
        String sql = SqlUtil.getDeleteInQuery(TABLE_NAME, COLUMN_ID, idList.size(), COLUMN_VIRTUAL);
        // The array is sized n+1 because true is bound after the ids, matching the virtual column
        // passed last to getDeleteInQuery.
        Object[] values = new Object[idList.size() + 1];
        int index = 0;
        for (Integer id : idList) {
            values[index++] = id;
        }
        values[index] = true;
        update(sql, values);
    }

    public List<Integer> getAllEventId(Set<Integer> projectIds) throws SQLException {
        // A null or empty set returns an empty list without querying.
        if (CollectionUtils.isEmpty(projectIds)) {
            return Collections.emptyList();
        }
        String sql = String.format("SELECT id FROM `%s` WHERE `project_id` IN (%s)",
                EventDao.TABLE_NAME, StringUtils.join(projectIds, ','));
        // ColumnListHandler reads the first column, id, of each row as an Integer.
        return query(sql, new ColumnListHandler<Integer>());
    }
}
