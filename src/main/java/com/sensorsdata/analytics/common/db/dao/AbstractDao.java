/*
 * Thin base over commons-dbutils: every helper builds a QueryRunner on the shared pool's
 * DataSource and delegates, picking a result handler for the common shapes (a list of maps, the
 * first row as a map, the first generated key). Subclasses pass SQL with '?' placeholders and the
 * values in the same order; results and SQLExceptions pass straight through to the caller.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.db.MetaConnectionPool;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * Base of the metadata DAOs. Each call borrows its own connection from MetaConnectionPool, runs
 * in auto-commit mode and hands the connection back, so it never joins a caller's transaction;
 * transactional code passes its own Connection to a QueryRunner instead.
 */
public abstract class AbstractDao {

    /**
     * A runner built from a DataSource opens and closes a connection for each statement itself, so
     * no state carries between calls.
     */
    private static QueryRunner runner() {
        return new QueryRunner(MetaConnectionPool.getDataSource());
    }

    /**
     * General form: rsh turns the ResultSet into T; the overloads below fix rsh for the common
     * cases.
     */
    protected <T> T query(String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException {
        return runner().query(sql, rsh, params);
    }

    /**
     * Rows as maps keyed by column label.
     */
    protected List<Map<String, Object>> query(String sql, Object... params) throws SQLException {
        // Each map is keyed by column label, so an aliased column appears under its alias.
        return query(sql, new MapListHandler(), params);
    }

    /**
     * The first row as a map, or null when there is no row.
     */
    protected Map<String, Object> queryFirstRecord(String sql, Object... params) throws SQLException {
        return query(sql, new MapHandler(), params);
    }

    /**
     * Runs an INSERT and hands the generated keys to rsh.
     */
    protected <T> T insert(String sql, ResultSetHandler<T> rsh, Object... params) throws SQLException {
        return runner().insert(sql, rsh, params);
    }

    /**
     * The first generated key, or null when no row was inserted (e.g. INSERT IGNORE of a
     * duplicate).
     */
    protected Long insert(String sql, Object... params) throws SQLException {
        return insert(sql, new ScalarHandler<Long>(), params);
    }

    /**
     * Affected rows of an UPDATE, DELETE or any other statement without a result.
     */
    protected int update(String sql, Object... params) throws SQLException {
        // For INSERT IGNORE, UPDATE or DELETE, 0 means nothing matched; the call does not fail for
        // that.
        return runner().update(sql, params);
    }
}
