/*
 * Drives one full rotation of a project's event WOS tables through the project's plan. The table
 * that receives the first 30 events is tracked by id from INGESTING through STAGING to MOVEDOUT,
 * and finally until its row is deleted. A second batch of 25 events goes into its successor. The
 * test then checks the converted HDFS output, the Parquet partition counts, the snapshot
 * locations, the too-large alarm, and that the cleaner drops the moved-out table from the
 * metadata, Impala and Kudu.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.execute.SchedulePlanFinal;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.plan.ProjectPlanCreator;
import com.sensorsdata.analytics.batchloader.daemon.threads.LoaderCleaner;
import com.sensorsdata.analytics.batchloader.daemon.works.impl.IngestingCheckImpl;
import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.dao.PhysicalTableDao;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.kudu.client.KuduClient;
import org.junit.Test;

/**
 * One rotation cycle of a project's WOS tables through its plan as ProjectPlanCreator builds it, stepped as
 * SchedulePlanRunner steps it: CreateFreshTableWork, IngestingFullWaitWork, StagingConversionWork (KuduToParquet
 * on the long-job runner), MoveoutTxnWork and IngestingTooLargeCheckWork, then the cleaner's MOVEDOUT drop.
 */
public class RotationTest {

    @Test
    public void eventsOfTheIngestingTableEndInTheParquetPartitions() throws Exception {
        try (RotationEnv env = new RotationEnv()) {
            int pid = env.newProject("rotation");
            // Captured before any writes, because later lookups by status would return whichever
            // table is ingesting at that moment.
            PhysicalTableBean first = RotationEnv.table(pid, "INGESTING");
            // 30 events cover four day/bucket partitions with 8, 8, 7 and 7 rows.
            Map<String, Long> written = env.writeEvents(pid, 30, 0);
            // The first check leaves a young table below wosTableMaxCount; one older than ingestingTableRetireAgeMs is sealed.
            BatchLoaderConfigInfo config = env.daemon.getBatchLoaderConfigInfo();
            long maxCount = config.getWosTableMaxCount();
            long retireAge = config.getIngestingTableRetireAgeMs();
            // At 100 the 30 rows are below the count limit, so only age can make the check report
            // full.
            config.setWosTableMaxCount(100L);
            IngestingCheckImpl check = new IngestingCheckImpl();
            check.check(Collections.singletonList(first));
            assertFalse(check.isFull());
            // An age limit of 0 makes any table old enough to be sealed.
            config.setIngestingTableRetireAgeMs(0L);
            check.check(Collections.singletonList(first));
            assertTrue(check.isFull());
            // Restored before the plan is built from the same config object, so the plan uses 10
            // as its count limit.
            config.setWosTableMaxCount(maxCount);
            config.setIngestingTableRetireAgeMs(retireAge);
            SchedulePlanFinal plan = new ProjectPlanCreator().createPlanWithRos(pid, config);

            // IngestingFullWaitWork counts 30 rows >= wosTableMaxCount (10): FULL; CreateFreshTableWork clones it;
            // MoveoutTxnWork: FRESH -> INGESTING, FULL -> STAGING.
            RotationEnv.runPlanUntil(plan, () -> "STAGING".equals(status(pid, first)));
            // The approximate size records the 30 rows written before the table was sealed.
            assertEquals(30, byId(pid, first).getApproxSize());
            PhysicalTableBean second = RotationEnv.table(pid, "INGESTING");
            assertTrue(second.getTableName().startsWith("event_wos_p" + pid + "_"));
            try (KuduClient kudu = new KuduClient.KuduClientBuilder(env.daemon.getKuduConfigInfo().getMasterAddress()).build()) {
                // The successor is created with the same number of columns as the table it
                // replaces.
                assertEquals(kudu.openTable(first.getKuduTableName()).getSchema().getColumnCount(),
                        kudu.openTable(second.getKuduTableName()).getSchema().getColumnCount());
            }

            // Ingestion goes on into the new table; 25 rows >= 2 x wosTableMaxCount while the first one is being
            // converted: IngestingTooLargeCheckWork alarms. StagingConversionWork converts the first table,
            // MoveoutTxnWork moves its day directories into the Parquet table and makes it MOVEDOUT.
            env.writeEvents(pid, 25, 1000);
            RotationEnv.runPlanUntil(plan, () -> "MOVEDOUT".equals(status(pid, first)));
            // The 25 rows in the second table exceed 10, so it has been sealed and is staged after
            // the first.
            assertEquals("STAGING", status(pid, second));
            // A third table has taken over ingestion.
            assertNotNull(RotationEnv.table(pid, "INGESTING"));
            assertTrue(RotationEnv.count("SELECT COUNT(*) FROM monitor_alarm_messages WHERE title = ? AND content LIKE ?",
                    "CLUSTER KUDU INGESTING TABLE TOO LARGE", "%projectId=" + pid + ",%") > 0);

            HDFSClient hdfs = new HDFSClient();
            // The converter's output directory is named after the WOS table's name.
            String converted = Paths.get(BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER, first.getTableName()).toString();
            assertTrue(hdfs.exists(converted + "/manifest"));
            assertTrue(hdfs.exists(converted + "/load_done"));
            PhysicalTableBean ros = RotationEnv.tables(pid).stream()
                    .filter(t -> "PARQUET".equals(t.getTableFormat())).findFirst().get();
            // Only the first table has been moved out, so the Parquet table holds exactly the
            // first 30 events.
            assertEquals(written, RotationEnv.countByPartition(ros.getTableName()));
            // batch_alter_cmd set each partition's location to a snapshot of its directory.
            for (Map<String, Object> partition : SharedImpalaClient.getLoaderHiveClient().loaderExecuteSqlListGetLastResult(
                    Arrays.asList("USE " + EnvConfig.IMPALA_DB_NAME, "SHOW PARTITIONS " + ros.getTableName()))) {
                // SHOW PARTITIONS ends with a summary row whose day column reads "Total"; that row
                // has no location to check.
                if (!"Total".equals(partition.get("day"))) {
                    assertTrue(String.valueOf(partition.get("Location")).contains("/.snapshot/"));
                }
            }

            // The cleaner drops MOVEDOUT tables beyond movedOutTablesPreservedNum (0 here).
            LoaderCleaner.deleteMovedoutTables(new PhysicalTableDao(), config.getMovedOutTablesPreservedNum(),
                    config.getMovedOutTablesPreservedTimeMs());
            // Once the row is gone, byId returns null.
            assertNull(byId(pid, first));
            assertFalse(SharedImpalaClient.getLoaderHiveClient().loaderGetAllTableNames(EnvConfig.IMPALA_DB_NAME)
                    .contains(first.getTableName()));
            try (KuduClient kudu = new KuduClient.KuduClientBuilder(env.daemon.getKuduConfigInfo().getMasterAddress()).build()) {
                assertFalse(kudu.tableExists(first.getKuduTableName()));
            }
        }
    }

    /**
     * Re-reads the project's tables on every call, so the result reflects the current status; it
     * is null once the row is deleted.
     */
    private static PhysicalTableBean byId(int pid, PhysicalTableBean table) throws Exception {
        return RotationEnv.tables(pid).stream().filter(t -> t.getId() == table.getId()).findFirst().orElse(null);
    }

    /**
     * Gives null for a deleted table, so a status condition in runPlanUntil then stays false.
     */
    private static String status(int pid, PhysicalTableBean table) throws Exception {
        PhysicalTableBean now = byId(pid, table);
        return now == null ? null : now.getWosStatus();
    }
}
