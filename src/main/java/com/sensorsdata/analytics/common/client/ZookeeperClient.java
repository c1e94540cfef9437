/*
 * Wraps one ZooKeeper session that the constructor opens and waits for and close ends, so the
 * client fits try-with-resources. Config getters build a path under the config root, read the
 * node's bytes as UTF-8 and bind the JSON with a lenient mapper; getImpalaInfoAsHiveConfig
 * repackages the Impala result. Module locks pair registerModule with releaseModule, and both
 * decide ownership by comparing the node's ephemeral owner with this session id. The path helpers
 * create, test, list and delete nodes directly.
 */
package com.sensorsdata.analytics.common.client;

import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.config.ImpalaConfigInfo;
import com.sensorsdata.analytics.common.config.KafkaConfigInfo;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.config.MetaConfigInfo;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the cluster configuration from ZooKeeper and holds the module locks. Every config is a
 * JSON node under /sensors_analytics/config; a module lock is an ephemeral node under
 * /sensors_analytics/lock, so it is freed when the holding session ends. The connect string is
 * the property "zookeeper.connect".
 */
public class ZookeeperClient implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ZookeeperClient.class);

    public static final String ZOOKEEPER_CONNECT_KEY = "zookeeper.connect";
    private static final String ROOT_PATH = "/sensors_analytics";
    private static final String CONFIG_PATH = ROOT_PATH + "/config";
    private static final String LOCK_PATH = ROOT_PATH + "/lock";
    /**
     * Used both as the session timeout handed to ZooKeeper and as the longest wait for the first
     * connection.
     */
    private static final int SESSION_TIMEOUT_MS = 30000;

    /**
     * Default camelCase naming with unknown fields ignored, so extra keys in a config node do not
     * fail binding.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * One session for the client's whole life; ephemeral lock nodes belong to it and vanish when
     * it is closed or expires.
     */
    private final ZooKeeper zooKeeper;

    public ZookeeperClient() throws IOException, InterruptedException {
        // Reads the connect string from the shared properties that the no-argument form loads.
        this(SensorsAnalyticsUtils.getSAProperties());
    }

    /**
     * Returns once the session is connected; throws IOException when it is not within the session
     * timeout.
     */
    public ZookeeperClient(Properties properties) throws IOException, InterruptedException {
        String connectString = properties.getProperty(ZOOKEEPER_CONNECT_KEY);
        if (connectString == null) {
            throw new IOException("property " + ZOOKEEPER_CONNECT_KEY + " is not set");
        }
        // The watcher runs on ZooKeeper's event thread, so the latch lets this thread block until
        // SyncConnected; later reconnect events count down an already-zero latch, which has no
        // effect.
        CountDownLatch connected = new CountDownLatch(1);
        zooKeeper = new ZooKeeper(connectString, SESSION_TIMEOUT_MS, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        if (!connected.await(SESSION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // Closing the half-open handle releases it before the failure is reported.
            zooKeeper.close();
            throw new IOException("fail to connect to zookeeper " + connectString);
        }
    }

    public static String getPath(String parent, String child) {
        // Adds a separator only when needed: ("/a", "b") and ("/a/", "b") both give "/a/b".
        return parent.endsWith("/") ? parent + child : parent + "/" + child;
    }

    public String getZookeeperRootPath() {
        return ROOT_PATH;
    }

    public GlobalConfigInfo getGlobalConfigInfo() throws KeeperException, InterruptedException, IOException {
        return readConfig("global", GlobalConfigInfo.class);
    }

    public <T> T getBatchLoaderConfigInfo(Class<T> clazz) throws KeeperException, InterruptedException, IOException {
        return readConfig("batch_loader", clazz);
    }

    public KuduConfigInfo getKuduInfo() throws KeeperException, InterruptedException, IOException {
        return readConfig("kudu", KuduConfigInfo.class);
    }

    public KafkaConfigInfo getKafkaInfo() throws KeeperException, InterruptedException, IOException {
        return readConfig("kafka", KafkaConfigInfo.class);
    }

    public ImpalaConfigInfo getImpalaInfo() throws KeeperException, InterruptedException, IOException {
        return readConfig("impala", ImpalaConfigInfo.class);
    }

    public HiveConfigInfo getImpalaInfoAsHiveConfig() throws KeeperException, InterruptedException, IOException {
        ImpalaConfigInfo impalaConfigInfo = getImpalaInfo();
        HiveConfigInfo hiveConfigInfo = new HiveConfigInfo();
        // The Impala URL list object itself is handed over, not copied.
        hiveConfigInfo.setHiveUrlList(impalaConfigInfo.getJdbcUrlList());
        hiveConfigInfo.setHiveUser(impalaConfigInfo.getUser());
        hiveConfigInfo.setHivePassword(impalaConfigInfo.getPassword());
        return hiveConfigInfo;
    }

    public MetaConfigInfo getMySqlInfo() throws KeeperException, InterruptedException, IOException {
        return readConfig("mysql", MetaConfigInfo.class);
    }

    /**
     * The node's JSON text, unparsed.
     */
    public String getServerModuleConfig(String module) throws KeeperException, InterruptedException {
        return readString(getPath(CONFIG_PATH + "/server_modules", module));
    }

    public int getInternalModulePort(String module) throws KeeperException, InterruptedException, IOException {
        String path = getPath(CONFIG_PATH + "/internal_modules", module);
        // The port is taken from the JSON field "port"; a missing field throws, while a
        // non-numeric one becomes 0 through asInt.
        JsonNode port = OBJECT_MAPPER.readTree(readString(path)).get("port");
        if (port == null) {
            throw new IOException("no port in " + path);
        }
        return port.asInt();
    }

    /**
     * Takes the module lock, an ephemeral node. Throws when another live session holds it; taking
     * it again from this session is allowed.
     */
    public void registerModule(String module) throws KeeperException, InterruptedException, SensorsAnalyticsException {
        String path = getPath(LOCK_PATH, module);
        // Parents must exist before create, or ZooKeeper would reject the ephemeral node with
        // NoNodeException.
        createPath(LOCK_PATH);
        try {
            zooKeeper.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        } catch (KeeperException.NodeExistsException e) {
            // A lock that vanished between the create and this check (stat null) is treated the
            // same as one held elsewhere.
            Stat stat = zooKeeper.exists(path, false);
            if (stat == null || stat.getEphemeralOwner() != zooKeeper.getSessionId()) {
                throw new SensorsAnalyticsException("module " + module
                        + " is already running elsewhere (lock " + path + " is held)");
            }
        }
        logger.info("module {} registered, lock {}", module, path);
    }

    /**
     * Deletes the lock only when this session holds it, so a client whose registerModule was
     * refused leaves the other holder's lock alone.
     */
    public void releaseModule(String module) throws KeeperException, InterruptedException {
        String path = getPath(LOCK_PATH, module);
        Stat stat = zooKeeper.exists(path, false);
        if (stat != null && stat.getEphemeralOwner() == zooKeeper.getSessionId()) {
            // Deleting with the version just read fails with BadVersionException if the node
            // changed in between.
            zooKeeper.delete(path, stat.getVersion());
            logger.info("module {} released", module);
        } else {
            logger.warn("module {} lock is not held by this client, nothing to release", module);
        }
    }

    /**
     * A plain existence test that sets no watch.
     */
    public boolean checkExists(String path) throws KeeperException, InterruptedException {
        return zooKeeper.exists(path, false) != null;
    }

    /**
     * Also sets an exists-watch: the watcher is called once on the next creation, change or
     * deletion of the node.
     */
    public boolean checkExists(String path, Watcher watcher) throws KeeperException, InterruptedException {
        return zooKeeper.exists(path, watcher) != null;
    }

    /**
     * Creates the persistent node and any missing parents; an existing node is left as it is.
     */
    public void createPath(String path) throws KeeperException, InterruptedException {
        // Walks the path one '/' at a time: for "/sensors_analytics/lock" it tries
        // "/sensors_analytics", then the full path; starting the search at index + 1 skips the
        // leading slash, so the root itself is never created.
        int index = 0;
        while (index >= 0) {
            index = path.indexOf('/', index + 1);
            String part = index < 0 ? path : path.substring(0, index);
            try {
                zooKeeper.create(part, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException ignore) {
                // already there
            }
        }
    }

    public void deletePath(String path) throws KeeperException, InterruptedException {
        // Version -1 deletes whatever version is there; the delete is not recursive, so a node
        // with children fails with NotEmptyException.
        zooKeeper.delete(path, -1);
    }

    public List<String> lsPath(String path) throws KeeperException, InterruptedException {
        // Returns child names only, not full paths, and sets no watch.
        return zooKeeper.getChildren(path, false);
    }

    @Override
    public void close() throws InterruptedException {
        // Ends the session, which removes any lock nodes it still owns.
        zooKeeper.close();
    }

    private <T> T readConfig(String name, Class<T> clazz) throws KeeperException, InterruptedException, IOException {
        // Every config getter goes through here, so an absent node surfaces as NoNodeException and
        // malformed JSON as a Jackson IOException.
        return OBJECT_MAPPER.readValue(readString(getPath(CONFIG_PATH, name)), clazz);
    }

    private String readString(String path) throws KeeperException, InterruptedException {
        // No watch is set, so each call reads the current data afresh.
        return new String(zooKeeper.getData(path, false, null), StandardCharsets.UTF_8);
    }
}
