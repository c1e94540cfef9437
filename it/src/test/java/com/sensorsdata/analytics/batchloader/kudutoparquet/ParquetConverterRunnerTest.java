/*
 * Seals a freshly written ingesting table as FULL in the metadata and releases the in-process
 * daemon. It then runs ParquetConverterRunner as a child process and checks that the converter's
 * HDFS output for that table has a manifest and one directory per day and bucket written.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.daemon.works.RotationEnv;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** ParquetConverterRunner, run as its README command, converts the FULL Kudu tables the metadata DB holds. */
public class ParquetConverterRunnerTest {

    @Test
    public void convertsTheFullKuduTables() throws Exception {
        // Declared outside the try so that the output checks can run after the environment is
        // closed.
        PhysicalTableBean full;
        Map<String, Long> written;
        try (RotationEnv env = new RotationEnv()) {
            int pid = env.newProject("converter");
            full = RotationEnv.table(pid, "INGESTING");
            written = env.writeEvents(pid, 12, 0);
            // sealed, as IngestingFullWaitWork seals a full table
            RotationEnv.update("UPDATE physical_table_define SET wos_status = 'FULL' WHERE id = ?", full.getId());
            assertEquals(full.getId(), env.daemon.getMetaClient().getFullKuduTables().get(pid).getId());

            // Closed before the child starts, so the child can take the daemon's lock, port and
            // pool. The later try-with-resources close then returns at once.
            env.close();
            assertEquals(0, env.runProgram(ParquetConverterRunner.class, "parquet-converter-runner"));
        }

        HDFSClient hdfs = new HDFSClient();
        String output = Paths.get(BatchLoaderConstants.RUNTIME_PARQUET_CONVERTER, full.getTableName()).toString();
        assertTrue(hdfs.exists(output + "/manifest"));
        Set<String> partitions = new TreeSet<>();
        // The output layout is data/<day>/<bucket>, each level listed as a directory.
        for (String day : hdfs.listDirectoriesInPath(output + "/data")) {
            for (String bucket : hdfs.listDirectoriesInPath(day)) {
                partitions.add(Paths.get(day).getFileName() + "/" + Paths.get(bucket).getFileName());
            }
        }
        // Only the set of partitions is compared, not the row counts: 12 events give the four keys
        // of written.
        assertEquals(written.keySet(), partitions);
    }
}
