package com.sensorsdata.analytics.batchloader.daemon.threads;

import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.it.DaemonBehindGate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * The latencyChecker thread, started as the daemon starts it, on a query that stays tracked longer than
 * slowQueryWaterMarkMs: a statement the Impala keeps failing, which the loader's Impala client retries.
 */
public class LatencyCheckerTest {

    @Test
    public void aQueryTrackedTooLongGivesTheSlowQueryAlarm() throws Exception {
        LoaderDaemon daemon = DaemonBehindGate.get();
        BatchLoaderConfigInfo config;
        try (ZookeeperClient zk = new ZookeeperClient()) {
            config = zk.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class);
        }
        config.setSlowQueryWaterMarkMs(2000);
        // three tries ten seconds apart
        CompletableFuture<Void> query = CompletableFuture.runAsync(() -> {
            try {
                daemon.getImpalaClient().loaderExecuteSqlDefaultDb("SELECT slow FROM no_such_table");
            } catch (Exception expected) {
                // the statement fails in the end
            }
        });
        Thread.sleep(4000);
        LatencyChecker checker = new LatencyChecker();
        checker.init(daemon.getKafkaConfigInfo(), config);
        Thread thread = new Thread(checker, "latencyChecker");
        thread.setDaemon(true);
        thread.start();

        long deadline = System.currentTimeMillis() + 15_000L;
        String content = null;
        while (content == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            content = alarm("LOADER QUERY SLOW");
        }
        assertTrue(String.valueOf(content), content != null && content.contains("SELECT slow FROM no_such_table"));
        query.get();
    }

    private static String alarm(String title) throws Exception {
        try (Connection conn = MetaConnectionPool.getConnection(); PreparedStatement st = conn.prepareStatement(
                "SELECT content FROM monitor_alarm_messages WHERE title = ? AND moduleType = 'BATCH_LOADER'")) {
            st.setString(1, title);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
