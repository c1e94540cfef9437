package com.sensorsdata.analytics.it;

import static org.junit.Assert.assertTrue;

import stubs.localenv.LocalEnv;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A program started as its README command does (java $LOADER_JAVA_OPTS -cp ... main) in a child JVM on the test environment. */
public final class ProgramProcess {
    private ProgramProcess() {
    }

    /** The main class in a child JVM on this JVM's classpath (with the Hadoop conf dir) and JVM options; its output in {@link #log}. */
    public static Process start(LocalEnv env, Class<?> main, String name) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-opens")) {
                cmd.add(arg);
            }
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main.getName());
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(logFile(name));
        pb.environment().put("SENSORS_ANALYTICS_HOME", env.getSaHome().getAbsolutePath());
        return pb.start();
    }

    private static File logFile(String name) {
        return new File("target/it-env/logs/" + name + ".log");
    }

    public static String log(String name) throws IOException {
        return new String(Files.readAllBytes(logFile(name).toPath()), StandardCharsets.UTF_8);
    }

    public static void waitForLog(Process process, String name, String line) throws Exception {
        long deadline = System.currentTimeMillis() + 180_000L;
        while (!log(name).contains(line)) {
            assertTrue(name + " exited, see its log", process.isAlive());
            assertTrue("no '" + line + "' in the log", System.currentTimeMillis() < deadline);
            Thread.sleep(500);
        }
    }
}
