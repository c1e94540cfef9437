/*
 * Seeds HDFS runtime folders, MOVEDOUT tables and 305 rows in each of the progress and transaction
 * logs. It then calls the cleaner's private steps by reflection, plus the static
 * deleteMovedoutTables, and checks what each one removed or kept. Loaded importer and consumer
 * outputs must leave their folders and show up under the Outdated folders. The two outdated
 * folders, back-dated eight days, must be purged. Of the three MOVEDOUT tables only the recent,
 * read one may survive, in both Impala and physical_table_define. Both logs must end with exactly
 * their 300 newest rows.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sensorsdata.analytics.batchloader.daemon.works.RotationEnv.count;
import static com.sensorsdata.analytics.batchloader.daemon.works.RotationEnv.update;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.works.CreateFreshTableWork;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;
import com.sensorsdata.analytics.batchloader.daemon.works.RotationEnv;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/**
 * One pass of the loaderCleaner thread's loop, its steps called in the order its run() calls them: loaded runtime
 * outputs moved to the outdated folders and purged after their age, loaded converter folders removed, MOVEDOUT
 * tables beyond the kept number dropped, the progress and transaction logs trimmed to 300 rows.
 */
public class LoaderCleanerTest {
    /**
     * Root of all seeded runtime paths; every name below is relative to it.
     */
    private static final String RUNTIME = EnvConfig.SA_HDFS_ROOT + "/runtime/";
    private static final long DAY = 24 * 3600_000L;

    @Test
    public void onePassCleansRuntimeOutputsTablesAndLogs() throws Exception {
        try (RotationEnv env = new RotationEnv()) {
            int pid = env.newProject("cleaner");
            cleanOnce(env.daemon, pid);
        }
    }

    private static void cleanOnce(LoaderDaemon daemon, int pid) throws Exception {
        HDFSClient hdfs = new HDFSClient();
        // The raw Hadoop FileSystem is needed only for setTimes, to back-date folders.
        FileSystem fs = FileSystem.get(new Configuration());
        // importer-1 and run-loaded get _SUCCESS and event_load_done markers; the converter folder
        // with load_done must go, while the one with only a manifest must stay.
        for (String file : new String[] {"HDFSImporter/importer-1/_SUCCESS", "HDFSImporter/importer-1/data/1/event_load_done",
                "KafkaConsumer/run-loaded/_SUCCESS", "KafkaConsumer/run-loaded/PENDING",
                "KafkaConsumer/run-loaded/data/1/event_manifest", "KafkaConsumer/run-loaded/data/1/event_load_done",
                "HDFSImporterOutdated/importer-0/_SUCCESS", "KafkaConsumerOutdated/run-old/_SUCCESS",
                "ParquetConverter/event_wos_p9_loaded/load_done", "ParquetConverter/event_wos_p9_loading/manifest"}) {
            hdfs.touchEmptyFile(RUNTIME + file);
        }
        // importer-2 gets only an empty data directory and no marker, and is expected to stay;
        // run-empty has nothing in it and is expected to go.
        for (String dir : new String[] {"HDFSImporter/importer-1/data/1/event", "HDFSImporter/importer-2/data/1/event",
                "KafkaConsumer/run-loaded/data/1/event", "KafkaConsumer/run-empty"}) {
            hdfs.mkdirIfNotExist(RUNTIME + dir);
        }
        for (String old : new String[] {"HDFSImporterOutdated/importer-0", "KafkaConsumerOutdated/run-old"}) {
            // Eight days back is far enough that the pass purges both; -1 leaves the access time
            // unchanged.
            fs.setTimes(new Path(RUNTIME + old), System.currentTimeMillis() - 8 * DAY, -1);
        }
        // MOVEDOUT tables (made as fresh tables are), none kept here (RotationEnv): one unread, one read but
        // older than a day, one read and recent; only the last stays
        List<String> movedOut = new ArrayList<>();
        // Each pair is {age in ms, reader_refcnt}: one hour and unread, two days and read once,
        // one hour and read once.
        long[][] ageAndReaders = {{3600_000L, 0}, {2 * DAY, 1}, {3600_000L, 1}};
        for (long[] table : ageAndReaders) {
            // Each iteration makes exactly one FRESH table, and the UPDATE then turns it into
            // MOVEDOUT, so the next table(pid, "FRESH") lookup finds only the new one.
            new CreateFreshTableWork(pid, daemon.getBatchLoaderConfigInfo()).doLaunch();
            movedOut.add(RotationEnv.table(pid, "FRESH").getTableName());
            update("UPDATE physical_table_define SET wos_status = 'MOVEDOUT', create_time = ?, reader_refcnt = ?"
                    + " WHERE wos_status = 'FRESH'", new Timestamp(System.currentTimeMillis() - table[0]), table[1]);
        }
        // 305 rows leaves five over the 300-row limit in each log.
        for (int i = 0; i < 305; i++) {
            update("INSERT INTO batch_loader_kafka_progress (kafka_partition_id, process_partition, start_offset, end_offset)"
                    + " VALUES (0, ?, 0, 0)", "cleaner-" + i);
            update("INSERT INTO loader_txn_log (is_finished, txn_desc, txn_ops) VALUES (1, 'cleaner', '[]')");
        }
        // the 300th newest rows, the oldest to stay
        long progressKept = count("SELECT id FROM batch_loader_kafka_progress WHERE kafka_partition_id = 0"
                + " ORDER BY id DESC LIMIT 1 OFFSET 299");
        // count returns the first column of the first row, so it serves here for an id just as it
        // does for a COUNT.
        long txnKept = count("SELECT id FROM loader_txn_log ORDER BY id DESC LIMIT 1 OFFSET 299");

        LoaderCleaner cleaner = new LoaderCleaner();
        for (String step : new String[] {"moveOutdatedImporterOutputs", "cleanKafkaConsumerOutput",
                "deleteLoadedParquetConverterOutput"}) {
            // The steps are private, so they are reached by reflection; getDeclaredMethod with no
            // parameter types finds their no-argument forms.
            Method method = LoaderCleaner.class.getDeclaredMethod(step);
            method.setAccessible(true);
            method.invoke(cleaner);
        }
        // Static, so it is called directly with the preserved number and time taken from the
        // daemon's own config.
        LoaderCleaner.deleteMovedoutTables(new PhysicalTableDao(), daemon.getBatchLoaderConfigInfo().getMovedOutTablesPreservedNum(),
                daemon.getBatchLoaderConfigInfo().getMovedOutTablesPreservedTimeMs());
        for (String step : new String[] {"deleteOldKafkaProgress", "deleteOldTxnLogs"}) {
            Method method = LoaderCleaner.class.getDeclaredMethod(step);
            method.setAccessible(true);
            method.invoke(cleaner);
        }

        for (String gone : new String[] {"HDFSImporter/importer-1", "KafkaConsumer/run-loaded", "KafkaConsumer/run-empty",
                "HDFSImporterOutdated/importer-0", "KafkaConsumerOutdated/run-old", "ParquetConverter/event_wos_p9_loaded"}) {
            assertFalse(gone, hdfs.exists(RUNTIME + gone));
        }
        for (String kept : new String[] {"HDFSImporter/importer-2", "HDFSImporterOutdated/importer-1/_SUCCESS",
                "KafkaConsumerOutdated/run-loaded/PENDING", "ParquetConverter/event_wos_p9_loading"}) {
            assertTrue(kept, hdfs.exists(RUNTIME + kept));
        }
        // The Impala table list is read after the drops and copied into a list to test each name.
        List<String> tables = new ArrayList<>(SharedImpalaClient.getLoaderHiveClient().loaderGetAllTableNames(EnvConfig.IMPALA_DB_NAME));
        for (int i = 0; i < movedOut.size(); i++) {
            // Index 2 is the one-hour-old table with one reader, the only one the cleaner must
            // leave.
            boolean kept = i == 2;
            assertEquals(kept, tables.contains(movedOut.get(i)));
            assertEquals(kept ? 1 : 0, count("SELECT COUNT(*) FROM physical_table_define WHERE table_name = ?", movedOut.get(i)));
        }
        assertEquals(300, count("SELECT COUNT(*) FROM batch_loader_kafka_progress WHERE kafka_partition_id = 0"));
        // The smallest remaining id equals the 300th newest, which shows that the five oldest rows
        // were the ones removed.
        assertEquals(progressKept, count("SELECT MIN(id) FROM batch_loader_kafka_progress WHERE kafka_partition_id = 0"));
        assertEquals(300, count("SELECT COUNT(*) FROM loader_txn_log"));
        // the pass itself logged the table drops
        assertEquals(0, count("SELECT COUNT(*) FROM loader_txn_log WHERE id < ?", txnKept));
    }
}
