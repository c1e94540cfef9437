/*
 * Static facade over one PoolHolder: init supplies a callback that reads the MySQL settings, and
 * the holder runs it only when no pool is open, so ZooKeeper is contacted once per opening.
 * getDataSource and getConnection throw IllegalStateException until init has run.
 */
package com.sensorsdata.analytics.common.db;

import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.MetaConfigInfo;

import com.zaxxer.hikari.HikariConfig;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The pool of the metadata DB (MySQL dialect). Its URL is the one at the master index of the
 * MySQL settings in ZooKeeper. init may be called any number of times and from any thread; only
 * the first call after start or destroy opens the pool.
 */
public class MetaConnectionPool {

    private static final PoolHolder POOL = new PoolHolder("MetaConnectionPool");

    private MetaConnectionPool() {
    }

    public static void init() throws Exception {
        POOL.init(() -> {
            MetaConfigInfo info;
            // The ZooKeeper session is opened just to read the settings and is closed before the
            // pool is built.
            try (ZookeeperClient zookeeperClient = new ZookeeperClient()) {
                info = zookeeperClient.getMySqlInfo();
            }
            HikariConfig config = new HikariConfig();
            // Throws IndexOutOfBoundsException if masterIndex lies outside the URL list, and the
            // pool then stays unopened.
            config.setJdbcUrl(info.getJdbcUrlList().get(info.getMasterIndex()));
            config.setUsername(info.getUser());
            config.setPassword(info.getPassword());
            return config;
        });
    }

    public static void destroy() {
        POOL.destroy();
    }

    public static DataSource getDataSource() {
        return POOL.getDataSource();
    }

    /**
     * Closing the connection hands it back to the pool.
     */
    public static Connection getConnection() throws SQLException {
        return POOL.getConnection();
    }
}
