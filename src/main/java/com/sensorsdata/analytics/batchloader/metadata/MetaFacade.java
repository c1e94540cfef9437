/*
 * Holds one project's event and property metadata in memory for lookup by name, id, database
 * column or bucket. Loaders fill it through the put and set methods, and readers call the lookup
 * methods. The lookups and the two add methods lock on this instance, while the put methods and
 * the map getters do not. Per-bucket event schemas fall back to a shared schema when a bucket has
 * none. A static helper splits a Parquet schema string into its fields, keyed by field name.
 */
package com.sensorsdata.analytics.batchloader.metadata;

import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants.DataReadMode;
import com.sensorsdata.analytics.common.db.bean.EventBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;

/**
 * 元数据相关的 map 都放到这里
 **/
public class MetaFacade {
    private Map<String, Integer> eventNameToIdMap;
    private Map<Integer, String> eventIdToNameMap;
    private List<EventBean> eventBeans;
    /**
     * Defaults to NO_CONVERTER until setEventDataReadMode is called.
     */
    private DataReadMode eventDataReadMode;

    private Map<Integer, PropertyBean> propertyBeanMap;
    private Map<Pair<Integer, String>, PropertyBean> propertyBeanNameMap;
    /**
     * Name keys pair the table type with the name, so equal names of event and profile
     * properties do not collide. Id keys pair the property id with the data type.
     */
    private Map<Pair<Integer, String>, PropertyColumnBean> propertyColumnBeanNameMap; //以dbcolumn为key获取名字
    private Map<Pair<Integer, Integer>, PropertyColumnBean> propertyColumnBeanIdMap;  //以column_id为key获取名字
    /**
     * Event id to the ids of its properties; the set passed in is stored as given.
     */
    private Map<Integer, Set<Integer>> eventPropertyIdMap;

    /**
     * Both stay null until set, so getEventSchemaByBucketId returns null for a bucket without its
     * own schema if no shared schema was ever set.
     */
    private MessageType emptyBucketSchema = null;
    private MessageType profileTableSchema = null;
    private Integer projectId;

    // key: bucket id, value: Parquet schema
    private Map<Integer, MessageType> eventSchemaPerBucketMap;

    public MetaFacade(int projectId) {
        this.eventNameToIdMap = new HashMap<>();
        this.eventIdToNameMap = new HashMap<>();
        this.eventBeans = new ArrayList<>();
        this.propertyBeanMap = new HashMap<>();
        this.propertyBeanNameMap = new HashMap<>();
        this.propertyColumnBeanNameMap = new HashMap<>();
        this.propertyColumnBeanIdMap = new HashMap<>();
        this.eventSchemaPerBucketMap = new HashMap<>();
        this.eventDataReadMode = DataReadMode.NO_CONVERTER;
        this.eventPropertyIdMap = new HashMap<>();
        this.projectId = projectId;
    }

    public void setEventDataReadMode(DataReadMode dataReadMode) {
        this.eventDataReadMode = dataReadMode;
    }

    public void setProfileTableSchema(MessageType messageType) {
        this.profileTableSchema = messageType;
    }

    public void setEmptyBucketSchema(MessageType emptyBucketSchema) {
        this.emptyBucketSchema = emptyBucketSchema;
    }

    public void addAllToEventBeans(List<EventBean> eventBeans) {
        this.eventBeans.addAll(eventBeans);
    }

    public void putToEventIdToEventName(Integer eventId, String eventName) {
        this.eventIdToNameMap.put(eventId, eventName);
    }

    public void putToEventNameToEventId(String eventName, Integer eventId) {
        this.eventNameToIdMap.put(eventName, eventId);
    }

    public void putToEventPropertyIdMap(Integer eventId, Set<Integer> propertyIds) {
        this.eventPropertyIdMap.put(eventId, propertyIds);
    }

    public void putToPropertyBeanIdMap(Integer id, PropertyBean propertyBean) {
        this.propertyBeanMap.put(id, propertyBean);
    }

    public void putToPropertyBeanNameMap(Pair<Integer, String> pair, PropertyBean propertyBean) {
        this.propertyBeanNameMap.put(pair, propertyBean);
    }

    public void putToPropertyColumnBeanNameMap(Pair<Integer, String> pair, PropertyColumnBean propertyColumnBean) {
        this.propertyColumnBeanNameMap.put(pair, propertyColumnBean);
    }

    public void putToPropertyColumnBeanIdMap(Pair<Integer, Integer> pair, PropertyColumnBean propertyColumnBean) {
        this.propertyColumnBeanIdMap.put(pair, propertyColumnBean);
    }

    public void putToEventSchemaPerBucketMap(Integer bucketId, MessageType messageType) {
        this.eventSchemaPerBucketMap.put(bucketId, messageType);
    }

    /**
     * Replaces newlines with spaces, captures the text between the first "{" after "message" and
     * the next "}", and splits it on ';', skipping blank pieces such as the one after the last
     * field. Each field must split on whitespace into exactly three tokens, so "required int64 a"
     * maps "a" to its untrimmed field text. A field with a fourth token throws IOException, as
     * does text the pattern does not match. The map keeps field order.
     */
    public static Map<String, String> parseFileSchema(String schemaMessage) throws IOException {
        Pattern pattern = Pattern.compile("message.*\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(schemaMessage.replace("\n", " "));
        Map<String, String> schemaMap = new LinkedHashMap<>();
        if (matcher.find()) {
            String fieldsMessage = matcher.group(1);
            for (String field : StringUtils.split(fieldsMessage, ';')) {
                if (StringUtils.isBlank(field)) {
                    continue;
                }
                String[] fieldUnits = StringUtils.split(field);
                if (fieldUnits.length != 3) {
                    throw new IOException("fail to parse file schema: " + field);
                }
                String name = fieldUnits[2];
                schemaMap.put(name, field);
            }
        } else {
            throw new IOException("fail to parse file schema: " + schemaMessage);
        }
        return schemaMap;
    }

    /**
     * A bucket without its own schema gets the shared fallback set by setEmptyBucketSchema or
     * setEventTableSchema.
     */
    public MessageType getEventSchemaByBucketId(int bucketId) {
        MessageType messageType = eventSchemaPerBucketMap.get(bucketId);
        if (null == messageType) {
            return emptyBucketSchema;
        } else {
            return messageType;
        }
    }

    /**
     * A null name returns null without touching the map; unknown names also return null.
     */
    public synchronized Integer mapToEventId(String eventName) {
        if (null == eventName) {
            return null;
        }
        return eventNameToIdMap.get(eventName);
    }

    public synchronized String mapToEventName(Integer eventId) {
        if (null == eventId) {
            return null;
        }
        return eventIdToNameMap.get(eventId);
    }

    /**
     * Returns null for a null name, or when no bean was stored under this exact pair of table type
     * and name.
     */
    public synchronized PropertyBean getPropertyBeanByName(int tableType, String propertyName) {
        if (null == propertyName) {
            return null;
        }
        Pair<Integer, String> key = new ImmutablePair<>(tableType, propertyName);
        return propertyBeanNameMap.get(key);
    }

    /**
     * The key pairs the property id with its data type, so the same property id under another data
     * type is a separate entry.
     */
    public synchronized PropertyColumnBean getPropertyColumnBeanById(int propertyId, int dataType) {
        Pair<Integer, Integer> key = ImmutablePair.of(propertyId, dataType);
        return propertyColumnBeanIdMap.get(key);
    }

    public synchronized PropertyColumnBean getPropertyColumnByDbColumnName(int tableType, String dbColumnName) {
        Pair<Integer, String> key = ImmutablePair.of(tableType, dbColumnName);
        return propertyColumnBeanNameMap.get(key);
    }

    public synchronized PropertyBean getPropertyBeanById(int id) {
        return propertyBeanMap.get(id);
    }

    /**
     * Indexes the bean only by table type and column name; getPropertyColumnBeanById cannot find
     * it unless it is also put into the id map.
     */
    public synchronized void addPropertyColumnBean(int tableType, PropertyColumnBean propertyColumnBean) {
        Pair<Integer, String> key = ImmutablePair.of(tableType, propertyColumnBean.getColumnName());
        propertyColumnBeanNameMap.put(key, propertyColumnBean);
    }

    /**
     * Only the id map is updated; getPropertyBeanByName cannot find the bean unless it is also put
     * into the name map.
     */
    public synchronized void addPropertyBean(PropertyBean propertyBean) {
        propertyBeanMap.put(propertyBean.getId(), propertyBean);
    }

    /**
     * Parses the text with MessageTypeParser and overwrites the same fallback schema that
     * setEmptyBucketSchema sets; text the parser rejects makes this throw.
     */
    public synchronized void setEventTableSchema(String schemaMessage) {
        emptyBucketSchema = MessageTypeParser.parseMessageType(schemaMessage);
    }

    public MessageType getProfileTableSchema() {
        return this.profileTableSchema;
    }

    public Integer getProjectId() {
        return this.projectId;
    }

    public DataReadMode getEventDataReadMode() {
        return eventDataReadMode;
    }

    /**
     * Returns the live list, so callers see later additions and can change it.
     */
    public final List<EventBean> getEventBeans() {
        return this.eventBeans;
    }

    /**
     * Returns the live map, not a copy, and reads through it do not take the instance lock used by
     * the lookups.
     */
    public Map<Integer, PropertyBean> getPropertyBeanMap() {
        return propertyBeanMap;
    }

    public Map<Integer, Set<Integer>> getEventPropertyIdMap() {
        return eventPropertyIdMap;
    }
}
