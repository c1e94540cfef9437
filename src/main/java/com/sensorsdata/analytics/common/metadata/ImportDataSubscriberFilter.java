/*
 * Holds one subscriber's filter settings as a mutable bean. createDataFilter turns the user, event
 * and project criteria into a map from column name to allowed values. Equality and hashing rest on
 * subscriberId alone.
 */
package com.sensorsdata.analytics.common.metadata;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;

/**
 * Import数据订阅者的过滤器
 */
public class ImportDataSubscriberFilter {
    private String subscriberId; // 数据订阅者Id
    private String projectName;
    private boolean debug;
    private List<String> eventNames;// 事件过滤器
    private List<String> userIds;// 用户Id的过滤器
    private Map<String, List<String>> otherProperties;

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public List<String> getEventNames() {
        return eventNames;
    }

    public void setEventNames(List<String> eventNames) {
        this.eventNames = eventNames;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public Map<String, List<String>> getOtherProperties() {
        return otherProperties;
    }

    public void setOtherProperties(Map<String, List<String>> otherProperties) {
        this.otherProperties = otherProperties;
    }

    /**
     * Null or empty lists add no entry, and projectName is wrapped in a one-element list. The
     * lists go into the map as the same objects, so later changes to them show through. With
     * useMapId false, userIds [u1], no events and project p, the result is {distinct_id=[u1],
     * project=[p]}.
     */
    public Map<String, List<String>> createDataFilter(boolean useMapId) {// userIds按map_id或distinct_id过滤
        // A TreeMap keeps the keys in alphabetical order: distinct_id, event, map_id, project.
        Map<String, List<String>> map = new TreeMap<>();

        if (CollectionUtils.isNotEmpty(userIds)) {
            if (useMapId) {
                map.put("map_id", userIds);
            } else {
                map.put("distinct_id", userIds);
            }
        }
        if (CollectionUtils.isNotEmpty(eventNames)) {
            map.put("event", eventNames);
        }
        if (projectName != null) {
            map.put("project", Collections.singletonList(projectName));
        }

        return map;
    }

    @Override
    public int hashCode() {
        // Uses only subscriberId, matching equals; subscriberId must be set before the object is
        // hashed or compared.
        return subscriberId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ImportDataSubscriberFilter) {
            // Two filters with the same subscriberId are equal even when their lists differ, so a
            // HashSet ignores the second one added.
            return subscriberId.equals(((ImportDataSubscriberFilter)obj).getSubscriberId());
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ImportDataSubscriberFilter{");
        sb.append("subscriberId='").append(subscriberId).append('\'');
        sb.append(", projectName='").append(projectName).append('\'');
        sb.append(", debug=").append(debug);
        sb.append(", eventNames=").append(eventNames);
        sb.append(", userIds=").append(userIds);
        sb.append(", otherProperties=").append(otherProperties);
        sb.append('}');
        return sb.toString();
    }
}
