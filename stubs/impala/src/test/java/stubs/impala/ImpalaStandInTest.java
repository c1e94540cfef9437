package stubs.impala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sensorsdata.analytics.batchloader.daemon.sql.CreateWosStmt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.hadoop.fs.Path;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.PartialRow;
import org.apache.kudu.test.cluster.KuduBinaryInfo;
import org.apache.kudu.test.cluster.KuduBinaryJarExtractor;
import org.apache.kudu.test.cluster.MiniKuduCluster;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the statements the loader sends, through the Hive JDBC driver the loader loads, against
 * the stand-in on a Kudu mini cluster, and parses SHOW CREATE TABLE with the project's CreateWosStmt.
 */
public class ImpalaStandInTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static MiniKuduCluster kuduCluster;
    private static KuduClient kudu;
    private static ImpalaStandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        // The bundled libkrb5 of the Kudu binary jar must load its own libkrb5support, which the
        // binary's RUNPATH does not reach: the cluster runs the binary through a wrapper that sets
        // LD_LIBRARY_PATH (inherited by the daemons it starts).
        KuduBinaryInfo binary = new KuduBinaryJarExtractor().extractKuduBinaryArtifact(tmp.newFolder("kudu").getPath());
        File wrapper = new File(tmp.newFolder("kudu-bin"), "kudu");
        String lib = binary.getBinDir() + "/../lib";
        Files.writeString(wrapper.toPath(), "#!/bin/sh\nexport LD_LIBRARY_PATH=" + lib + " SASL_PATH=" + lib
                + "/sasl2\nexec " + binary.getBinDir() + "/kudu \"$@\"\n");
        assertTrue(wrapper.setExecutable(true));
        System.setProperty("kuduBinDir", wrapper.getParent());
        kuduCluster = new MiniKuduCluster.MiniKuduClusterBuilder().numMasterServers(1).numTabletServers(1).build();
        kudu = new KuduClient.KuduClientBuilder(kuduCluster.getMasterAddressesAsString()).build();
        standIn = new ImpalaStandIn(0, kuduCluster.getMasterAddressesAsString(), tmp.getRoot().toURI().toString());
        standIn.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.stop();
        kudu.close();
        kuduCluster.close();
    }

    private List<Map<String, Object>> query(Statement st, String sql) throws SQLException {
        assertTrue(sql, st.execute(sql));
        return new MapListHandler().handle(st.getResultSet());
    }

    @Test
    public void servesTheLoadersStatements() throws Exception {
        Class.forName("org.apache.hive.jdbc.HiveDriver");
        String url = "jdbc:hive2://127.0.0.1:" + standIn.getPort() + "/rawdata;auth=noSasl";
        try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement st = conn.createStatement()) {
            // A write table as ProjectManager creates it: really created on Kudu.
            st.execute("CREATE TABLE event_wos_p1 (\nday INT ENCODING BIT_SHUFFLE,\nsampling_group INT ENCODING BIT_SHUFFLE,\n"
                    + "user_id BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n`time` TIMESTAMP ENCODING BIT_SHUFFLE,\n"
                    + "_offset BIGINT NOT NULL ENCODING BIT_SHUFFLE,\nevent_id INT ENCODING BIT_SHUFFLE,\n"
                    + "distinct_id STRING ENCODING DICT_ENCODING,\nevent_bucket INT ENCODING BIT_SHUFFLE,\n"
                    + "PRIMARY KEY (day, sampling_group, user_id, `time`, _offset))\nPARTITION BY HASH (user_id) PARTITIONS 3\n"
                    + "STORED AS KUDU\nTBLPROPERTIES('kudu.table_name'='rawdata.event_wos_p1', 'kudu.num_tablet_replicas'='1', "
                    + "'kudu.master_addresses'='127.0.0.1:7051')");
            assertTrue(kudu.tableExists("rawdata.event_wos_p1"));

            // Rows the loader writes to Kudu itself are counted by scanning Kudu.
            KuduTable table = kudu.openTable("rawdata.event_wos_p1");
            KuduSession session = kudu.newSession();
            for (int i = 0; i < 5; i++) {
                Insert insert = table.newInsert();
                PartialRow row = insert.getRow();
                row.addInt("day", i < 3 ? 18000 : 18001);
                row.addInt("sampling_group", i % 2);
                row.addLong("user_id", 100 + i);
                row.addTimestamp("time", new Timestamp(1_555_000_000_000L + i));
                row.addLong("_offset", i);
                row.addInt("event_bucket", 0);
                session.apply(insert);
            }
            session.close();
            assertEquals(5L, query(st, "SELECT COUNT(1) AS count FROM `event_wos_p1`").get(0).get("count"));
            List<Map<String, Object>> groups = query(st,
                    "SELECT day, sampling_group, COUNT(*) AS count FROM event_wos_p1 GROUP BY 1, 2 ORDER BY 1, 2");
            assertEquals(4, groups.size());
            assertEquals(18000, groups.get(0).get("day"));
            assertEquals(2L, groups.get(0).get("count"));

            List<Map<String, Object>> users = query(st,
                    "SELECT * FROM event_wos_p1 WHERE day >= 18000 and day<= 18000 AND user_id IN (100,101,104)");
            assertEquals(2, users.size());
            assertTrue(users.get(0).get("time") instanceof Timestamp);

            // SHOW CREATE TABLE answers in the shape CreateWosStmt parses.
            List<Map<String, Object>> created = query(st, "SHOW CREATE TABLE event_wos_p1");
            CreateWosStmt stmt = new CreateWosStmt((String) created.get(0).get("result"));
            assertTrue(stmt.parse());
            assertEquals("event_wos_p1", stmt.getTableName());
            assertEquals(Arrays.asList("day", "sampling_group", "user_id", "`time`", "_offset"), stmt.getPrimaryKeys());
            assertEquals("distinct_id", stmt.getFields().get(6).getLeft());

            // A partitioned Parquet table, a partition holding one file, and a view over both tables.
            st.execute("CREATE EXTERNAL TABLE event_ros_p1 (\n    event_id INT,\n    user_id BIGINT,\n    `time` TIMESTAMP) "
                    + "PARTITIONED BY (`day` INT, `event_bucket` INT) STORED AS PARQUET\nLOCATION '/data/1/event' "
                    + "TBLPROPERTIES ('notNullableColumns'='user_id')");
            st.execute("ALTER TABLE event_ros_p1 ADD IF NOT EXISTS PARTITION(day=18000,event_bucket=0) LOCATION '/data/1/event/18000/0'");
            writeParquet(new Path(tmp.getRoot().getPath(), "data/1/event/18000/0/part-0.parquet"), 3);
            List<Map<String, Object>> buckets = query(st,
                    "select day, event_bucket, count(*) as count from `event_ros_p1` where day = 18000 group by 1,2 order by 1,2 ");
            assertEquals(0, buckets.get(0).get("event_bucket"));
            assertEquals(3L, buckets.get(0).get("count"));
            st.execute("CREATE VIEW event_view_p1 AS SELECT event_id, user_id FROM event_wos_p1 kudu_t UNION ALL "
                    + "SELECT event_id, user_id FROM event_ros_p1 parquet_t");

            // batch_alter_cmd: the view is altered, an existing and a missing partition are both set.
            String cmd = "{\"alter_view\":\"ALTER VIEW event_view_p1 AS SELECT event_id, user_id FROM event_ros_p1 parquet_t\","
                    + "\"set_locations\":[\"ALTER TABLE event_ros_p1 PARTITION (day=18000,event_bucket=0) SET LOCATION "
                    + "'/data/1/event/18000/0/.snapshot/s1'\",\"ALTER TABLE event_ros_p1 PARTITION (day=18001,event_bucket=1) "
                    + "SET LOCATION '/data/1/event/18001/1/.snapshot/s1'\"]}";
            st.execute(String.format("ALTER TABLE event_ros_p1 SET TBLPROPERTIES('batch_alter_cmd'='%s') /* debug : %s */",
                    Base64.getEncoder().encodeToString(cmd.getBytes(StandardCharsets.UTF_8)), cmd));
            List<Map<String, Object>> partitions = query(st, "SHOW PARTITIONS event_ros_p1;");
            assertEquals(3, partitions.size());
            assertEquals("18001", partitions.get(1).get("day"));
            assertTrue(((String) partitions.get(1).get("Location")).endsWith("/data/1/event/18001/1/.snapshot/s1"));
            assertEquals("Total", partitions.get(2).get("day"));
            String view = (String) query(st, "SHOW CREATE TABLE event_view_p1").get(0).get("result");
            assertFalse(view, view.contains("kudu_t"));

            // DELETE of a day range is done on Kudu.
            st.execute("DELETE FROM event_wos_p1 WHERE 18001 <= day AND day <= 18001");
            assertEquals(3L, query(st, "SELECT COUNT(1) AS count FROM `event_wos_p1`").get(0).get("count"));

            try {
                st.execute("COMPUTE STATS event_wos_p1");
                fail("an unknown statement must fail");
            } catch (SQLException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("not supported"));
            }

            // Dropping the managed Kudu table drops it on Kudu.
            st.execute("DROP TABLE event_wos_p1");
            assertFalse(kudu.tableExists("rawdata.event_wos_p1"));
        }
    }

    private static void writeParquet(Path file, int rows) throws Exception {
        MessageType schema = MessageTypeParser.parseMessageType("message event { required int32 event_id; }");
        try (ParquetWriter<org.apache.parquet.example.data.Group> writer = ExampleParquetWriter.builder(file)
                .withType(schema).build()) {
            SimpleGroupFactory groups = new SimpleGroupFactory(schema);
            for (int i = 0; i < rows; i++) {
                writer.write(groups.newGroup().append("event_id", i));
            }
        }
    }
}
