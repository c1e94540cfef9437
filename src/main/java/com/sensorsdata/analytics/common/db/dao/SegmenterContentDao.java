/*
 * Reads and writes rows of the segmenter_content table, where each row holds a content text and a
 * rule. Methods without a Connection parameter go through the insert, update and query helpers
 * inherited from AbstractDao. The overloads that take a Connection run a new QueryRunner on that
 * connection, so the statement joins the caller's work, and the caller keeps ownership of the
 * connection. All SQL text is built by SqlUtil from the table and column constants, except the IN
 * lists, which are joined into the string here.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.bean.SegmenterContentBean;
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
 * @Description: segmenter_content table operations
 */
public class SegmenterContentDao extends AbstractDao {
    public static final String TABLE_NAME = "segmenter_content";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_RULE = "rule";

    /**
     * add content info
     */
    public Long addSegmenterContent(SegmenterContentBean contentBean) throws SQLException {
        // The column list is content then rule, so the values passed to insert must keep that same
        // order. The Long returned is whatever the inherited insert helper produces.
        String insertQuery =
                SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_CONTENT, COLUMN_RULE);
        return insert(
                insertQuery, contentBean.getContent(), contentBean.getRule());
    }

    /**
     * add content info
     */
    public Long addSegmenterContent(Connection conn, SegmenterContentBean contentBean) throws SQLException {
        // The QueryRunner is made without a DataSource, so it relies on the caller's connection
        // and does not close it.
        QueryRunner queryRunner = new QueryRunner();
        String insertQuery = SqlUtil.getInsertQuery(TABLE_NAME, COLUMN_CONTENT, COLUMN_RULE);

        // ScalarHandler<Long> reads the first column of the generated-keys result, which is the
        // new row's id.
        return queryRunner.insert(conn, insertQuery, new ScalarHandler<Long>(), new Object[]{
                contentBean.getContent(), contentBean.getRule()
        });
    }


    /**
     * update content info
     */
    public void updateSegmenterContent(SegmenterContentBean contentBean) throws SQLException {
        // Only content goes into the SET clause, and rule keeps its stored value. The content
        // value comes first and the id last, which matches a query keyed on COLUMN_ID.
        String updateByIdQuery = SqlUtil
                .getUpdateByIdQuery(TABLE_NAME, COLUMN_ID, COLUMN_CONTENT);
        update(updateByIdQuery, contentBean.getContent(), contentBean.getId());
    }

    /**
     * get one SegmenterContentBean by content id
     */
    public SegmenterContentBean getSegmenterContentById(int id) throws SQLException {
        String querySql = SqlUtil
                .getSelectQuery(TABLE_NAME, "AND", COLUMN_ID);
        return query(querySql, SqlUtil.createResultHandler(SegmenterContentBean.class), id);
    }

    /**
     * get all SegmenterContentBeans
     */
    public List<SegmenterContentBean> getAllSegmenterContent(Set<Integer> contentIdSet) throws SQLException {
        String searchSql = SqlUtil.getSelectAllQuery(TABLE_NAME);
        if (CollectionUtils.isNotEmpty(contentIdSet)) {
            // A null or empty set adds no WHERE clause, so every row comes back. For example, {3, 7}
            // appends " WHERE id IN (3,7)".
            searchSql += " WHERE id IN (" + StringUtils.join(contentIdSet, ',') + ")";
        }
        return query(searchSql, SqlUtil.createListResultHandler(SegmenterContentBean.class));
    }

    /**
     * get SegmenterContentBeans by content
     */
    public List<SegmenterContentBean> getSegmenterContentByContent(String content) throws SQLException {
        String querySql = SqlUtil
                .getSelectQuery(TABLE_NAME, "AND", COLUMN_CONTENT);
        // Compares content by equality, so every row that stores the same text is returned, not
        // just one.
        return query(querySql, SqlUtil.createListResultHandler(SegmenterContentBean.class), content);
    }

    /**
     * Delete the contentBean with the given id.
     */
    public void deleteContentById(Connection conn, int id) throws SQLException {
        String deleteByColumnQuery = SqlUtil.getDeleteByColumnQuery(TABLE_NAME, COLUMN_ID);
        QueryRunner queryRunner = new QueryRunner();
        // Runs on the caller's connection and does not check how many rows were removed.
        queryRunner.update(conn, deleteByColumnQuery, id);
    }

    /**
     * Delete the contentBeans with the given ids.
     */
    public void deleteAllContentByIds(Connection conn, Set<Integer> ids) throws SQLException {
        // The placeholder count is built from ids.size(), and ids.toArray() supplies one value per
        // placeholder in the set's iteration order. When SqlUtil returns null, no statement runs
        // and nothing is deleted.
        String deleteByColumnQuery = SqlUtil.getDeleteInQuery(TABLE_NAME, COLUMN_ID, ids.size());
        if (deleteByColumnQuery != null) {
            QueryRunner queryRunner = new QueryRunner();
            queryRunner.update(conn, deleteByColumnQuery, ids.toArray());
        }
    }
}
