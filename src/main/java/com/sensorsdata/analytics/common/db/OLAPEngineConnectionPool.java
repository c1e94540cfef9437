/*
 * Same static facade as the metadata pool, but its settings callback reads the Impala node
 * repackaged as Hive settings and names the Hive JDBC driver class explicitly for Hikari to load.
 */
package com.sensorsdata.analytics.common.db;

import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;

import com.zaxxer.hikari.HikariConfig;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The pool of JDBC connections to the OLAP engine (Impala, through the Hive driver), on the first
 * URL of the Impala settings in ZooKeeper. init is idempotent like MetaConnectionPool's.
 */
public class OLAPEngineConnectionPool {

    private static final String DRIVER = "org.apache.hive.jdbc.HiveDriver";

    private static final PoolHolder POOL = new PoolHolder("OLAPEngineConnectionPool");

    private OLAPEngineConnectionPool() {
    }

    public static void init() throws Exception {
        // Runs inside PoolHolder's lock, so concurrent init calls build at most one pool.
        POOL.init(() -> {
            HiveConfigInfo info;
            try (ZookeeperClient zookeeperClient = new ZookeeperClient()) {
                info = zookeeperClient.getImpalaInfoAsHiveConfig();
            }
            HikariConfig config = new HikariConfig();
            config.setDriverClassName(DRIVER);
            // Only the first URL is used; an empty list throws and no pool is opened.
            config.setJdbcUrl(info.getHiveUrlList().get(0));
            config.setUsername(info.getHiveUser());
            // A missing password becomes an empty string before it reaches the pool configuration.
            config.setPassword(info.getHivePassword() == null ? "" : info.getHivePassword());
            return config;
        });
    }

    public static void destroy() {
        POOL.destroy();
    }

    public static DataSource getDataSource() {
        return POOL.getDataSource();
    }

    public static Connection getConnection() throws SQLException {
        return POOL.getConnection();
    }
}
