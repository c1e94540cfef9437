/*
 * Wraps a ProfileData with two flags, toBeDeleted and unsetProperties, that track whether a user's
 * profile ends up deleted while a run of Kafka records is applied. The constructor is private, so
 * instances come only from the three static factories. createFromKafkaData prepares the first
 * record's properties by type and builds the ProfileData from that record. Later records go
 * through dealWithKafkaData, which updates the flags and hands the record to
 * ProfileData.dealWithKafkaData. Only profile_delete raises unsetProperties and nothing here
 * lowers it, so a delete followed by profile_set leaves toBeDeleted false but unsetProperties
 * true.
 */
package com.sensorsdata.analytics.batchloader.data;

import com.sensorsdata.analytics.common.data.KafkaData;
import com.sensorsdata.analytics.common.data.ProfileData;
import com.sensorsdata.analytics.common.error.SchemaErrorException;
import com.sensorsdata.analytics.common.metadata.ProfileOperation;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletableProfileData {

    private static final Logger logger = LoggerFactory.getLogger(DeletableProfileData.class);
    // profile_delete
    private boolean toBeDeleted = false;
    // profile_delete
    private boolean unsetProperties = false;
    /**
     * Stays null until a factory sets it; dealWithKafkaData calls into it without a null check.
     */
    private ProfileData profileData = null;

    /**
     * Repeats the field initializers, so a fresh instance is not deleted, not unset and has no
     * profile yet.
     */
    private DeletableProfileData() {
        this.toBeDeleted = false;
        this.unsetProperties = false;
        this.profileData = null;
    }

    /**
     * Builds an empty profile from a pair whose left is the project id and whose right is the user
     * id, e.g. (2, 1001L) gives new ProfileData(2, 1001L); both flags stay false.
     */
    public static DeletableProfileData createFromProjectIdUserId(ImmutablePair<Integer, Long> projectInfo) {
        DeletableProfileData deletableProfileData = new DeletableProfileData();
        deletableProfileData.setProfileData(new ProfileData(projectInfo.getLeft(), projectInfo.getRight()));
        return deletableProfileData;
    }

    /**
     * Adopts the given ProfileData as is, with both flags false; a null argument leaves
     * profileData null.
     */
    public static DeletableProfileData createFromProfileData(ProfileData profileData) {
        DeletableProfileData deletableProfileData = new DeletableProfileData();
        deletableProfileData.setProfileData(profileData);
        return deletableProfileData;
    }

    /**
     * 预处理profile type数据:
     * profile_delete清空属性，并标记为删除和unset；
     * profile_unset把所有属性值置为null；
     * track_signup/track清空属性；
     * profile_set/profile_set_once/profile_append/profile_increment保留属性。
     */
    public static DeletableProfileData createFromKafkaData(KafkaData kafkaData) throws IOException {
        // The properties map of kafkaData is edited in place before
        // ProfileData.createFromKafkaData reads it, so the caller's record changes too.
        DeletableProfileData deletableProfileData = new DeletableProfileData();
        switch (kafkaData.getType()) {
            case "profile_delete": {
                kafkaData.getProperties().clear();
                deletableProfileData.setToBeDeleted(true);
                deletableProfileData.setUnsetProperties(true);
                break;
            }
            case "profile_unset": {
                // Replaces values only and keeps every key, e.g. {"age": 3, "city": "x"} becomes
                // {"age": null, "city": null}; no key is added or removed during the loop.
                kafkaData.getProperties().entrySet().forEach(entry -> {
                    kafkaData.getProperties().put(entry.getKey(), null);
                });
                break;
            }
            case "track_signup":
            case "track": {
                // track records keep their type but contribute no profile properties.
                kafkaData.getProperties().clear();
                deletableProfileData.setToBeDeleted(false);
                break;
            }
            case "profile_set":
            case "profile_set_once":
            case "profile_append":
            case "profile_increment": {
                deletableProfileData.setToBeDeleted(false);
                break;
            }
            default: {
                // An unknown type aborts creation with the full record in the message, unlike
                // dealWithKafkaData, which only returns -1.
                throw new IOException("unsupported type: " + kafkaData.toJsonString());
            }
        }
        deletableProfileData.setProfileData(ProfileData.createFromKafkaData(kafkaData));
        return deletableProfileData;
    }

    /**
     * Reports the current delete state; profile_unset records leave it unchanged.
     */
    public boolean notDeleted() {
        return !toBeDeleted;
    }

    public void setToBeDeleted(boolean toBeDeleted) {
        this.toBeDeleted = toBeDeleted;
    }

    public boolean isUnsetProperties() {
        return unsetProperties;
    }

    public void setUnsetProperties(boolean unsetProperties) {
        this.unsetProperties = unsetProperties;
    }

    public ProfileData getProfileData() {
        return profileData;
    }

    private void setProfileData(ProfileData profileData) {
        this.profileData = profileData;
    }

    /**
     * @return -1 表示不支持的type，否则为ProfileData.dealWithKafkaData的返回值
     */
    public int dealWithKafkaData(KafkaData kafkaData, Map<String, Integer> profileColumnsIndexMap, ProfileOperation profileOperation) throws IOException, SchemaErrorException {
        // Unlike the factory, this leaves the record's properties untouched and only adjusts the
        // flags before delegating.
        switch (kafkaData.getType()) {
            case "profile_delete": {
                this.setToBeDeleted(true);
                setUnsetProperties(true);
                break;
            }
            // profile_unset changes neither flag, so an earlier delete stays in force.
            case "profile_unset": {
                break;
            }
            case "track_signup":
            case "track":
            case "profile_set":
            case "profile_set_once":
            case "profile_append":
            case "profile_increment": {
                this.setToBeDeleted(false);
                break;
            }
            default: {
                logger.debug("unsupported type:{}", kafkaData.toJsonString());
                // Unknown types are logged at debug level and skipped; profileData is not touched.
                return -1;
            }
        }
        // For every supported type the result comes straight from ProfileData.
        return profileData.dealWithKafkaData(kafkaData, profileColumnsIndexMap, profileOperation);
    }

}
