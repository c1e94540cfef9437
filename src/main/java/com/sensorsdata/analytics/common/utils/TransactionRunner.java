/*
 * Runs SQL statements inside one database transaction. The constructor takes a single connection
 * from the data source and turns auto-commit off, and every tran* method runs on that connection.
 * Work becomes permanent only through commit. closeQuietly or close rolls back anything not yet
 * committed, restores auto-commit and closes the connection, so commit must come before close.
 */
package com.sensorsdata.analytics.common.utils;

import com.sensorsdata.analytics.common.db.MetaConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionRunner extends QueryRunner {

    private static final Logger logger = LoggerFactory.getLogger(TransactionRunner.class);
    private Connection connection = null;

    public TransactionRunner() {
        this(MetaConnectionPool.getDataSource());
    }

    public TransactionRunner(DataSource dataSource) {
        super(dataSource);
        try {
            connection = dataSource.getConnection();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            logger.warn("Get connection failed.");
            // A connection failure is rethrown unchecked, so no runner is built without a
            // connection.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Connection prepareConnection() {
        // Returns the held connection instead of a new one from the data source.
        return connection;
    }

    public <T> T tranInsert(String sql) throws SQLException {
        // ScalarHandler returns the first column of the first row of the generated keys.
        return this.insert(connection, sql, new ScalarHandler<T>());
    }

    public <T> T tranInsert(String sql, Object... params) throws SQLException {
        return this.insert(connection, sql, new ScalarHandler<T>(), params);
    }

    public int tranUpdate(String sql) throws SQLException {
        return this.update(connection, sql);
    }

    public int tranUpdate(String sql, Object param) throws SQLException {
        return this.update(connection, sql, param);
    }

    public int tranUpdate(String sql, Object... params) throws SQLException {
        return this.update(connection, sql, params);
    }

    public <T> T tranQuery(String sql, ResultSetHandler<T> rsh) throws SQLException {
        // The cast passes a null parameter array, meaning the statement has no placeholders to
        // fill.
        return this.query(connection, sql, rsh, (Object[]) null);
    }

    public <T> T tranQuery(String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException {
        return this.query(connection, sql, rsh, params);
    }

    public int[] tranBatchInsert(String sql, Object[][] params) throws SQLException {
        // Each inner array supplies the parameters for one execution in the batch, and the
        // returned array holds one update count per execution.
        return this.batch(connection, sql, params);
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        // DbUtils.rollback does nothing when the connection is null.
        DbUtils.rollback(connection);
    }

    public void closeQuietly() {
        try {
            if (connection != null) {
                // Uncommitted work is discarded so that switching auto-commit on does not commit it.
                connection.rollback();
                // If the rollback throws, this step is skipped, but the connection is still closed
                // in finally.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            logger.warn("Set auto commit true failed.", e);
        } finally {
            // 释放连接回到连接池
            DbUtils.closeQuietly(connection);
        }
    }


    public void close() {
        this.closeQuietly();
    }

}
