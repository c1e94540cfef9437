/*
 * Integration tests of the loader jobs, run in name order against the one daemon and the one batch
 * run that Loading shares, with later tests building on the data of earlier ones. a checks the
 * batch output and its counts. b copies the events into an importer layout and loads both trees
 * into the ROS table, and c loads the batch profiles into Kudu. d switches the daemon to stream
 * mode and back, and e sends bad records and checks the per-partition progress. The helpers read
 * counts from MySQL, Kudu and the last job's counters, each opening and closing its own
 * connection.
 */
package com.sensorsdata.analytics.it;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.threads.KafkaConsumerLauncher;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.batchloader.daemon.works.DirectRosLoadWork;
import com.sensorsdata.analytics.batchloader.daemon.works.DirectRosWaitWork;
import com.sensorsdata.analytics.batchloader.daemon.works.HdfsProfileLoadWork;
import com.sensorsdata.analytics.batchloader.daemon.works.HdfsProfileWaitWork;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.db.dao.DataSourceDao;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduScanner;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The loading jobs on one environment and one in-process daemon ({@link Loading}): the Kafka consumer in batch
 * mode, the direct ROS load and the HDFS profile load of its output, and the Kafka consumer in stream mode.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadingTest {
    /** The daemon lock goes, so a daemon started later in this JVM's environment gets it. */
    @AfterClass
    public static void finishDaemon() throws Exception {
        // Loading.daemon() returns the daemon the tests already started, and starts one if none
        // was.
        Loading.daemon().finish();
    }

    @Test
    public void a_batchRunWritesEventsProfilesManifestsAndProgress() throws Exception {
        String run = Loading.batchRun();
        FileSystem fs = FileSystem.get(new Configuration());
        assertTrue(fs.exists(new Path(run, "_SUCCESS")));
        assertTrue(fs.exists(new Path(run, "PENDING")));
        List<String> files = Loading.batchRunFiles();
        StringBuilder text = new StringBuilder();
        for (String file : files) {
            // Only manifests and profile files are read as text; event data files are only checked
            // by name.
            if (file.contains("manifest") || file.contains("/profile/")) {
                text.append(new String(IOUtils.toByteArray(fs.open(new Path(run, file))), StandardCharsets.UTF_8));
            }
        }
        // Event files sit under data/1/event/<day>/<bucket>/, and the pattern accepts any digits
        // for both.
        String eventDir = "data/1/event/\\d+/\\d+/";
        // A data file is one whose name does not start with a dot; index files start with
        // ".index.".
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.matches(eventDir + "[^.][^/]*")));
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.matches(eventDir + "\\.index\\..*")));
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.startsWith("data/1/profile/")));
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.startsWith("data/1/event_manifest/")));
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.startsWith("data/1/profile_manifest/")));
        assertTrue(text.toString(), text.toString().contains("\"name\":\"Alice\""));
        // the three events of project 1 are written; the message of project 99 is counted, not loaded
        int written = 0;
        for (String line : text.toString().split("\n")) {
            // Each manifest line with record_count_map carries a write count, and lines marked
            // {PROFILE} hold profile counts and are skipped; e.g. event lines with write 2 and 1
            // sum to 3.
            if (line.contains("\"record_count_map\"") && !line.contains("{PROFILE}")) {
                // The lazy prefix makes the capture take the first "write": number in the line.
                written += Integer.parseInt(line.replaceAll(".*?\"write\":(\\d+).*", "$1"));
            }
        }
        assertEquals(Loading.BATCH_EVENTS, written);
        // The project 99 message appears only in this job counter, never in the written data.
        assertEquals(1, Loading.lastJob().getCounters().findCounter("PROJECT", "PROJECT_99_DELETED").getValue());
        // the progress rows reach the end of every partition
        assertEquals(Loading.BATCH_MESSAGES, progressEnds());
    }

    /**
     * The direct ROS load of the batch run and of an HDFS-importer output made of the same files (the importer's
     * layout: HdfsImport-&lt;session&gt;/data/&lt;pid&gt;/event/&lt;day&gt;/&lt;bucket&gt;, _SUCCESS, manifest/) with its
     * hdfs_importer row: files moved into the ROS partitions, snapshots pointed at by the partitions, counts added.
     */
    @Test
    public void b_directRosLoadMovesBatchAndImporterOutputIntoTheRosTable() throws Exception {
        String run = Loading.batchRun();
        FileSystem fs = FileSystem.get(new Configuration());
        Configuration conf = fs.getConf();
        // Session 7 names both the importer directory and the hdfs_importer row inserted below.
        Path importer = new Path(BatchLoaderConstants.RUNTIME_HDFS_IMPORTER, "HdfsImport-" + IMPORTER_SESSION);
        // The event files are copied, not moved (false), so both trees hold the same three events
        // and the load must count six.
        FileUtil.copy(fs, new Path(run, "data/1/event"), fs, new Path(importer, "data/1/event"), false, conf);
        for (FileStatus manifest : fs.listStatus(new Path(run, "data/1/event_manifest"))) {
            FileUtil.copy(fs, manifest.getPath(), fs, new Path(importer, "manifest/" + manifest.getPath().getName()), false, conf);
        }
        // An empty _SUCCESS file marks the importer output as complete.
        fs.create(new Path(importer, "_SUCCESS")).close();
        // the WRITE row the counting side creates before any load adds to it
        new DataSourceDao().initRecordCount(Loading.PROJECT_ID, DataSourceDao.RecordCountType.WRITE);
        // Baseline of the WRITE count, so that the check below measures only this load.
        long written = writeCount();
        try (Connection c = DriverManager.getConnection(TestEnv.get().getMysqlUrl(), "loader", "loader");
             PreparedStatement insert = c.prepareStatement("INSERT INTO hdfs_importer (session_id, project_id, event_job_status)"
                     + " VALUES (?, ?, 'SUCCESS')")) {
            insert.setLong(1, IMPORTER_SESSION);
            insert.setInt(2, Loading.PROJECT_ID);
            insert.executeUpdate();
        }

        // The wait work gates the load work; the load must finish within 120 s.
        Loading.runWorks(new DirectRosWaitWork(Loading.PROJECT_ID),
                new DirectRosLoadWork(Loading.PROJECT_ID, LoaderDaemon.instance), 120);

        // The load marks each source tree it has loaded with an event_load_done file.
        assertTrue(fs.exists(new Path(run, "data/1/event_load_done")));
        assertTrue(fs.exists(new Path(importer, "data/1/event_load_done")));
        // Three events from each tree: 2 × 3 = 6 added to WRITE.
        assertEquals(2 * Loading.BATCH_EVENTS, writeCount() - written);
        try (Connection c = DriverManager.getConnection(TestEnv.get().getMysqlUrl(), "loader", "loader")) {
            // Only the one hdfs_importer row inserted above exists, so the first row is it.
            ResultSet rs = c.createStatement().executeQuery("SELECT event_data_load_status FROM hdfs_importer");
            assertTrue(rs.next());
            assertEquals("SUCCESS", rs.getString(1));
            // in the logged transaction the importer row is set RUNNING first and SUCCESS last
            rs = c.createStatement().executeQuery("SELECT txn_ops FROM loader_txn_log WHERE txn_ops LIKE '%hdfs_importer%'");
            assertTrue(rs.next());
            String ops = rs.getString(1);
            int running = ops.indexOf("event_data_load_status='RUNNING'");
            // RUNNING must appear in the logged operations, and before SUCCESS.
            assertTrue(ops, running >= 0 && running < ops.indexOf("event_data_load_status='SUCCESS'"));
        }
        // every counted partition has its files and is, on the Impala side, located at a snapshot of its directory
        long rows = 0;
        try (Connection c = DriverManager.getConnection(TestEnv.get().getMysqlUrl(), "loader", "loader");
             ResultSet rs = c.createStatement().executeQuery("SELECT p.day, p.event_bucket, p.row_count, t.hdfs_path, t.db, t.table_name"
                     + " FROM table_partition p JOIN physical_table_define t ON t.logical_table_id = p.table_id"
                     + " WHERE t.table_format = 'PARQUET'")) {
            while (rs.next()) {
                rows += rs.getLong(3);
                // The partition directory is <hdfs_path>/<day>/<bucket>.
                Path dir = new Path(rs.getString(4), rs.getInt(1) + "/" + rs.getInt(2));
                assertTrue(dir.toString(), fs.listStatus(dir).length > 0);
                String location = null;
                // SHOW PARTITIONS runs in the table's database, and day and event_bucket are
                // compared as strings because the result map holds plain objects.
                for (Map<String, Object> partition : SharedImpalaClient.getLoaderHiveClient().loaderExecuteSqlListGetLastResult(
                        Arrays.asList("USE " + rs.getString(5) + ";", "SHOW PARTITIONS " + rs.getString(6) + ";"))) {
                    if (String.valueOf(rs.getInt(1)).equals(String.valueOf(partition.get("day")))
                            && String.valueOf(rs.getInt(2)).equals(String.valueOf(partition.get("event_bucket")))) {
                        location = (String) partition.get("Location");
                    }
                }
                // The partition must point at a snapshot under its directory, and the snapshot
                // must hold as many entries as the directory.
                assertTrue(location, location != null && location.contains(dir.toUri().getPath() + "/.snapshot/"));
                assertEquals(fs.listStatus(dir).length, fs.listStatus(new Path(location)).length);
            }
        }
        // Summed over every PARQUET partition, the counted rows equal the six events loaded.
        assertEquals(2 * Loading.BATCH_EVENTS, rows);
    }

    /**
     * Session id of the importer output that test b builds.
     */
    private static final long IMPORTER_SESSION = 7;

    /** The WRITE record_count of the project. */
    private static long writeCount() throws Exception {
        // getRecordCount returns a pair per type, and getRight takes the count of the WRITE pair.
        return new DataSourceDao().getRecordCount(Loading.PROJECT_ID).get(DataSourceDao.RecordCountType.WRITE).getRight();
    }

    @Test
    public void c_hdfsProfileLoadUpsertsBatchProfilesIntoKudu() throws Exception {
        String run = Loading.batchRun();
        // Loads the profile output of the batch run within 180 s.
        Loading.runWorks(new HdfsProfileWaitWork(Loading.PROJECT_ID), new HdfsProfileLoadWork(Loading.PROJECT_ID), 180);
        assertTrue(FileSystem.get(new Configuration()).exists(new Path(run, "data/1/profile_processor_done")));
        int rows = kuduRows("profile_wos_p1");
        // The batch run carries one profile_set message, so the table gets one row.
        assertEquals(1, rows);
    }

    /**
     * Stream mode: the map-only job writes events into the INGESTING Kudu table and profiles into the profile
     * table, and ends when its ZooKeeper node is deleted.
     */
    @Test
    public void d_streamJobWritesIntoKuduUntilItsNodeIsDeleted() throws Exception {
        // The batch run's tables, counts and progress rows are the baseline that the stream run
        // adds to.
        Loading.batchRun();
        int events = kuduRows("event_wos_p1");
        int profiles = kuduRows("profile_wos_p1");
        long counted = eventPartitionRows();
        // The mode is switched on the daemon's live config before the launcher steps and set back
        // to batch below, ahead of test e.
        LoaderDaemon.instance.getBatchLoaderConfigInfo().setLoaderMode("stream");
        long now = System.currentTimeMillis();
        // Two tracks and one profile: the loop waits for 2 more events, 1 more profile and 3 more
        // offsets.
        Loading.send(Arrays.asList(Loading.track(2001, now, 7), Loading.track(2002, now, 8),
                Loading.profile(2001, now, "Bob")));
        // The job keeps running; the loop polls once a second until every count has caught up or
        // 120 s have passed.
        Loading.startLauncherJob();
        long deadline = System.currentTimeMillis() + 120_000;
        // the counts follow the rows after updatePartitionTimeSec (0) and up to 10 s of jitter
        while ((kuduRows("event_wos_p1") < events + 2 || kuduRows("profile_wos_p1") < profiles + 1
                || eventPartitionRows() < counted + 2 || progressEnds() < Loading.BATCH_MESSAGES + 3)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
        }
        try (ZookeeperClient zk = new ZookeeperClient()) {
            // Deleting the KafkaConsumer node under the ZooKeeper root is what ends the stream
            // job.
            zk.deletePath(ZookeeperClient.getPath(zk.getZookeeperRootPath(), "KafkaConsumer"));
        }
        // false: waits for the job to end without printing its progress.
        Loading.lastJob().waitForCompletion(false);
        // the mappers' stop watcher began the shutdown of this JVM's daemon; the test daemon goes on
        Terminator.shutdownPhaseBegan.set(false);
        LoaderDaemon.instance.getBatchLoaderConfigInfo().setLoaderMode("batch");
        // After a timeout the loop just ends, and these assertions report the shortfall.
        assertEquals(events + 2, kuduRows("event_wos_p1"));
        assertEquals(profiles + 1, kuduRows("profile_wos_p1"));
        // counted on the event table's partitions (table_partition keys the logical table), progress rows advanced
        assertEquals(counted + 2, eventPartitionRows());
        assertEquals(Loading.BATCH_MESSAGES + 3, progressEnds());
    }

    /**
     * A message that is not JSON stops its partition's batch mapper: the progress row holds its offset, so the next
     * run stops there again while the other partitions go on, until enableSkipKafkaBadRecord skips it.
     */
    @Test(timeout = 300_000)
    public void e_batchRunStopsAtABadRecordUntilSkippingIsOn() throws Exception {
        Loading.batchRun();
        // End offsets of partitions 0, 1 and 2 before this test.
        long[] ends = {progressEnds(0), progressEnds(1), progressEnds(2)};
        long now = System.currentTimeMillis();
        // round-robin: partition 2 gets a good message, then the bad one
        Loading.send(Arrays.asList(Loading.track(3001, now, 1), Loading.track(3002, now, 1), Loading.track(3003, now, 1),
                Loading.track(3004, now, 1), Loading.track(3005, now, 1), "not json"));
        // Partitions 0 and 1 each get two good tracks, and partition 2 gets one good track and
        // then the bad one: five events out, with partition 2 advancing by only 1.
        Loading.runLauncherOnce();
        assertEquals(5, mapOutputRecords());
        assertEquals(ends[2] + 1, progressEnds(2));

        // Round-robin restarts at partition 0, one message per partition; partition 2 stops again
        // at the bad record, so 3008 stays unread and only 2 events go out.
        Loading.send(Arrays.asList(Loading.track(3006, now, 1), Loading.track(3007, now, 1), Loading.track(3008, now, 1)));
        Loading.runLauncherOnce();
        assertEquals(2, mapOutputRecords());
        assertEquals(Arrays.asList(ends[0] + 3, ends[1] + 3, ends[2] + 1), Arrays.asList(progressEnds(0), progressEnds(1), progressEnds(2)));

        // partition 0 now ends with a bad message: skipped, its mapper still reaches the end
        Loading.send(Arrays.asList("not json"));
        // The bad message just sent went to partition 0 (index 0); with skipping on, the mapper of
        // partition 2 also passes its bad record and reads 3008.
        LoaderDaemon.instance.getBatchLoaderConfigInfo().setEnableSkipKafkaBadRecord(true);
        try {
            Loading.runLauncherOnce();
        } finally {
            // The finally restores the setting, so a failing run does not leave skipping on.
            LoaderDaemon.instance.getBatchLoaderConfigInfo().setEnableSkipKafkaBadRecord(false);
        }
        // Only 3008 is put out: partition 0 ends at +4 (3 earlier plus the skipped message), and
        // partition 2 at +3 (1, the skipped message and 3008).
        assertEquals(1, mapOutputRecords());
        // Partition 1 is left out because it received nothing in this step.
        assertEquals(Arrays.asList(ends[0] + 4, ends[2] + 3), Arrays.asList(progressEnds(0), progressEnds(2)));
    }

    /** The events the last job's mappers put out. */
    private static long mapOutputRecords() throws Exception {
        // Counts the events the last job's mappers put out; skipped or unread messages add
        // nothing.
        return Loading.lastJob().getCounters().findCounter(TaskCounter.MAP_OUTPUT_RECORDS).getValue();
    }

    /** The rows table_partition counts for the event table of the project. */
    private static long eventPartitionRows() throws Exception {
        // type 0 selects the project's event table, and COALESCE gives 0 while it has no partition
        // rows.
        try (Connection c = DriverManager.getConnection(TestEnv.get().getMysqlUrl(), "loader", "loader");
             PreparedStatement query = c.prepareStatement("SELECT COALESCE(SUM(p.row_count), 0) FROM table_partition p"
                     + " JOIN table_define t ON t.id = p.table_id WHERE t.type = 0 AND t.project_id = ?")) {
            query.setInt(1, Loading.PROJECT_ID);
            try (ResultSet rs = query.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** The sum over the Kafka partitions (all, or the one given) of the end offset of their latest progress row. */
    private static long progressEnds(int... partition) throws Exception {
        // For each Kafka partition only the row with the highest process_partition counts; e.g.
        // latest ends of 2, 2 and 1 sum to 5.
        long ends = 0;
        try (Connection c = DriverManager.getConnection(TestEnv.get().getMysqlUrl(), "loader", "loader");
             ResultSet rs = c.createStatement().executeQuery("SELECT p.end_offset, p.kafka_partition_id FROM batch_loader_kafka_progress p"
                     + " WHERE p.process_partition = (SELECT MAX(q.process_partition) FROM batch_loader_kafka_progress q"
                     + " WHERE q.kafka_partition_id = p.kafka_partition_id)")) {
            while (rs.next()) {
                // Only the first argument is used; with no argument every partition is summed.
                if (partition.length == 0 || partition[0] == rs.getInt(2)) {
                    ends += rs.getLong(1);
                }
            }
        }
        return ends;
    }

    /**
     * Counts every row of the named Kudu table with a full scan, using the master address stored
     * in ZooKeeper.
     */
    private static int kuduRows(String table) throws Exception {
        String masters;
        try (ZookeeperClient zk = new ZookeeperClient()) {
            masters = zk.getKuduInfo().getMasterAddress();
        }
        int rows = 0;
        try (KuduClient kudu = new KuduClient.KuduClientBuilder(masters).build()) {
            KuduScanner scanner = kudu.newScannerBuilder(kudu.openTable(table)).build();
            while (scanner.hasMoreRows()) {
                rows += scanner.nextRows().getNumRows();
            }
        }
        return rows;
    }
}
