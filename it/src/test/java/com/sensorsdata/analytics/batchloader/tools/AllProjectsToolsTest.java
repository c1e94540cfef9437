/*
 * Runs the all-project tools as child processes against one shared environment. The methods are
 * ordered by name, and each step depends on the state the previous one left. A standalone
 * deployment is created and seeded in a second, temporary environment. Migration copies it into
 * project 1, then TablePartitionUpdater recounts the partitions. ProfileToParquet and
 * ProfileToKudu convert the profiles and back, and TableCleaner empties the legacy tables. Each
 * tool is also run once on a bad argument or state and must end with a specific exit code.
 */
package com.sensorsdata.analytics.batchloader.tools;

import static com.sensorsdata.analytics.batchloader.tools.ToolsSupport.files;
import static com.sensorsdata.analytics.batchloader.tools.ToolsSupport.impala;
import static com.sensorsdata.analytics.batchloader.tools.ToolsSupport.mysql;
import static com.sensorsdata.analytics.batchloader.tools.ToolsSupport.run;
import static com.sensorsdata.analytics.batchloader.tools.ToolsSupport.setup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.batchloader.migration.Migration;
import com.sensorsdata.analytics.batchloader.profiletokudu.ProfileToKudu;
import com.sensorsdata.analytics.batchloader.profiletoparquet.ProfileToParquet;
import com.sensorsdata.analytics.batchloader.update.TablePartitionUpdater;
import com.sensorsdata.analytics.batchloader.utils.TableCleaner;
import com.sensorsdata.analytics.it.TestEnv;
import stubs.localenv.LocalEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.zookeeper.ZooKeeper;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tools that act on every project, in a test JVM (and environment) of their own (it/pom.xml, execution
 * all-projects), in order: Migration fills project default from a second, standalone environment; then
 * TablePartitionUpdater, ProfileToParquet and back with ProfileToKudu, TableCleaner. Each also once on a mistake.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AllProjectsToolsTest {
    /**
     * Shared by every test method; the order set by the method names decides what state each one
     * finds.
     */
    private static LocalEnv env;

    @BeforeClass
    public static void start() throws Exception {
        env = TestEnv.get();
    }

    @Test
    public void a_migrationCopiesAStandaloneDeployment() throws Exception {
        // Falls back to the working directory when Maven does not set basedir.
        File module = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
        // The schema name carries this JVM's pid, so two runs on one host do not share the remote
        // database.
        LocalEnv remote = LocalEnv.ephemeral(module.getParentFile(), new File(module, "target/it-env-remote"),
                "it_remote_" + ProcessHandle.current().pid());
        remote.start();
        try {
            ZooKeeper zk = new ZooKeeper(remote.getZookeeperConnect(), 30000, event -> { });
            // Version -1 overwrites the node whatever its current version is.
            zk.setData("/sensors_analytics/config/global", ("{\"defaultTimeZoneId\":\"Asia/Shanghai\","
                    + "\"simplifiedCluster\":true,\"hdfsRoot\":\"/sa\",\"hdfsProxySuperUser\":\"hdfs\"}")
                    .getBytes(StandardCharsets.UTF_8), -1);
            zk.close();
            setup(remote, "bootstrap");
            mysql(remote, "INSERT INTO property_define (table_type, name, data_type, project_id) VALUES (1, 'age', 1, 1)");
            mysql(remote, "INSERT INTO property_column (property_define_id, data_type, is_query_active)"
                    + " SELECT id, data_type, 1 FROM property_define WHERE name = 'age'");
            setup(remote, "columns", "1");
            setup(remote, "profiles", "1", "4", "age");
            setup(remote, "events", "1", "6");
            // the metadata of the standalone deployment, copied as it is, without its tables
            for (String table : new String[] {"table_define", "property_define", "property_column", "event_define"}) {
                // The remote database name is the last path segment of its JDBC URL. The query
                // names it directly, so both databases must be reachable from one connection.
                mysql(env, "INSERT INTO " + table + " SELECT * FROM " + remote.getMysqlUrl().replaceAll(".*/", "")
                        + "." + table);
            }
            String zkArg = remote.getZookeeperConnect();

            ToolsSupport.Result wrong = run(env, Migration.class, "-remote_zk_connect", zkArg);
            // Without -create_table and -import_table the tool exits with 255.
            assertEquals(255, wrong.exitCode);
            assertTrue(wrong.output, wrong.output.contains("Both create_table and import_table are not specified"));

            ToolsSupport.Result r = run(env, Migration.class, "-remote_zk_connect", zkArg, "-create_table",
                    "-import_table", "all");
            assertEquals(r.output, 0, r.exitCode);
        } finally {
            // Stopped even when an assertion fails, so the temporary environment never outlives
            // the test.
            remote.stop();
        }
        assertEquals(List.of("event_ros_p1", "event_wos_p1", "profile_wos_p1"),
                mysql(env, "SELECT table_name FROM physical_table_define ORDER BY table_name"));
        // Rows are id|_offset|p_age, matching the four profiles the profiles setup wrote with the
        // age column.
        assertEquals(List.of("100|-1|7000", "101|-1|8000", "102|-1|9000", "103|-1|10000"),
                sorted(impala(env, "SELECT id, _offset, p_age FROM profile_wos_p1")));
        // Six events come out as three on each of two days, all in bucket 1.
        assertEquals(List.of("3|19850|1", "3|19851|1"),
                sorted(impala(env, "SELECT COUNT(*) AS c, day, event_bucket FROM event_ros_p1 GROUP BY 2, 3")));
    }

    @Test
    public void b_tablePartitionUpdaterRecounts() throws Exception {
        String eventTable = mysql(env, "SELECT id FROM table_define WHERE project_id = 1 AND type = 0").get(0);
        // Row count 99 is wrong on purpose, and table 999999 has no metadata.
        mysql(env, "INSERT INTO table_partition (table_id, day, event_bucket, row_count) VALUES (?, 19850, 1, 99),"
                + " (999999, 19850, 1, 5)", eventTable);

        ToolsSupport.Result r = run(env, TablePartitionUpdater.class);
        assertEquals(r.output, 0, r.exitCode);
        // A partition row without table metadata is reported in the output, and the run still
        // exits with 0.
        assertTrue(r.output, r.output.contains("no table meta for tableId=999999"));
        // Both days are recounted to their real 3 rows each.
        assertEquals(List.of("19850:3", "19851:3"), mysql(env, "SELECT CONCAT(day, ':', row_count) FROM table_partition"
                + " WHERE table_id = ? ORDER BY day", eventTable));
    }

    @Test
    public void c_profilesToParquetAndBackToKudu() throws Exception {
        ToolsSupport.Result r = run(env, ProfileToParquet.class);
        assertEquals(r.output, 0, r.exitCode);
        assertEquals(List.of("profile_backup_p1"), mysql(env, "SELECT table_name FROM table_define WHERE type = 1"));
        assertEquals(List.of("4"), impala(env, "SELECT COUNT(*) FROM profile_backup_p1"));
        File backup = new File(env.getSaHome(), "batch_loader/backup");
        // The rollback script refers to the profile view it replaced.
        assertTrue(new String(Files.readAllBytes(new File(backup, "rollback_p1.sql").toPath()), StandardCharsets.UTF_8)
                .contains("'profile_view_p1'"));

        // the Kudu profile table of before is still there: Impala refuses to create it, no metadata changes
        assertEquals(254, run(env, ProfileToKudu.class).exitCode);
        assertEquals(List.of("profile_backup_p1"), mysql(env, "SELECT table_name FROM table_define WHERE type = 1"));
        // Dropping the old view and Kudu table lets the next run create them again.
        impala(env, "DROP VIEW profile_view_p1");
        impala(env, "DROP TABLE profile_wos_p1");

        r = run(env, ProfileToKudu.class);
        assertEquals(r.output, 0, r.exitCode);
        assertEquals(List.of("profile_view_p1"), mysql(env, "SELECT table_name FROM table_define WHERE type = 1"));
        assertEquals(List.of("profile_wos_p1:INGESTING"), mysql(env, "SELECT CONCAT(table_name, ':', wos_status)"
                + " FROM physical_table_define WHERE table_name LIKE 'profile%'"));
        assertEquals(List.of("100|7000", "101|8000", "102|9000", "103|10000"),
                sorted(impala(env, "SELECT id, p_age FROM profile_wos_p1")));
        // The MySQL rollback script must exist and not be empty.
        assertTrue(new File(backup, "rollback_mysql.sql").length() > 0);
    }

    @Test
    public void d_tableCleanerEmptiesTheLegacyTables() throws Exception {
        // the daemon's layout: the logical tables are views, which the tool does not take
        assertEquals(1, run(env, TableCleaner.class).exitCode);

        // a legacy layout: the logical tables are the Parquet tables
        mysql(env, "UPDATE table_define SET table_name = 'event_ros_p1' WHERE type = 0");
        mysql(env, "UPDATE table_define SET table_name = 'profile_backup_p1', hdfs_path = '/sa/data/1/profile_backup'"
                + " WHERE type = 1");
        ToolsSupport.Result r = run(env, TableCleaner.class);
        assertEquals(r.output, 0, r.exitCode);
        // Only the summary row remains, so the table has no partitions left.
        assertEquals(List.of("Total||"), impala(env, "SHOW PARTITIONS event_ros_p1"));
        // The data directories are emptied.
        assertEquals(List.of(), files(env, "/sa/data/1/event"));
        assertEquals(List.of(), files(env, "/sa/data/1/profile_backup"));
        // The tool empties the tables but does not drop them.
        assertTrue(impala(env, "SHOW TABLES").containsAll(List.of("event_ros_p1", "profile_backup_p1")));
    }

    /**
     * Sorts the given list in place in natural order and returns that same list.
     */
    private static List<String> sorted(List<String> rows) {
        rows.sort(null);
        return rows;
    }
}
