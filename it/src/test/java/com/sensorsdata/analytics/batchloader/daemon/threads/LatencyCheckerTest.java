/*
 * Starts a query that cannot succeed on a background thread, so the loader's Impala client keeps
 * it tracked while it retries. After a pause, a LatencyChecker starts with a 2-second slow-query
 * threshold. The test polls monitor_alarm_messages for up to 15 seconds for the alarm that names
 * that statement. The threshold is changed only on the config object handed to this checker's
 * init.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.works.RotationEnv;
import com.sensorsdata.analytics.common.client.ZookeeperClient;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * The latencyChecker thread, started as the daemon starts it, on a query that stays tracked longer than
 * slowQueryWaterMarkMs: a statement the Impala keeps failing, which the loader's Impala client retries.
 */
public class LatencyCheckerTest {

    @Test
    public void aQueryTrackedTooLongGivesTheSlowQueryAlarm() throws Exception {
        try (RotationEnv env = new RotationEnv()) {
            BatchLoaderConfigInfo config;
            try (ZookeeperClient zk = new ZookeeperClient()) {
                config = zk.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class);
            }
            config.setSlowQueryWaterMarkMs(2000);
            // three tries ten seconds apart
            CompletableFuture<Void> query = CompletableFuture.runAsync(() -> {
                try {
                    env.daemon.getImpalaClient().loaderExecuteSqlDefaultDb("SELECT slow FROM no_such_table");
                } catch (Exception expected) {
                    // the statement fails in the end
                }
            });
            // Four seconds is already past the 2000 ms threshold, so the query counts as slow by
            // the time the checker starts.
            Thread.sleep(4000);
            LatencyChecker checker = new LatencyChecker();
            checker.init(env.daemon.getKafkaConfigInfo(), config);
            Thread thread = new Thread(checker, "latencyChecker");
            // A daemon thread, so the checker, which is never stopped here, cannot keep the JVM
            // alive after the test.
            thread.setDaemon(true);
            thread.start();

            long deadline = System.currentTimeMillis() + 15_000L;
            boolean alarmed = false;
            // Polls every 500 ms until the alarm row appears or 15 seconds pass; the assertion
            // then fails only if no row came.
            while (!alarmed && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                alarmed = RotationEnv.count("SELECT COUNT(*) FROM monitor_alarm_messages WHERE title = 'LOADER QUERY SLOW'"
                        + " AND moduleType = 'BATCH_LOADER' AND content LIKE ?", "%SELECT slow FROM no_such_table%") > 0;
            }
            assertTrue(alarmed);
            // Waits for the retries to end, so the query does not outlive the RotationEnv closed
            // by try-with-resources.
            query.get();
        }
    }
}
