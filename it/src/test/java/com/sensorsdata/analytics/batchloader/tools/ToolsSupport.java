package com.sensorsdata.analytics.batchloader.tools;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableMeta;
import com.sensorsdata.analytics.batchloader.daemon.threads.ProjectManager;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionRegister;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.it.TestEnv;
import stubs.localenv.LocalEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the tool tests share: projects bootstrapped as the daemon's projectManager thread does it, metadata
 * queries, and each tool run as its README command (a child JVM on the test classpath, the environment's
 * SENSORS_ANALYTICS_HOME), giving its exit code and output.
 */
final class ToolsSupport {

    /** Only the configuration the bootstrap reads from LoaderDaemon.instance; nothing of the daemon starts. */
    private static final class DaemonConfig extends LoaderDaemon {
        DaemonConfig() throws Exception {
            try (ZookeeperClient zk = new ZookeeperClient()) {
                globalConfigInfo = zk.getGlobalConfigInfo();
                batchLoaderConfigInfo = zk.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class);
                kuduConfigInfo = zk.getKuduInfo();
            }
        }
    }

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

    static synchronized LocalEnv env() throws Exception {
        LocalEnv env = TestEnv.get();
        if (LoaderDaemon.instance == null) {
            MetaConnectionPool.init();
            FunctionRegister.initAll();
            try (ZookeeperClient zk = new ZookeeperClient()) {
                SharedImpalaClient.init(zk.getImpalaInfoAsHiveConfig());
            }
            LoaderDaemon.instance = new DaemonConfig();
        }
        return env;
    }

    static LoaderImpalaClient impala() {
        return SharedImpalaClient.getLoaderHiveClient();
    }

    /** Adds the project row and runs one pass of the projectManager's storage bootstrap; returns the id. */
    static int newProject(String name) throws Exception {
        env();
        update("INSERT INTO project(name) VALUES (?)", name);
        new ProjectManager().checkAndInitProjectStorage(impala(), TableMeta.create());
        return Integer.parseInt(query("SELECT id FROM project WHERE name=?", name).get(0));
    }

    static int update(String sql, Object... args) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** The first column of every row, as text. */
    static List<String> query(String sql, Object... args) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            List<String> values = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
            return values;
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(env().getMysqlUrl(), "loader", "loader");
    }

    /** java -cp <test classpath> mainClass args, as the README runs it; waits at most 5 minutes. */
    static Result run(String mainClass, String... args) throws Exception {
        LocalEnv env = env();
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens=java.base/java.lang=ALL-UNNAMED", "--add-opens=java.base/java.nio=ALL-UNNAMED",
                "--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.base/sun.nio.ch=ALL-UNNAMED",
                "-cp", env.getHadoopConfDir() + File.pathSeparator
                        + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                mainClass));
        command.addAll(Arrays.asList(args));
        File log = File.createTempFile("tool", ".log", new File(System.getProperty("java.io.tmpdir")));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
        pb.environment().put("SENSORS_ANALYTICS_HOME", env.getSaHome().getPath());
        Process p = pb.start();
        if (!p.waitFor(5, java.util.concurrent.TimeUnit.MINUTES)) {
            p.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        return new Result(p.exitValue(), output);
    }
}
