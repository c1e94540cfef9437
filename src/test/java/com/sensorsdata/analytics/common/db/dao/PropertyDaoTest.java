/*
 * Once per class, start seeds an in-JVM ZooKeeper with the mysql config node and points
 * SensorsAnalyticsUtils at it. It then opens MetaConnectionPool and empties the three property
 * tables. One test adds a property through PropertyDao and checks its stored flags and the rule on
 * name clashes for each table type. The other shows that a connection returned with uncommitted
 * work is rolled back, and that the pool reopens after destroy. stop closes the pool before
 * shutting down the server.
 */
package com.sensorsdata.analytics.common.db.dao;

import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs on the MariaDB database metadata_test that .ci/run starts (stubs/mariadb-start.sh), with
 * the pool settings read from an in-JVM ZooKeeper server.
 */
public class PropertyDaoTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ServerCnxnFactory factory;

    @BeforeClass
    public static void start() throws Exception {
        File dir = folder.newFolder();
        // Port 0 picks a free port; the connect string below reads it back.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        String connect = "127.0.0.1:" + factory.getLocalPort();
        // Lists one JDBC URL; masterIndex 0 selects it as the master.
        String mysql = "{\"jdbcUrlList\":[\"jdbc:mariadb://127.0.0.1:3306/metadata_test\"],\"masterIndex\":0,"
                + "\"user\":\"loader\",\"password\":\"loader\"}";
        try (ZooKeeper zk = new ZooKeeper(connect, 2000, e -> { })) {
            // Parents are created first, because ZooKeeper refuses to create a node whose parent
            // is missing.
            for (String path : new String[]{"/sensors_analytics", "/sensors_analytics/config"}) {
                zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            zk.create("/sensors_analytics/config/mysql", mysql.getBytes(StandardCharsets.UTF_8),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
        Properties properties = new Properties();
        properties.setProperty("zookeeper.connect", connect);
        // Set before MetaConnectionPool.init, so the pool can find the ZooKeeper holding its
        // settings.
        SensorsAnalyticsUtils.setProperties(properties);

        MetaConnectionPool.init();
        QueryRunner runner = new QueryRunner(MetaConnectionPool.getDataSource());
        // The tables are cleared once per class, not per test, so rows added by one test stay for
        // the other.
        for (String table : new String[]{"property_define", "property_column", "property_history"}) {
            runner.update("DELETE FROM " + table);
        }
    }

    @AfterClass
    public static void stop() {
        MetaConnectionPool.destroy();
        factory.shutdown();
    }

    @Test
    public void addedPropertyReadsBackWithItsFlags() throws Exception {
        PropertyDao dao = new PropertyDao();
        PropertyBean bean = new PropertyBean();
        bean.setName("Amount");
        bean.setTableType(0);
        bean.setDataType(DataType.NUMBER.getIndex());
        bean.setInUse(true);
        bean.setHasDict(true);
        Long id = dao.addPropertyDefine(bean, 1, "test", "test");

        PropertyBean read = dao.getPropertyById(id.intValue());
        assertEquals("Amount", read.getName());
        assertEquals(1, read.getProjectId());
        // Only name, table type, data type, in-use and dict were set, yet dimension, measure and
        // load also read back true.
        assertTrue(read.isDimension() && read.isMeasure() && read.isInUse() && read.isLoad() && read.hasDict());
        // names differing only in case clash; the same name in the other table type does not
        PropertyBean clash = new PropertyBean();
        clash.setName("amount");
        clash.setDataType(DataType.STRING.getIndex());
        // Adding a name that clashes returns -1 instead of throwing.
        assertEquals(Long.valueOf(-1L), dao.addPropertyDefine(clash, 1, "test", "test"));
        clash.setTableType(1);
        assertFalse(dao.addPropertyDefine(clash, 1, "test", "test") < 0);
        // The STRING property added to table type 1 reads back as not a measure, unlike the NUMBER
        // property above.
        assertFalse(dao.getPropertyByNameAndProjectIdAndTableType(1, "amount", 1).isMeasure());
    }

    @Test
    public void poolRollsBackWhatIsReturnedUncommittedAndReopensAfterDestroy() throws Exception {
        // Calling init again while the pool from start is open must not fail.
        MetaConnectionPool.init();
        try (Connection connection = MetaConnectionPool.getConnection()) {
            // With autocommit off, the insert stays uncommitted when the connection closes and
            // goes back to the pool.
            connection.setAutoCommit(false);
            new QueryRunner().update(connection, "INSERT INTO property_history (property_define_id, project_id, "
                    + "table_type, new_data_type, reason) VALUES (0, 0, 0, 1, 'uncommitted')");
        }
        String count = "SELECT COUNT(*) FROM property_history WHERE reason = 'uncommitted'";
        try (Connection connection = MetaConnectionPool.getConnection()) {
            // The next connection has autocommit back on and sees no such row, so the returned
            // work was rolled back and the setting reset.
            assertTrue(connection.getAutoCommit());
            assertEquals(Long.valueOf(0), new QueryRunner().query(connection, count, new ScalarHandler<Long>()));
        }
        // After destroy, init must build a working pool again, because stop destroys the pool once
        // more.
        MetaConnectionPool.destroy();
        MetaConnectionPool.init();
        assertEquals(Long.valueOf(0),
                new QueryRunner(MetaConnectionPool.getDataSource()).query(count, new ScalarHandler<Long>()));
    }
}
