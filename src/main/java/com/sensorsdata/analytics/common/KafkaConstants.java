/*
 * Shared Kafka consumer tuning constants; the fetch size stays one 1024 * 1024 step below the
 * buffer size.
 */
package com.sensorsdata.analytics.common;

public class KafkaConstants {
    public static final int KAFKA_CONSUMER_BUFFER_SIZE = 11 * 1024 * 1024;
    public static final int KAFKA_REQUEST_FETCH_SIZE = 10 * 1024 * 1024;
    public static final int KAFKA_SOCKET_TIMEOUT = 60 * 1000;
}
