/*
 * Starts at most one LocalEnv per test JVM and gives tests and child programs access to it. get()
 * creates and starts the environment on first use and points this JVM's configuration at its
 * ZooKeeper. program() and editConfig() both call get(), so whichever runs first also starts the
 * environment. mergeConfig() is editConfig() with a JSON field merge as the edit.
 */
package com.sensorsdata.analytics.it;

import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import stubs.localenv.LocalEnv;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.UnaryOperator;

import org.apache.zookeeper.ZooKeeper;

import shaded.com.fasterxml.jackson.databind.ObjectMapper;
import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The local environment of the end-to-end tests: one {@link LocalEnv} per test JVM on free ports, state under
 * it/target/it-env, MariaDB database it_&lt;pid&gt;; started by the first {@link #get}, stopped when the JVM ends.
 * The code under test sees it: zookeeper.connect is injected, and the Hadoop conf dir (fs.defaultFS = the
 * MiniDFS, MapReduce local) is on the test classpath (it/pom.xml).
 */
public final class TestEnv {
    /**
     * Stays null until a start succeeds. Guarded by the class lock that get() holds.
     */
    private static LocalEnv env;

    private TestEnv() {
    }

    /**
     * Synchronized so concurrent first callers start the environment once. Later calls return the
     * same instance.
     */
    public static synchronized LocalEnv get() throws Exception {
        if (env == null) {
            // Takes the module directory from the basedir system property, falling back to the
            // working directory. Its parent and its target/it-env subdirectory go to
            // LocalEnv.ephemeral.
            File module = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
            LocalEnv started = LocalEnv.ephemeral(module.getParentFile(), new File(module, "target/it-env"),
                    "it_" + ProcessHandle.current().pid());
            // The hook is registered before start(), so a start that fails partway still gets
            // stop() at JVM exit.
            Runtime.getRuntime().addShutdownHook(new Thread(started::stop));
            started.start();
            Properties properties = new Properties();
            properties.setProperty("zookeeper.connect", started.getZookeeperConnect());
            // Lets in-process code reading zookeeper.connect find the started ZooKeeper.
            SensorsAnalyticsUtils.setProperties(properties);
            // Assigned only after start and configuration succeed. If either throws, env stays
            // null and the next get() tries again with a fresh LocalEnv.
            env = started;
        }
        return env;
    }

    /** A program's main in a child JVM on this JVM's classpath (with the Hadoop conf dir) and JVM options. */
    public static ProcessBuilder program(Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
        // Only --add-opens options are passed on to the child; other JVM options of this process
        // are dropped.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-opens")) {
                cmd.add(arg);
            }
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main.getName());
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Calling get() here means building a command starts the environment if no test has done
        // so yet.
        pb.environment().put("SENSORS_ANALYTICS_HOME", get().getSaHome().getAbsolutePath());
        return pb;
    }

    /** Replaces the config node /sensors_analytics/config/&lt;name&gt; by edit(its JSON); returns the JSON it had. */
    public static String editConfig(String name, UnaryOperator<String> edit) throws Exception {
        String node = "/sensors_analytics/config/" + name;
        // The watcher ignores all events; the session is used only for one read and one write.
        ZooKeeper zk = new ZooKeeper(get().getZookeeperConnect(), 30000, event -> { });
        try {
            String json = new String(zk.getData(node, false, null), StandardCharsets.UTF_8);
            // Version -1 makes setData accept any current version of the node.
            zk.setData(node, edit.apply(json).getBytes(StandardCharsets.UTF_8), -1);
            return json;
        } finally {
            zk.close();
        }
    }

    /** Sets the fields of the JSON object in the config node /sensors_analytics/config/&lt;name&gt;; returns the JSON it had. */
    public static String mergeConfig(String name, String fields) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The cast means fields must be a JSON object; a JSON array or scalar throws
        // ClassCastException.
        ObjectNode added = (ObjectNode) mapper.readTree(fields);
        return editConfig(name, json -> {
            try {
                // setAll overwrites same-named fields and adds the rest; for example {"a":1,"b":2}
                // merged with {"b":3} gives {"a":1,"b":3}. The IOException is wrapped because
                // UnaryOperator cannot throw checked exceptions.
                return ((ObjectNode) mapper.readTree(json)).setAll(added).toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
