/*
 * Guards one HikariDataSource: init and destroy are synchronized to open and close it, while
 * readers take the volatile reference without locking. A settings callback that throws leaves the
 * field null, so a later init simply tries again.
 */
package com.sensorsdata.analytics.common.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One JDBC pool that init creates once and destroy closes; init after destroy creates a new one.
 * A connection handed back with auto-commit off is rolled back and returned to auto-commit.
 */
final class PoolHolder {

    private static final Logger logger = LoggerFactory.getLogger(PoolHolder.class);

    private final String name;
    private volatile HikariDataSource dataSource;

    PoolHolder(String name) {
        this.name = name;
    }

    /**
     * Does nothing while the pool is open; otherwise reads the settings and opens it.
     */
    synchronized void init(Callable<HikariConfig> settings) throws Exception {
        if (dataSource != null) {
            return;
        }
        // The callback runs only when no pool is open; the fields set next override whatever it
        // chose for name, auto-commit and pool sizes.
        HikariConfig config = settings.call();
        config.setPoolName(name);
        config.setAutoCommit(true);
        config.setMinimumIdle(1);
        // Every pool keeps at least one idle connection and never holds more than ten in total.
        config.setMaximumPoolSize(10);
        dataSource = new HikariDataSource(config);
        logger.info("{} opened on {}", name, config.getJdbcUrl());
    }

    synchronized void destroy() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
            logger.info("{} closed", name);
        }
    }

    DataSource getDataSource() {
        // Reads the volatile field once, so a concurrent destroy cannot null it between the check
        // and the return.
        DataSource ds = dataSource;
        if (ds == null) {
            throw new IllegalStateException(name + " is not initialised");
        }
        return ds;
    }

    Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }
}
