/*
 * Tracks completion of one Kafka consumer job output directory on HDFS through empty marker files.
 * makeFlag creates a marker under the base path, allProcessorFlagsExists reports whether both the
 * event and profile markers are present, and deleteKafkaConsumerOutput removes the whole base
 * directory.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.common.client.HDFSClient;

import java.io.IOException;
import java.nio.file.Paths;

public class KafkaConsumerCleaner {
    public static final String EVENT_LOAD_DONE_FLAG = "event_load_done";
    public static final String PROFILE_LOAD_DONE_FLAG = "profile_load_done";

    private final String kafkaConsumerJobBasePath;
    private final String eventFlag;
    private final String profileFlag;
    private final HDFSClient hdfsClient;

    public KafkaConsumerCleaner(String kafkaConsumerJobBasePath) throws IOException {
        this.kafkaConsumerJobBasePath = kafkaConsumerJobBasePath;
        // Full marker paths are built once; makeFlag accepts any name, but only these two are
        // checked by allProcessorFlagsExists.
        this.eventFlag = Paths.get(this.kafkaConsumerJobBasePath, EVENT_LOAD_DONE_FLAG).toString();
        this.profileFlag = Paths.get(this.kafkaConsumerJobBasePath, PROFILE_LOAD_DONE_FLAG).toString();
        this.hdfsClient = new HDFSClient();
    }

    public void makeFlag(String flag) throws IOException {
        // The value 3 is passed straight through to touchEmptyFileIfNotExists, which defines what
        // it means.
        hdfsClient.touchEmptyFileIfNotExists(
                Paths.get(kafkaConsumerJobBasePath, flag).toString(), 3);
    }

    public boolean allProcessorFlagsExists() throws IOException {
        return hdfsClient.exists(eventFlag)
                && hdfsClient.exists(profileFlag);
    }

    public void deleteKafkaConsumerOutput() throws IOException {
        hdfsClient.deleteDirectoryForce(kafkaConsumerJobBasePath);
    }
}
