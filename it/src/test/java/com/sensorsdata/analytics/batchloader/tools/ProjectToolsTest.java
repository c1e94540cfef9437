/*
 * Runs the three project-scoped tools as child processes on the shared test environment and checks
 * what they leave in Impala, HDFS and the metadata DB. The class setup creates one project per
 * test, so no test sees another's tables or files. Each test resolves its project id by name, lays
 * down its data through ToolsSupport's data steps, runs the tool once with a bad argument and once
 * properly, and then asserts on table listings, partition listings, file listings and metadata
 * rows.
 */
package com.sensorsdata.analytics.batchloader.tools;

import static com.sensorsdata.analytics.batchloader.tools.ToolsSupport.files;
import static com.sensorsdata.analytics.batchloader.tools.ToolsSupport.impala;
import static com.sensorsdata.analytics.batchloader.tools.ToolsSupport.mysql;
import static com.sensorsdata.analytics.batchloader.tools.ToolsSupport.run;
import static com.sensorsdata.analytics.batchloader.tools.ToolsSupport.setup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.utils.DeleteTablePartitionTools;
import com.sensorsdata.analytics.batchloader.utils.ProjectPurgeTool;
import com.sensorsdata.analytics.batchloader.utils.PropertyDeletingTool;
import com.sensorsdata.analytics.it.TestEnv;
import stubs.localenv.LocalEnv;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tools that work on one project, each run as its README command on its own project: ProjectPurgeTool,
 * DeleteTablePartitionTools, PropertyDeletingTool; each also once on a mistake.
 */
public class ProjectToolsTest {
    /**
     * Set once by bootstrap and read by every test and by id.
     */
    private static LocalEnv env;

    @BeforeClass
    public static void bootstrap() throws Exception {
        env = TestEnv.get();
        // One project per test; a tool that fails in one test then cannot change the data another
        // test checks.
        setup(env, "bootstrap", "t2_purge", "t2_parts", "t2_props");
    }

    private static int id(String project) throws Exception {
        // Throws IndexOutOfBoundsException when no project has the name, because mysql returns an
        // empty list for no rows.
        return Integer.parseInt(mysql(env, "SELECT id FROM project WHERE name = ?", project).get(0));
    }

    @Test
    public void projectPurgeDropsTheTablesAndMovesTheParquetData() throws Exception {
        int pid = id("t2_purge");
        // One ROS day/bucket directory, which the data step also makes snapshottable and
        // snapshots; the purge must move its file out.
        setup(env, "ros", "/sa/data/" + pid + "/event/18000/1");
        // a segmenter table of the project whose id starts with this one's stays
        String otherSegmenter = "segmenter_pj" + pid + "0_s1_store";
        // For example, with pid 7 this is segmenter_pj70_s1_store, which a plain prefix match on
        // "pj7" would also catch; the assertion after the purge checks that it is still there.
        impala(env, "CREATE TABLE " + otherSegmenter + " (id BIGINT)");

        // A project id that does not exist must end the run with exit 1 and this message.
        ToolsSupport.Result wrong = run(env, ProjectPurgeTool.class, "999999");
        assertEquals(1, wrong.exitCode);
        assertTrue(wrong.output, wrong.output.contains("can not find target projectId"));

        ToolsSupport.Result r = run(env, ProjectPurgeTool.class, String.valueOf(pid));
        assertEquals(r.output, 0, r.exitCode);
        // Every table named for this project ends in "_p" plus the id; none may be left.
        assertTrue(impala(env, "SHOW TABLES").stream().noneMatch(t -> t.endsWith("_p" + pid)));
        assertTrue(impala(env, "SHOW TABLES").contains(otherSegmenter));
        // Dropped here because the test created it, not the tool.
        impala(env, "DROP TABLE " + otherSegmenter);
        List<String> purged = files(env, "/sa/runtime/project_purge");
        // The ROS file from the setup must now be below a purge directory named for the project
        // and a numeric time, under event/purged_data, keeping its day/bucket layout.
        assertTrue(purged.toString(), purged.stream().anyMatch(f -> f.matches(
                "purge_project_p" + pid + "_time\\d+/event/purged_data/18000/1/_part-0")));
        assertTrue(files(env, "/sa/data/" + pid).isEmpty());
        // the tool leaves the metadata rows to the platform, which deletes them; so do we, for the tools of the other
        // tests that go through every project
        mysql(env, "DELETE FROM physical_table_define WHERE logical_table_id IN (SELECT id FROM table_define"
                + " WHERE project_id = ?)", pid);
        // Child rows go before their parents: physical tables, then logical tables, then the
        // project row.
        mysql(env, "DELETE FROM table_define WHERE project_id = ?", pid);
        mysql(env, "DELETE FROM project WHERE id = ?", pid);
    }

    @Test
    public void deleteTablePartitionsDropsTheDaysAndMovesTheirDirectories() throws Exception {
        int pid = id("t2_parts");
        String ros = "/sa/data/" + pid + "/event";
        // Three day/bucket directories; 18001/1 gets no partition, but the run must still move it
        // because 18001 is in the day range.
        setup(env, "ros", ros + "/18000/1", ros + "/18001/1", ros + "/18002/2");
        // The partition's location is the snapshot copy inside 18000/1, so dropping the day has to
        // cope with a location below a snapshot.
        impala(env, "ALTER TABLE event_ros_p" + pid + " ADD PARTITION (day=18000, event_bucket=1) LOCATION '" + ros
                + "/18000/1/.snapshot/s1'");
        impala(env, "ALTER TABLE event_ros_p" + pid + " ADD PARTITION (day=18002, event_bucket=2) LOCATION '" + ros
                + "/18002/2'");

        // an unknown project is not checked: the lookup's null ends the run (exit 1), nothing changed
        assertEquals(1, run(env, DeleteTablePartitionTools.class, "t2_nosuch", "18000", "18001").exitCode);
        // Impala's SHOW PARTITIONS ends with a Total row, so 3 rows means the two partitions added
        // here are both still present.
        assertEquals(3, impala(env, "SHOW PARTITIONS event_ros_p" + pid).size());

        ToolsSupport.Result r = run(env, DeleteTablePartitionTools.class, "t2_parts", "18000", "18001");
        assertEquals(r.output, 0, r.exitCode);
        List<String> partitions = impala(env, "SHOW PARTITIONS event_ros_p" + pid);
        assertEquals(2, partitions.size());
        // Only 18002 is left, plus the Total row.
        assertTrue(partitions.get(0), partitions.get(0).startsWith("18002|2|"));
        // The days 18000 and 18001 are gone from the ROS tree, and the directory of 18002 is
        // untouched.
        assertEquals(List.of("18002/2/_part-0"), files(env, ros));
        // A single deletion directory per run, named for the table and the day range (s18000,
        // e18001), holds every moved day.
        List<String> moved = files(env, "/sa/runtime/deletion");
        for (String day : new String[] {"18000", "18001"}) {
            assertTrue(moved.toString(), moved.stream().anyMatch(f -> f.matches(
                    "deletion_tevent_ros_p" + pid + "_s18000_e18001_time\\d+/" + day + "/1/_part-0")));
        }
    }

    @Test
    public void propertyDeletionRewritesTheViewDropsTheColumnAndTheMetadata() throws Exception {
        int pid = id("t2_props");
        // Two event properties and one profile property (table_type 0 and 1); p_a and q_a have a
        // dictionary (has_dict 1), p_b does not.
        mysql(env, "INSERT INTO property_define (table_type, name, data_type, has_dict, project_id) VALUES"
                + " (0, 'p_a', 2, 1, ?), (0, 'p_b', 1, 0, ?), (1, 'q_a', 2, 1, ?)", pid, pid, pid);
        // One query-active column row per property, copying its data type; the columns step then
        // adds the physical columns, named p_ plus the property name.
        mysql(env, "INSERT INTO property_column (property_define_id, data_type, is_query_active)"
                + " SELECT id, data_type, 1 FROM property_define WHERE project_id = ? AND name IN ('p_a', 'p_b', 'q_a')", pid);
        setup(env, "columns", String.valueOf(pid));

        // Without a property list the tool fails; 255 is how an exit status of -1 shows on the
        // process.
        assertEquals(255, run(env, PropertyDeletingTool.class, "t2_props", "event").exitCode);

        // The unknown name "nope" in the list does not fail the run; p_a is still deleted.
        ToolsSupport.Result r = run(env, PropertyDeletingTool.class, "t2_props", "event", "p_a,nope");
        assertEquals(r.output, 0, r.exitCode);
        r = run(env, PropertyDeletingTool.class, "t2_props", "profile", "q_a");
        assertEquals(r.output, 0, r.exitCode);

        // The event storage column of p_a is gone and that of p_b is kept.
        assertFalse(String.join(",", impala(env, "DESCRIBE event_wos_p" + pid)).contains("p_p_a"));
        assertTrue(String.join(",", impala(env, "DESCRIBE event_wos_p" + pid)).contains("p_p_b"));
        String eventView = String.join("\n", impala(env, "SHOW CREATE TABLE event_view_p" + pid));
        assertTrue(eventView, eventView.contains("p_p_b") && !eventView.contains("p_p_a"));
        assertFalse(String.join("\n", impala(env, "SHOW CREATE TABLE profile_view_p" + pid)).contains("p_q_a"));
        // Only p_b keeps its definition row.
        assertEquals(List.of("p_b"), mysql(env, "SELECT name FROM property_define WHERE project_id = ? AND name"
                + " IN ('p_a', 'p_b', 'q_a')", pid));
        // Each deleted property is recorded, ordered event (0) before profile (1).
        assertEquals(List.of("p_a", "q_a"), mysql(env, "SELECT property_name FROM property_deleted_column"
                + " WHERE project_id = ? ORDER BY table_type", pid));
        // The calls the tools made to web/bin/sa_view_tools under the environment's SA home, one
        // line per call.
        List<String> calls = Files.readAllLines(env.getSaHome().toPath().resolve("web/bin/sa_view_tools.calls"),
                StandardCharsets.UTF_8);
        // Only the dictionary properties get a remove of their "__dict" external property; the
        // profile one carries "-u true".
        assertTrue(calls.toString(), calls.contains("external_property remove -p t2_props -n p_a__dict"));
        assertTrue(calls.toString(), calls.contains("external_property remove -p t2_props -n q_a__dict -u true"));
    }
}
