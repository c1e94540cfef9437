package com.sensorsdata.analytics.batchloader.daemon.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sensorsdata.analytics.it.DaemonBehindGate.count;
import static com.sensorsdata.analytics.it.DaemonBehindGate.update;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlan;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlanFinal;
import com.sensorsdata.analytics.batchloader.daemon.execute.relation.DependentRelation;
import com.sensorsdata.analytics.batchloader.daemon.execute.schedule.RoundRobinScheduling;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.manager.DeletionRequestManager;
import com.sensorsdata.analytics.batchloader.daemon.utils.AllowSnapshotUtil;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.daemon.works.DeletionExecuteWork;
import com.sensorsdata.analytics.batchloader.daemon.works.DeletionWaitWork;
import com.sensorsdata.analytics.batchloader.utils.DirectoryNameComparator;
import com.sensorsdata.analytics.batchloader.writer.EventDataKuduWriter;
import com.sensorsdata.analytics.batchloader.writer.KuduWriterConfig;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.it.DaemonBehindGate;
import com.sensorsdata.analytics.it.TestEnv;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * The daemon's clean endpoints, served by its LoaderService, with the project's deletion works stepped as a plan
 * loop steps them (minus the licence wait): event deletion by date and snapshot cleanup, and the 400/409 answers.
 */
public class LoaderServiceCleanTest {
    private static final int PROJECT = 1;
    private static final String[] DAYS = {"2026-12-01", "2026-12-02", "2026-12-03"};

    @Test
    public void cleanEventByDateDeletesTheRangeEverywhere() throws Exception {
        LoaderDaemon daemon = DaemonBehindGate.get();
        PhysicalTableBean wos = table("KUDU");
        PhysicalTableBean ros = table("PARQUET");
        HDFSClient hdfs = new HDFSClient();
        long[] days = new long[DAYS.length];
        for (int i = 0; i < DAYS.length; i++) {
            days[i] = DateTimeUtil.dateStringToDayId(DAYS[i]);
            writeEvent(daemon, wos, DAYS[i]);
            addRosPartition(daemon, ros, days[i], DirectoryNameComparator.makeSnapshotName(System.currentTimeMillis()));
            hdfs.touchEmptyFile(converterDir(wos, "data/" + days[i] + "/0/part-0.parquet"));
        }
        hdfs.touchEmptyFile(converterDir(wos, "manifest"));

        assertEquals(400, get("/clean/clean-event-by-date?project=default&start_date=" + DAYS[1] + "&end_date=" + DAYS[0])[0]);
        // a request waits for the plan's deletion works; another one meanwhile is refused
        CompletableFuture<Object[]> first = CompletableFuture.supplyAsync(() -> getUnchecked(
                "/clean/clean-event-by-date?project=default&start_date=" + DAYS[0] + "&end_date=" + DAYS[1]));
        while (DeletionRequestManager.getWaitingTask(PROJECT) == null) {
            Thread.sleep(100);
        }
        assertEquals(409, get("/clean/clean-event-by-date?project=default&start_date=" + DAYS[2] + "&end_date=" + DAYS[2])[0]);
        runDeletionWorks(first);
        Object[] answer = first.get();
        assertEquals(answer[1].toString(), 200, answer[0]);
        assertTrue(answer[1].toString(), answer[1].toString().contains("deletion finished successfully"));

        // Kudu rows, converter day directories, ROS partitions (dropped, snapshots removed, moved out) and
        // table_partition rows of the first two days are gone; the third day stays
        assertEquals(Arrays.asList(days[2]), kuduDays(wos));
        List<String> partitions = partitions(ros);
        for (int i = 0; i < DAYS.length; i++) {
            boolean kept = i == 2;
            assertEquals(kept, partitions.contains(days[i] + "/0"));
            assertEquals(kept, hdfs.exists(ros.getHdfsPath() + "/" + days[i] + "/0"));
            assertEquals(kept, hdfs.exists(converterDir(wos, "data/" + days[i])));
            assertEquals(!kept, hdfs.exists(converterDir(wos, "trash/" + days[i])));
            assertEquals(kept ? 1 : 0, count("SELECT COUNT(*) FROM table_partition WHERE day = ?", days[i]));
        }
        List<String> runs = hdfs.listDirectoriesInPath(BatchLoaderConstants.RUNTIME_DELETION_DIR);
        assertEquals(1, runs.size());
        for (int i = 0; i < 2; i++) {
            String moved = runs.get(0) + "/" + days[i] + "/0";
            assertTrue(hdfs.exists(moved + "/part-0.parquet"));
            assertFalse(hdfs.isSnapshottable(moved));
        }
    }

    @Test
    public void cleanHdfsSnapshotKeepsTheRecentAndTheNewest() throws Exception {
        LoaderDaemon daemon = DaemonBehindGate.get();
        PhysicalTableBean ros = table("PARQUET");
        long now = System.currentTimeMillis();
        long hour = 3600_000L;
        // one partition with an old and a recent snapshot, one with two old ones
        String[] withRecent = {DirectoryNameComparator.makeSnapshotName(now - 72 * hour),
                DirectoryNameComparator.makeSnapshotName(now - hour)};
        String[] allOld = {DirectoryNameComparator.makeSnapshotName(now - 72 * hour),
                DirectoryNameComparator.makeSnapshotName(now - 48 * hour)};
        String recentDir = addRosPartition(daemon, ros, 30000, withRecent);
        String oldDir = addRosPartition(daemon, ros, 30001, allOld);

        CompletableFuture<Object[]> answer = CompletableFuture.supplyAsync(() -> getUnchecked(
                "/clean/clean-hdfs-snapshot?project=default"));
        runDeletionWorks(answer);
        assertEquals(answer.get()[1].toString(), 200, answer.get()[0]);
        HDFSClient hdfs = new HDFSClient();
        assertEquals(Arrays.asList(withRecent[1]), hdfs.listSnapshots(recentDir));
        assertEquals(Arrays.asList(allOld[1]), hdfs.listSnapshots(oldDir));
    }

    /**
     * Steps the project's deletion works as the plan (ProjectPlanCreator) links them, four next() per work a turn as
     * a PlanRunLoop does minus its licence wait, until the request has its answer.
     */
    private static void runDeletionWorks(CompletableFuture<?> request) throws Exception {
        DeletionWaitWork wait = new DeletionWaitWork(PROJECT);
        DeletionExecuteWork execute = new DeletionExecuteWork(PROJECT);
        SchedulePlan plan = new SchedulePlan();
        plan.addWork(wait);
        plan.addWork(execute);
        DependentRelation dependency = new DependentRelation("deletion dependencies", execute);
        dependency.addDependency(wait);
        plan.addDependentRelation(dependency);
        execute.setWorksToReset(wait, execute);
        SchedulePlanFinal schedule = new SchedulePlanFinal(plan, new RoundRobinScheduling());
        long deadline = System.currentTimeMillis() + 180_000L;
        while (!request.isDone()) {
            assertFalse(Terminator.getReasonDescription(), Terminator.isShutdownBegan());
            assertTrue("no answer in 180 s", System.currentTimeMillis() < deadline);
            for (int i = 0; i < 8; i++) {
                schedule.next();
            }
            Thread.sleep(100);
        }
    }

    private static PhysicalTableBean table(String format) throws Exception {
        int logical = new TableDao().getTableByProjectAndTypeFirst(PROJECT, 0).getId();
        return new PhysicalTableDao().getPhysicalTablesOfLogicalTableId(logical).stream()
                .filter(t -> format.equals(t.getTableFormat())).findFirst().get();
    }

    /** One event on the day, written into the WOS table by the stream mapper's Kudu writer. */
    private static void writeEvent(LoaderDaemon daemon, PhysicalTableBean wos, String day) throws Exception {
        KuduWriterConfig config = new KuduWriterConfig(daemon.getKuduConfigInfo().getMasterAddress(), 60, 5,
                daemon.getMetaClient());
        config.setKuduTableName(wos.getKuduTableName());
        config.setProjectId(PROJECT);
        config.setKuduTableType(0);
        update("INSERT IGNORE INTO event_define (name, project_id, bucket_id) VALUES ('Buy', ?, 0)", PROJECT);
        EventDataKuduWriter writer = new EventDataKuduWriter(config);
        long time = DateTimeUtil.dateStringToMsTimestamp(day) + 3600_000L;
        EventData event = new EventData(PROJECT, 1000, "d1000", "track", "Buy", time, time);
        event.setProperties(new HashMap<>());
        event.setOffset(0L);
        event.setBucketId(0);
        event.setDayId((int) DateTimeUtil.dateStringToDayId(day));
        writer.write(event);
        writer.flush();
        writer.close();
    }

    /**
     * A ROS partition as a load leaves it: a file in &lt;ros&gt;/&lt;day&gt;/0, the directory snapshotted, the partition
     * at the newest snapshot, a table_partition row. Returns the directory.
     */
    private static String addRosPartition(LoaderDaemon daemon, PhysicalTableBean ros, long day, String... snapshots)
            throws Exception {
        HDFSClient hdfs = new HDFSClient();
        String dir = ros.getHdfsPath() + "/" + day + "/0";
        hdfs.touchEmptyFile(dir + "/part-0.parquet");
        AllowSnapshotUtil.allowSnapshot(daemon.getGlobalConfigInfo(), daemon.getBatchLoaderConfigInfo(), dir);
        for (String snapshot : snapshots) {
            hdfs.createSnapshot(dir, snapshot);
        }
        SharedImpalaClient.getLoaderHiveClient().loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, String.format(
                "ALTER TABLE %s ADD PARTITION (day=%d, event_bucket=0) LOCATION '%s/.snapshot/%s'",
                ros.getTableName(), day, dir, snapshots[snapshots.length - 1]));
        update("INSERT INTO table_partition (table_id, day, event_bucket, row_count) VALUES (?, ?, 0, 1)",
                ros.getLogicalTableId(), day);
        return dir;
    }

    private static String converterDir(PhysicalTableBean wos, String path) {
        return BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER + "/" + wos.getTableName() + "/" + path;
    }

    private static List<Long> kuduDays(PhysicalTableBean wos) throws Exception {
        List<String> sqls = Arrays.asList("USE " + wos.getDb(),
                "SELECT day, COUNT(*) AS count FROM " + wos.getTableName() + " GROUP BY day ORDER BY day");
        List<Long> days = new ArrayList<>();
        for (Map<String, Object> row : SharedImpalaClient.getLoaderHiveClient().loaderExecuteSqlListGetLastResult(sqls)) {
            days.add(((Number) row.get("day")).longValue());
        }
        return days;
    }

    private static List<String> partitions(PhysicalTableBean ros) throws Exception {
        List<String> sqls = Arrays.asList("USE " + ros.getDb(), "SHOW PARTITIONS " + ros.getTableName());
        List<String> partitions = new ArrayList<>();
        for (Map<String, Object> row : SharedImpalaClient.getLoaderHiveClient().loaderExecuteSqlListGetLastResult(sqls)) {
            partitions.add(row.get("day") + "/" + row.get("event_bucket"));
        }
        return partitions;
    }

    /** {status, body} of a GET on the daemon's service port. */
    private static Object[] get(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:"
                + TestEnv.get().getLoaderDaemonServicePort() + path).openConnection();
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new Object[] {status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    private static Object[] getUnchecked(String path) {
        try {
            return get(path);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
