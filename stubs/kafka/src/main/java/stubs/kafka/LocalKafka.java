/*
 * The same properties serve twice. On a first start, when the log dir has no meta.properties, they
 * are saved beside the log dir and passed to StorageTool format with a random cluster id. They
 * then configure the KafkaRaftServer. The shutdown hook is registered before startup, the topic
 * check runs through an Admin client after startup, and main then blocks in awaitShutdown.
 */
package stubs.kafka;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Properties;

/**
 * Stand-in for the Kafka cluster: a real single-node Kafka 3.9 broker in KRaft mode (broker and controller in
 * one process) on 127.0.0.1, started by the local environment launcher as a child JVM.
 *
 * Arguments: brokerPort controllerPort logDir topic partitions. The log dir is formatted on the first start;
 * the topic is created with the given partition count if it is missing. "READY" is printed once the topic
 * exists. The broker runs until the process is stopped.
 */
public class LocalKafka {
    private static final Logger logger = LoggerFactory.getLogger(LocalKafka.class);

    public static void main(String[] args) throws Exception {
        int brokerPort = Integer.parseInt(args[0]);
        int controllerPort = Integer.parseInt(args[1]);
        File logDir = new File(args[2]);
        String topic = args[3];
        int partitions = Integer.parseInt(args[4]);

        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        props.put("listeners", "PLAINTEXT://127.0.0.1:" + brokerPort + ",CONTROLLER://127.0.0.1:" + controllerPort);
        props.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + brokerPort);
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.put("inter.broker.listener.name", "PLAINTEXT");
        props.put("log.dirs", logDir.getAbsolutePath());
        props.put("num.partitions", String.valueOf(partitions));
        props.put("offsets.topic.replication.factor", "1");
        props.put("transaction.state.log.replication.factor", "1");
        props.put("transaction.state.log.min.isr", "1");
        props.put("group.initial.rebalance.delay.ms", "0");
        props.put("auto.create.topics.enable", "false");

        if (!new File(logDir, "meta.properties").exists()) {
            logDir.mkdirs();
            File propsFile = new File(logDir.getParentFile(), "kafka-server.properties");
            try (OutputStream out = new FileOutputStream(propsFile)) {
                props.store(out, "local Kafka broker");
            }
            int rc = StorageTool.execute(new String[]{"format", "-t", Uuid.randomUuid().toString(),
                    "-c", propsFile.getAbsolutePath()}, System.out);
            if (rc != 0) {
                throw new IOException("formatting " + logDir + " failed: " + rc);
            }
        }

        KafkaRaftServer server = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        server.startup();

        Properties adminProps = new Properties();
        adminProps.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:" + brokerPort);
        try (Admin admin = Admin.create(adminProps)) {
            if (!admin.listTopics().names().get().contains(topic)) {
                admin.createTopics(Collections.singleton(new NewTopic(topic, partitions, (short) 1))).all().get();
                logger.info("created topic {} with {} partitions", topic, partitions);
            }
        }
        System.out.println("READY");
        server.awaitShutdown();
    }
}
