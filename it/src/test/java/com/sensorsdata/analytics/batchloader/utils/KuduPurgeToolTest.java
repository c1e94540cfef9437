/*
 * Builds a project through RotationEnv, writes twelve events into its ingesting Kudu table, shuts
 * the environment's daemon down and runs KuduPurgeTool as a child program. It then reads the
 * metadata and Parquet table directly: the ingesting table must be gone from the project's tables,
 * no table may remain in the MOVEDOUT state, and the per-partition counts in the Parquet table
 * must equal those written.
 */
package com.sensorsdata.analytics.batchloader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.daemon.works.RotationEnv;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;

import java.util.Map;

import org.junit.Test;

/**
 * KuduPurgeTool, run as its README command with no daemon running: every Kudu event row ends in the Parquet table,
 * the tables moved out are dropped.
 */
public class KuduPurgeToolTest {

    @Test
    public void flushesTheKuduRowsIntoParquetAndDropsTheMovedOutTables() throws Exception {
        int pid;
        PhysicalTableBean ingesting;
        Map<String, Long> written;
        try (RotationEnv env = new RotationEnv()) {
            pid = env.newProject("purge");
            // Kept to compare ids after the run, when the table is no longer listed.
            ingesting = RotationEnv.table(pid, "INGESTING");
            written = env.writeEvents(pid, 12, 0);

            // Closed before the tool runs, so it runs with no daemon; the try block closes it
            // again on exit.
            env.close();
            assertEquals(0, env.runProgram(KuduPurgeTool.class, "kudu-purge-tool"));
        }

        // The environment is closed, so this JVM needs its own metadata pool before the queries
        // below.
        MetaConnectionPool.init();
        int id = ingesting.getId();
        assertTrue(RotationEnv.tables(pid).stream().noneMatch(t -> t.getId() == id));
        assertEquals(0, RotationEnv.count("SELECT COUNT(*) FROM physical_table_define WHERE wos_status = 'MOVEDOUT'"));
        PhysicalTableBean ros = RotationEnv.tables(pid).stream()
                .filter(t -> "PARQUET".equals(t.getTableFormat())).findFirst().get();
        // Every written row, counted per partition, is now in the Parquet table.
        assertEquals(written, RotationEnv.countByPartition(ros.getTableName()));
    }
}
