/*
 * Reads single records and offset bounds from one partition of a Kafka topic, using a string-keyed
 * consumer built from a KafkaConfigInfo. A client keeps a broker list parsed from "host:port"
 * strings. configure uses that list to find the partition leader, and the leader's host and port
 * become the address for every later consumer this instance opens. Offset queries and one-off
 * lookups open a short-lived consumer and close it. readRecord and the assign/poll methods reuse
 * the instance's `consumer` field until close clears it. Static helpers build consumers with fixed
 * settings: manual offsets, no automatic offset reset, and optional Kerberos and extra properties.
 */
package com.sensorsdata.analytics.common.client;

import com.sensorsdata.analytics.common.KafkaConstants;
import com.sensorsdata.analytics.common.config.KafkaConfigInfo;
import com.sensorsdata.analytics.common.utils.EnvUtils;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerClient {
    /**
     * A plain host/port pair; the fields are package-private and read directly by the outer class.
     */
    public static class KafkaBrokerInfo {
        String host;
        int port;

        KafkaBrokerInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerClient.class);
    private String topic;
    /**
     * Filled by initBrokers and reordered in place by each findLeader call.
     */
    private List<KafkaBrokerInfo> brokers = new ArrayList<>();
    private int partition = 0;
    private KafkaConsumer<String, String> consumer;
    private String clientName;
    private KafkaBrokerInfo leadBroker;
    /**
     * -1 means assignPartitionAndOffset has not sought yet; readRecord neither reads nor updates
     * it.
     */
    private long offset = -1;
    private static final int FIND_NEW_LEADER_RETRY = 3;
    private static final int FIND_NEW_LEADER_SLEEP_MS = 1000;
    private KafkaConfigInfo kafkaConfigInfo = null;

    /**
     * The boolean from configure is not checked, so a client whose leader lookup failed is still
     * built, with no leader broker set.
     */
    public KafkaConsumerClient(KafkaConfigInfo kafkaConfigInfo, int partition) throws Exception {
        this.kafkaConfigInfo = kafkaConfigInfo;
        configure(kafkaConfigInfo, partition);
    }

    /**
     * Only parses brokers; the topic, partition and leader broker stay unset until configure is
     * called.
     */
    public KafkaConsumerClient(KafkaConfigInfo kafkaConfigInfo) throws IOException {
        initBrokers(kafkaConfigInfo.getBrokerList());
        this.kafkaConfigInfo = kafkaConfigInfo;
    }

    public KafkaConsumer<String, String> getConsumer() {
        return consumer;
    }

    /**
     * Entries that do not split into exactly two parts on ':' are skipped, so "h1:9092" is kept
     * but "h1" or "a:b:c" are not. A non-numeric port throws NumberFormatException. Valid entries
     * are appended to the existing list.
     */
    private void initBrokers(List<String> kafkaBrokers) throws IOException {
        for (String broker : kafkaBrokers) {
            String[] parts = broker.split(":");
            if (parts.length != 2) {
                continue;
            }
            KafkaBrokerInfo brokerInfo = new KafkaBrokerInfo(parts[0], Integer.parseInt(parts[1]));
            brokers.add(brokerInfo);
        }
        // Throws IOException only when the list holds no brokers after parsing.
        if (brokers.isEmpty()) {
            String msg = String.format("%s is not valid", kafkaBrokers);
            logger.error(msg);
            throw new IOException(msg);
        }
    }

    /**
     * Sets the topic, partition and client name, then parses brokers and asks them for the
     * partition's leader. Returns false when no metadata or no leader is found, which leaves
     * leadBroker unchanged.
     */
    public boolean configure(KafkaConfigInfo kafkaConfigInfo, int partition) throws Exception {
        this.partition = partition;
        topic = kafkaConfigInfo.getTopicName();
        // Every consumer opened against the leader uses this client id, which is built from the
        // local host name.
        clientName = String.format("KafkaConsumerClient-%s", EnvUtils.getCanonicalHostName());
        List<String> brokerList = kafkaConfigInfo.getBrokerList();
        try {
            initBrokers(brokerList);
        } catch (Exception e) {
            logger.warn("Can't init from broker list");
            throw e;
        }

        PartitionInfo pMetadata = findLeader(topic, this.partition);
        if (pMetadata == null) {
            logger.warn("Can't find metadata for Topic and Partition.");
            return false;
        }
        if (pMetadata.leader() == null) {
            logger.warn("Can't find Leader for Topic and Partition.");
            return false;
        }
        leadBroker = new KafkaBrokerInfo(pMetadata.leader().host(), pMetadata.leader().port());

        return true;
    }

    // Retries until a leader is found; on the first attempt an unchanged leader is ignored.
    public String findNewLeader(String oldLeader, String topic, int partition) throws Exception {
        // At most three lookups with a one-second sleep after each miss, so it gives up after
        // about three seconds.
        for (int i = 0; i < FIND_NEW_LEADER_RETRY; i++) {
            boolean goToSleep;
            PartitionInfo pMetadata = findLeader(topic, partition);
            if (pMetadata == null) {
                goToSleep = true;
            } else if (pMetadata.leader() == null) {
                goToSleep = true;
            } else if (oldLeader.equalsIgnoreCase(pMetadata.leader().host()) && i == 0) {
                goToSleep = true;
                logger.info("Ignore leader info");
            } else {
                return pMetadata.leader().host();
            }
            if (goToSleep) {
                try {
                    Thread.sleep(FIND_NEW_LEADER_SLEEP_MS);
                } catch (InterruptedException ie) {
                    logger.info("Interrupt in find new leader");
                    // Restores the interrupt flag and keeps looping instead of stopping early.
                    Thread.currentThread().interrupt();
                }
            }
        }
        throw new Exception("Unable to find new leader after Broker failure. Exiting");
    }

    /**
     * Tries brokers in random order, each through a temporary consumer with a random client id and
     * a 10000 ms session timeout. The first broker that lists any partitions decides the result:
     * the matching PartitionInfo, or null if the partition number is absent. Brokers that fail or
     * list nothing are skipped. If none answers, it returns null.
     */
    public PartitionInfo findLeader(String topic, int thePartition) {
        logger.debug("Get partitions info in findLeader");
        if (brokers.isEmpty()) {
            logger.error("Find leader broker is empty");
            return null;
        }

        PartitionInfo replicaInfo = null;
        // Shuffling spreads lookups over the brokers, and it also changes the order that
        // getBrokers exposes.
        Collections.shuffle(brokers);
        for (KafkaBrokerInfo broker : brokers) {
            try (KafkaConsumer<String, String> consumer = KafkaConsumerClient.newKafkaConsumer(kafkaConfigInfo, broker.host, broker.port, null, 10000)) {
                List<PartitionInfo> partitionInfo = consumer.partitionsFor(topic);
                if (partitionInfo.isEmpty()) {
                    logger.warn("None or multiple topic: {}", topic);
                    continue;
                }
                for (PartitionInfo partition : partitionInfo) {
                    if (thePartition == partition.partition()) {
                        replicaInfo = partition;
                        break;
                    }
                }
                // Returns here even when replicaInfo is still null, so later brokers are not
                // asked.
                return replicaInfo;
            } catch (Exception e) {
                logger.warn("In findLeader get partitions info failed. e:", e);
            }

        }

        return replicaInfo;
    }

    /**
     * Needs `consumer` set first, for example by createKafkaConsumer. The seek happens only on the
     * first call. Later calls just reassign the partition and keep the current position, whatever
     * offset they pass.
     */
    public void assignPartitionAndOffset(String topic, int partition, long offset) {
        TopicPartition readTopicPartition = new TopicPartition(topic, partition);
        List<TopicPartition> topics = new ArrayList<>();
        topics.add(readTopicPartition);
        consumer.assign(topics);
        if (this.offset == -1) {
            logger.info("Seek to offset:{} in readRecords", offset);
            consumer.seek(readTopicPartition, offset);
            this.offset = offset;
        }
    }

    public ConsumerRecords readRecords(long timeout) {
        // Polls the instance consumer for up to `timeout` milliseconds; the partition must already
        // be assigned.
        return consumer.poll(timeout);
    }

    // assign としているが partition は 1 つしか受け取ていない
    public String readRecord(long offset) {
        String payLoad = null;
        if (consumer == null) {
            consumer = KafkaConsumerClient.newKafkaConsumer(kafkaConfigInfo, leadBroker.host, leadBroker.port, clientName, 10000);
        }

        TopicPartition readTopicPartition = new TopicPartition(topic, partition);
        List<TopicPartition> topics = new ArrayList<>();
        topics.add(readTopicPartition);
        consumer.assign(topics);
        consumer.seek(readTopicPartition, offset);
        try {
            ConsumerRecords<String, String> messages = consumer.poll(1000);
            for (Object message : messages) {
                ConsumerRecord<String, String> messageAndOffset = (ConsumerRecord<String, String>) message;
                // Records before the requested offset are skipped, so only a record at or after it
                // is returned.
                if (messageAndOffset.offset() < offset) {
                    continue;
                }
                payLoad = messageAndOffset.value();
                break;
            }
        } catch (Exception e) {
            logger.error("Receive from consumer failed: ", e);
        }
        return payLoad;
    }

    public void close() {
        if (consumer != null) {
            consumer.close();
            // Clearing the field lets readRecord open a fresh consumer on its next call.
            consumer = null;
        }
    }

    /**
     * Uses its own temporary consumer, so the instance consumer's assignment and position are not
     * changed.
     */
    private long fetchEarliestOffset() {
        try (KafkaConsumer consumer = KafkaConsumerClient.newKafkaConsumer(kafkaConfigInfo, leadBroker.host, leadBroker.port, clientName, 10000)) {
            return getOffsetEarliest(consumer, topic, partition);
        }
    }

    /**
     * Both bounds come from one temporary consumer: the first offset still held and the next
     * offset to be written.
     */
    public Pair<Long, Long> getOffsetRange() {
        try (KafkaConsumer consumer = KafkaConsumerClient.newKafkaConsumer(kafkaConfigInfo, leadBroker.host, leadBroker.port, clientName, 10000)) {
            return Pair.of(getOffsetEarliest(consumer, topic, partition), getOffsetLatest(consumer, topic, partition));
        }
    }

    public long getOffsetLatest() {
        try (KafkaConsumer consumer = KafkaConsumerClient.newKafkaConsumer(kafkaConfigInfo, leadBroker.host, leadBroker.port, clientName, 10000)) {
            return getOffsetLatest(consumer, topic, partition);
        }
    }

    /**
     * Replaces the consumer's assignment with this one partition and moves it to the end. position
     * then gives the next offset to be written: a partition holding offsets 0 to 99 yields 100.
     */
    public static long getOffsetLatest(KafkaConsumer consumer, String topic, int partition) {
        TopicPartition topicPartition = new TopicPartition(topic, partition);
        List<TopicPartition> topicPartitionList = new ArrayList<>();
        topicPartitionList.add(topicPartition);
        consumer.assign(topicPartitionList);
        consumer.seekToEnd(topicPartitionList);
        return consumer.position(topicPartition);
    }

    /**
     * Gives the first offset still held, which exceeds 0 once older records have been deleted.
     */
    public static long getOffsetEarliest(KafkaConsumer consumer, String topic, int partition) {
        TopicPartition topicPartition = new TopicPartition(topic, partition);
        List<TopicPartition> topicPartitionList = new ArrayList<>();
        topicPartitionList.add(topicPartition);
        consumer.assign(topicPartitionList);
        consumer.seekToBeginning(topicPartitionList);
        return consumer.position(topicPartition);
    }

    public static void checkGetOffset(KafkaConsumer consumer, String oneTopic, int onePartition) throws Exception {
        // A latest offset of 0 means nothing was ever written to the partition, so an empty
        // partition fails the check. It also reassigns the passed consumer.
        if (getOffsetLatest(consumer, oneTopic, onePartition) <= 0) {
            throw new Exception("Check kafka offset error");
        }
    }

    /**
     * An offset of -2 means the earliest offset still held. The client is closed on every path,
     * and failures are logged and rethrown.
     */
    public static String readRecordByPartitionAndOffset(int onePartition, long offset, KafkaConfigInfo kafkaConfigInfo) throws Exception {
        KafkaConsumerClient consumerClient = null;
        try {
            consumerClient = new KafkaConsumerClient(kafkaConfigInfo, onePartition);
            if (offset == -2) {
                offset = consumerClient.fetchEarliestOffset();
            }
            return consumerClient.readRecord(offset);
        } catch (Exception e) {
            logger.warn("Read record by partition and offset failed", e);
            throw e;
        } finally {
            if (consumerClient != null) {
                consumerClient.close();
            }
        }
    }

    /**
     * clientId is used as client.id. Failures and empty topics both return an
     * empty list, never null.
     */
    public static List<PartitionInfo> getPartitionsInfo(KafkaConfigInfo kafkaConfigInfo, String host, int port, String clientId, String topic, int timeoutMs) {
        // An empty clientId gets a random one in createConsumerProperties.
        logger.debug("get partitions info in for {}:{}", host, port);
        try (KafkaConsumer consumer = KafkaConsumerClient.newKafkaConsumer(kafkaConfigInfo, host, port, clientId, timeoutMs)) {
            logger.debug("call consumer.partitionsFor {}", topic);
            List<PartitionInfo> partitionInfo = consumer.partitionsFor(topic);
            if (partitionInfo.isEmpty()) {
                logger.warn("None or multiple topic: {}", topic);
                return Collections.emptyList();
            }
            return partitionInfo;
        } catch (Exception e) {
            logger.warn("Get partitions info failed. e:", e);
            logger.debug("Get partitions info return null");
            return Collections.emptyList();
        }
    }

    /**
     * Bootstraps from the single given broker. The properties are null when the Kerberos login
     * fails.
     */
    public static KafkaConsumer<String, String> newKafkaConsumer(KafkaConfigInfo kafkaConfigInfo, String host, int port, String clientId, int timeoutMs) {
        KafkaBrokerInfo brokerInfo = new KafkaBrokerInfo(host, port);
        Properties properties = createConsumerProperties(kafkaConfigInfo, brokerInfo, clientId, timeoutMs);
        return new KafkaConsumer<>(properties);
    }

    /**
     * Sets the instance consumer that assignPartitionAndOffset and readRecords use; an existing
     * consumer is replaced without being closed.
     */
    public void createKafkaConsumer(String host, int port, String clientId, int timeoutMs) {
        KafkaBrokerInfo brokerInfo = new KafkaBrokerInfo(host, port);
        Properties properties = createConsumerProperties(kafkaConfigInfo, brokerInfo, clientId, timeoutMs);
        consumer = new KafkaConsumer<>(properties);
    }

    private static Properties createConsumerProperties(KafkaConfigInfo kafkaConfigInfo, KafkaBrokerInfo clusterNode, String clientId, int timeoutMs) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", String.format("%s:%d", clusterNode.host, clusterNode.port));
        // When Kerberos is enabled, it logs in first and then uses the property set returned by
        // genKafkaPropertyWithKerberos. A failed login makes the method return null.
        if (KerberosUtils.isKafkaKerberosEnabled()) {
            try {
                KerberosUtils.autoLogin();
            } catch (Exception e) {
                logger.error("generateProperties kerberos autologin failed");
                return null;
            }
            logger.debug("enable kerberos, generate jaas config");
            properties = KerberosUtils.genKafkaPropertyWithKerberos(properties);
        }
        properties.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        properties.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        // A null or empty id becomes 10 random alphanumeric characters, so each such consumer gets
        // a distinct id.
        if (StringUtils.isEmpty(clientId)) {
            clientId = RandomStringUtils.randomAlphanumeric(10);
        }
        properties.put("client.id", clientId);
        properties.put("session.timeout.ms", timeoutMs);
        // Offsets are never committed, so every read positions itself by seek.
        properties.put("enable.auto.commit", false);
        properties.put("max.partition.fetch.bytes", KafkaConstants.KAFKA_REQUEST_FETCH_SIZE);
        properties.put("max.poll.records", 10000);
        // With "none", a consumer with no valid position throws instead of silently jumping to the
        // start or end of the log.
        properties.put("auto.offset.reset", "none");

        // Extra properties are applied last, so they override any key set above.
        if (MapUtils.isNotEmpty(kafkaConfigInfo.getExtraConsumerProperties())) {
            logger.debug("extra kafka consumer properties: {}", kafkaConfigInfo.getExtraConsumerProperties());
            for (Map.Entry<?, ?> entry : kafkaConfigInfo.getExtraConsumerProperties().entrySet()) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        return properties;
    }

    /**
     * Returns the live internal list, not a copy, so changes made through it affect findLeader.
     */
    public List<KafkaBrokerInfo> getBrokers() {
        return brokers;
    }
}
