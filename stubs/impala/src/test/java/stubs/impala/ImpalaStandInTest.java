package stubs.impala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sensorsdata.analytics.batchloader.daemon.sql.CreateWosStmt;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
 * Drives the statements the loader sends through the project's LoaderImpalaClient (and the Hive JDBC
 * driver it loads) against the stand-in on a Kudu mini cluster, and parses SHOW CREATE TABLE with the
 * project's CreateWosStmt.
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

    private static List<Map<String, Object>> query(LoaderImpalaClient impala, String sql) throws Exception {
        return impala.loaderExecuteSqlListGetLastResult(Arrays.asList("USE rawdata;", sql));
    }

    @Test
    public void servesTheLoadersStatements() throws Exception {
        String url = "jdbc:hive2://127.0.0.1:" + standIn.getPort() + "/rawdata;auth=noSasl";
        LoaderImpalaClient impala = new LoaderImpalaClient(Collections.singletonList(url), "sa", null);

        // A write table as ProjectManager creates it (an impala_sql op: no USE, the URL's database),
        // really created on Kudu.
        impala.loaderExecuteSqlList(Collections.singletonList("CREATE TABLE event_wos_p1 (\nday INT ENCODING BIT_SHUFFLE,\n"
                + "sampling_group INT ENCODING BIT_SHUFFLE,\nuser_id BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n"
                + "`time` TIMESTAMP ENCODING BIT_SHUFFLE,\n_offset BIGINT NOT NULL ENCODING BIT_SHUFFLE,\n"
                + "event_id INT ENCODING BIT_SHUFFLE,\ndistinct_id STRING ENCODING DICT_ENCODING,\n"
                + "event_bucket INT ENCODING BIT_SHUFFLE,\nPRIMARY KEY (day, sampling_group, user_id, `time`, _offset))\n"
                + "PARTITION BY HASH (user_id) PARTITIONS 3\nSTORED AS KUDU\nTBLPROPERTIES('kudu.table_name'='rawdata.event_wos_p1', "
                + "'kudu.num_tablet_replicas'='1', 'kudu.master_addresses'='127.0.0.1:7051')"));
        assertTrue(kudu.tableExists("rawdata.event_wos_p1"));

        // Rows the loader writes to Kudu itself are counted by scanning Kudu.
        KuduTable table = kudu.openTable("rawdata.event_wos_p1");
        KuduSession session = kudu.newSession();
        for (int i = 0; i < 5; i++) {
            Insert insert = table.newInsert();
            PartialRow row = insert.getRow();
            row.addInt("day", i < 3 ? 18000 : 18001);
            row.addInt("sampling_group", i % 2);
            row.addLong("user_id", i == 1 ? -101 : 100 + i);
            row.addTimestamp("time", new Timestamp(1_555_000_000_000L + i));
            row.addLong("_offset", i);
            row.addInt("event_bucket", 0);
            session.apply(insert);
        }
        session.close();
        assertEquals(Long.valueOf(5), impala.queryTableCount("rawdata", "event_wos_p1"));
        List<Map<String, Object>> groups = query(impala,
                "SELECT day, sampling_group, COUNT(*) AS count FROM event_wos_p1 GROUP BY 1, 2 ORDER BY 1, 2");
        assertEquals(4, groups.size());
        assertEquals(18000, groups.get(0).get("day"));
        assertEquals(2L, groups.get(0).get("count"));
        List<Map<String, Object>> users = query(impala,
                "SELECT * FROM event_wos_p1 WHERE day >= 18000 and day<= 18000 AND user_id IN (100,-101,104)");
        assertEquals(2, users.size());
        assertTrue(users.get(0).get("time") instanceof Timestamp);

        // SHOW CREATE TABLE answers in the shape CreateWosStmt parses.
        CreateWosStmt stmt = new CreateWosStmt(impala.loaderShowCreateTable("rawdata", "event_wos_p1"));
        assertTrue(stmt.parse());
        assertEquals("event_wos_p1", stmt.getTableName());
        assertEquals(Arrays.asList("day", "sampling_group", "user_id", "`time`", "_offset"), stmt.getPrimaryKeys());
        assertEquals("distinct_id", stmt.getFields().get(6).getLeft());

        // A partitioned Parquet table, a partition holding one file, and a view over both tables.
        impala.loaderExecuteSingleSql("rawdata", "CREATE EXTERNAL TABLE event_ros_p1 (\n    event_id INT,\n    user_id BIGINT,\n"
                + "    `time` TIMESTAMP) PARTITIONED BY (`day` INT, `event_bucket` INT) STORED AS PARQUET\n"
                + "LOCATION '/data/1/event' TBLPROPERTIES ('notNullableColumns'='user_id')");
        impala.loaderExecuteSingleSql("rawdata",
                "ALTER TABLE event_ros_p1 ADD IF NOT EXISTS PARTITION(day=18000,event_bucket=0) LOCATION '/data/1/event/18000/0'");
        writeParquet(new Path(tmp.getRoot().getPath(), "data/1/event/18000/0/part-0.parquet"), 3);
        assertEquals(Collections.singletonMap(0, 3L), impala.queryBucketCountByDayId("rawdata", "event_ros_p1", 18000));
        impala.loaderExecuteSingleSql("rawdata", "CREATE VIEW event_view_p1 AS SELECT event_id, user_id FROM event_wos_p1 kudu_t "
                + "UNION ALL SELECT event_id, user_id FROM event_ros_p1 parquet_t");
        assertTrue(impala.loaderGetAllTableNames("rawdata").containsAll(Arrays.asList("event_ros_p1", "event_view_p1")));

        // batch_alter_cmd: the view is altered, an existing and a missing partition are both set.
        String cmd = "{\"alter_view\":\"ALTER VIEW event_view_p1 AS SELECT event_id, user_id FROM event_ros_p1 parquet_t\","
                + "\"set_locations\":[\"ALTER TABLE event_ros_p1 PARTITION (day=18000,event_bucket=0) SET LOCATION "
                + "'/data/1/event/18000/0/.snapshot/s1'\",\"ALTER TABLE event_ros_p1 PARTITION (day=18001,event_bucket=1) "
                + "SET LOCATION '/data/1/event/18001/1/.snapshot/s1'\"]}";
        impala.loaderExecuteSingleSql("rawdata", String.format(
                "ALTER TABLE event_ros_p1 SET TBLPROPERTIES('batch_alter_cmd'='%s') /* debug : %s */",
                Base64.getEncoder().encodeToString(cmd.getBytes(StandardCharsets.UTF_8)), cmd));
        List<Map<String, Object>> partitions = query(impala, "SHOW PARTITIONS event_ros_p1;");
        assertEquals(3, partitions.size());
        assertEquals("18001", partitions.get(1).get("day"));
        assertTrue(((String) partitions.get(1).get("Location")).endsWith("/data/1/event/18001/1/.snapshot/s1"));
        assertEquals("Total", partitions.get(2).get("day"));
        String view = impala.loaderShowCreateTable("rawdata", "event_view_p1");
        assertFalse(view, view.contains("kudu_t"));

        // DELETE of a day range is done on Kudu.
        impala.loaderExecuteSingleSql("rawdata", "DELETE FROM event_wos_p1 WHERE 18001 <= day AND day <= 18001 AND user_id > -1");
        assertEquals(Long.valueOf(3), impala.queryTableCount("rawdata", "event_wos_p1"));

        try {
            impala.loaderExecuteSingleSql("rawdata", "COMPUTE STATS event_wos_p1");
            fail("an unknown statement must fail");
        } catch (SQLException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("not supported"));
        }

        // Dropping the managed Kudu table drops it on Kudu.
        impala.loaderExecuteSingleSql("rawdata", "DROP TABLE event_wos_p1");
        assertFalse(kudu.tableExists("rawdata.event_wos_p1"));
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
