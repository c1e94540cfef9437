/*
 * Builds maps from partition number to offset in one of two ways: by querying each partition's
 * Kafka leader in turn, or by delegating to MetaClient. The class holds no state and exposes only
 * static methods.
 */
package com.sensorsdata.analytics.common.load;

import com.sensorsdata.analytics.common.client.KafkaConsumerClient;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.config.KafkaConfigInfo;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;

/**
 * 获取loader offset工具类
 */
public class LoaderOffsetUtil {
    /**
     * Private so the class is reached only through its static methods.
     */
    private LoaderOffsetUtil() {
    }

    /**
     * 获取Kafka最新offsets
     * @param kafkaConfigInfo kafka配置信息
     * @return 每个partition对应的offset id
     * @throws IOException
     */
    public static Map<Integer, Long> getKafkaOffsets(KafkaConfigInfo kafkaConfigInfo) throws IOException {
        KafkaConsumerClient kafkaConsumerClient = new KafkaConsumerClient(kafkaConfigInfo);
        // A TreeMap keeps the result ordered by partition number.
        Map<Integer, Long> offsets = new TreeMap<>();
        // Partitions are taken as numbered 0 through getPartitionsCount() - 1, so a topic with
        // three partitions yields keys 0, 1 and 2.
        for (int i = 0; i < kafkaConfigInfo.getPartitionsCount(); ++i) {
            PartitionInfo partitionInfo = kafkaConsumerClient.findLeader(kafkaConfigInfo.getTopicName(), i);
            // A fresh consumer is aimed at this partition's leader host and port, and
            // try-with-resources closes it before the next partition is queried.
            try (KafkaConsumer consumer = KafkaConsumerClient.newKafkaConsumer(kafkaConfigInfo,
                    partitionInfo.leader().host(), partitionInfo.leader().port(), "LatencyCheckerBase", 60_000)) {
                long offset = KafkaConsumerClient.getOffsetLatest(consumer, kafkaConfigInfo.getTopicName(), i);
                offsets.put(i, offset);
            }
        }

        return offsets;
    }

    /**
     * 获取批量消费端所在的offsets
     * @return 每个partition对应的offset id
     * @throws Exception
     */
    public static Map<Integer, Long> getBatchLoaderOffsets() throws Exception {
        MetaClient metaClient = new MetaClient();
        return metaClient.getKafkaPartitionOffsetLatest();
    }
}
