/*
 * Maps short codes to target URLs stored in the short_url table. batchCreate opens one
 * TransactionRunner on the meta connection pool and calls tranSaveShortUrl for each bean. It
 * commits when all of them succeed, and on the first SQLException it rolls back and rethrows.
 * tranSaveShortUrl reuses an existing row with the same target URL, project and properties;
 * otherwise it inserts a row, derives the code from the generated id with ShortUrlUtils and writes
 * the code back. Results are written into the passed beans, so batchCreate returns the same list
 * it was given.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.ShortUrlBean;
import com.sensorsdata.analytics.common.utils.ShortUrlUtils;
import com.sensorsdata.analytics.common.utils.SqlUtil;
import com.sensorsdata.analytics.common.utils.TransactionRunner;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortUrlDao extends AbstractDao {
    private static final Logger logger = LoggerFactory.getLogger(ShortUrlDao.class);

    public static final String SHORT_URL_TABLE_NAME = "short_url";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_SHORT_URL = "short_url";

    public static final String COLUMN_TARGET_URL = "target_url";

    public static final String COLUMN_PROJECT = "project";

    public static final String COLUMN_CREATE_TIME = "create_time";

    public static final String COLUMN_PROPERTIES = "properties";

    public ShortUrlBean getShortUrlByShortUrl(String shortUrl) throws SQLException {
        String sql = SqlUtil.getSelectQuery(SHORT_URL_TABLE_NAME, "AND", COLUMN_SHORT_URL);

        return query(sql, SqlUtil.createResultHandler(ShortUrlBean.class), shortUrl);
    }

    public String getTargetUrlByShortUrl(String shortUrl) throws SQLException {
        String sql = "SELECT " + COLUMN_TARGET_URL + " FROM " + SHORT_URL_TABLE_NAME + " WHERE " + COLUMN_SHORT_URL + "=?";
        // queryFirstRecord yields a column map for the first row or null, so an unknown short URL
        // returns null.
        Map<String, Object> resultMap = queryFirstRecord(sql, shortUrl);
        if (resultMap != null) {
            return (String) resultMap.get(COLUMN_TARGET_URL);
        } else {
            return null;
        }
    }


    public List<ShortUrlBean> batchQueryByShortUrl(List<String> shortUrlList) throws SQLException {
        // Copying into a set drops repeated short URLs, so the placeholder count equals the number
        // of distinct values bound. For [a, b, a] the query gets IN(?,?) with two parameters.
        Set<String> targetList = new HashSet<>();
        for (String url : shortUrlList) {
            targetList.add(url);
        }
        String sql = "SELECT * FROM " + SHORT_URL_TABLE_NAME + " WHERE " +
                COLUMN_SHORT_URL + " IN("+ StringUtils.repeat("?", ",", targetList.size()) +")";
        return query(sql, SqlUtil.createListResultHandler(ShortUrlBean.class), targetList.toArray());
    }

    public int getMaxId() throws SQLException {
        String sql = "SELECT " + COLUMN_ID + " FROM " + SHORT_URL_TABLE_NAME + " ORDER BY " + COLUMN_ID + " DESC LIMIT 1";
        Map<String, Object> longMap = query(sql, new MapHandler());
        // Reads the largest id through descending order and LIMIT 1, and casts it to Integer. An
        // empty table gives -1.
        return longMap == null ? -1 : (Integer) longMap.get(COLUMN_ID);
    }

    public ShortUrlBean getShortUrlbyId(int id) throws SQLException {
        String sql = SqlUtil.getSelectQuery(SHORT_URL_TABLE_NAME, "AND", COLUMN_ID);

        return query(sql, SqlUtil.createResultHandler(ShortUrlBean.class), id);
    }

    /**
     * Every bean goes through the same transaction. Either all new rows are committed, or an
     * SQLException triggers a rollback that discards all of them before the exception is rethrown.
     * The runner is closed in every case.
     */
    public List<ShortUrlBean> batchCreate(List<ShortUrlBean> shortUrlList) throws SQLException {
        TransactionRunner tr = new TransactionRunner(MetaConnectionPool.getDataSource());
        try {
            for (ShortUrlBean shortUrl : shortUrlList) {
                tranSaveShortUrl(tr, shortUrl);
            }
            tr.commit();
            return shortUrlList;
        } catch (SQLException e) {
            logger.warn("deploy config with exception", e);
            tr.rollback();
            throw e;
        } finally {
            tr.closeQuietly();
        }
    }

    public void tranSaveShortUrl(TransactionRunner tr, ShortUrlBean shortUrlBean) throws SQLException {
        // Properties default to {} because the lookup below matches properties = ?. A NULL never
        // compares equal in SQL, so without the default every call would insert a new row.
        if (shortUrlBean.getProperties() == null) {
            shortUrlBean.setProperties("{}");
        }
        String queryShortUrlSql = SqlUtil.getSelectQuery(SHORT_URL_TABLE_NAME, "AND", COLUMN_TARGET_URL, COLUMN_PROJECT) + " AND properties = ? LIMIT 1";
        ShortUrlBean oldShortUrlBean = query(queryShortUrlSql, SqlUtil.createResultHandler(ShortUrlBean.class),
                shortUrlBean.getTargetUrl(), shortUrlBean.getProject(), shortUrlBean.getProperties());
        String shortUrlString = null;
        Integer idInt = null;
        if (oldShortUrlBean == null) {
            // insert blank short url to get auto increment id value in table
            String insertSql = SqlUtil.getInsertQuery(SHORT_URL_TABLE_NAME, COLUMN_TARGET_URL, COLUMN_PROJECT, COLUMN_PROPERTIES);
            String updateSql = SqlUtil.getUpdateByIdQuery(SHORT_URL_TABLE_NAME, COLUMN_ID, COLUMN_SHORT_URL);
            String deleteSql = null;
            int collideTimes = 20;
            // At most 20 attempts are made. Each one inserts a row without a short URL, turns the
            // generated id into a code and writes that code onto the row.
            while (collideTimes-- > 0) {
                Long id = (Long) tr.tranInsert(insertSql, shortUrlBean.getTargetUrl(), shortUrlBean.getProject(), shortUrlBean.getProperties());
                idInt = id.intValue();
                shortUrlString = ShortUrlUtils.generateShortUrlString(id);
                try {
                    tr.tranUpdate(updateSql, shortUrlString, id);
                } catch (SQLException e) {
                    // duplicate short url: drop the inserted row and retry with a new id
                    if (e.getErrorCode() == 1062) {
                        // The delete statement is built on the first collision only and reused on
                        // later ones.
                        if (deleteSql == null) {
                            deleteSql = SqlUtil.getDeleteByColumnQuery(SHORT_URL_TABLE_NAME, COLUMN_ID);
                        }
                        tr.tranUpdate(deleteSql, id);
                    } else {
                        // Any other SQL error ends the save and, through batchCreate, rolls back
                        // the whole transaction.
                        throw e;
                    }
                    continue;
                }
                break;
            }
            // When every attempt collides, the counter ends below zero and the save fails with an
            // SQLException.
            if (collideTimes <= 0) {
                throw new SQLException("Try to insert short url reach max times.");
            }
        } else {
            shortUrlString = oldShortUrlBean.getShortUrl();
            idInt = oldShortUrlBean.getId();
            // Marks the bean as reusing a row that already existed, instead of a new insert.
            shortUrlBean.setOldUrl(true);
        }
        // Both branches meet here to write the code and the id back into the caller's bean.
        shortUrlBean.setShortUrl(shortUrlString);
        shortUrlBean.setId(idInt);
    }
}
