/*
 * Writes a loader_txn_log row holding a JSON list of ops and a current_op_id, then replays it. One
 * test replays in this JVM through LoaderDaemon.initAndTryCompensateTxn; the other starts a child
 * daemon that must stop before starting its threads. Each op has an opCmd and a chkCmd. The tests
 * expect replay to start at current_op_id, to run an op only when its check fails, and to mark the
 * row finished with auto-compensate. Invalid SQL placed in an op that must not run proves it was
 * skipped.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.InProcessDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.it.ProgramProcess;

import java.util.concurrent.TimeUnit;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.Test;

/** Replay of unfinished loader_txn_log rows before the daemon starts its threads. */
public class TxnRunnerTest {
    /**
     * Text that no SQL engine accepts, so any op carrying it fails if it is executed.
     */
    private static final String BAD_SQL = "this is not a statement";

    @Test
    public void replaysFromTheCurrentOpWithChecksAndMarksFinished() throws Exception {
        QueryRunner meta = InProcessDaemon.meta();
        // op 0 lies before current_op_id; op 1's check fails, so the op runs; op 2's check holds, so its op is skipped.
        String ops = "[{\"opId\":0,\"opDesc\":\"done before\",\"opCmd\":[\"impala_sql\",\"" + BAD_SQL + "\"],\"chkCmd\":[\"false\"]},"
                + "{\"opId\":1,\"opDesc\":\"create\",\"opCmd\":[\"impala_sql\",\"CREATE TABLE txn_replayed (a INT) STORED AS PARQUET\"],"
                + "\"chkCmd\":[\"impala_table_exist\",\"txn_replayed\"]},"
                + "{\"opId\":2,\"opDesc\":\"already done\",\"opCmd\":[\"mysql_sql\",\"" + BAD_SQL + "\"],"
                + "\"chkCmd\":[\"mysql_sql_has_result\",\"SELECT id FROM project\"]}]";
        // current_op_id 1 marks op 0 as already done before the replay.
        int id = meta.insert("INSERT INTO loader_txn_log (start_time, txn_desc, txn_ops, current_op_id) VALUES (now(), 'replay', ?, 1)",
                new ScalarHandler<Number>(), ops).intValue();

        // Replays in this JVM, on the pool and clients that InProcessDaemon.meta set up.
        LoaderDaemon.initAndTryCompensateTxn();

        Object[] row = meta.query("SELECT is_finished, finish_type, current_op_id FROM loader_txn_log WHERE id=?", new ArrayHandler(), id);
        // current_op_id ends at 2, the index of the last op, not one past it.
        assertEquals("true auto-compensate 2", row[0] + " " + row[1] + " " + row[2]);
        // txn_replayed can exist only if op 1 ran, because its check failed.
        assertTrue(SharedImpalaClient.getLoaderHiveClient().loaderGetAllTableNames("rawdata").contains("txn_replayed"));
    }

    @Test
    public void failingReplayStopsTheStart() throws Exception {
        QueryRunner meta = InProcessDaemon.meta();
        // The check "false" sends the op to run, and its SQL then fails, so the replay cannot
        // finish.
        String ops = "[{\"opId\":0,\"opDesc\":\"fails\",\"opCmd\":[\"mysql_sql\",\"" + BAD_SQL + "\"],\"chkCmd\":[\"false\"]}]";
        int id = meta.insert("INSERT INTO loader_txn_log (start_time, txn_desc, txn_ops, current_op_id) VALUES (now(), 'failing', ?, 0)",
                new ScalarHandler<Number>(), ops).intValue();
        Process daemon = ProgramProcess.start(LoaderDaemon.class, "replay-daemon");
        try {
            // 180 seconds leaves room for the child's start-up; waitFor returns false on timeout.
            assertTrue(daemon.waitFor(180, TimeUnit.SECONDS));
            assertEquals(1, daemon.exitValue());
            String log = ProgramProcess.log("replay-daemon");
            assertTrue(log.contains(BAD_SQL) && log.contains("error in main loop"));
            // The failure must come before the threads start, so this log line must never appear.
            assertFalse(log.contains("start all threads"));
            // After the failed replay the row must remain unfinished.
            assertEquals(1, meta.query("SELECT COUNT(*) FROM loader_txn_log WHERE id=? AND NOT is_finished", new ScalarHandler<Number>(), id).intValue());
        } finally {
            daemon.destroy();
            // Deletes the row so later daemon starts do not replay it and fail.
            meta.update("DELETE FROM loader_txn_log WHERE id=?", id);
        }
    }
}
