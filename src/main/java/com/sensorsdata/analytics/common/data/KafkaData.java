/*
 * Carries one raw record in the Kafka JSON form, read and written with the dedicated
 * KAFKA_DATA_OBJECT_MAPPER, together with the offset and partitionId it came from. Fields start at
 * fixed defaults (userId 0, projectId -1, ver set to VERSION1 by the constructor), and fields
 * missing from the input keep those defaults. EventData and ProfileData read records through the
 * getters. copyWithoutProperties makes a copy that keeps the ids and metadata but has an empty
 * properties map.
 */
package com.sensorsdata.analytics.common.data;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.DataVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * KafkaData的格式如下：
 *
 *  {
 *    "type":"track",
 *    "event":"BackFromNew_loading",
 *    "offset":0,
 *    "exist":0,
 *    "distinct_id":"0123456789abcdef0123456789abcdef",
 *    "map_id":"0123456789abcdef0123456789abcdef",
 *    "is_login_id":1,
 *    "time":1422256990475,
 *    "lib":{
 *      "$lib":"android",
 *      "$app_version":"3.2",
 *      "$lib_version":"1.0.3",
 *      "$model":"HM 2A",
 *      "$os":"Android",
 *      "$screen_height":1184,
 *      "$screen_width":720,
 *      "$manufacturer":"Xiaomi",
 *      "$os_version":"4.1.1",
 *      "$app_name":"demoapp",
 *      "$wifi":true,
 *      "$network_type":"WIFI"
 *    },
 *    "properties":{
 *      "page":"BackFromNew_loading",
 *      "$city":"未知",
 *      "$app_version":"3.2",
 *      "$ip":"203.0.113.46",
 *      "zone_offset":8,
 *      "$country":"中国",
 *      "$province":"未知",
 *      "$carrier":"中国移动"
 *    },
 *    "received_time":1422256990805
 *  }
 *
 */
public class KafkaData {
  private long userId = 0; // 默认为0
  private String distinctId = null;
  private String mapId = null;
  private String type = null;
  private String event = null;
  private long time = 0;
  private long recvTime = 0;
  private HashMap<String, Object> properties = null;
  private List<String> dtk = null;
  private long offset = 0;
  private int partitionId;
  /**
   * Starts at -1, and ProfileData.createFromKafkaData and EventData.deserializeFromKafkaData copy
   * whatever value is here.
   */
  private int projectId = -1;
  private int ver; // version
  private String deviceId;
  /**
   * Boxed, so a record without the flag keeps null. ProfileData.updateIds treats null the same as
   * false.
   */
  private Boolean isLoginId = null;

  /**
   * When this is non-null, EventData.computeOffset derives the offset from it and ignores offset
   * and partitionId.
   */
  private Long _trackId = null;
  private HashMap<String, Object> lib = null;

  public KafkaData() {
    // Older records with no ver field stay at VERSION1, while EventData's full constructor uses
    // VERSION2.
    ver = DataVersion.VERSION1.getIndex();
  }

  public static KafkaData deserializeFromJson(byte[] data, int offset, int length) throws IOException {
      // Parses only the length bytes that start at position offset in data, so a record inside a
      // larger buffer needs no copy. Here offset is a position in the array, not the Kafka offset
      // field.
      return Constants.KAFKA_DATA_OBJECT_MAPPER.readValue(data, offset, length, KafkaData.class);
  }

  public static KafkaData deserializeFromJson(byte[] bytes) throws IOException {
    return Constants.KAFKA_DATA_OBJECT_MAPPER.readValue(bytes, KafkaData.class);
  }

  public static KafkaData deserializeFromJson(String data) throws IOException {
    return Constants.KAFKA_DATA_OBJECT_MAPPER.readValue(data, KafkaData.class);
  }

  /**
   * 得到一个不含Properties的副本
   */
  public static KafkaData copyWithoutProperties(KafkaData data) {
    KafkaData out = new KafkaData();
    out.setUserId(data.getUserId());
    out.set_trackId(data.get_trackId());
    out.setDistinctId(data.getDistinctId());
    out.setMapId(data.getMapId());
    out.setType(data.getType());
    out.setEvent(data.getEvent());
    out.setTime(data.getTime());
    out.setRecvTime(data.getRecvTime());
    out.setVer(data.getVer());
    out.setDeviceId(data.getDeviceId());
    if (null != data.getDtk()) {
      out.setDtk(new ArrayList<String>(data.getDtk()));
    }
    out.setOffset(data.getOffset());
    out.setProjectId(data.getProjectId());
    out.setPartitionId(data.getPartitionId());
    out.setIsLoginId(data.getIsLoginId());
    if (null != data.getLib()) {
      out.setLib(new HashMap<String, Object>(data.getLib()));
    }

    // An empty map rather than null, so callers can put properties into the copy straight away.
    out.setProperties(new HashMap<String, Object>());

    return out;
  }

  public String toJsonString() throws IOException {
    // Uses the same mapper as the deserializeFromJson methods, so a record written here reads back
    // with the same field names.
    return Constants.KAFKA_DATA_OBJECT_MAPPER.writeValueAsString(this);
  }

  public Boolean getIsLoginId() {
    return isLoginId;
  }

  public void setIsLoginId(Boolean isLoginId) {
    this.isLoginId = isLoginId;
  }

  public String getDistinctId() {
    return distinctId;
  }

  public void setDistinctId(String distinctId) {
    this.distinctId = distinctId;
  }

  public String getMapId() {
    return mapId;
  }

  public void setMapId(String mapId) {
    this.mapId = mapId;
  }

  public long getUserId() {
    return userId;
  }

  public void setUserId(long userId) {
    this.userId = userId;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getEvent() {
    return event;
  }

  public void setEvent(String event) {
    this.event = event;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public long getRecvTime() {
    return recvTime;
  }

  public void setRecvTime(long recvTime) {
    this.recvTime = recvTime;
  }

  /**
   * Returns the live map. ProfileData.createFromKafkaData adds $device_id_list to it directly and
   * then uses it as the profile map.
   */
  public HashMap<String, Object> getProperties() {
    return properties;
  }

  public void setProperties(HashMap<String, Object> properties) {
    this.properties = properties;
  }

  public List<String> getDtk() {
    return dtk;
  }

  public void setDtk(List<String> dtk) {
    this.dtk = dtk;
  }

  public long getOffset() {
    return offset;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  public int getPartitionId() {
    return partitionId;
  }

  public void setPartitionId(int partitionId) {
    this.partitionId = partitionId;
  }

  public int getProjectId() {
    return projectId;
  }

  public void setProjectId(int projectId) {
    this.projectId = projectId;
  }

  public HashMap<String, Object> getLib() {
    return lib;
  }

  public void setLib(HashMap<String, Object> lib) {
    this.lib = lib;
  }

  public Long get_trackId() {
    return _trackId;
  }

  public void set_trackId(Long _trackId) {
    this._trackId = _trackId;
  }

  public int getVer() {
    return ver;
  }

  public void setVer(int ver) {
    this.ver = ver;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }
}
