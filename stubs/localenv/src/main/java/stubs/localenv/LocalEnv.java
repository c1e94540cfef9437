/*
 * start runs in a fixed order: child ports are chosen first, Kudu's masters and the HDFS URI go to
 * the Impala child, ZooKeeper is seeded once every port is known, then MariaDB is seeded and the
 * conf files are written. Each started service adds a closer to running, which stop calls newest
 * first, so a start that fails midway is still undone through the shutdown hook. In an ephemeral
 * environment, in-process servers bind port 0 and report the port they got, while child JVMs get
 * one probed free beforehand. Children run under ExitWithParent with output in a log file, and
 * readiness is polled on a port or a log line.
 */
package stubs.localenv;

import com.sun.net.httpserver.HttpServer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.kudu.test.cluster.KuduBinaryInfo;
import org.apache.kudu.test.cluster.KuduBinaryJarExtractor;
import org.apache.kudu.test.cluster.MiniKuduCluster;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Local environment launcher (not part of the product): starts on 127.0.0.1 the outside systems every program
 * of the loader talks to and seeds them, then runs until it is stopped.
 * <ul>
 *   <li>ZooKeeper: a real server from the ZooKeeper jar, seeded with the config nodes ZookeeperClient reads;</li>
 *   <li>HDFS: a real MiniDFSCluster (snapshots work), plus a Hadoop conf dir (LocalJobRunner for MapReduce);</li>
 *   <li>Kudu: a real mini cluster from kudu-test-utils / kudu-binary (one master, one tablet server);</li>
 *   <li>Kafka: a real KRaft broker in its own JVM (stubs/kafka), with the topic created;</li>
 *   <li>MariaDB: started by stubs/mariadb-start.sh, then the default project and batch_loader_kafka_progress
 *   seeded;</li>
 *   <li>the licence server: {@link LicenceRefuser}, which refuses every request;</li>
 *   <li>Impala: the HiveServer2 stand-in (stubs/impala) in its own JVM.</li>
 * </ul>
 * Arguments: the repository root, the local state dir (e.g. ./local) and optionally a port offset
 * (LOCALENV_OFFSET in start.sh): every fixed port below is moved by it, and with an offset other than 0 the MariaDB
 * database is metadata_&lt;offset&gt;. Every start begins from empty state. Once all is up, the file run/ready is
 * written under the state dir.
 * <p>
 * Tests start one in their own JVM with {@link #ephemeral}: free ports everywhere, their own database (dropped at
 * {@link #stop}), and the Kafka broker only when {@link #startKafka} is called.
 */
public class LocalEnv {
    private static final Logger logger = LoggerFactory.getLogger(LocalEnv.class);

    static final String HOST = "127.0.0.1";
    static final int ZOOKEEPER_PORT = 12181;
    static final int NAMENODE_PORT = 18020;
    static final int KAFKA_PORT = 19092;
    static final int KAFKA_CONTROLLER_PORT = 19093;
    static final int MONITOR_PORT = 18106;
    static final int IMPALA_PORT = 21050;
    static final int MYSQL_PORT = 3306;
    static final int LOADER_DAEMON_SERVICE_PORT = 8111;
    static final int EXTRACTOR_PORT = 8106;

    static final String ZK_ROOT = "/sensors_analytics";
    static final String KAFKA_TOPIC = "event_topic";
    static final int KAFKA_PARTITIONS = 3;
    static final String HDFS_ROOT = "/sa";
    static final String MYSQL_USER = "loader";
    static final String MYSQL_PASSWORD = "loader";

    private final File repoRoot;
    private final File stateDir;
    private final File runDir;
    private final int offset;
    private final boolean ephemeral;
    private final String database;
    private final List<AutoCloseable> running = new ArrayList<>();

    private int zookeeperPort;
    private String hdfsUri;
    private int kafkaPort;
    private int kafkaControllerPort;
    private boolean kafkaStarted;
    private int monitorPort;
    private int impalaPort;
    private int loaderDaemonServicePort;

    /** The fixed ports moved by offset; database metadata (offset 0) or metadata_&lt;offset&gt;. */
    public LocalEnv(File repoRoot, File stateDir, int offset) {
        this(repoRoot, stateDir, offset, false, offset == 0 ? "metadata" : "metadata_" + offset);
    }

    private LocalEnv(File repoRoot, File stateDir, int offset, boolean ephemeral, String database) {
        this.repoRoot = repoRoot;
        this.stateDir = stateDir;
        this.runDir = new File(stateDir, "run");
        this.offset = offset;
        this.ephemeral = ephemeral;
        this.database = database;
    }

    /** An environment on free ports with its own MariaDB database; Kafka starts only on {@link #startKafka}. */
    public static LocalEnv ephemeral(File repoRoot, File stateDir, String database) {
        return new LocalEnv(repoRoot, stateDir, 0, true, database);
    }

    public static void main(String[] args) throws Exception {
        LocalEnv env = new LocalEnv(new File(args[0]).getAbsoluteFile(), new File(args[1]).getAbsoluteFile(),
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(env::stop));
        try {
            env.start();
        } catch (Throwable e) {
            logger.error("local environment failed to start", e);
            System.exit(1);
        }
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        deleteRecursively(runDir);
        // a Hadoop conf of an earlier start must not reach the new MiniDFSCluster through the classpath
        deleteRecursively(getHadoopConfDir());
        new File(stateDir, "logs").mkdirs();
        runDir.mkdirs();

        kafkaPort = childPort(KAFKA_PORT);
        kafkaControllerPort = childPort(KAFKA_CONTROLLER_PORT);
        impalaPort = childPort(IMPALA_PORT);
        loaderDaemonServicePort = childPort(LOADER_DAEMON_SERVICE_PORT);
        startZookeeper();
        hdfsUri = startHdfs();
        String kuduMasters = startKudu();
        if (!ephemeral) {
            startKafka();
        }
        HttpServer licence = LicenceRefuser.start(HOST, port(MONITOR_PORT));
        running.add(() -> licence.stop(0));
        monitorPort = licence.getAddress().getPort();
        logger.info("licence stand-in on {}:{} (refuses every request)", HOST, monitorPort);
        startImpala(kuduMasters, hdfsUri);
        seedZookeeper(kuduMasters);
        startMysql();
        writeConf(hdfsUri);

        Files.write(new File(runDir, "ready").toPath(), ("kudu.master=" + kuduMasters + "\n").getBytes(StandardCharsets.UTF_8));
        logger.info("READY: zookeeper {}:{}, hdfs {}, kudu {}, kafka {}:{}, impala {}:{}, licence {}:{}, mysql {}",
                HOST, zookeeperPort, hdfsUri, kuduMasters, HOST, kafkaPort, HOST, impalaPort, HOST, monitorPort,
                getMysqlUrl());
    }

    public String getZookeeperConnect() {
        return HOST + ":" + zookeeperPort;
    }

    public String getHdfsUri() {
        return hdfsUri;
    }

    public String getMysqlUrl() {
        return "jdbc:mariadb://" + HOST + ":" + MYSQL_PORT + "/" + database;
    }

    public int getLoaderDaemonServicePort() {
        return loaderDaemonServicePort;
    }

    /** SENSORS_ANALYTICS_HOME of the programs: conf/sensors_analytics.properties holds zookeeper.connect. */
    public File getSaHome() {
        return new File(stateDir, "sa_home");
    }

    /** The directory of core-site.xml, hdfs-site.xml and mapred-site.xml (LocalJobRunner). */
    public File getHadoopConfDir() {
        return new File(stateDir, "hadoop-conf");
    }

    /** A fixed port moved by the offset, or 0 (the server picks one) in an ephemeral environment. */
    private int port(int base) {
        return ephemeral ? 0 : base + offset;
    }

    /** A port handed to a child JVM or written to the config: fixed plus offset, or a free one. */
    private int childPort(int base) throws IOException {
        if (!ephemeral) {
            return base + offset;
        }
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return socket.getLocalPort();
        }
    }

    /** Stops everything started, last first, and drops an ephemeral environment's database. MariaDB keeps running. */
    public void stop() {
        for (int i = running.size() - 1; i >= 0; i--) {
            try {
                running.get(i).close();
            } catch (Exception e) {
                logger.warn("failed to stop {}", running.get(i), e);
            }
        }
        running.clear();
        if (ephemeral) {
            try (Connection conn = DriverManager.getConnection(getMysqlUrl(), MYSQL_USER, MYSQL_PASSWORD);
                 Statement stmt = conn.createStatement()) {
                stmt.executeUpdate("DROP DATABASE `" + database + "`");
            } catch (Exception e) {
                logger.warn("failed to drop database {}", database, e);
            }
        }
    }

    private void startZookeeper() throws IOException, InterruptedException {
        File dir = new File(runDir, "zookeeper");
        ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress(HOST, port(ZOOKEEPER_PORT)), 200);
        factory.startup(server);
        running.add(factory::shutdown);
        zookeeperPort = factory.getLocalPort();
        logger.info("zookeeper on {}:{}", HOST, zookeeperPort);
    }

    private String startHdfs() throws IOException {
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(runDir, "hdfs").getAbsolutePath());
        conf.setBoolean("dfs.permissions.enabled", false);
        conf.setInt("dfs.replication", 1);
        String user = System.getProperty("user.name");
        conf.set("hadoop.proxyuser." + user + ".hosts", "*");
        conf.set("hadoop.proxyuser." + user + ".groups", "*");
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf)
                .nameNodePort(port(NAMENODE_PORT))
                .numDataNodes(1)
                .format(true)
                .checkExitOnShutdown(false)
                .build();
        cluster.waitActive();
        running.add(cluster::shutdown);
        DistributedFileSystem fs = cluster.getFileSystem();
        fs.mkdirs(new Path(HDFS_ROOT));
        String uri = "hdfs://" + HOST + ":" + cluster.getNameNodePort();
        logger.info("hdfs on {}", uri);
        return uri;
    }

    /** A Kudu mini cluster like this environment's (one master, one tablet server), in a JVM where {@link #start} ran. */
    public static MiniKuduCluster kuduCluster(File root) throws IOException {
        return new MiniKuduCluster.MiniKuduClusterBuilder()
                .numMasterServers(1)
                .numTabletServers(1)
                // The test defaults use 768-bit RSA keys, which Java 17 clients refuse.
                .addMasterServerFlag("--ipki_ca_key_size=2048")
                .addMasterServerFlag("--ipki_server_key_size=2048")
                .addMasterServerFlag("--tsk_num_rsa_bits=2048")
                .addTabletServerFlag("--ipki_server_key_size=2048")
                // One tablet server: tables created without a replica count (BackendProbe's) get one replica.
                .addMasterServerFlag("--default_num_replicas=1")
                .clusterRoot(root.getAbsolutePath())
                .build();
    }

    private String startKudu() throws IOException {
        // The bundled libkrb5 needs the bundled libkrb5support, which the loader finds only through
        // LD_LIBRARY_PATH: a wrapper script sets it (and the SASL plugin dir) for the kudu process tree.
        KuduBinaryInfo binary = new KuduBinaryJarExtractor()
                .extractKuduBinaryArtifact(new File(runDir, "kudu-binary").getAbsolutePath());
        File home = new File(binary.getBinDir()).getParentFile();
        File wrapperDir = new File(runDir, "kudu-bin");
        wrapperDir.mkdirs();
        File wrapper = new File(wrapperDir, "kudu");
        write(wrapper, "#!/bin/sh\nexport LD_LIBRARY_PATH=" + home + "/lib${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}\n"
                + "export SASL_PATH=" + home + "/lib/sasl2\nexec " + binary.getBinDir() + "/kudu \"$@\"\n");
        wrapper.setExecutable(true);
        System.setProperty("kuduBinDir", wrapperDir.getAbsolutePath());
        MiniKuduCluster cluster = kuduCluster(new File(runDir, "kudu"));
        running.add(cluster::shutdown);
        String masters = cluster.getMasterAddressesAsString();
        logger.info("kudu master on {}", masters);
        return masters;
    }

    /** Starts the Kafka broker (an ephemeral environment starts it only when asked); once. */
    public synchronized void startKafka() throws IOException, InterruptedException {
        if (kafkaStarted) {
            return;
        }
        kafkaStarted = true;
        File log = new File(stateDir, "logs/kafka.log");
        Process process = startChild(log, moduleClasspath("stubs/kafka", new File(repoRoot, "stubs/kafka/target/classpath.txt")),
                "stubs.kafka.LocalKafka", String.valueOf(kafkaPort), String.valueOf(kafkaControllerPort),
                new File(runDir, "kafka/logs").getAbsolutePath(), KAFKA_TOPIC, String.valueOf(KAFKA_PARTITIONS));
        waitForLine(process, log, "READY", 180);
        logger.info("kafka on {}:{}, topic {} with {} partitions", HOST, kafkaPort, KAFKA_TOPIC, KAFKA_PARTITIONS);
    }

    /**
     * The HiveServer2 stand-in (stubs/impala), in a child JVM with the Kudu master and the
     * HDFS URI; its build writes its classpath to stubs/impala/target/classpath.txt.
     */
    private void startImpala(String kuduMasters, String hdfsUri) throws IOException, InterruptedException {
        File log = new File(stateDir, "logs/impala.log");
        Process process = startChild(log, moduleClasspath("stubs/impala", new File(repoRoot, "stubs/impala/target/classpath.txt")),
                "stubs.impala.ImpalaStandIn", String.valueOf(impalaPort), kuduMasters, hdfsUri);
        waitForPort(process, log, impalaPort, 120);
        logger.info("impala stand-in on {}:{}", HOST, impalaPort);
    }

    private String moduleClasspath(String module, File classpathFile) throws IOException {
        return new File(repoRoot, module + "/target/classes").getAbsolutePath() + File.pathSeparator
                + new String(Files.readAllBytes(classpathFile.toPath()), StandardCharsets.UTF_8).trim();
    }

    /** Starts mainClass in a child JVM through {@link ExitWithParent}, so it ends with this JVM. */
    private Process startChild(File log, String classpath, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
        cmd.add("-cp");
        cmd.add(classpath + File.pathSeparator
                + new File(ExitWithParent.class.getProtectionDomain().getCodeSource().getLocation().getPath()));
        cmd.add(ExitWithParent.class.getName());
        cmd.add(mainClass);
        for (String arg : args) {
            cmd.add(arg);
        }
        // The child's stdin stays an open pipe to this JVM.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.to(log)).start();
        running.add(() -> {
            process.destroy();
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        });
        return process;
    }

    private static void waitForPort(Process process, File log, int port, int timeoutSec)
            throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutSec * 1000L;
        while (System.currentTimeMillis() < deadline) {
            try (Socket socket = new Socket(HOST, port)) {
                return;
            } catch (IOException e) {
                // not yet
            }
            if (!process.isAlive()) {
                throw new IOException("child exited with " + process.exitValue() + ", see " + log);
            }
            Thread.sleep(500);
        }
        throw new IOException("nothing on port " + port + " within " + timeoutSec + " s, see " + log);
    }

    private static void waitForLine(Process process, File log, String line, int timeoutSec)
            throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutSec * 1000L;
        while (System.currentTimeMillis() < deadline) {
            if (Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).contains(line)) {
                return;
            }
            if (!process.isAlive()) {
                throw new IOException("child exited with " + process.exitValue() + ", see " + log);
            }
            Thread.sleep(500);
        }
        throw new IOException("no " + line + " within " + timeoutSec + " s, see " + log);
    }

    private void seedZookeeper(String kuduMasters) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        try (ZooKeeper zk = new ZooKeeper(getZookeeperConnect(), 30000, event -> {
            if (event.getState() == org.apache.zookeeper.Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        })) {
            if (!connected.await(30, TimeUnit.SECONDS)) {
                throw new IOException("cannot connect to zookeeper");
            }
            String config = ZK_ROOT + "/config";
            put(zk, config + "/global", "{\"defaultTimeZoneId\":\"Asia/Shanghai\",\"simplifiedCluster\":false,"
                    + "\"hdfsRoot\":\"" + HDFS_ROOT + "\",\"hdfsProxySuperUser\":\"hdfs\"}");
            // Only the values that differ from BatchLoaderConfigInfo's defaults: one Kudu tablet server here.
            put(zk, config + "/batch_loader", "{\"loaderDaemonServicePort\":" + loaderDaemonServicePort
                    + ",\"kuduEventTableReplicaNum\":1,\"kuduProfileTableReplicaNum\":1}");
            put(zk, config + "/kudu", "{\"masterAddress\":\"" + kuduMasters
                    + "\",\"trackStatisticKuduMasterAddress\":\"" + kuduMasters + "\"}");
            put(zk, config + "/kafka", "{\"brokerList\":[\"" + HOST + ":" + kafkaPort + "\"],\"topicName\":\""
                    + KAFKA_TOPIC + "\",\"partitionsCount\":" + KAFKA_PARTITIONS + ",\"extraConsumerProperties\":{}}");
            put(zk, config + "/impala", "{\"jdbcUrlList\":[\"jdbc:hive2://" + HOST + ":" + impalaPort
                    + "/rawdata;auth=noSasl\"],\"user\":\"\",\"password\":\"\"}");
            put(zk, config + "/mysql", "{\"jdbcUrlList\":[\"" + getMysqlUrl() + "\"],\"masterIndex\":0,\"user\":\""
                    + MYSQL_USER + "\",\"password\":\"" + MYSQL_PASSWORD + "\"}");
            put(zk, config + "/server_modules/extractor", "{\"port\":" + (EXTRACTOR_PORT + offset) + "}");
            put(zk, config + "/internal_modules/monitor", "{\"port\":" + monitorPort + "}");
            put(zk, ZK_ROOT + "/lock", "");
        }
        logger.info("zookeeper seeded under {}", ZK_ROOT);
    }

    private static void put(ZooKeeper zk, String path, String json) throws KeeperException, InterruptedException {
        int slash = path.lastIndexOf('/');
        if (slash > 0 && zk.exists(path.substring(0, slash), false) == null) {
            put(zk, path.substring(0, slash), "");
        }
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        if (zk.exists(path, false) == null) {
            zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } else {
            zk.setData(path, data, -1);
        }
    }

    private void startMysql() throws Exception {
        File script = new File(repoRoot, "stubs/mariadb-start.sh");
        Process process = new ProcessBuilder("bash", script.getAbsolutePath(), database).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.to(new File(stateDir, "logs/mariadb-start.log"))).start();
        if (process.waitFor() != 0) {
            throw new IOException(script + " failed, see " + stateDir + "/logs/mariadb-start.log");
        }
        // KafkaConsumerLauncher needs one progress row per partition. Process partition "0" sorts before any
        // start time and end offset 0 means "from the earliest offset".
        try (Connection conn = DriverManager.getConnection(getMysqlUrl(), MYSQL_USER, MYSQL_PASSWORD)) {
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate("DELETE FROM batch_loader_kafka_progress");
            }
            // A deployment starts with its default project; the daemon's queries need at least one.
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO project (name, status) VALUES (?, ?)")) {
                ps.setString(1, "default");
                ps.setInt(2, 1);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO batch_loader_kafka_progress"
                    + "(kafka_partition_id, process_partition, start_offset, end_offset) VALUES (?, ?, ?, ?)")) {
                for (int i = 0; i < KAFKA_PARTITIONS; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "0");
                    ps.setLong(3, 0L);
                    ps.setLong(4, 0L);
                    ps.executeUpdate();
                }
            }
        }
        logger.info("mariadb {} ready: project default, {} kafka progress rows", getMysqlUrl(), KAFKA_PARTITIONS);
    }

    /**
     * The properties file under SENSORS_ANALYTICS_HOME and the Hadoop conf dir the programs put on their
     * classpath.
     */
    private void writeConf(String hdfsUri) throws IOException {
        File saConf = new File(getSaHome(), "conf");
        saConf.mkdirs();
        write(new File(saConf, "sensors_analytics.properties"), "zookeeper.connect=" + getZookeeperConnect() + "\n");
        // The install's batch_loader dir (ProfileToKudu/ProfileToParquet write backup/ in it) and the web
        // program's view tool, played by the stand-in stubs/web/sa_view_tools.sh.
        new File(stateDir, "sa_home/batch_loader").mkdirs();
        File viewTools = new File(stateDir, "sa_home/web/bin/sa_view_tools.sh");
        viewTools.getParentFile().mkdirs();
        Files.copy(new File(repoRoot, "stubs/web/sa_view_tools.sh").toPath(), viewTools.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        viewTools.setExecutable(true);
        File hadoopConf = getHadoopConfDir();
        hadoopConf.mkdirs();
        write(new File(hadoopConf, "core-site.xml"), site("fs.defaultFS", hdfsUri));
        write(new File(hadoopConf, "hdfs-site.xml"), site("dfs.replication", "1"));
        write(new File(hadoopConf, "mapred-site.xml"),
                site("mapreduce.framework.name", "local", "mapreduce.jobtracker.address", "local"));
    }

    private static String site(String... keyValues) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<configuration>\n");
        for (int i = 0; i < keyValues.length; i += 2) {
            sb.append("  <property><name>").append(keyValues[i]).append("</name><value>")
                    .append(keyValues[i + 1]).append("</value></property>\n");
        }
        return sb.append("</configuration>\n").toString();
    }

    private static void write(File file, String text) throws IOException {
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            w.write(text);
        }
    }

    private static void deleteRecursively(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        if (f.exists() && !f.delete()) {
            throw new IOException("cannot delete " + f);
        }
    }
}
