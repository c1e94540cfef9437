package com.sensorsdata.analytics.it;

import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import stubs.localenv.LocalEnv;

import java.io.File;
import java.util.Properties;

/**
 * The local environment of the end-to-end tests: one {@link LocalEnv} per test JVM on free ports, state under
 * it/target/it-env, MariaDB database it_&lt;pid&gt;; started by the first {@link #get}, stopped when the JVM ends.
 * The code under test sees it: zookeeper.connect is injected, and the Hadoop conf dir (fs.defaultFS = the
 * MiniDFS, MapReduce local) is on the test classpath (it/pom.xml).
 */
public final class TestEnv {
    private static LocalEnv env;

    private TestEnv() {
    }

    public static synchronized LocalEnv get() throws Exception {
        if (env == null) {
            File module = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
            LocalEnv started = LocalEnv.ephemeral(module.getParentFile(), new File(module, "target/it-env"),
                    "it_" + ProcessHandle.current().pid());
            Runtime.getRuntime().addShutdownHook(new Thread(started::stop));
            started.start();
            Properties properties = new Properties();
            properties.setProperty("zookeeper.connect", started.getZookeeperConnect());
            SensorsAnalyticsUtils.setProperties(properties);
            env = started;
        }
        return env;
    }
}
