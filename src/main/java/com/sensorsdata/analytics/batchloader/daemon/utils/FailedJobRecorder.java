/*
 * Holds, for the whole JVM, the id of the most recently failed Kafka consumer job and Kudu2Parq
 * job. Each setter simply replaces the stored value.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

public class FailedJobRecorder {
    public static String getLastFailedKafkaConsumerJobId() {
        return lastFailedKafkaConsumerJobId;
    }

    public static void setLastFailedKafkaConsumerJobId(String lastFailedKafkaConsumerJobId) {
        FailedJobRecorder.lastFailedKafkaConsumerJobId = lastFailedKafkaConsumerJobId;
    }

    public static String getLastFailedKudu2ParqJobId() {
        return lastFailedKudu2ParqJobId;
    }

    public static void setLastFailedKudu2ParqJobId(String lastFailedKudu2ParqJobId) {
        FailedJobRecorder.lastFailedKudu2ParqJobId = lastFailedKudu2ParqJobId;
    }

    /**
     * An empty string means no failure has been recorded yet.
     */
    private static String lastFailedKafkaConsumerJobId = "";
    private static String lastFailedKudu2ParqJobId = "";
}
