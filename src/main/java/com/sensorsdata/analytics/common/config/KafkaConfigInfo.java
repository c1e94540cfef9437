/*
 * Carries Kafka connection settings: the broker list, topic names, partition counts and extra
 * consumer and producer property maps. It is a mutable bean with a no-arg constructor and a getter
 * and setter for each of its nine fields. That shape lets the shared mapper in Constants write it
 * to JSON in toJsonString and rebuild it in fromJsonString. Because the class is Serializable, any
 * values put into the two Object-valued maps must also be serializable for Java serialization to
 * succeed.
 */
package com.sensorsdata.analytics.common.config;

import com.sensorsdata.analytics.common.Constants;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * kafka配置信息
 */

public class KafkaConfigInfo implements Serializable {
    private List<String> brokerList;
    private int partitionsCount;
    private String topicName;
    private String extraDataTopicName;

    private Map<String, Object> extraConsumerProperties;
    private Map<String, Object> extraProducerProperties;

    /**
     * Set to 0 explicitly here, while the constructor leaves this field alone; itemTopicName and
     * itemPartitionCount keep the Java defaults of null and 0.
     */
    private int partitionsForProfile = 0;
    /** item 一个配置项的 topic 名 */
    private String itemTopicName;
    /** 一个配置项的 topic 分区数 */
    private int itemPartitionCount;

    /**
     * Starts both property maps as empty HashMaps, so callers can put entries through the getters
     * without a null check. The other assignments only repeat the values Java would give anyway.
     */
    public KafkaConfigInfo() {
        this.brokerList = null;
        this.partitionsCount = 0;
        this.topicName = null;
        this.extraDataTopicName = null;
        this.extraConsumerProperties = new HashMap<>();
        this.extraProducerProperties = new HashMap<>();
    }


    /**
     * Prints all nine fields and wraps the string fields in single quotes, so an unset topic
     * prints as 'null'.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("KafkaConfigInfo{");
        sb.append("brokerList=").append(brokerList);
        sb.append(", partitionsCount=").append(partitionsCount);
        sb.append(", topicName='").append(topicName).append('\'');
        sb.append(", extraDataTopicName='").append(extraDataTopicName).append('\'');
        sb.append(", partitionsForProfile=").append(partitionsForProfile);
        sb.append(", itemTopicName='").append(itemTopicName).append('\'');
        sb.append(", itemPartitionCount=").append(itemPartitionCount);
        sb.append(", extraConsumerProperties=").append(extraConsumerProperties);
        sb.append(", extraProducerProperties=").append(extraProducerProperties);
        sb.append('}');
        return sb.toString();
    }

    public List<String> getBrokerList() {
        return brokerList;
    }

    public void setBrokerList(List<String> brokerList) {
        this.brokerList = brokerList;
    }

    public int getPartitionsCount() {
        return partitionsCount;
    }

    public void setPartitionsCount(int partitionsCount) {
        this.partitionsCount = partitionsCount;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getExtraDataTopicName() {
        return extraDataTopicName;
    }

    public void setExtraDataTopicName(String extraDataTopicName) {
        this.extraDataTopicName = extraDataTopicName;
    }

    public int getPartitionsForProfile() {
        return partitionsForProfile;
    }

    public void setPartitionsForProfile(int partitionsForProfile) {
        this.partitionsForProfile = partitionsForProfile;
    }

    public String getItemTopicName() {
        return itemTopicName;
    }

    public void setItemTopicName(String itemTopicName) {
        this.itemTopicName = itemTopicName;
    }

    public int getItemPartitionCount() {
        return itemPartitionCount;
    }

    public void setItemPartitionCount(int itemPartitionCount) {
        this.itemPartitionCount = itemPartitionCount;
    }

    /**
     * Returns the stored map itself, so any entry a caller adds or removes changes this object.
     */
    public Map<String, Object> getExtraConsumerProperties() {
        return extraConsumerProperties;
    }

    /**
     * Stores the given map as it is; passing null replaces the empty default, and later getter
     * callers then receive null.
     */
    public void setExtraConsumerProperties(Map<String, Object> extraConsumerProperties) {
        this.extraConsumerProperties = extraConsumerProperties;
    }

    public Map<String, Object> getExtraProducerProperties() {
        return extraProducerProperties;
    }

    public void setExtraProducerProperties(Map<String, Object> extraProducerProperties) {
        this.extraProducerProperties = extraProducerProperties;
    }


    /**
     * Serializes through the getters, so all nine fields appear in the output. Mapping failures
     * surface as IOException.
     */
    public String toJsonString() throws IOException {
        return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(this);
    }

    /**
     * The mapper builds the object with the no-arg constructor and then applies the setters.
     * Fields missing from the JSON keep their constructor values; for example, input without
     * extraProducerProperties yields an empty map rather than null.
     */
    public static KafkaConfigInfo fromJsonString(String jsonString) throws IOException {
        return Constants.DEFAULT_OBJECT_MAPPER.readValue(jsonString, KafkaConfigInfo.class);
    }
}
