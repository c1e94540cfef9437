/*
 * Runs the maintenance jobs end to end against the shared local environment. Each test writes
 * events into ROS partitions with writeEvents, launches a job in a child JVM through runJob, and
 * calls publish so the direct ROS load takes in the job's output. It then checks data files,
 * events, patch files, Kudu rows or MariaDB rows. bootstrapProject fills the static state every
 * helper reads (loader, project id, ROS table bean, file system), so it must run before anything
 * else. All tests share one database, ZooKeeper and HDFS, so each test writes to its own days, DAY
 * plus a distinct offset.
 */
package com.sensorsdata.analytics.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableMeta;
import com.sensorsdata.analytics.batchloader.daemon.threads.ProjectManager;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionRegister;
import com.sensorsdata.analytics.batchloader.daemon.works.DirectRosLoadWork;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.SkipRowRange;
import com.sensorsdata.analytics.batchloader.parquet.index.UserIdRangeIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.UserRemappingInfo;
import com.sensorsdata.analytics.batchloader.profiletokudu.KuduDataWriter;
import com.sensorsdata.analytics.batchloader.parquetinputformat.EventDataParquetInputFormat;
import com.sensorsdata.analytics.batchloader.utils.IndexUtil;
import com.sensorsdata.analytics.batchloader.writer.EventDataParquetWriter;
import com.sensorsdata.analytics.common.client.KuduDBClient;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.common.utils.HashUtil;
import com.sensorsdata.analytics.common.utils.PartitionUtil;
import com.sensorsdata.analytics.it.TestEnv;
import com.sensorsdata.analytics.maintenance.patch_file.DataPatchFileUtil;
import com.sensorsdata.analytics.maintenance.utils.DataPatchFileReaderUtil;
import com.sensorsdata.analytics.maintenance.utils.SingleJobRunner;
import stubs.localenv.LocalEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.MapContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduPredicate;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.RowResult;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.OperationResponse;
import org.apache.kudu.client.Upsert;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The maintenance jobs as their README commands start them (child JVMs), on Parquet data the project's writer puts
 * into the bootstrapped ROS table; the daemon's direct ROS load (DirectRosLoadWork, built as the daemon builds it)
 * then publishes what the jobs staged under .merged.
 */
public class MaintenanceJobsTest {
    /**
     * Partition days are day numbers, converted to milliseconds as day * 86400000 in at() and
     * writeEvents.
     */
    private static final int DAY = 19000;
    private static final String PROJECT = "default";

    private static LocalEnv env;
    private static Loader loader;
    private static int projectId;
    private static PhysicalTableBean ros;
    private static FileSystem fs;
    /**
     * Set once loginUserWithDevices has added the two profile columns, so later calls do not
     * repeat the ALTER TABLE.
     */
    private static boolean remappingColumns;
    /**
     * Lazily opened by zookeeper() and reused by every later call.
     */
    private static ZooKeeper zookeeper;
    private static final String GLOBAL = "/sensors_analytics/config/global";

    /** The daemon's configuration and clients (BatchLoaderJob.init) without its threads or its licence gate. */
    static class Loader extends LoaderDaemon {
        /**
         * Copies the clients and config that SingleJobRunner.init() built into the daemon's
         * fields. The job must be initialised before this constructor runs.
         */
        Loader(SingleJobRunner job) {
            setConf(job.getConf());
            globalConfigInfo = job.getGlobalConfigInfo();
            batchLoaderConfigInfo = job.getBatchLoaderConfigInfo();
            kuduConfigInfo = job.getKuduConfigInfo();
            metaClient = job.getMetaClient();
            impalaClient = job.getImpalaClient();
            hdfsClient = job.getHdfsClient();
        }
    }

    @BeforeClass
    public static void bootstrapProject() throws Exception {
        // Starts the shared environment if no other test class has started it yet.
        env = TestEnv.get();
        SingleJobRunner job = new SingleJobRunner();
        job.setConf(new Configuration());
        job.init();
        loader = new Loader(job);
        // Code that reaches the daemon through LoaderDaemon.instance gets this loader.
        LoaderDaemon.instance = loader;
        SharedImpalaClient.init(job.getImpalaConfigInfo());
        FunctionRegister.initAll();
        new ProjectManager().checkAndInitProjectStorage(loader.getImpalaClient(), TableMeta.create());
        // The id is read back from the project table after storage initialisation; every later
        // query and file path is scoped by it.
        projectId = (Integer) query("SELECT id FROM project WHERE name = ?", PROJECT).get(0).get("id");
        ros = new PhysicalTableDao().getPhysicalTableByProjectId(projectId, "PARQUET", null, 0);
        // Buy and View go to bucket 0 and Pay to bucket 1, matching the buckets the tests write
        // each event into. writeEvents takes the bucket's schema from the MetaFacade.
        sql("INSERT INTO event_define (name, project_id, bucket_id) VALUES ('Buy', ?, 0), ('View', ?, 0), ('Pay', ?, 1)",
                projectId, projectId, projectId);
        fs = FileSystem.get(loader.getJobConf());
    }

    @Test
    public void eventMergerMergesSmallFilesOfAPartition() throws Exception {
        int day = DAY;
        for (int file = 0; file < 6; file++) {
            // Six files of three events each; users 0-2, 10-12, up to 50-52. That makes 18 rows in
            // one partition.
            writeEvents(day, 0, "f" + file, "Buy", file * 10L, 3);
        }
        assertEquals(0, runJob(SingleJobRunner.class, "merger", "event_merger"));
        publish();
        // After publishing, the six small files have become one data file holding all 18 rows.
        assertEquals(1, dataFiles(day, 0).size());
        assertEquals(18, readEvents(day, 0).size());
    }

    @Test
    public void eventDistincterDeletesOneEventAndReportsAMissingStartDate() throws Exception {
        int day = DAY + 1;
        writeEvents(day, 0, "a", "Buy", 1, 4);
        writeEvents(day, 0, "b", "View", 100, 4);
        // Without --start_date the job exits with -1 (255 from the process, mapped back by runJob)
        // and logs the missing start date.
        assertEquals(-1, runJob(SingleJobRunner.class, "distincter-bad", "event_distincter", "--end_date", "2022-01-09"));
        assertTrue(log("distincter-bad").contains("未指定开始日期"));

        assertEquals(0, runJob(SingleJobRunner.class, "distincter", "event_distincter", "--start_date", "2022-01-09",
                "--end_date", "2022-01-09", "--delete_events", "View"));
        publish();
        List<EventData> left = readEvents(day, 0);
        assertEquals(4, left.size());
        // All four View rows (users 100-103) are gone; the four Buy rows are kept.
        left.forEach(e -> assertEquals("Buy", e.getEvent()));
    }

    @Test
    public void scheduledRunRecordsEachJobAndCompletesTheOneTimeConf() throws Exception {
        int day = DAY + 2;
        writeEvents(day, 1, "p", "Pay", 1, 2);
        sql("INSERT INTO maintenance_job_conf (name, type, priority, parameters) VALUES ('event_distincter', 1, 5, ?)",
                "{\"params\":[\"--start_date\",\"2022-01-10\",\"--end_date\",\"2022-01-10\",\"--delete_events\",\"Pay\"]}");
        // MaintenanceMain with no arguments runs the confs in maintenance_job_conf; the
        // one-argument runJob gives it a fixed base time.
        assertEquals(0, runJob(MaintenanceMain.class, "scheduled"));
        // The Pay parameters pick out the conf this test inserted, since other tests insert confs
        // into the same table.
        Map<String, Object> record = query("SELECT r.status, r.progress, c.status AS conf_status FROM maintenance_job_record r"
                + " JOIN maintenance_job_conf c ON c.id = r.job_conf_id WHERE c.parameters LIKE '%\"Pay\"%'").get(0);
        assertEquals("SUCCESS", record.get("status"));
        assertEquals("COMPLETED", record.get("conf_status"));
        publish();
        // Bucket 1 held only the two Pay rows, so deleting Pay leaves it empty.
        assertEquals(0, readEvents(day, 1).size());
    }

    @Test
    public void deviceIdRemappingPatchesTheDeviceUsersEventsAndThePatchFilePrints() throws Exception {
        int day = DAY + 3;
        // The event's user id is the hash of the device id, as for a profile created for a device
        // before login.
        long deviceUser = HashUtil.userIdHash("dev-b");
        writeEvents(day, 0, "r", "Buy", deviceUser, 1);
        loginUserWithDevices(1000L, "login-1", "dev-a", "dev-b");

        assertEquals(0, runJob(SingleJobRunner.class, "remapping", "device_id_remapping", "--project", PROJECT,
                "--start_date", "2022-01-11", "--end_date", "2022-01-11"));
        publish();
        // The remapping job's patch for a data file is named .patch. plus that file's name. The
        // partition has a single data file.
        String patch = ".patch." + dataFiles(day, 0).get(0);
        RowGroupDataPatch data = DataPatchFileUtil.readFromFile(
                new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, 0), patch), loader.getJobConf());
        assertEquals(1000L, data.getUser_remapping_list().get(0).getRemapping_user_id());

        File local = new File("target/it-env/" + patch);
        fs.copyToLocalFile(new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, 0), patch),
                new Path(local.getAbsolutePath()));
        // The reader's log output must show the remapped id 1000 read back from the local copy.
        assertEquals(0, runJob(DataPatchFileReaderUtil.class, "patch-reader", "a", "b", local.getAbsolutePath()));
        assertTrue(log("patch-reader").contains("remapping_user_id:1000"));
    }

    @Test
    public void eventDistincterDeletesByLibAndHourAndDeDuplicatesInMappersAndInAReducerJob() throws Exception {
        int day = DAY + 4;
        // Events without $lib match the lib entry "NULL"; both filters apply together.
        writeEvents(day, 0, "h", Arrays.asList(event(1, "Buy", at(day, 1), 1), event(2, "Buy", at(day, 2), 2)));
        // Only user 1's event lies in hour 1, so only it matches both filters.
        assertEquals(0, runJob(SingleJobRunner.class, "distincter-lib-hour", "event_distincter", "--start_date",
                "2022-01-12", "--end_date", "2022-01-12", "--delete_libs", "NULL", "--delete_hours", "1"));
        publish();
        List<EventData> left = readEvents(day, 0);
        assertEquals(1, left.size());
        assertEquals(2L, left.get(0).getUserId());

        // The same event twice (other offsets) in one small partition and in three files of a larger one; a
        // partition at least --min_partition_file_size_with_reduce large gets its own reducer job.
        int small = DAY + 5;
        int big = DAY + 6;
        writeEvents(small, 0, "s", Arrays.asList(event(10, "Buy", at(small, 3), 1), event(10, "Buy", at(small, 3), 2),
                event(11, "Buy", at(small, 3), 3)));
        for (int file = 0; file < 3; file++) {
            // User 20 at hour 3 is in all three files with offsets 0, 1 and 2; each file also has
            // one user from 21 to 23 at hour 4.
            writeEvents(big, 0, "b" + file, Arrays.asList(event(20, "Buy", at(big, 3), file), event(21 + file, "Buy", at(big, 4), 9)));
        }
        // The threshold is one byte above the small partition's size, so only the small partition
        // stays under it. The big one, with three files, gets the reducer job the log check
        // expects.
        long smallSize = fs.getContentSummary(new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(), small, 0))).getLength();
        assertEquals(0, runJob(SingleJobRunner.class, "distincter-distinct", "event_distincter", "--start_date", "2022-01-13",
                "--end_date", "2022-01-14", "--is_distinct", "true", "--min_partition_file_size_with_reduce",
                String.valueOf(smallSize + 1)));
        assertTrue(log("distincter-distinct").contains("EventDistincterBigScaleReducer"));
        publish();
        // The two copies of user 10 differ only by offset and collapse into one row.
        assertEquals(Arrays.asList(10L, 11L), users(readEvents(small, 0)));
        assertEquals(Arrays.asList(20L, 21L, 22L, 23L), users(readEvents(big, 0)));
        // the manifests' row count deltas keep table_partition at the rows left, in both jobs
        for (int[] partition : new int[][] {{small, 2}, {big, 4}}) {
            // Rows written were 3 in the small partition and 6 in the big one; after dedup
            // table_partition must read 2 and 4.
            assertEquals(partition[1], ((Number) query("SELECT row_count FROM table_partition WHERE table_id = ? AND day = ?",
                    ros.getLogicalTableId(), partition[0]).get(0).get("row_count")).intValue());
        }
    }

    @Test
    public void deviceIdRemappingSkipsListedUsersAndRewritesKuduEventsOnASimplifiedCluster() throws Exception {
        int day = DAY + 8;
        writeEvents(day, 0, "k", Arrays.asList(event(30, "Buy", at(day, 1), 1), event(30, "Buy", at(day, 2), 2),
                event(31, "Buy", at(day, 1), 3), event(32, "Buy", at(day, 1), 4)));
        File skip = new File("target/it-env/skip_users.txt");
        // A list with user id 30 on its own line.
        Files.write(skip.toPath(), "30\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, runJob(SingleJobRunner.class, "remapping-skip", "device_id_remapping", "--project", PROJECT,
                "--start_date", "2022-01-16", "--end_date", "2022-01-16", "--skip_user_id_list_file", skip.getAbsolutePath()));
        publish();
        RowGroupDataPatch patch = DataPatchFileUtil.readFromFile(new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(),
                day, 0), ".patch." + dataFiles(day, 0).get(0)), loader.getJobConf());
        // one range over the two adjacent rows of user 30, which the patch-applying distincter then drops
        assertEquals(Collections.singletonList(new SkipRowRange(0, 2).setUser_id(30)), patch.getSkip_row_ranges());
        assertFalse(patch.isSetUser_remapping_list());
        // --deal_with_patch_file makes the distincter apply the patch, dropping the skipped range
        // of user 30.
        assertEquals(0, runJob(SingleJobRunner.class, "distincter-skip", "event_distincter", "--start_date", "2022-01-16",
                "--end_date", "2022-01-16", "--deal_with_patch_file"));
        publish();
        assertEquals(Arrays.asList(31L, 32L), users(readEvents(day, 0)));

        // The simplified cluster (global config simplifiedCluster) repairs the events of the Kudu event table.
        int kuduDay = DAY + 14;
        long deviceUser = HashUtil.userIdHash("dev-s5"); // a negative user id
        // The KUDU table in state INGESTING receives the simplified cluster's events, unlike the
        // ROS Parquet files used above.
        PhysicalTableBean wos = new PhysicalTableDao().getPhysicalTableByProjectId(projectId, "KUDU", "INGESTING", 0);
        Configuration conf = new Configuration(loader.getJobConf());
        // Same MetaFacade setup as writeEvents, needed by KuduDataWriter for the project's schema.
        MetaFacadeManager.getInstance().storeInConf(conf, loader.getMetaClient(), loader.getImpalaClient(), projectId);
        MetaFacadeManager.getInstance().initFromConf(conf);
        KuduDBClient kuduDBClient = new KuduDBClient();
        Properties kuduProperties = new Properties();
        kuduProperties.put("table_name", wos.getKuduTableName());
        kuduProperties.put("kudu_master", loader.getKuduConfigInfo().getMasterAddress());
        kuduDBClient.init(false, kuduProperties);
        KuduDataWriter writer = new KuduDataWriter(kuduDBClient, MetaFacadeManager.getInstance().get(projectId));
        EventData deviceEvent = event(deviceUser, "Buy", at(kuduDay, 12), 1);
        deviceEvent.setDistinctId("dev-s5");
        writer.writeEventData(deviceEvent);
        writer.cleanup();
        loginUserWithDevices(4000L, "login-4", "dev-s1", "dev-s5");
        // Edited through the shared session rather than TestEnv.editConfig. The replace changes
        // the config only if it holds exactly "simplifiedCluster":false.
        String global = new String(zookeeper().getData(GLOBAL, false, null), StandardCharsets.UTF_8);
        zookeeper().setData(GLOBAL, global.replace("\"simplifiedCluster\":false", "\"simplifiedCluster\":true")
                .getBytes(StandardCharsets.UTF_8), -1);
        try {
            assertEquals(0, runJob(SingleJobRunner.class, "remapping-simplified", "device_id_remapping", "--project",
                    PROJECT, "--start_date", "2022-01-22", "--end_date", "2022-01-22"));
        } finally {
            // Puts the original global config back even when the job fails, so later tests see a
            // normal cluster.
            zookeeper().setData(GLOBAL, global.getBytes(StandardCharsets.UTF_8), -1);
        }
        List<Long> kuduUsers = new ArrayList<>();
        try (KuduClient kudu = new KuduClient.KuduClientBuilder(loader.getKuduConfigInfo().getMasterAddress()).build()) {
            KuduTable table = kudu.openTable(wos.getKuduTableName());
            // Only the user_id column of rows on kuduDay is read.
            KuduScanner scanner = kudu.newScannerBuilder(table).setProjectedColumnNames(Collections.singletonList("user_id"))
                    .addPredicate(KuduPredicate.newComparisonPredicate(table.getSchema().getColumn("day"),
                            KuduPredicate.ComparisonOp.EQUAL, kuduDay)).build();
            while (scanner.hasMoreRows()) {
                for (RowResult row : scanner.nextRows()) {
                    kuduUsers.add(row.getLong(0));
                }
            }
        }
        // The one event written for dev-s5 must now carry the login user 4000.
        assertEquals(Collections.singletonList(4000L), kuduUsers);
    }

    @Test
    public void scheduledRunsTakeOneTimeRowsFirstByPriorityThenDueRoutineRowsAndStopAtTheFirstFailure() throws Exception {
        // A data file with a .patch file (as the remapping job leaves it) for the patch-applying distincter.
        int day = DAY + 7;
        // Users 60 and 61 with offsets 60 and 61.
        writeEvents(day, 0, "pf", "Buy", 60, 2);
        RowGroupDataPatch patch = new RowGroupDataPatch();
        UserRemappingInfo remapping = new UserRemappingInfo();
        remapping.setUser_id(60);
        remapping.setDistinct_id("d60");
        remapping.setRemapping_user_id(6000);
        patch.addToUser_remapping_list(remapping);
        // Names the patch after the data file pf, as the remapping job would, so the
        // patch-applying distincter maps user 60 to 6000.
        DataPatchFileUtil.writeToFile(new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, 0), ".patch.pf"),
                patch, loader.getJobConf());
        // The routine remapping scans the base day and the 2 days before it.
        int routineDay = DAY + 11;
        writeEvents(routineDay, 0, "rr", "Buy", HashUtil.userIdHash("dev-r2"), 1);
        loginUserWithDevices(3000L, "login-3", "dev-r1", "dev-r2");

        String nothing = "{\"params\":[\"--start_date\",\"2022-03-01\",\"--end_date\",\"2022-03-01\",\"--is_distinct\",\"true\"]}";
        // Each conf call takes: name, type (1 one-time, 2 routine per this test's naming),
        // priority, interval in seconds, whether last_trigger_time is set now, and parameters.
        int oneTimeLow = conf("event_distincter", 1, 1, 0, false, nothing);
        int oneTimeHigh = conf("event_distincter", 1, 9, 0, false,
                "{\"params\":[\"--start_date\",\"2022-01-15\",\"--end_date\",\"2022-01-15\",\"--deal_with_patch_file\"]}");
        int routine = conf("device_id_remapping", 2, 9, 3600, false, "{\"params\":[]}");
        // Only --end_date, which the distincter rejects as in the earlier test, so this routine
        // row fails.
        int failing = conf("event_distincter", 2, 5, 3600, false, "{\"params\":[\"--end_date\",\"2022-03-01\"]}");
        int after = conf("event_distincter", 2, 1, 3600, false, nothing);
        // Triggered just now with a one-day interval, so it is not due in either run.
        int notDue = conf("event_distincter", 2, 10, 86400, true, nothing);

        // The first run records only the two one-time rows, the higher priority (9) before the
        // lower (1). The routine rows are left for the next run.
        assertEquals(0, runJob("2022-01-20 12:00:00", MaintenanceMain.class, "scheduled-onetime"));
        assertEquals(Arrays.asList(oneTimeHigh + ":SUCCESS", oneTimeLow + ":SUCCESS"), records());
        assertEquals("COMPLETED", confStatus(oneTimeHigh));
        publish();
        // User 60 became 6000 through the patch; 61 is unchanged.
        assertEquals(Arrays.asList(61L, 6000L), users(readEvents(day, 0)));

        // The second run runs routine rows by priority: routine (9) succeeds and failing (5)
        // fails. The run then stops, returns -2, and never starts after (1).
        assertEquals(-2, runJob("2022-01-20 12:00:00", MaintenanceMain.class, "scheduled-routine"));
        assertEquals(Arrays.asList(oneTimeHigh + ":SUCCESS", oneTimeLow + ":SUCCESS", routine + ":SUCCESS", failing + ":FAIL"),
                records());
        // Both routine rows that ran got a trigger time and stay AVAILABLE, unlike a finished
        // one-time row.
        assertEquals(2, query("SELECT id FROM maintenance_job_conf WHERE id IN (?, ?) AND last_trigger_time IS NOT NULL"
                + " AND status = 'AVAILABLE'", routine, failing).size());
        assertEquals(0, query("SELECT id FROM maintenance_job_conf WHERE id = ? AND last_trigger_time IS NOT NULL", after).size());
        publish();
        RowGroupDataPatch routinePatch = DataPatchFileUtil.readFromFile(new Path(PartitionUtil.getPathByPartition(
                ros.getHdfsPath(), routineDay, 0), ".patch." + dataFiles(routineDay, 0).get(0)), loader.getJobConf());
        assertEquals(3000L, routinePatch.getUser_remapping_list().get(0).getRemapping_user_id());
        // Marks the rows this test left available as COMPLETED so they stay out of later scheduled
        // runs against this database.
        sql("UPDATE maintenance_job_conf SET status = 'COMPLETED' WHERE id IN (?, ?)", after, notDue);
    }

    /**
     * A logged-in user's profile whose $device_id_list holds its first device and more, and the profile each further
     * device got before the login (id = hash of the device id); each remapping run maps the devices it finds unmapped.
     */
    static void loginUserWithDevices(long userId, String loginId, String firstDevice, String... devices) throws Exception {
        // The profile table: the KUDU table with state null and the 1 in the last argument, in
        // contrast to the event tables above.
        PhysicalTableBean profiles = new PhysicalTableDao().getPhysicalTableByProjectId(projectId, "KUDU", null, 1);
        // The columns the schema change work (#5) gives the two internal profile properties.
        String deviceColumn = "p_device_id_list";
        // Runs once per JVM: it maps the two properties to columns in MariaDB and adds those
        // columns to the Impala profile table.
        if (!remappingColumns) {
            for (String[] c : new String[][] {{"$device_id_list", deviceColumn, "STRING"}, {"$is_deleted", "p_is_deleted", "BIGINT"}}) {
                sql("UPDATE property_column c JOIN property_define d ON c.property_define_id = d.id SET c.column_name = ?"
                        + " WHERE d.project_id = ? AND d.name = ?", c[1], projectId, c[0]);
                loader.getImpalaClient().loaderExecuteSqlList(Collections.singletonList(String.format(
                        "ALTER TABLE %s.%s ADD COLUMNS (%s %s)", profiles.getDb(), profiles.getTableName(), c[1], c[2])));
            }
            remappingColumns = true;
        }
        List<Object[]> rows = new ArrayList<>();
        // The login profile: first_id is the first device, second_id the login id, and the device
        // list joins all devices with newlines. For example ("dev-a", "dev-b") gives
        // "dev-a\ndev-b".
        rows.add(new Object[] {userId, firstDevice, loginId, firstDevice + "\n" + String.join("\n", devices)});
        for (String device : devices) {
            // A device-only profile: id is the hash of the device, no login id, and no device list
            // column.
            rows.add(new Object[] {HashUtil.userIdHash(device), device, "", null});
        }
        try (KuduClient kudu = new KuduClient.KuduClientBuilder(loader.getKuduConfigInfo().getMasterAddress()).build()) {
            KuduTable table = kudu.openTable(profiles.getKuduTableName());
            KuduSession session = kudu.newSession();
            for (Object[] p : rows) {
                // Upsert so a repeated call with the same ids overwrites rather than fails.
                Upsert upsert = table.newUpsert();
                upsert.getRow().addLong("id", (Long) p[0]);
                upsert.getRow().addLong("_offset", 1L);
                upsert.getRow().addString("first_id", (String) p[1]);
                upsert.getRow().addString("second_id", (String) p[2]);
                if (p[3] != null) {
                    upsert.getRow().addString(deviceColumn, (String) p[3]);
                }
                OperationResponse response = session.apply(upsert);
                // Fails with the row error text if Kudu rejected the row.
                assertFalse(String.valueOf(response.getRowError()), response.hasRowError());
            }
            session.close();
        }
    }

    /** The time of the hour of the day in the configured time zone (Asia/Shanghai). */
    static long at(int day, int hour) {
        // Subtracting 8 hours turns an hour in UTC+8 into epoch milliseconds. For example, at(d,
        // 8) is d * 86400000, the UTC midnight of day d, and at(d, 1) is 7 hours earlier.
        return day * 86400000L + (hour - 8) * 3600000L;
    }

    /**
     * User ids sorted, so checks do not depend on file listing or row order.
     */
    static List<Long> users(List<EventData> events) {
        List<Long> users = new ArrayList<>();
        events.forEach(e -> users.add(e.getUserId()));
        Collections.sort(users);
        return users;
    }

    static int conf(String name, int type, int priority, int interval, boolean triggeredNow, String parameters) throws Exception {
        // IF(?, NOW(), NULL) sets last_trigger_time to now only when triggeredNow is true;
        // otherwise it stays NULL, as for a conf that never ran.
        sql("INSERT INTO maintenance_job_conf (name, type, priority, trigger_interval_secs, last_trigger_time, parameters)"
                + " VALUES (?, ?, ?, ?, IF(?, NOW(), NULL), ?)", name, type, priority, interval, triggeredNow, parameters);
        // MAX(id) is the row just inserted, since these tests insert confs one at a time.
        return ((Number) query("SELECT MAX(id) AS id FROM maintenance_job_conf").get(0).get("id")).intValue();
    }

    static String confStatus(int id) throws Exception {
        return (String) query("SELECT status FROM maintenance_job_conf WHERE id = ?", id).get(0).get("status");
    }

    /** conf id:status of the records of this test's confs (scheduled-*), in the order they were made. */
    static List<String> records() throws Exception {
        List<String> records = new ArrayList<>();
        // Leaves out the Pay conf's record from the other scheduled test, so only this test's
        // confs count. Ordering by record id gives run order.
        for (Map<String, Object> r : query("SELECT r.job_conf_id, r.status FROM maintenance_job_record r JOIN"
                + " maintenance_job_conf c ON c.id = r.job_conf_id WHERE c.parameters NOT LIKE '%\"Pay\"%' ORDER BY r.id")) {
            records.add(r.get("job_conf_id") + ":" + r.get("status"));
        }
        return records;
    }

    static ZooKeeper zookeeper() throws Exception {
        if (zookeeper == null) {
            CountDownLatch connected = new CountDownLatch(1);
            // Waits for the first SyncConnected event before handing out the session; the
            // assertion fails after 30 seconds without it.
            zookeeper = new ZooKeeper(env.getZookeeperConnect(), 30000, e -> {
                if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            assertTrue(connected.await(30, TimeUnit.SECONDS));
        }
        return zookeeper;
    }

    /** count events named like the file, users from firstUser on, sorted as the ROS files are; partition added. */
    static void writeEvents(int day, int bucket, String name, String event, long firstUser, int count) throws Exception {
        List<EventData> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // All events fall at hour 1 UTC of the day (at(day, 9)), and each event's offset
            // equals its user id.
            events.add(event(firstUser + i, event, day * 86400000L + 3600000L, firstUser + i));
        }
        writeEvents(day, bucket, name, events);
    }

    static EventData event(long user, String event, long time, long offset) {
        // Distinct id is "d" plus the user id and properties start empty. Callers override these
        // where a test needs it, as for dev-s5.
        EventData e = new EventData(projectId, user, "d" + user, "track", event, time, 0);
        e.setOffset(offset);
        e.setProperties(new HashMap<>());
        return e;
    }

    /** The events into one file of the partition, sorted as the ROS files are; partition added. */
    static void writeEvents(int day, int bucket, String name, List<EventData> events) throws Exception {
        // A copy of the job conf carries the MetaFacade setup, so the loader's own conf is not
        // changed.
        Configuration conf = new Configuration(loader.getJobConf());
        MetaFacadeManager.getInstance().storeInConf(conf, loader.getMetaClient(), loader.getImpalaClient(), projectId);
        MetaFacadeManager.getInstance().initFromConf(conf);
        MetaFacade metaFacade = MetaFacadeManager.getInstance().get(projectId);
        // A bare map context with a dummy reporter, enough for the Parquet writer and index files
        // outside a real task.
        MapContextImpl<Object, Object, Object, Object> context = new MapContextImpl<>(conf, new TaskAttemptID(), null,
                null, null, new TaskAttemptContextImpl.DummyReporter(), null);
        WriterContext writerContext = new WriterContext();
        writerContext.setTableSchema(metaFacade.getEventSchemaByBucketId(bucket));
        writerContext.setMapReduceContext(context);
        writerContext.setMetaFacade(metaFacade);
        String dir = PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, bucket);
        Path file = new Path(dir, name);
        EventDataParquetWriter writer = new EventDataParquetWriter(file, writerContext);
        UserIdRangeIndex userIdRangeIndex = new UserIdRangeIndex();
        Map<String, RowGroupIndex> indexes = new HashMap<>();
        // On close the writer builds the file's row group index from the user ids gathered below
        // and stores it under the file path.
        writer.setOnClose(() -> {
            indexes.put(file.toString(), writer.createRowGroupIndex(userIdRangeIndex));
            return null;
        });
        // Sorted by user id modulo 64, then user id, then time. For example, user 70 (remainder 6)
        // comes before user 10 (remainder 10). Java's % keeps the sign, so negative ids sort
        // before positive ones.
        events.sort((a, b) -> a.getUserId() % 64 != b.getUserId() % 64 ? Long.compare(a.getUserId() % 64, b.getUserId() % 64)
                : a.getUserId() != b.getUserId() ? Long.compare(a.getUserId(), b.getUserId())
                : Long.compare(a.getRealTimestamp(), b.getRealTimestamp()));
        for (EventData e : events) {
            writer.write(e);
            // Filled alongside the writes so the index built at close covers every row.
            userIdRangeIndex.addUserId(e.getUserId());
        }
        // close() must come before createIndexFiles, because the onClose callback fills the
        // indexes map.
        writer.close();
        IndexUtil.createIndexFiles(indexes, context);
        // IF NOT EXISTS lets several files share one partition.
        loader.getImpalaClient().loaderExecuteSqlList(Collections.singletonList(String.format(
                "ALTER TABLE %s.%s ADD IF NOT EXISTS PARTITION (day=%d, event_bucket=%d) LOCATION '%s'",
                ros.getDb(), ros.getTableName(), day, bucket, dir)));
        // On a duplicate key the row count is added, so six three-row files give the partition 18
        // rows.
        sql("INSERT INTO table_partition (table_id, day, event_bucket, update_time, row_count) VALUES (?, ?, ?, NOW(), ?)"
                + " ON DUPLICATE KEY UPDATE row_count = row_count + VALUES(row_count), update_time = NOW()",
                ros.getLogicalTableId(), day, bucket, events.size());
    }

    /** The daemon's direct ROS load, which swaps the .merged results in. */
    static void publish() throws Exception {
        // Runs synchronously in this JVM, so the published files are in place when it returns.
        new DirectRosLoadWork(projectId, loader).doLaunch();
    }

    static List<String> dataFiles(int day, int bucket) throws Exception {
        List<String> names = new ArrayList<>();
        for (FileStatus f : fs.listStatus(new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, bucket)))) {
            // Directories and dot-named entries such as .patch files and .merged are skipped; only
            // data files remain.
            if (f.isFile() && !f.getPath().getName().startsWith(".")) {
                names.add(f.getPath().getName());
            }
        }
        return names;
    }

    static List<EventData> readEvents(int day, int bucket) throws Exception {
        Configuration conf = new Configuration(loader.getJobConf());
        MetaFacadeManager.getInstance().storeInConf(conf, loader.getMetaClient(), loader.getImpalaClient(), projectId);
        // Set explicitly here as well; the record reader needs the project id in the conf.
        conf.setInt("CURRENT_PROJECT_ID", projectId);
        MapContextImpl<Object, Object, Object, Object> context = new MapContextImpl<>(conf, new TaskAttemptID(), null,
                null, null, new TaskAttemptContextImpl.DummyReporter(), null);
        List<EventData> events = new ArrayList<>();
        for (String name : dataFiles(day, bucket)) {
            Path file = new Path(PartitionUtil.getPathByPartition(ros.getHdfsPath(), day, bucket), name);
            // One split over the whole file, so every row of each data file is read.
            FileSplit split = new FileSplit(file, 0, fs.getFileStatus(file).getLen(), null);
            try (RecordReader<Void, EventData> reader = new EventDataParquetInputFormat().createRecordReader(split, context)) {
                reader.initialize(split, context);
                while (reader.nextKeyValue()) {
                    events.add(reader.getCurrentValue());
                }
            }
        }
        return events;
    }

    /** The program's main in a child JVM on this JVM's classpath, with the scheduler's environment. */
    static int runJob(Class<?> main, String name, String... args) throws Exception {
        // Only MaintenanceMain gets a default base time; the jobs run directly get none.
        return runJob(main == MaintenanceMain.class ? "2022-01-10 12:00:00" : null, main, name, args);
    }

    static int runJob(String baseTime, Class<?> main, String name, String... args) throws Exception {
        // The child's output, with stderr merged by TestEnv.program, goes to a per-job log that
        // log() reads back.
        ProcessBuilder pb = TestEnv.program(main, args).redirectOutput(logFile(name));
        // A fixed scheduler record id for every child run.
        pb.environment().put("SCHEDULER_JOB_RECORD_ID", "7");
        if (baseTime != null) {
            pb.environment().put("SCHEDULER_BASE_TIME", baseTime);
        }
        Process p = pb.start();
        // Fails the test, named after the job, if the child runs longer than ten minutes.
        assertTrue(name, p.waitFor(600, TimeUnit.SECONDS));
        int exit = p.exitValue();
        // Exit codes arrive as 0-255; codes above 127 are mapped back to negative. For example,
        // 255 becomes -1 and 254 becomes -2.
        return exit > 127 ? exit - 256 : exit;
    }

    static File logFile(String name) {
        // Relative to the working directory, beside the it-env state.
        return new File("target/it-env/logs/" + name + ".log");
    }

    static String log(String name) throws Exception {
        return new String(Files.readAllBytes(logFile(name).toPath()), StandardCharsets.UTF_8);
    }

    static void sql(String sql, Object... args) throws Exception {
        try (Connection c = MetaConnectionPool.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are 1-based; setObject chooses the SQL type from each Java
                // value.
                st.setObject(i + 1, args[i]);
            }
            st.executeUpdate();
        }
    }

    static List<Map<String, Object>> query(String sql, Object... args) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection c = MetaConnectionPool.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                st.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        // Keys are column labels, so aliases such as conf_status or id become the
                        // map keys.
                        row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
