/*
 * Inserts two project rows, starts the daemon in a child JVM and waits until it logs that it
 * submitted the second project to the plan runner. For each project it then checks the
 * table_define and physical table rows, the three built-in properties, the Impala and Kudu tables,
 * and the world-writable event directory. It also checks that the second project shows up in
 * /debug/works. A duplicate event table_define row inserted afterwards must make the daemon exit
 * by itself with the duplicate message and the shutdown line. The finally block destroys the
 * process if it is still running and deletes the duplicate row by its comment.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.InProcessDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.it.ProgramProcess;
import com.sensorsdata.analytics.it.TestEnv;
import stubs.localenv.LocalEnv;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.kudu.client.KuduClient;
import org.junit.Test;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The daemon's projectManager thread (not behind the licence gate) on a running daemon: two new projects get their
 * storage and plans; a second event table_define row of a project stops the daemon.
 */
public class ProjectManagerTest {

    @Test
    public void bootstrapsEachProjectAndStopsOnADuplicateTableDefine() throws Exception {
        LocalEnv env = TestEnv.get();
        // Also builds the in-process daemon, whose LoaderDaemon.instance supplies the Kudu master
        // address below.
        QueryRunner meta = InProcessDaemon.meta();
        // ScalarHandler reads the generated key, which is the new project id.
        int first = meta.insert("INSERT INTO project (name) VALUES ('bootstrap_first')", new ScalarHandler<Number>()).intValue();
        int pid = meta.insert("INSERT INTO project (name) VALUES ('bootstrap_second')", new ScalarHandler<Number>()).intValue();
        Process daemon = ProgramProcess.start(LoaderDaemon.class, "bootstrap-daemon");
        try {
            // The assertions for both projects run once this line for the second project appears.
            ProgramProcess.waitForLog(daemon, "bootstrap-daemon", "submit project to plan runner, projectId=" + pid);
            Set<String> impalaTables = SharedImpalaClient.getLoaderHiveClient().loaderGetAllTableNames("rawdata");
            FileSystem fs = FileSystem.get(new Configuration());
            try (KuduClient kudu = new KuduClient.KuduClientBuilder(LoaderDaemon.instance.getKuduConfigInfo().getMasterAddress()).build()) {
                for (int p : new int[] {first, pid}) {
                    // Type 0 is the event view and type 1 the profile view, each with its
                    // /sa/data/<pid> path; rows joins the three columns with spaces.
                    assertEquals(Arrays.asList("0 event_view_p" + p + " /sa/data/" + p + "/event",
                            "1 profile_view_p" + p + " /sa/data/" + p + "/profile"),
                            rows(meta, "SELECT type, table_name, hdfs_path FROM table_define WHERE project_id=? ORDER BY type", p));
                    // The PARQUET ROS table has a null wos_status, which the string concatenation
                    // in rows renders as "null".
                    assertEquals(Arrays.asList("event_ros_p" + p + " PARQUET null", "event_wos_p" + p + " KUDU INGESTING",
                            "profile_wos_p" + p + " KUDU INGESTING"), rows(meta, "SELECT p.table_name, p.table_format, p.wos_status FROM physical_table_define p "
                                    + "JOIN table_define t ON p.logical_table_id = t.id WHERE t.project_id=? ORDER BY 1", p));
                    assertEquals(Arrays.asList("$device_id_list", "$is_deleted", "$kafka_offset"), meta.query(
                            "SELECT name FROM property_define WHERE project_id=? ORDER BY name", new ColumnListHandler<String>(), p));
                    assertTrue(impalaTables.containsAll(Arrays.asList("event_ros_p" + p, "event_wos_p" + p, "event_view_p" + p,
                            "profile_wos_p" + p, "profile_view_p" + p)));
                    assertTrue(kudu.tableExists("event_wos_p" + p) && kudu.tableExists("profile_wos_p" + p));
                    // The event data directory must be fully open, rwxrwxrwx.
                    assertEquals("rwxrwxrwx", fs.getFileStatus(new Path("/sa/data/" + p + "/event")).getPermission().toString());
                }
            }
            JsonNode works = new ObjectMapper().readTree(new URL("http://127.0.0.1:" + env.getLoaderDaemonServicePort() + "/debug/works"));
            assertTrue(works.findValuesAsText("project_id").contains(String.valueOf(pid)));

            // A second type-0 table_define row for the same project; the running projectManager
            // has to notice it.
            meta.update("INSERT INTO table_define (db, type, hdfs_path, table_name, comment, project_id) "
                    + "VALUES ('rawdata', 0, ?, ?, 'duplicate', ?)", "/sa/data/" + pid + "/event", "event_view_p" + pid, pid);
            // The daemon has to exit on its own within 120 seconds; destroy in finally covers only
            // a failure.
            assertTrue(daemon.waitFor(120, TimeUnit.SECONDS));
            String log = ProgramProcess.log("bootstrap-daemon");
            assertTrue(log.contains("has duplicate table define") && log.contains("really shutdown now"));
        } finally {
            daemon.destroy();
            // The result is ignored, so the cleanup below runs even if the process has not yet
            // ended.
            daemon.waitFor(120, TimeUnit.SECONDS);
            // Removes the duplicate by its comment, so later daemon starts see one event table per
            // project.
            meta.update("DELETE FROM table_define WHERE comment = 'duplicate'");
        }
    }

    private static List<String> rows(QueryRunner meta, String sql, int projectId) throws Exception {
        // ArrayListHandler gives one Object[] per row; the SQL must select at least three columns.
        return meta.query(sql, new ArrayListHandler(), projectId).stream()
                .map(r -> r[0] + " " + r[1] + " " + r[2]).collect(Collectors.toList());
    }
}
