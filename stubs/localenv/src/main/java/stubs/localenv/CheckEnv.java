/*
 * Every address comes from one ZookeeperClient session, which is closed before any check runs. The
 * checks then exercise each service: HDFS takes a snapshot under hdfsRoot/check_env after
 * allowSnapshot runs as a proxy user for hdfsProxySuperUser, Kudu gets a two-bucket table with one
 * row, and Kafka gets a message sent to partition 0 and read back from its offset. MariaDB and
 * Impala are queried for counts, falling back to a port probe when the Hive driver is absent, and
 * the licence URL must not answer 200. check counts a thrown exception as a failure, report also
 * counts any text containing "NOT ", and the static failures count sets the exit code.
 */
package stubs.localenv;

import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.config.KafkaConfigInfo;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.config.MetaConfigInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.tools.DFSAdmin;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduScanner;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

/**
 * Checks a running local environment from outside the launcher's JVM, the way the programs reach it: the
 * project's ZookeeperClient (ZooKeeper address from $SENSORS_ANALYTICS_HOME/conf/sensors_analytics.properties)
 * gives every other address, HDFS comes from the Hadoop conf dir on the classpath. Run by stubs/localenv/check.sh; prints one line
 * per service and exits non-zero if any check fails.
 */
public class CheckEnv {
    private static int failures = 0;

    public static void main(String[] args) throws Exception {
        GlobalConfigInfo global;
        KuduConfigInfo kudu;
        KafkaConfigInfo kafka;
        MetaConfigInfo mysql;
        HiveConfigInfo impala;
        int monitorPort;
        try (ZookeeperClient zk = new ZookeeperClient()) {
            global = zk.getGlobalConfigInfo();
            kudu = zk.getKuduInfo();
            kafka = zk.getKafkaInfo();
            mysql = zk.getMySqlInfo();
            impala = zk.getImpalaInfoAsHiveConfig();
            monitorPort = zk.getInternalModulePort("monitor");
            zk.getBatchLoaderConfigInfo(Object.class);
        }
        report("zookeeper", "config read through ZookeeperClient");

        check("hdfs", () -> {
            FileSystem fs = FileSystem.get(new Configuration());
            Path dir = new Path(global.getHdfsRoot() + "/check_env");
            fs.mkdirs(dir);
            UserGroupInformation.createProxyUser(global.getHdfsProxySuperUser(), UserGroupInformation.getLoginUser())
                    .doAs((PrivilegedExceptionAction<Integer>) () -> new DFSAdmin(fs.getConf()).run(new String[]{"-allowSnapshot", dir.toString()}));
            Path snapshot = fs.createSnapshot(dir, "s1");
            boolean listed = fs.exists(new Path(dir, ".snapshot/s1"));
            fs.deleteSnapshot(dir, "s1");
            fs.delete(dir, true);
            return fs.getUri() + ": createSnapshot " + snapshot + (listed ? "" : " NOT LISTED");
        });

        check("kudu", () -> {
            try (KuduClient client = new KuduClient.KuduClientBuilder(kudu.getMasterAddress()).build()) {
                String name = "check_env_" + System.currentTimeMillis();
                Schema schema = new Schema(Arrays.asList(
                        new ColumnSchema.ColumnSchemaBuilder("id", Type.INT64).key(true).build(),
                        new ColumnSchema.ColumnSchemaBuilder("v", Type.STRING).nullable(true).build()));
                KuduTable table = client.createTable(name, schema, new CreateTableOptions()
                        .addHashPartitions(Collections.singletonList("id"), 2).setNumReplicas(1));
                KuduSession session = client.newSession();
                Insert insert = table.newInsert();
                insert.getRow().addLong("id", 1L);
                insert.getRow().addString("v", "x");
                session.apply(insert);
                session.close();
                KuduScanner scanner = client.newScannerBuilder(table).build();
                int rows = 0;
                while (scanner.hasMoreRows()) {
                    rows += scanner.nextRows().getNumRows();
                }
                client.deleteTable(name);
                return client.getMasterAddressesAsString() + ": created " + name + ", read back " + rows + " row";
            }
        });

        check("kafka", () -> {
            String brokers = String.join(",", kafka.getBrokerList());
            String topic = kafka.getTopicName();
            Properties p = new Properties();
            p.put("bootstrap.servers", brokers);
            String text = "check " + System.currentTimeMillis();
            RecordMetadata meta;
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(p, new StringSerializer(), new StringSerializer())) {
                meta = producer.send(new ProducerRecord<>(topic, 0, null, text)).get();
            }
            p.put("enable.auto.commit", "false");
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
                TopicPartition tp = new TopicPartition(topic, 0);
                consumer.assign(Collections.singletonList(tp));
                consumer.seek(tp, meta.offset());
                int partitions = consumer.partitionsFor(topic).size();
                ConsumerRecords<String, String> records = consumer.poll(10000L);
                boolean back = records.records(tp).stream().anyMatch(r -> r.value().equals(text));
                return brokers + ": topic " + topic + " with " + partitions + " partitions (config "
                        + kafka.getPartitionsCount() + "), message " + (back ? "returned" : "NOT RETURNED");
            }
        });

        check("mariadb", () -> {
            String url = mysql.getJdbcUrlList().get(mysql.getMasterIndex());
            try (Connection conn = DriverManager.getConnection(url, mysql.getUser(), mysql.getPassword());
                 Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE()");
                rs.next();
                int tables = rs.getInt(1);
                rs = stmt.executeQuery("SELECT COUNT(*) FROM batch_loader_kafka_progress");
                rs.next();
                return url + ": " + tables + " tables, " + rs.getInt(1) + " kafka progress rows";
            }
        });

        check("impala", () -> {
            String url = impala.getHiveUrlList().get(0);
            try {
                Class.forName("org.apache.hive.jdbc.HiveDriver");
            } catch (ClassNotFoundException e) {
                URI uri = URI.create(url.substring("jdbc:".length()));
                try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
                    return url + ": port open (no Hive JDBC driver on this classpath to say more)";
                }
            }
            try (Connection conn = DriverManager.getConnection(url, impala.getHiveUser(), impala.getHivePassword());
                 Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("show tables");
                int tables = 0;
                while (rs.next()) {
                    tables++;
                }
                return url + ": show tables gave " + tables;
            }
        });

        check("licence", () -> {
            URL url = new URL("http://localhost:" + monitorPort + "/license?module=batch_loader&cache=true");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            int code = conn.getResponseCode();
            if (code == 200) {
                throw new IllegalStateException(url + " answered 200");
            }
            return url + " refused with " + code;
        });

        System.out.println(failures == 0 ? "all checks passed" : failures + " checks failed");
        System.exit(failures == 0 ? 0 : 1);
    }

    private interface Check {
        String run() throws Exception;
    }

    private static void check(String name, Check check) {
        try {
            report(name, check.run());
        } catch (Exception e) {
            failures++;
            System.out.println("FAIL " + name + ": " + e);
        }
    }

    private static void report(String name, String text) {
        boolean bad = text.contains("NOT ");
        if (bad) {
            failures++;
        }
        System.out.println((bad ? "FAIL " : "ok   ") + name + ": " + text);
    }
}
