/*
 * Extends Commons DbUtils' AbstractQueryRunner with a way to run one parameterless SQL statement
 * without handling any result. It takes a connection from the DataSource and closes it afterwards.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbutils.AbstractQueryRunner;

public class LoaderQueryRunner extends AbstractQueryRunner {
    public LoaderQueryRunner(final DataSource ds) {
        super(ds);
    }

    public void execute(String sql) throws SQLException {
        Connection conn = this.prepareConnection();
        this.executeStatement(conn, true, sql);
    }

    /**
     * Returns the flag from PreparedStatement.execute, which is true when the first result is a
     * result set, not an affected-row count; execute() discards it.
     */
    private boolean executeStatement(
            Connection conn, boolean closeConn, String sql)
            throws SQLException {

        if (conn == null) {
            throw new SQLException("Null connection");
        }

        if (sql == null) {
            if (closeConn) {
                this.close(conn);
            }
            throw new SQLException("Null SQL statement");
        }

        PreparedStatement stmt = null;
        boolean affectedRow = false;

        try {
            stmt = this.prepareStatement(conn, sql);
            this.fillStatement(stmt);
            affectedRow = stmt.execute();
        } catch (SQLException e) {
            // rethrow always throws an SQLException that includes the SQL text, so the return
            // below is reached only on success.
            this.rethrow(e, sql, new Object[0]);
        } finally {
            // The statement is closed before its connection, and both are closed even on failure.
            this.close(stmt);
            if (closeConn) {
                this.close(conn);
            }
        }

        return affectedRow;
    }

}
