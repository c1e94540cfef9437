package com.sensorsdata.analytics.batchloader.daemon.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.it.TestEnv;
import stubs.localenv.LocalEnv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import shaded.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The daemon started as its README command does (main, ToolRunner, LoaderDaemon.run) in a child JVM on the test
 * environment: it serves its endpoints and holds the lock, a second daemon is refused, SIGTERM stops it.
 */
public class LoaderDaemonTest {
    private static final String LOCK = "/sensors_analytics/lock/batch_loader";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    public void startsServesHoldsTheLockAndStopsOnSigterm() throws Exception {
        LocalEnv env = TestEnv.get();
        int port = env.getLoaderDaemonServicePort();
        Process daemon = startDaemon("daemon");
        try {
            waitForLog(daemon, "daemon", "start all threads, finish");
            assertEquals("OK", MAPPER.readTree(get(port, "/status")).get("status").asText());
            for (String path : new String[] {"/debug/works", "/debug/allsql", "/debug/blockingsql"}) {
                MAPPER.readTree(get(port, path));
            }
            try (ZookeeperClient zk = new ZookeeperClient()) {
                assertTrue(zk.checkExists(LOCK));
            }

            // A second daemon elsewhere (its own service port) does not get the lock.
            int otherPort;
            try (ServerSocket free = new ServerSocket(0)) {
                otherPort = free.getLocalPort();
            }
            String config = TestEnv.editConfig("batch_loader", json -> json.replaceAll(
                    "\"loaderDaemonServicePort\":\\d+", "\"loaderDaemonServicePort\":" + otherPort));
            Process second;
            try {
                second = startDaemon("second-daemon");
                assertTrue(second.waitFor(120, TimeUnit.SECONDS));
            } finally {
                TestEnv.editConfig("batch_loader", json -> config);
            }
            assertEquals(1, second.exitValue());
            assertTrue(log("second-daemon").contains("is already running elsewhere"));
            assertTrue(daemon.isAlive());
        } finally {
            daemon.destroy();
            assertTrue(daemon.waitFor(120, TimeUnit.SECONDS));
        }
        // SIGTERM: the shutdown hook stops the loop, finish releases the lock and stops the HTTP service.
        assertTrue(log("daemon").contains("really shutdown now"));
        try (ZookeeperClient zk = new ZookeeperClient()) {
            assertFalse(zk.checkExists(LOCK));
        }
    }

    /** The daemon's main in a child JVM. */
    private static Process startDaemon(String name) throws Exception {
        return TestEnv.program(LoaderDaemon.class).redirectOutput(logFile(name)).start();
    }

    private static File logFile(String name) {
        return new File("target/it-env/logs/" + name + ".log");
    }

    private static String log(String name) throws IOException {
        return new String(Files.readAllBytes(logFile(name).toPath()), StandardCharsets.UTF_8);
    }

    private static void waitForLog(Process daemon, String name, String line) throws Exception {
        long deadline = System.currentTimeMillis() + 180_000L;
        while (!log(name).contains(line)) {
            assertTrue("daemon exited, see its log", daemon.isAlive());
            assertTrue("no '" + line + "' in the log", System.currentTimeMillis() < deadline);
            Thread.sleep(500);
        }
    }

    private static String get(int port, String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(path, 200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
