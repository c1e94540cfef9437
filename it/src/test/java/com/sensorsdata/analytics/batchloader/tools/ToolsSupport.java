/*
 * Shared helpers for the tool tests: running a program as a child process with an environment's SA
 * home, querying the metadata DB and Impala, and listing HDFS files. run starts a program, waits
 * up to five minutes and returns its exit status and captured output; setup uses run on this
 * class's own main, which performs one data step through the loader's own classes and must exit 0.
 * main first installs a LoaderDaemon instance that only carries configuration read from ZooKeeper,
 * because the project manager, schema updater and Kudu writers it calls read configuration from
 * that static instance. Query helpers return text so tests compare plain strings.
 */
package com.sensorsdata.analytics.batchloader.tools;

import static org.junit.Assert.assertEquals;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableMeta;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableSchemaUpdater;
import com.sensorsdata.analytics.batchloader.daemon.threads.ProjectManager;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionRegister;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.batchloader.writer.EventDataKuduWriter;
import com.sensorsdata.analytics.batchloader.writer.KuduWriterConfig;
import com.sensorsdata.analytics.batchloader.writer.ProfileDataKuduWriter;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.data.KafkaData;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.it.TestEnv;
import stubs.localenv.LocalEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

/**
 * What the tool tests share. Tools run as their README command (TestEnv.program) with an environment's
 * SENSORS_ANALYTICS_HOME. The data are made the same way, by {@link #main} in a child JVM on the environment (so a
 * second, remote environment works as well, for the steps that touch no HDFS: the Hadoop conf on the test
 * classpath is the test environment's): projects bootstrapped as the daemon's
 * projectManager thread does it, columns added as the schema change work adds them, events and profiles written by
 * the project's Kudu writers.
 */
final class ToolsSupport {

    /**
     * Exit status and captured standard output of one child run.
     */
    static final class Result {
        final int exitCode;
        final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private ToolsSupport() {
    }

    /** The program's README command (TestEnv.program) on env, at most 5 minutes. */
    static Result run(LocalEnv env, Class<?> main, String... args) throws Exception {
        // Output goes to a temp file, not a pipe, so a chatty child cannot block on a full pipe
        // buffer.
        File log = File.createTempFile("tool", ".log");
        ProcessBuilder pb = TestEnv.program(main, args).redirectOutput(log);
        pb.environment().put("SENSORS_ANALYTICS_HOME", env.getSaHome().getAbsolutePath());
        // how the profile job's metadata code tells the tool that runs it (see README, ProfileToKudu)
        pb.environment().put("JAVA_MAIN_CLASS_1", main.getName());
        Process process = pb.start();
        // After a forced kill the second waitFor is still needed: exitValue throws
        // IllegalThreadStateException while the process is alive.
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly().waitFor();
        }
        // Read before the delete on the next line; the log exists only for this call.
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        return new Result(process.exitValue(), output);
    }

    /** Runs a data step of {@link #main} on env; it must succeed. */
    static void setup(LocalEnv env, String... args) throws Exception {
        // Runs main below in a child JVM, so each data step starts from its own static state.
        Result r = run(env, ToolsSupport.class, args);
        assertEquals(r.output, 0, r.exitCode);
    }

    /** The first column of each row of a metadata DB query, as text. */
    static List<String> mysql(LocalEnv env, String sql, Object... params) throws Exception {
        // Opens a fresh connection per call with the loader account; statements are not batched or
        // shared.
        try (Connection c = DriverManager.getConnection(env.getMysqlUrl(), "loader", "loader");
             PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds the first "?".
                st.setObject(i + 1, params[i]);
            }
            // false means an update count, not rows, so INSERT and DELETE return an empty list.
            if (!st.execute()) {
                return List.of();
            }
            List<String> values = new ArrayList<>();
            try (ResultSet rs = st.getResultSet()) {
                while (rs.next()) {
                    // Only the first column is kept, as text; a NULL gives null in the list.
                    values.add(rs.getString(1));
                }
            }
            return values;
        }
    }

    /** Each row of an Impala statement (in the loader's db), its columns joined by '|'. */
    static List<String> impala(LocalEnv env, String sql) throws Exception {
        Properties props = new Properties();
        // The Impala address is read from the environment's ZooKeeper on every call, and the first
        // URL of the list is used.
        props.setProperty("zookeeper.connect", env.getZookeeperConnect());
        HiveConfigInfo hive;
        try (ZookeeperClient zk = new ZookeeperClient(props)) {
            hive = zk.getImpalaInfoAsHiveConfig();
        }
        try (Connection c = DriverManager.getConnection(hive.getHiveUrlList().get(0)); Statement st = c.createStatement()) {
            List<String> rows = new ArrayList<>();
            // DDL and ALTER statements give no result set, so they return an empty list.
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    while (rs.next()) {
                        List<String> cols = new ArrayList<>();
                        // Columns are 1-based; a partition row reads like "18002|2|..." which the
                        // partition test matches by prefix.
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            cols.add(rs.getString(i));
                        }
                        rows.add(String.join("|", cols));
                    }
                }
            }
            return rows;
        }
    }

    /** The files under an HDFS directory of env, as paths below it. */
    static List<String> files(LocalEnv env, String dir) throws Exception {
        List<String> found = new ArrayList<>();
        // The file system is opened on the environment's HDFS URI, not the default one from the
        // classpath configuration.
        FileSystem fs = FileSystem.get(java.net.URI.create(env.getHdfsUri()), new Configuration());
        // A directory that does not exist gives an empty list, not an error.
        if (fs.exists(new Path(dir))) {
            // Recursive listFiles yields files only, so empty directories never show.
            org.apache.hadoop.fs.RemoteIterator<org.apache.hadoop.fs.LocatedFileStatus> it = fs.listFiles(new Path(dir), true);
            while (it.hasNext()) {
                // Strips the directory and one slash: with dir "/sa/data/7/event",
                // "/sa/data/7/event/18002/2/_part-0" becomes "18002/2/_part-0", so dir must be
                // passed without a trailing slash.
                found.add(it.next().getPath().toUri().getPath().substring(dir.length() + 1));
            }
        }
        return found;
    }

    /** Only the configuration the daemon's classes read from LoaderDaemon.instance; nothing of the daemon starts. */
    private static final class DaemonConfig extends LoaderDaemon {
        DaemonConfig() throws Exception {
            try (ZookeeperClient zk = new ZookeeperClient()) {
                globalConfigInfo = zk.getGlobalConfigInfo();
                batchLoaderConfigInfo = zk.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class);
                kuduConfigInfo = zk.getKuduInfo();
                // Also initialises the shared Impala client that the bootstrap step hands to the
                // project manager.
                SharedImpalaClient.init(zk.getImpalaInfoAsHiveConfig());
            }
        }
    }

    /**
     * Data steps, in a child JVM on an environment: {@code bootstrap name...}, {@code columns pid},
     * {@code events pid n}, {@code profiles pid n property}, {@code ros dir...} (a file in each directory, which is
     * made snapshottable and snapshotted).
     */
    public static void main(String[] args) throws Exception {
        // Order matters: the metadata pool and functions first, then the static daemon instance,
        // because the classes used below read them.
        MetaConnectionPool.init();
        FunctionRegister.initAll();
        LoaderDaemon.instance = new DaemonConfig();
        String master = LoaderDaemon.instance.getKuduConfigInfo().getMasterAddress();
        switch (args[0]) {
            case "bootstrap":
                // The project rows are inserted and committed before the storage check runs, so
                // the check sees the new projects.
                try (Connection c = MetaConnectionPool.getConnection()) {
                    for (int i = 1; i < args.length; i++) {
                        try (PreparedStatement st = c.prepareStatement("INSERT INTO project (name) VALUES (?)")) {
                            st.setString(1, args[i]);
                            st.executeUpdate();
                        }
                    }
                }
                // The same storage check the daemon's project manager thread makes, run once here.
                new ProjectManager().checkAndInitProjectStorage(SharedImpalaClient.getLoaderHiveClient(), TableMeta.create());
                break;
            case "columns": {
                int pid = Integer.parseInt(args[1]);
                // Table type 0 is the event table and 1 the profile table; the first of each for
                // the project is taken.
                TableBean event = new TableDao().getTableByProjectAndTypeFirst(pid, 0);
                TableBean profile = new TableDao().getTableByProjectAndTypeFirst(pid, 1);
                // The context carries both logical tables and all of their physical tables, so
                // addColumns can add each new column to every physical table.
                TableSchemaUpdater.ColumnAdderContext context = new TableSchemaUpdater.ColumnAdderContext();
                context.setEventTable(event);
                context.setProfileTable(profile);
                context.setEventPhysicalTableList(new PhysicalTableDao().getPhysicalTablesOfLogicalTableId(event.getId()));
                context.setProfilePhysicalTableList(new PhysicalTableDao().getPhysicalTablesOfLogicalTableId(profile.getId()));
                context.setProject(pid);
                new TableSchemaUpdater().addColumns(context, TableMeta.create());
                break;
            }
            case "events": {
                int pid = Integer.parseInt(args[1]);
                try (Connection c = MetaConnectionPool.getConnection(); PreparedStatement st = c.prepareStatement(
                        "INSERT IGNORE INTO event_define (name, project_id, bucket_id) VALUES ('ViewProduct', ?, 1)")) {
                    st.setInt(1, pid);
                    st.executeUpdate();
                }
                KuduWriterConfig config = new KuduWriterConfig(master, 60, 1, new BatchLoaderMetaClient());
                config.setKuduTableName("event_wos_p" + pid);
                config.setKuduTableType(0);
                config.setProjectId(pid);
                EventDataKuduWriter writer = new EventDataKuduWriter(config);
                for (int i = 0; i < Integer.parseInt(args[2]); i++) {
                    // Users 100, 101, ... with distinct ids "d0", "d1", ... all at the same time.
                    EventData e = new EventData(pid, 100 + i, "d" + i, "track", "ViewProduct", 1715000000000L, 0);
                    e.setOffset((long) i);
                    // Days alternate by index: n = 3 gives 19850, 19851, 19850.
                    e.setDayId(19850 + i % 2);
                    e.setBucketId(1);
                    e.setProperties(new HashMap<>());
                    writer.write(e);
                }
                // Flush before close so every buffered row reaches Kudu.
                writer.flush();
                writer.close();
                break;
            }
            case "profiles": {
                int pid = Integer.parseInt(args[1]);
                KuduWriterConfig config = new KuduWriterConfig(master, 60, 1, new BatchLoaderMetaClient());
                config.setKuduTableName("profile_wos_p" + pid);
                config.setKuduTableType(1);
                config.setProjectId(pid);
                ProfileDataKuduWriter writer = new ProfileDataKuduWriter(config);
                for (int i = 0; i < Integer.parseInt(args[2]); i++) {
                    KafkaData k = new KafkaData();
                    k.setProjectId(pid);
                    k.setUserId(100 + i);
                    k.setDistinctId("d" + i);
                    k.setType("profile_set");
                    k.setTime(1715000000000L);
                    k.setOffset(i);
                    HashMap<String, Object> properties = new HashMap<>();
                    // The one property named by the fourth argument, with values 7, 8, ... per
                    // user.
                    properties.put(args[3], 7 + i);
                    k.setProperties(properties);
                    writer.write(k);
                }
                writer.flush();
                writer.close();
                break;
            }
            case "ros": {
                // The default file system from the test classpath configuration must be HDFS for
                // this cast and the snapshot calls.
                DistributedFileSystem fs = (DistributedFileSystem) FileSystem.get(new Configuration());
                for (int i = 1; i < args.length; i++) {
                    Path dir = new Path(args[i]);
                    fs.mkdirs(dir);
                    // a hidden name: no reader of the other tests' jobs takes it for a Parquet file
                    fs.create(new Path(dir, "_part-0")).close();
                    fs.allowSnapshot(dir);
                    fs.createSnapshot(dir, "s1");
                }
                break;
            }
            default:
                // An unknown step throws, the child exits non-zero, and setup's assertion reports
                // its output.
                throw new IllegalArgumentException(args[0]);
        }
        // Exit 0 only after the chosen step has finished without throwing.
        System.exit(0);
    }
}
