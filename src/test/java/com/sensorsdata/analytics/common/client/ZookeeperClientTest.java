/*
 * Before each test a standalone ZooKeeper server starts on a free loopback port, and
 * ZookeeperClient gets its address through properties; the server stops after each test. One test
 * writes JSON with an extra field into a config node and reads it back as BatchLoaderConfigInfo.
 * The other shows that one client's module registration refuses a second client until the first
 * closes.
 */
package com.sensorsdata.analytics.common.client;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ZookeeperClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerCnxnFactory factory;
    private Properties properties;

    @Before
    public void startServer() throws Exception {
        File dir = folder.newFolder();
        // Port 0 lets the system pick a free port, read back through getLocalPort. The 10 caps
        // connections from one client address.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        // One folder holds both snapshots and the transaction log, with a 2000 ms tick.
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        properties = new Properties();
        properties.setProperty(ZookeeperClient.ZOOKEEPER_CONNECT_KEY, "127.0.0.1:" + factory.getLocalPort());
    }

    @After
    public void stopServer() {
        factory.shutdown();
    }

    @Test
    public void readsConfigNodeIgnoringUnknownFields() throws Exception {
        try (ZookeeperClient client = new ZookeeperClient(properties)) {
            String node = client.getZookeeperRootPath() + "/config/batch_loader";
            client.createPath(node);
            try (ZooKeeper zk = new ZooKeeper(properties.getProperty(ZookeeperClient.ZOOKEEPER_CONNECT_KEY), 2000, e -> { })) {
                // The data is written through a plain ZooKeeper handle; version -1 skips the
                // version check.
                zk.setData(node, "{\"loaderDaemonServicePort\":8112,\"notAField\":1}".getBytes(StandardCharsets.UTF_8), -1);
            }
            // The extra notAField key must not break binding, and the known port must still come
            // through.
            assertEquals(Integer.valueOf(8112),
                    client.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class).getLoaderDaemonServicePort());
        }
    }

    @Test
    public void secondModuleHolderRefusedUntilFirstSessionEnds() throws Exception {
        // Left outside try-with-resources so it can be closed mid-test, ending its session while
        // second stays open.
        ZookeeperClient first = new ZookeeperClient(properties);
        try (ZookeeperClient second = new ZookeeperClient(properties)) {
            first.registerModule("batch_loader");
            try {
                second.registerModule("batch_loader");
                fail("second holder accepted");
            } catch (SensorsAnalyticsException expected) {
                // a refused daemon still calls releaseModule in finish(); the holder's lock must stay
                second.releaseModule("batch_loader");
            }
            assertTrue(second.checkExists("/sensors_analytics/lock/batch_loader"));
            first.close();
            // Once first's session has ended, registration by second succeeds.
            second.registerModule("batch_loader");
        }
    }
}
