/*
 * Finds Kafka partition leaders and reads partition offsets through the SimpleConsumer API. An
 * instance is built from a broker list, either one comma-separated "host:port" string or a list of
 * such entries. parseBrokerList turns the list into KafkaBrokerInfo entries and fails when none is
 * usable. findLeader asks each broker in turn for topic metadata, and findNewLeader retries
 * findLeader to pick up a leader change after a broker failure. The two static offset methods take
 * a consumer from the caller: getLastOffset returns 0 when the request fails, while checkGetOffset
 * throws, so it serves as a health check.
 */
package com.sensorsdata.analytics.common.client;

import com.sensorsdata.analytics.common.KafkaConstants;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.api.PartitionOffsetRequestInfo;
import kafka.common.TopicAndPartition;
import kafka.javaapi.OffsetRequest;
import kafka.javaapi.OffsetResponse;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.TopicMetadataResponse;
import kafka.javaapi.consumer.SimpleConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaHelper {
    public static final Logger logger = LoggerFactory.getLogger(KafkaHelper.class);
    /**
     * Filled only by parseBrokerList during construction; findLeader walks it in insertion order.
     */
    private List<KafkaBrokerInfo> kafkaBrokerInfoList = new ArrayList<>();

    public KafkaHelper(String brokerList) throws IOException {
        // A string such as "h1:9092,h2:9092" becomes the entries "h1:9092" and "h2:9092";
        // whitespace around entries is not trimmed.
        String[] bl = brokerList.split(",");
        List<String> list = new ArrayList<>();
        for (String s : bl) {
            list.add(s);
        }
        parseBrokerList(list);
    }

    public KafkaHelper(List<String> kafkaBrokerList) throws IOException {
        parseBrokerList(kafkaBrokerList);
    }

    private void parseBrokerList(List<String> kafkaBrokerList) throws IOException {
        for (String broker : kafkaBrokerList) {
            // Entries that do not split into exactly two parts, such as "h1" or "h1:9092:x", are
            // skipped; a non-numeric port makes Integer.parseInt throw NumberFormatException
            // instead.
            String[] sp = broker.split(":");
            if (sp.length != 2) {
                continue;
            }
            Integer port = Integer.parseInt(sp[1]);
            KafkaBrokerInfo kafkaBrokerInfo = new KafkaBrokerInfo();
            kafkaBrokerInfo.host = sp[0];
            kafkaBrokerInfo.port = port;
            kafkaBrokerInfoList.add(kafkaBrokerInfo);
        }

        // Input such as "bad,alsobad" leaves the list empty, so construction fails with an
        // IOException and no helper without brokers is created.
        if (kafkaBrokerInfoList.size() == 0) {
            String errMsg = String.format("%s is not valid", kafkaBrokerList);
            logger.error(errMsg);
            throw new IOException(errMsg);
        }
    }

    public static long getLastOffset(SimpleConsumer consumer, String topic, int partition, long whichTime)
            throws IOException {
        TopicAndPartition topicAndPartition = new TopicAndPartition(topic, partition);
        Map<TopicAndPartition, PartitionOffsetRequestInfo> requestInfo = new HashMap<>();
        // Asks for at most one offset at the given time; whichTime goes to Kafka unchanged, so it
        // may be a timestamp or one of the library's latest or earliest markers.
        requestInfo.put(topicAndPartition, new PartitionOffsetRequestInfo(whichTime, 1));
        // 获取 offset
        OffsetRequest request = new OffsetRequest(requestInfo, kafka.api.OffsetRequest.CurrentVersion(),
                kafka.api.OffsetRequest.DefaultClientId());
        OffsetResponse response = consumer.getOffsetsBefore(request);
        // A response error is logged and reported as offset 0.
        if (response.hasError()) {
            logger.error("Error fetching data offset. Reason: " + response.errorCode(topic, partition));
            return 0;
        }
        long[] offsets = response.offsets(topic, partition);
        // Any answer other than exactly one offset, including an empty array, also yields 0.
        if (offsets.length != 1) {
            return 0;
        }
        return offsets[0];
    }

    /**
     * 验证Kafka是否正常
     *
     * @param consumer 消费者
     * @param topic topic
     * @param partition 分区
     * @param whichTime 查找 offset 的时间
     * @throws IOException
     * @throws SensorsAnalyticsException
     */
    public static void checkGetOffset(SimpleConsumer consumer, String topic, int partition, long whichTime)
            throws IOException, SensorsAnalyticsException {
        // 获取 offset
        TopicAndPartition topicAndPartition = new TopicAndPartition(topic, partition);
        Map<TopicAndPartition, PartitionOffsetRequestInfo> requestInfo = new HashMap<>();
        requestInfo.put(topicAndPartition, new PartitionOffsetRequestInfo(whichTime, 1));
        OffsetRequest request = new OffsetRequest(requestInfo, kafka.api.OffsetRequest.CurrentVersion(),
                kafka.api.OffsetRequest.DefaultClientId());
        // Sends the same request as getLastOffset, but an error or an offset count other than one
        // throws SensorsAnalyticsException; on success the offset is not returned.
        OffsetResponse response = consumer.getOffsetsBefore(request);
        if (response.hasError()) {
            throw new SensorsAnalyticsException("Error fetching data offset. Reason: " + response.errorCode(topic,
                    partition));
        }
        if(response.offsets(topic, partition).length != 1){
            throw new SensorsAnalyticsException("length of get kafka offsets array is not 1");
        }
    }

    /**
     * 2. find a broker that has replica for given topic and partition and who is the current leader for
     * broker failure, recover and restart
     *
     * @param oldLeader
     * @param topic
     * @param partition
     * @return
     * @throws Exception
     */
    public String findNewLeader(String oldLeader, String topic, int partition) throws Exception {
        // Makes up to three metadata lookups and sleeps one second after each one that gives no
        // usable leader; after the third such lookup it throws, so the worst case waits about
        // three seconds.
        for (int i = 0; i < 3; i++) {
            boolean goToSleep = false;
            PartitionMetadata metadata = findLeader(topic, partition);
            if (metadata == null) {
                goToSleep = true;
            } else if (metadata.leader() == null) {
                goToSleep = true;
            } else if (oldLeader.equalsIgnoreCase(metadata.leader().host()) && i == 0) {
                // first time through if the leader hasn't changed give ZooKeeper a second to recover
                // second time, assume the broker did recover before failover, or it was a non-Broker issue
                goToSleep = true;
            } else {
                // The old host can be returned here only on the second or third attempt; the host
                // comparison ignores case.
                return metadata.leader().host();
            }
            if (goToSleep) {
                try {
                    // An interrupt is swallowed, so the retry loop keeps going.
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // do nothing
                }
            }
        }
        throw new Exception("Unable to find new leader after Broker failure. Exiting");
    }

    /**
     * 1. find the lead broker
     *
     * @param topic
     * @param partition
     * @return
     */
    public PartitionMetadata findLeader(String topic, int partition) {
        // Stays null when no broker answers or no broker reports the partition.
        PartitionMetadata returnMetaData = null;
        for (KafkaBrokerInfo kafkaBrokerInfo : kafkaBrokerInfoList) {
            SimpleConsumer consumer = null;
            try {
                // Each broker gets its own short-lived consumer, which the finally block closes
                // whether the lookup succeeds or throws.
                consumer = new SimpleConsumer(kafkaBrokerInfo.host, kafkaBrokerInfo.port, KafkaConstants.KAFKA_SOCKET_TIMEOUT,
                        KafkaConstants.KAFKA_CONSUMER_BUFFER_SIZE, "leaderLookup");
                List<String> topics = new ArrayList<>();
                topics.add(topic);
                TopicMetadataRequest req = new TopicMetadataRequest(topics);
                TopicMetadataResponse resp = consumer.send(req);
                for (TopicMetadata metadata : resp.topicsMetadata()) {
                    for (PartitionMetadata part : metadata.partitionsMetadata()) {
                        if (part.partitionId() == partition) {
                            returnMetaData = part;
                            // This break leaves only the partition loop, so the remaining brokers
                            // are still queried and a match from a later broker replaces an
                            // earlier one.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A failing broker is logged and skipped, so one unreachable broker does not end
                // the search.
                logger.warn("Error communicating with Broker [" + kafkaBrokerInfo + "] to find Leader for [" + topic
                        + ", " + partition + "] Reason: ", e);
            } finally {
                if (consumer != null) {
                    consumer.close();
                }
            }
        }
        return returnMetaData;
    }

    /**
     * Host and port pair built by parseBrokerList.
     */
    class KafkaBrokerInfo {
        String host;
        Integer port;
    }
}
