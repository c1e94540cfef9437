/*
 * Starts a program's JVM through TestEnv.program, sends its standard output to
 * target/it-env/logs/<name>.log, and lets a test poll that log for a line.
 */
package com.sensorsdata.analytics.it;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A program started as its README command does (java $LOADER_JAVA_OPTS -cp ... main) in a child JVM on the test environment, its output in a log file. */
public final class ProgramProcess {
    private ProgramProcess() {
    }

    /** {@link TestEnv#program} with its output in {@link #log}. */
    public static Process start(Class<?> main, String name, String... args) throws Exception {
        // Only standard output goes to the file; log and waitForLog later find it by this same
        // name.
        return TestEnv.program(main, args).redirectOutput(logFile(name)).start();
    }

    private static File logFile(String name) {
        return new File("target/it-env/logs/" + name + ".log");
    }

    /**
     * Reads the whole log on every call, so the file must exist when it is called.
     */
    public static String log(String name) throws IOException {
        return new String(Files.readAllBytes(logFile(name).toPath()), StandardCharsets.UTF_8);
    }

    public static void waitForLog(Process process, String name, String line) throws Exception {
        // Polls every 500 ms for up to 180 s, failing as soon as the process has exited and
        // otherwise once the deadline passes.
        long deadline = System.currentTimeMillis() + 180_000L;
        while (!log(name).contains(line)) {
            assertTrue(name + " exited, see its log", process.isAlive());
            assertTrue("no '" + line + "' in the log", System.currentTimeMillis() < deadline);
            Thread.sleep(500);
        }
    }
}
