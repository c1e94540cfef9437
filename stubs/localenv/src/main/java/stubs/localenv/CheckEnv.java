package stubs.localenv;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import org.apache.zookeeper.ZooKeeper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Checks a running local environment from outside the launcher's JVM, the way the programs reach it: the
 * ZooKeeper address from $SENSORS_ANALYTICS_HOME/conf/sensors_analytics.properties, every other address from the
 * config nodes, HDFS from the Hadoop conf dir on the classpath. Run by stubs/localenv/check.sh; prints one line
 * per service and exits non-zero if any check fails.
 */
public class CheckEnv {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static int failures = 0;

    public static void main(String[] args) throws Exception {
        Properties saProps = new Properties();
        try (InputStream in = new FileInputStream(System.getenv("SENSORS_ANALYTICS_HOME") + "/conf/sensors_analytics.properties")) {
            saProps.load(in);
        }
        String config = LocalEnv.ZK_ROOT + "/config";
        JsonNode global;
        JsonNode kudu;
        JsonNode kafka;
        JsonNode mysql;
        JsonNode monitor;
        CountDownLatch connected = new CountDownLatch(1);
        try (ZooKeeper zk = new ZooKeeper(saProps.getProperty("zookeeper.connect"), 30000, e -> connected.countDown())) {
            connected.await(30, TimeUnit.SECONDS);
            global = read(zk, config + "/global");
            kudu = read(zk, config + "/kudu");
            kafka = read(zk, config + "/kafka");
            mysql = read(zk, config + "/mysql");
            monitor = read(zk, config + "/internal_modules/monitor");
            read(zk, config + "/batch_loader");
            read(zk, config + "/impala");
        }
        report("zookeeper", "config read from " + saProps.getProperty("zookeeper.connect"));

        check("hdfs", () -> {
            FileSystem fs = FileSystem.get(new Configuration());
            Path dir = new Path(global.get("hdfsRoot").asText() + "/check_env");
            fs.mkdirs(dir);
            UserGroupInformation.createProxyUser(global.get("hdfsProxySuperUser").asText(), UserGroupInformation.getLoginUser())
                    .doAs((PrivilegedExceptionAction<Integer>) () -> new DFSAdmin(fs.getConf()).run(new String[]{"-allowSnapshot", dir.toString()}));
            Path snapshot = fs.createSnapshot(dir, "s1");
            boolean listed = fs.exists(new Path(dir, ".snapshot/s1"));
            fs.deleteSnapshot(dir, "s1");
            fs.delete(dir, true);
            return fs.getUri() + ": createSnapshot " + snapshot + (listed ? "" : " NOT LISTED");
        });

        check("kudu", () -> {
            try (KuduClient client = new KuduClient.KuduClientBuilder(kudu.get("masterAddress").asText()).build()) {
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
            String brokers = String.join(",", MAPPER.convertValue(kafka.get("brokerList"), String[].class));
            String topic = kafka.get("topicName").asText();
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
                        + kafka.get("partitionsCount").asInt() + "), message " + (back ? "returned" : "NOT RETURNED");
            }
        });

        check("mariadb", () -> {
            String url = mysql.get("jdbcUrlList").get(mysql.get("masterIndex").asInt()).asText();
            try (Connection conn = DriverManager.getConnection(url, mysql.get("user").asText(), mysql.get("password").asText());
                 Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE()");
                rs.next();
                int tables = rs.getInt(1);
                rs = stmt.executeQuery("SELECT COUNT(*) FROM batch_loader_kafka_progress");
                rs.next();
                return url + ": " + tables + " tables, " + rs.getInt(1) + " kafka progress rows";
            }
        });

        check("licence", () -> {
            URL url = new URL("http://localhost:" + monitor.get("port").asInt() + "/license?module=batch_loader&cache=true");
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

    private static JsonNode read(ZooKeeper zk, String path) throws Exception {
        return MAPPER.readTree(new String(zk.getData(path, false, null), StandardCharsets.UTF_8));
    }
}
