/*
 * Holds one user's profile (ids, update time, the highest Kafka offset seen and a property map)
 * and folds Kafka records into it. createFromKafkaData starts a profile from one record.
 * dealWithKafkaData applies a later record: it refreshes the ids, appends any device id, advances
 * the timestamp and offset, then passes the record to ProfileOperation according to its type.
 * ProfileOperation takes its input through setters, so the record, the field definitions and this
 * profile's map must all be set before any parse method runs.
 */
package com.sensorsdata.analytics.common.data;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.error.SchemaErrorException;
import com.sensorsdata.analytics.common.metadata.ProfileOperation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.JsonProcessingException;

/**
 * ProfileData的格式如下：
 * {"project_id": 3, "profiles": {"sex": "female", "name": "testuser", "age": 18}, "user_id": 11788}
 * {"project_id": 3, "profiles": {"$nickname": "tester", "$phone": "10000000000", "$device_id": "xxxxx"}, "user_id": 11788}
 */
public class ProfileData {
  private static final Logger logger = LoggerFactory.getLogger(ProfileData.class);

  private int projectId;
  private long userId;
  private String firstId;
  private String secondId;
  private long updateTimestamp;
  /**
   * Starts at -1, so the first record's offset, even 0, is larger and gets stored by
   * dealWithKafkaData.
   */
  private long offset = -1;
  private Map<String, Object> profiles;
  protected Set<String> dtk;

  public ProfileData() {
    profiles = new HashMap<>();
  }

  public ProfileData(int projectId, long userId) {
    // Ids start as empty strings and the update time as 0. updateIds treats the empty secondId as
    // unset and may fill it later.
    initialize(projectId, userId, "", "", 0, new HashMap<>());
  }

  public ProfileData(int projectId, long userId, String firstId, String secondId, long updateTimestamp) {
    initialize(projectId, userId, firstId, secondId, updateTimestamp, new HashMap<>());
  }

  public ProfileData(int projectId, long userId, String firstId, String secondId, long updateTimestamp,
      Map<String, Object> profiles) {
    initialize(projectId, userId, firstId, secondId, updateTimestamp, profiles);
  }

  private void initialize(int projectId, long userId, String firstId, String secondId, long updateTimestamp,
      Map<String, Object> profiles) {
    this.projectId = projectId;
    this.userId = userId;
    this.firstId = firstId;
    this.secondId = secondId;
    this.updateTimestamp = updateTimestamp;
    this.profiles = profiles;
    this.dtk = null;
  }

  /**
   * kafkaData去掉event和time，生成ProfileData对象
   * @param kafkaData : 包含防重复标识的原始数据
   * @return 处理以后的数据对象
   */
  public static ProfileData createFromKafkaData(KafkaData kafkaData) {
    // The no-argument constructor leaves both ids null until updateIds fills them from the record.
    ProfileData profileData = new ProfileData();
    profileData.setProjectId(kafkaData.getProjectId());
    profileData.setUserId(kafkaData.getUserId());
    profileData.setOffset(kafkaData.getOffset());
    profileData.updateIds(kafkaData);
    profileData.setUpdateTimestamp(kafkaData.getRecvTime());

    if (kafkaData.getDeviceId() != null) {
      String[] deviceIds = {kafkaData.getDeviceId()};
      // Writes into the record's own properties map, which then becomes this profile's map. The
      // record and the profile therefore share one map, holding $device_id_list as a one-element
      // array. A record with a device id must carry a properties map.
      kafkaData.getProperties().put("$device_id_list", deviceIds);
    }
    profileData.setProfiles(kafkaData.getProperties());

    return profileData;
  }

  /**
   * 处理从Kafka读取到的一条数据
   * @param kafkaData : Kafka数据对象
   * @param profileFieldDefs : 属性定义
   * @param profileOperation : 属性操作的算子
   * @return : 0表示成功，非0表示失败
   */
  public int dealWithKafkaData(KafkaData kafkaData, Map<String, Integer> profileFieldDefs,
      ProfileOperation profileOperation) throws IOException, SchemaErrorException {
    // appendDeviceIds points profileOperation at a placeholder record. The setters below must run
    // after it to put back the real record and this profile's map.
    this.updateIds(kafkaData);
    this.appendDeviceIds(kafkaData, profileFieldDefs, profileOperation);
    this.setUpdateTimestamp(kafkaData.getRecvTime());

    // Keeps the largest offset seen: a stored 120 with an incoming 95 stays 120.
    if (getOffset() < kafkaData.getOffset()) {
      setOffset(kafkaData.getOffset());
    }

    profileOperation.setKafkaData(kafkaData);
    profileOperation.setProfileTypeMap(profileFieldDefs);
    profileOperation.setProfiles(this.profiles);

    int ret;
    switch (kafkaData.getType()) {
      case "profile_set":
        ret = profileOperation.parseProfileSet(false); // 覆盖式设置属性
        break;
      case "profile_set_once":
        ret = profileOperation.parseProfileSet(true); // 非覆盖式设置属性，已经存在则不修改
        break;
      case "profile_append": // 追加式设置属性
        ret = profileOperation.parseProfileAppend();
        break;
      case "profile_increment": // 对属性进行累加操作
        ret = profileOperation.parseProfileIncrement();
        break;
      case "profile_delete": // 删除整个profile
        // Replaces the update time just set from recvTime with the value that parseProfileDelete
        // returns.
        this.updateTimestamp = profileOperation.parseProfileDelete();
        ret = 0;
        break;
      case "profile_unset": // 删除某个属性
        ret = profileOperation.parseProfileUnset();
        break;
      case "track_signup":
      case "track": // track 类数据不修改属性
        ret = 0;
        break;
      // Unknown types log the record and return -1 without changing any property. The ids, device
      // ids, timestamp and offset above are already updated by then.
      default:
        logger.debug("unsupported type:{}", kafkaData.toJsonString());
        ret = -1;
        break;
    }
    return ret;
  }

  /**
   * 添加device id
   */
  private void appendDeviceIds(KafkaData kafkaData, Map<String, Integer> profileFieldDefs,
      ProfileOperation profileOperation) throws IOException, SchemaErrorException {
    // Runs the normal append path with a placeholder record whose only property is $device_id_list
    // holding the single id, so the id joins the stored list under the same type checks. A nonzero
    // result becomes SchemaErrorException, which dealWithKafkaData passes on before it handles the
    // real record.
    String deviceId = kafkaData.getDeviceId();

    if (deviceId != null) {
      HashMap<String, Object> properties = new HashMap<String, Object>();
      properties.put("$device_id_list", deviceId);

      KafkaData dummyKafkaData = new KafkaData();
      dummyKafkaData.setProperties(properties);

      profileOperation.setKafkaData(dummyKafkaData);
      profileOperation.setProfileTypeMap(profileFieldDefs);
      profileOperation.setProfiles(this.profiles);

      int ret = profileOperation.parseProfileAppend();
      if (ret != 0) {
        logger.error("failed to append $device_id_list: {}", kafkaData);
        throw new SchemaErrorException("failed to append $device_id_list");
      }
    }
  }

  /**
   * 更新IDs 在不更新全量属性，只更新id，使用
   */
  private void updateIds(KafkaData kafkaData) {
    // firstId always takes the record's mapId, even when that is null.
    this.firstId = kafkaData.getMapId();
    // For example, with secondId "" and a record whose isLoginId is true and distinctId is "u1",
    // secondId becomes "u1". Later records with other distinct ids leave it as "u1".
    if (((kafkaData.getIsLoginId() != null && kafkaData.getIsLoginId()) || kafkaData.getType()
        .equalsIgnoreCase("track_signup")) && StringUtils.isEmpty(this.secondId)) {
      // 只置空的时候置ID
      this.secondId = kafkaData.getDistinctId();
    }
  }

  /**
   * getter/setter集合
   */
  public Map<String, Object> getProfiles() {
    return profiles;
  }

  public void setProfiles(Map<String, Object> profiles) {
    this.profiles = profiles;
  }

  public Set<String> getDtk() {
    return dtk;
  }

  public void setDtk(Set<String> dtk) {
    this.dtk = dtk;
  }

  public long getUserId() {
    return userId;
  }

  public void setUserId(long userId) {
    this.userId = userId;
  }

  public long getUpdateTimestamp() {
    return updateTimestamp;
  }

  public String getFirstId() {
    return firstId;
  }

  public void setFirstId(String firstId) {
    this.firstId = firstId;
  }

  public String getSecondId() {
    return secondId;
  }

  public void setSecondId(String secondId) {
    this.secondId = secondId;
  }

  public int getProjectId() {
    return projectId;
  }

  public void setProjectId(int projectId) {
    this.projectId = projectId;
  }

  public void setUpdateTimestamp(long updateTimestamp) {
    this.updateTimestamp = updateTimestamp;
  }

  public long getOffset() {
    return offset;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  @Override
  public String toString() {
    return "ProfileData{" + "firstId='" + firstId + '\'' + ", projectId=" + projectId + ", userId=" + userId
        + ", secondId='" + secondId + '\'' + ", updateTimestamp=" + updateTimestamp + ", profiles=" + profiles + '}';
  }

  public String toJsonString() throws JsonProcessingException {
    // Uses the default mapper, not the one KafkaData uses.
    return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(this);
  }
}
