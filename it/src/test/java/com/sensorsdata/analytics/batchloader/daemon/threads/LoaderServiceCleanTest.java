/*
 * Integration tests that call the daemon's HTTP clean endpoints against a RotationEnv project and
 * check what the deletion leaves in Kudu, HDFS, Impala and the table_partition table. A clean
 * request blocks until the project's plan runs its deletion works, so each test sends it on
 * another thread. The test then steps the plan with runPlan until that request's future completes.
 * The helpers lay out ROS partitions as a load would, read back Kudu days and Impala partitions,
 * and make GET calls that return {status, body}.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlanFinal;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.manager.DeletionRequestManager;
import com.sensorsdata.analytics.batchloader.daemon.plan.ProjectPlanCreator;
import com.sensorsdata.analytics.batchloader.daemon.utils.AllowSnapshotUtil;
import com.sensorsdata.analytics.batchloader.daemon.works.RotationEnv;
import com.sensorsdata.analytics.batchloader.utils.DirectoryNameComparator;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.it.TestEnv;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * The daemon's clean endpoints, served by its LoaderService, while the project's plan (with its deletion works) is
 * stepped as a plan loop steps it, minus the licence wait: event deletion by date with its 400, 403 and 409 answers,
 * and the snapshot cleanup.
 */
public class LoaderServiceCleanTest {
    /**
     * Milliseconds in one day, used both to step dates back and to age snapshot names.
     */
    private static final long DAY = 24 * 3600_000L;

    @Test
    public void cleanEventByDateDeletesTheRangeEverywhere() throws Exception {
        try (RotationEnv env = new RotationEnv()) {
            int pid = env.newProject("deletion");
            PhysicalTableBean wos = RotationEnv.table(pid, "INGESTING");
            PhysicalTableBean ros = ros(pid);
            // Kudu rows of today and yesterday; ROS partitions and converter output of those and the day before
            env.writeEvents(pid, 8, 0);
            long now = System.currentTimeMillis();
            String[] dates = new String[3];
            long[] days = new long[3];
            HDFSClient hdfs = new HDFSClient();
            for (int i = 0; i < 3; i++) {
                // i = 0 gives two days ago, i = 1 yesterday and i = 2 today, since (2 - i) * DAY
                // is subtracted from now.
                dates[i] = DateTimeUtil.msTimestampToDateString(now - (2 - i) * DAY);
                days[i] = DateTimeUtil.dateStringToDayId(dates[i]);
                // Each day gets a single snapshot named after now, so its Impala partition points
                // at that snapshot.
                addRosPartition(env, ros, days[i], DirectoryNameComparator.makeSnapshotName(now));
                hdfs.touchEmptyFile(converterDir(wos, "data/" + days[i] + "/1/part-0.parquet"));
            }
            hdfs.touchEmptyFile(converterDir(wos, "manifest"));
            // Covers dates[0] through dates[1], two days ago up to yesterday, so today lies
            // outside the range.
            String range = "/clean/clean-event-by-date?project=deletion&start_date=" + dates[0] + "&end_date=" + dates[1];

            // Start and end are swapped here, so start comes after end, and the call must get 400.
            assertEquals(400, get("/clean/clean-event-by-date?project=deletion&start_date=" + dates[1] + "&end_date=" + dates[0])[0]);
            // through another address of this host than a loopback one the request is refused, and no task waits
            String address = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .flatMap(nic -> Collections.list(nic.getInetAddresses()).stream())
                    .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().get().getHostAddress();
            // The refused call must not register a waiting task, or the wait loop below could end
            // before the real request arrives.
            assertEquals(403, get(address, range)[0]);
            assertNull(DeletionRequestManager.getWaitingTask(pid));
            // the request waits for the project's deletion works; another one meanwhile is refused
            CompletableFuture<Object[]> first = CompletableFuture.supplyAsync(() -> getUnchecked(range));
            // Polls until the request is registered; without this the 409 check and the plan could
            // run before the first request is there.
            while (DeletionRequestManager.getWaitingTask(pid) == null) {
                Thread.sleep(100);
            }
            assertEquals(409, get(range)[0]);
            runPlan(env, pid, first);
            // The body is the failure message, so a failing status shows the server's answer.
            assertEquals(first.get()[1].toString(), 200, first.get()[0]);
            assertTrue(first.get()[1].toString().contains("deletion finished successfully"));

            // Kudu rows, converter day directories, ROS partitions (dropped, snapshots removed, moved out) and
            // table_partition rows of the first two days are gone; today's stay
            assertEquals(Arrays.asList(days[2]), kuduDays(wos));
            List<String> partitions = partitions(ros);
            for (int i = 0; i < 3; i++) {
                boolean kept = i == 2;
                assertEquals(kept, partitions.contains(days[i] + "/1"));
                assertEquals(kept, hdfs.exists(ros.getHdfsPath() + "/" + days[i] + "/1"));
                assertEquals(kept, hdfs.exists(converterDir(wos, "data/" + days[i])));
                // For each deleted day the converter day directory is gone and a trash directory
                // of that day exists instead.
                assertEquals(!kept, hdfs.exists(converterDir(wos, "trash/" + days[i])));
                assertEquals(kept ? 1 : 0, RotationEnv.count("SELECT COUNT(*) FROM table_partition WHERE table_id = ? AND day = ?",
                        ros.getLogicalTableId(), days[i]));
            }
            // The deletion's run directory is the one whose name holds "deletion_p<pid>_"; get()
            // throws if none was made.
            String run = hdfs.listDirectoriesInPath(BatchLoaderConstants.RUNTIME_DELETION_DIR).stream()
                    .filter(dir -> dir.contains("deletion_p" + pid + "_")).findFirst().get();
            for (int i = 0; i < 2; i++) {
                // Deleted ROS files reappear under the run directory with the same day/bucket
                // layout, and that directory can no longer be snapshotted.
                assertTrue(hdfs.exists(run + "/" + days[i] + "/1/part-0.parquet"));
                assertFalse(hdfs.isSnapshottable(run + "/" + days[i] + "/1"));
            }
        }
    }

    @Test
    public void cleanHdfsSnapshotKeepsTheRecentAndTheNewest() throws Exception {
        try (RotationEnv env = new RotationEnv()) {
            int pid = env.newProject("snapshots");
            PhysicalTableBean ros = ros(pid);
            long now = System.currentTimeMillis();
            // one partition with an old and a recent snapshot, one with two old ones (reserved: 24 h)
            String[] withRecent = {DirectoryNameComparator.makeSnapshotName(now - 3 * DAY),
                    DirectoryNameComparator.makeSnapshotName(now - DAY / 24)};
            String[] allOld = {DirectoryNameComparator.makeSnapshotName(now - 3 * DAY),
                    DirectoryNameComparator.makeSnapshotName(now - 2 * DAY)};
            // Fixed day ids, so these partitions do not clash with real dates.
            String recentDir = addRosPartition(env, ros, 20000, withRecent);
            String oldDir = addRosPartition(env, ros, 20001, allOld);

            CompletableFuture<Object[]> answer = CompletableFuture.supplyAsync(() -> getUnchecked(
                    "/clean/clean-hdfs-snapshot?project=snapshots"));
            runPlan(env, pid, answer);
            assertEquals(answer.get()[1].toString(), 200, answer.get()[0]);
            HDFSClient hdfs = new HDFSClient();
            // The three-day-old snapshot is removed and the one-hour-old one stays.
            assertEquals(Arrays.asList(withRecent[1]), hdfs.listSnapshots(recentDir));
            // Both snapshots are older than 24 h, yet the newest, two days old, is kept.
            assertEquals(Arrays.asList(allOld[1]), hdfs.listSnapshots(oldDir));
        }
    }

    /** Steps the project's plan, as the daemon builds it, until the request has its answer. */
    private static void runPlan(RotationEnv env, int pid, CompletableFuture<?> request) throws Exception {
        SchedulePlanFinal plan = new ProjectPlanCreator().createPlanWithRos(pid, env.daemon.getBatchLoaderConfigInfo());
        // Stops stepping once request.isDone() is true, that is, when the HTTP answer has arrived.
        RotationEnv.runPlanUntil(plan, request::isDone);
    }

    /**
     * A ROS partition as a load leaves it: a file in &lt;ros&gt;/&lt;day&gt;/1, the directory snapshotted, the partition
     * at the newest snapshot, a table_partition row. Returns the directory.
     */
    private static String addRosPartition(RotationEnv env, PhysicalTableBean ros, long day, String... snapshots)
            throws Exception {
        HDFSClient hdfs = new HDFSClient();
        // The event bucket is always 1, matching the "day/1" strings that partitions() builds.
        String dir = ros.getHdfsPath() + "/" + day + "/1";
        hdfs.touchEmptyFile(dir + "/part-0.parquet");
        // Snapshots can only be created once the directory allows them, so this call must come
        // before the loop.
        AllowSnapshotUtil.allowSnapshot(env.daemon.getGlobalConfigInfo(), env.daemon.getBatchLoaderConfigInfo(), dir);
        for (String snapshot : snapshots) {
            hdfs.createSnapshot(dir, snapshot);
        }
        // The partition location uses the last snapshot argument, so callers pass snapshots oldest
        // first and at least one; an empty array would throw ArrayIndexOutOfBoundsException.
        SharedImpalaClient.getLoaderHiveClient().loaderExecuteSingleSql(EnvConfig.IMPALA_DB_NAME, String.format(
                "ALTER TABLE %s ADD PARTITION (day=%d, event_bucket=1) LOCATION '%s/.snapshot/%s'",
                ros.getTableName(), day, dir, snapshots[snapshots.length - 1]));
        RotationEnv.update("INSERT INTO table_partition (table_id, day, event_bucket, row_count) VALUES (?, ?, 1, 1)",
                ros.getLogicalTableId(), day);
        return dir;
    }

    private static PhysicalTableBean ros(int pid) throws Exception {
        // The ROS table is the first of the project's tables with format PARQUET; get() throws
        // NoSuchElementException if there is none.
        return RotationEnv.tables(pid).stream().filter(t -> "PARQUET".equals(t.getTableFormat())).findFirst().get();
    }

    private static String converterDir(PhysicalTableBean wos, String path) {
        // Paths under the converter's runtime directory, keyed by the ingesting table's name.
        return BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER + "/" + wos.getTableName() + "/" + path;
    }

    private static List<Long> kuduDays(PhysicalTableBean wos) throws Exception {
        List<Long> days = new ArrayList<>();
        for (String partition : RotationEnv.countByPartition(wos.getTableName()).keySet()) {
            // Each partition key starts with the day id before its first slash.
            long day = Long.parseLong(partition.split("/")[0]);
            // Many partitions share a day, so each day is added once, in first-seen order.
            if (!days.contains(day)) {
                days.add(day);
            }
        }
        return days;
    }

    private static List<String> partitions(PhysicalTableBean ros) throws Exception {
        // USE selects the table's database first, and only the last statement's result, the
        // partition list, is read.
        List<String> sqls = Arrays.asList("USE " + ros.getDb(), "SHOW PARTITIONS " + ros.getTableName());
        List<String> partitions = new ArrayList<>();
        for (Map<String, Object> row : SharedImpalaClient.getLoaderHiveClient().loaderExecuteSqlListGetLastResult(sqls)) {
            partitions.add(row.get("day") + "/" + row.get("event_bucket"));
        }
        return partitions;
    }

    private static Object[] get(String path) throws Exception {
        // Loopback address; the endpoint refuses other addresses of this host with 403.
        return get("127.0.0.1", path);
    }

    /** {status, body} of a GET on the daemon's service port at the given address, which answers within 120 s. */
    private static Object[] get(String address, String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + address + ":"
                + TestEnv.get().getLoaderDaemonServicePort() + path).openConnection();
        // Clean requests block until the plan finishes its works, so the read timeout is long.
        conn.setReadTimeout(120_000);
        int status = conn.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and up, so those bodies
        // come from the error stream, which may be null, giving an empty body.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new Object[] {status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    private static Object[] getUnchecked(String path) {
        try {
            return get(path);
        } catch (Exception e) {
            // A supplyAsync supplier cannot throw checked exceptions; the wrapped one completes
            // the future exceptionally, and its get() then throws ExecutionException.
            throw new IllegalStateException(e);
        }
    }
}
