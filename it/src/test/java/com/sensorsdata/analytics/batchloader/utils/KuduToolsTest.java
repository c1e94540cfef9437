/*
 * Exercises the Kudu maintenance tools by calling their main methods in this JVM. The shared
 * environment's Kudu master address is read from ZooKeeper once, and each test creates its own
 * uniquely named tables through createTables before running a tool. The test that deletes every
 * table instead starts a separate Kudu cluster and points the kudu configuration at it for that
 * run only, restoring the previous configuration afterwards.
 */
package com.sensorsdata.analytics.batchloader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.it.TestEnv;
import stubs.localenv.LocalEnv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.test.cluster.MiniKuduCluster;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Kudu tools through their mains on the test environment's Kudu. DeleteAllKuduTablesUtil, which deletes every
 * table, runs against a Kudu cluster of its own.
 */
public class KuduToolsTest {
    /**
     * Master address of the shared environment's Kudu, set once before any test.
     */
    private static String master;

    @BeforeClass
    public static void setUp() throws Exception {
        // Called for its side effect of making the environment available; the returned value is
        // not needed.
        TestEnv.get();
        try (ZookeeperClient zk = new ZookeeperClient()) {
            master = zk.getKuduInfo().getMasterAddress();
        }
    }

    @Test
    public void showAllKuduTablesPrintsNamesAndColumns() throws Exception {
        createTables(master, "tools_show");
        // System.out is swapped for a buffer while the tool prints and is put back in finally even
        // when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ShowAllKuduTables.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        // One table line per table, then one line per column with its name, type and default
        // value.
        assertTrue(text, text.contains("table=tools_show, id="));
        assertTrue(text, text.contains("col, name=[id], type=[int64], defaultValue=[null]"));
        assertTrue(text, text.contains("col, name=[v], type=[string], defaultValue=[null]"));
    }

    @Test
    public void deleteSingleKuduTableDeletesOnlyAnExactName() throws Exception {
        createTables(master, "tools_single");
        try (KuduClient client = new KuduClient.KuduClientBuilder(master).build()) {
            // "tools_singl" is only a prefix of the table name, and the table must stay.
            DeleteSingleKuduTable.main(new String[] {"tools_singl"});
            assertTrue(client.tableExists("tools_single"));
            // With the table name as the second argument the table is deleted.
            DeleteSingleKuduTable.main(new String[] {"ignored", "tools_single"});
            assertFalse(client.tableExists("tools_single"));
        }
    }

    @Test
    public void kuduOperateColumnToolAddsAndDropsColumns() throws Exception {
        createTables(master, "tools_columns");
        // Operation and type names are case-insensitive here: "number" maps to a nullable INT64,
        // "LIST" to STRING.
        KuduOperateColumnTool.main(new String[] {"add", "tools_columns", "n", "number"});
        KuduOperateColumnTool.main(new String[] {"ADD", "tools_columns", "l", "LIST"});
        KuduOperateColumnTool.main(new String[] {"delete", "tools_columns", "v", "STRING"});
        try (KuduClient client = new KuduClient.KuduClientBuilder(master).build()) {
            Schema schema = client.openTable("tools_columns").getSchema();
            // The dropped column v is gone and new columns follow the key in the order added.
            assertEquals(Arrays.asList("id", "n", "l"), Arrays.asList(schema.getColumns().stream()
                    .map(ColumnSchema::getName).toArray()));
            assertEquals(Type.INT64, schema.getColumn("n").getType());
            assertTrue(schema.getColumn("n").isNullable());
            assertEquals(Type.STRING, schema.getColumn("l").getType());
        }
        try {
            // FLOAT has no mapping and must throw; reaching the next line fails the test.
            KuduOperateColumnTool.main(new String[] {"add", "tools_columns", "f", "FLOAT"});
            throw new AssertionError("FLOAT accepted");
        } catch (SensorsAnalyticsException e) {
            assertEquals("can not map type for unknown type.", e.getMessage());
        }
    }

    @Test
    public void deleteAllKuduTablesUtilDeletesEveryTable() throws Exception {
        // A cluster of its own, so deleting every table cannot touch the tables other tests use.
        MiniKuduCluster cluster = LocalEnv.kuduCluster(new File("target/it-env/own-kudu"));
        String own = cluster.getMasterAddressesAsString();
        try (KuduClient client = new KuduClient.KuduClientBuilder(own).build()) {
            createTables(own, "tools_all_a", "tools_all_b");
            // editConfig returns the previous kudu configuration, which the finally block writes
            // back.
            String config = TestEnv.editConfig("kudu", json -> "{\"masterAddress\":\"" + own + "\"}");
            try {
                DeleteAllKuduTablesUtil.main(new String[0]);
            } finally {
                TestEnv.editConfig("kudu", json -> config);
            }
            // Checked through a client on the own cluster, which stays open across the tool's run.
            assertEquals(Collections.emptyList(), client.getTablesList().getTablesList());
        } finally {
            // Shut down even when an assertion fails.
            cluster.shutdown();
        }
    }

    private static void createTables(String masterAddress, String... names) throws Exception {
        // Key column id and a nullable string column v; the tools' tests assert on exactly these
        // two.
        Schema schema = new Schema(Arrays.asList(
                new ColumnSchema.ColumnSchemaBuilder("id", Type.INT64).key(true).build(),
                new ColumnSchema.ColumnSchemaBuilder("v", Type.STRING).nullable(true).build()));
        try (KuduClient client = new KuduClient.KuduClientBuilder(masterAddress).build()) {
            for (String name : names) {
                client.createTable(name, schema, new CreateTableOptions()
                        .addHashPartitions(Collections.singletonList("id"), 2).setNumReplicas(1));
            }
        }
    }
}
