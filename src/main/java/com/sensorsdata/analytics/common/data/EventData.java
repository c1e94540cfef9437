/*
 * Holds one tracked event in the form used after reading from Kafka, and converts it to and from
 * JSON with the default object mapper. deserializeFromKafkaData copies a KafkaData field by field:
 * it turns the dtk list into a sorted set and derives offset either from the track id or from the
 * Kafka position. The properties map is shared with the source, not copied. The no-argument
 * constructor leaves every field at its default and serves both that factory and JSON reading.
 */
package com.sensorsdata.analytics.common.data;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.DataVersion;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EventData的格式如下：
 *
 * {"distinct_id": "0123456789abcdef0123456789abcdef", "event": "分享链接", "time": 1435665609903, "properties":
 * {"Product": "产品A", "Object": "0123456789abcdef0123456789abcdef"}}
 *
 */
public class EventData implements Serializable {
  private static final Logger logger = LoggerFactory.getLogger(EventData.class);

  protected long projectId;
  protected long userId;
  protected String distinctId;

  protected String type;
  protected String event;

  protected long realTimestamp; // 用户上报时间
  protected long receiveTimestamp; // 收到的时间
  protected Map<String, Object> properties;
  protected Set<String> dtk;
  /**
   * The full constructor sets this to VERSION2, and deserializeFromKafkaData copies it from the
   * source record.
   */
  private int ver; // version

  protected int dayId;
  protected int bucketId;

  protected Long offset; // 有_trackId时为-abs(_trackId)，否则为 kafka offset * 100 + partitionId

  /**
   * projectId arrives as an int and is widened to the long field. properties, offset, dayId and
   * bucketId stay unset here and need their setters.
   */
  public EventData(int projectId, long userId, String distinctId, String type, String event, long timestamp,
      long receiveTimestamp) {
    this.projectId = projectId;
    this.userId = userId;
    this.distinctId = distinctId;

    this.type = type;
    this.event = event;

    this.realTimestamp = timestamp;
    this.receiveTimestamp = receiveTimestamp;

    // Null means the event carries no dtk set, the same result deserializeFromKafkaData gives for
    // a record without one.
    this.dtk = null;

    this.ver = DataVersion.VERSION2.getIndex();
  }

  public void setUserId(long userId) {
    this.userId = userId;
  }

  public EventData() {

  }

  public String getDistinctId() {
    return this.distinctId;
  }

  public void setDistinctId(String distinctId) {
    this.distinctId = distinctId;
  }

  public void setRealTimestamp(long realTimestamp) {
    this.realTimestamp = realTimestamp;
  }

  public void setEvent(String event) {
    this.event = event;
  }

  public void setProperties(Map<String, Object> properties) {
    this.properties = properties;
  }

  public String getEvent() {
    return event;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public Set<String> getDtk() {
    return this.dtk;
  }

  public void
    setDtk(Set<String> dtk) {
    this.dtk = dtk;
  }

  public long getUserId() {
    return this.userId;
  }

  public long getRealTimestamp() {
    return realTimestamp;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public long getReceiveTimestamp() {
    return receiveTimestamp;
  }

  public void setReceiveTimestamp(long receiveTimestamp) {
    this.receiveTimestamp = receiveTimestamp;
  }

  public long getProjectId() {
    return projectId;
  }

  public void setProjectId(long projectId) {
    this.projectId = projectId;
  }

  public Long getOffset() {
    return offset;
  }

  public void setOffset(Long offset) {
    this.offset = offset;
  }

  public int getDayId() {
    return dayId;
  }

  public void setDayId(int dayId) {
    this.dayId = dayId;
  }

  public int getBucketId() {
    return bucketId;
  }

  public void setBucketId(int bucketId) {
    this.bucketId = bucketId;
  }

  public int getVer() {
    return ver;
  }

  public void setVer(int ver) {
    this.ver = ver;
  }

  /**
   * 从KafkaData对象构造
   * @param kafkaData : 从Kafka读取的一条数据
   * @return : EventData对象
   */
  public static EventData deserializeFromKafkaData(KafkaData kafkaData) {
    EventData eventData = new EventData();

    eventData.projectId = kafkaData.getProjectId();
    eventData.userId = kafkaData.getUserId();
    eventData.distinctId = kafkaData.getDistinctId();

    eventData.type = kafkaData.getType();
    eventData.event = kafkaData.getEvent();

    eventData.realTimestamp = kafkaData.getTime();
    eventData.receiveTimestamp = kafkaData.getRecvTime();

    eventData.offset = computeOffset(kafkaData);
    eventData.properties = kafkaData.getProperties();

    if (kafkaData.getDtk() == null) {
      eventData.dtk = null;
    } else {
      // A TreeSet sorts and removes duplicates, so ["b", "a", "b"] becomes [a, b]. Lookups against
      // it are by value.
      eventData.dtk = new TreeSet<>(kafkaData.getDtk());
    }

    eventData.ver = kafkaData.getVer();

    return eventData;
  }

  /**
   * 计算offset
   * @param kafkaData : kafka原始数据对象
   * @return : 标准化以后的offset值
   */
  private static Long computeOffset(KafkaData kafkaData) {
    if (kafkaData.get_trackId() != null) {
      // Both 42 and -42 give -42, so offsets that come from a track id are never positive.
      return -Math.abs(kafkaData.get_trackId());
    }

    // 这个逻辑不准确，可能会导致offset冲突
    return generateKafkaOffset(kafkaData);
  }

  public static Long generateKafkaOffset(KafkaData kafkaData) {
    // For example, Kafka offset 7 on partition 3 gives 703.
    return kafkaData.getOffset() * 100 + kafkaData.getPartitionId();
  }

  public static EventData deserializeFromJson(String data) throws IOException {
    // Needs the no-argument constructor, since the mapper builds the object first and then fills
    // its fields.
    return Constants.DEFAULT_OBJECT_MAPPER.readValue(data, EventData.class);
  }

  /**
   * 序列化为JSON字符串
   */
  public String toJsonString() throws IOException {
    return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(this);
  }
}
