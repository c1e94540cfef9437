/*
 * Applies one profile command, read from the properties of a KafkaData, to a profiles map that is
 * changed in place. Set, append, increment, delete and unset each have their own parse method.
 * Property types come from profileTypeMap. The two bean maps decide whether a LIST property is a
 * true list, which keeps order and duplicates, or is stored as a HashSet. The bean maps, the
 * KafkaData, the type map and the profiles map must all be set before any parse call. Most parse
 * methods return 0, or -1 once an entry is rejected for an unknown or mismatched type.
 */
package com.sensorsdata.analytics.common.metadata;

import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.data.KafkaData;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.error.SchemaErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileOperation {

    private static final Logger logger = LoggerFactory.getLogger(ProfileOperation.class);
    private Map<String, PropertyBean> propertyBeanMap;
    private Map<ImmutablePair<Integer, DataType>, PropertyColumnBean> propertyColumnBeanMap;
    private KafkaData kafkaData;
    /**
     * Profile being built: every parse method writes into this same map instead of returning a new
     * one.
     */
    private Map<String, Object> profiles;
    /**
     * Maps a property name to a type code that is read through DataType.fromInt; a name absent
     * here is skipped or rejected, depending on the command.
     */
    private Map<String, Integer> profileTypeMap;
    /**
     * Cap on list size after an append; zero or a negative value, including this default, means no
     * cap.
     */
    private int maxAppendValueCount = -1;
    private static final String UNKNOWN = "Unknown DataType '{}', key: {}";

    public void setMaxAppendValueCount(int maxAppendValueCount) {
        this.maxAppendValueCount = maxAppendValueCount;
    }

    public ProfileOperation() {
        this.propertyBeanMap = new HashMap<>();
        this.propertyColumnBeanMap = new HashMap<>();
    }

    public ProfileOperation(Map<String, PropertyBean> propertyBeanMap, Map<ImmutablePair<Integer,
            DataType>, PropertyColumnBean> propertyColumnBeanMap) {
        // The maps are stored by reference, so later changes made by the caller are seen here.
        this.propertyBeanMap = propertyBeanMap;
        this.propertyColumnBeanMap = propertyColumnBeanMap;
    }

    public void setMap(Map<String, PropertyBean> propertyBeanMap, Map<ImmutablePair<Integer, DataType>,
            PropertyColumnBean> propertyColumnBeanMap) {
        this.propertyBeanMap = propertyBeanMap;
        this.propertyColumnBeanMap = propertyColumnBeanMap;
    }

    /**
     * Finds the column by the bean's id and data type, so the name must be in propertyBeanMap and
     * that (id, type) pair must be in propertyColumnBeanMap. Set and increment call this for every
     * key whose type is known, not only for LIST keys.
     */
    public boolean isTrueListWithPropName(String key) {
        PropertyBean propertyBean = propertyBeanMap.get(key);
        DataType dataType = DataType.fromInt(propertyBean.getDataType());
        PropertyColumnBean pcb = propertyColumnBeanMap.get(ImmutablePair.of(propertyBean.getId(), dataType));
        return pcb.isTrueList();
    }

    public Map<String, PropertyBean> getPropertyBeanMap() {
        return propertyBeanMap;
    }

    public Map<ImmutablePair<Integer, DataType>, PropertyColumnBean> getPropertyColumnBeanMap() {
        return propertyColumnBeanMap;
    }

    public void setKafkaData(KafkaData kafkaData) {
        this.kafkaData = kafkaData;
    }

    public void setProfileTypeMap(Map<String, Integer> profileTypeMap) {
        this.profileTypeMap = profileTypeMap;
    }

    public void setProfiles(Map<String, Object> profiles) {
        this.profiles = profiles;
    }


    /**
     * Returns val converted to the form stored for dataType, or null when it does not fit; a null
     * val never fits. NUMBER accepts Integer, Long or Double and yields a Double, so Integer 3
     * becomes 3.0, while a Float is rejected.
     */
    public static Object checkPropertiesTypeAndGet(DataType dataType,
                                                   Object val,
                                                   boolean isTrueList) {
        switch (dataType) {
            case NUMBER:
                if ( val instanceof Integer ) {
                    val = ((Integer) val).doubleValue();
                } else if ( val instanceof Long) {
                    val = ((Long) val).doubleValue();
                } else if( !(val instanceof Double) ) {
                    return null;
                }
                break;
            case STRING:
                if ( !(val instanceof String) ) {
                    return null;
                }
                break;
            case LIST:
                if ( !(val instanceof ArrayList) ) {
                    return null;
                }
                // An ArrayList copy keeps order and duplicates for a true list; otherwise a
                // HashSet drops them, so [a, a, b] becomes {a, b}.
                val = isTrueList ?  new ArrayList<>((ArrayList) val) : new HashSet<>((ArrayList) val) ;
                break;
            case DATE:
                if ( !(val instanceof String) ||
                        !DateFormat.checkDateField((String) val)) {
                    return null;
                }
                break;
            case DATETIME:
                if ( !(val instanceof String) ||
                        !DateFormat.checkDateTimeField((String) val)) {
                    return null;
                }
                break;
            case BOOL:
                if ( !(val instanceof Boolean) ) {
                    return null;
                }
                break;
            default:
                return null;
        }
        return val;
    }



    /**
     * Type-checks each property and stores it. A name missing from profileTypeMap is only logged
     * and leaves retCode unchanged. A null value removes the key, whatever keepExisting says.
     */
    public int parseProfileSet(boolean keepExisting) throws IOException, SchemaErrorException {
        Map<String, Object> properties = kafkaData.getProperties();
        int retCode = 0;
        for (Map.Entry<String, Object> entryProperties: properties.entrySet()) {
            String key = entryProperties.getKey();
            Object val = entryProperties.getValue();
            if (!profileTypeMap.containsKey(key)) {
                String msg = String.format("can not find type for %s in meta", key);
                logger.error(msg);
                continue;
            }
            if (null == val) {
                profiles.remove(key);
                continue;
            }
            DataType dataType = DataType.fromInt(profileTypeMap.get(key));

            if (dataType == DataType.UNKNOWN) {
                logger.warn(UNKNOWN, profileTypeMap.get(key), key);
                retCode = -1;
                continue;
            }
            // Validation also normalizes: numbers become Double, and lists become an ArrayList or
            // HashSet copy.
            val = checkPropertiesTypeAndGet(dataType, val,isTrueListWithPropName(key));
            if (null == val) {
                logger.warn("key:{} should be {} in meta.But not valid in command:{}",
                          key, dataType, kafkaData.toJsonString());
                retCode = -1;
                continue;
            }

            // With keepExisting, a key that is already present keeps its value, even a null one.
            // Without it, the new value overwrites.
            if (!profiles.containsKey(key) || !keepExisting) {
                profiles.put(key, val);
            }

        }
        return retCode;
    }

    /**
     * Unlike set, a name missing from profileTypeMap throws SchemaErrorException, and entries
     * handled before it keep their changes in profiles.
     */
    public int parseProfileAppend() throws IOException, SchemaErrorException {
        Map<String, Object> properties = kafkaData.getProperties();
        int retCode = 0;
        for (Map.Entry<String, Object> entryProperties: properties.entrySet()) {
            String key = entryProperties.getKey();
            Object val = entryProperties.getValue();
            if (!profileTypeMap.containsKey(key)) {
                String msg = String.format("can not find type for %s in meta", key);
                logger.error(msg);
                throw new SchemaErrorException(msg);
            }

            DataType dataType = DataType.fromInt(profileTypeMap.get(key));

            if (dataType == DataType.UNKNOWN) {
                logger.warn(UNKNOWN, profileTypeMap.get(key), key);
                retCode = -1;
                continue;
            }
            if (dataType != DataType.LIST) {
                logger.warn("key{} type{} in meta,can not append", key, dataType);
                retCode = -1;
                continue;
            }
            // An empty result comes from an unsupported value or from nothing to store, and it
            // leaves the key in profiles unchanged.
            Collection<String> deviceIdListCollection = buildAppendList(key, val);
            if (!deviceIdListCollection.isEmpty()) {
                profiles.put(key, deviceIdListCollection);
            }
        }
        return retCode;
    }

    /**
     * Takes the stored value as a list and adds the new value. It then deduplicates for
     * $device_id_list, applies the cap, and turns the result into a HashSet unless the column is a
     * true list.
     */
    private Collection<String> buildAppendList(String key, Object value) throws IOException {
        Collection<String> ret;
        Object rawValues = profiles.get(key);
        List<String> values;
        // A missing key and a key unset to null both start from an empty list.
        if (rawValues == null || !profiles.containsKey(key)) {
            values = new ArrayList<>();
        } else {
            // A stored List is used directly, so the additions below also change the object
            // already held in profiles. A Set or String[] is copied first, and any other type
            // fails with IOException.
            if (List.class.isAssignableFrom(rawValues.getClass())) {
                values = (List<String>) rawValues;
            } else if (Set.class.isAssignableFrom(rawValues.getClass())) {
                values = new ArrayList<>((Set<String>)rawValues);
            } else if (rawValues instanceof String[]) {
                values = new ArrayList<>(Arrays.asList((String[]) rawValues));
            } else {
                throw new IOException("unsupported java type: "
                        + rawValues.getClass() + ", doesn't fit LIST");
            }
        }

        // Only a single String or a List can be appended; anything else, including null, is logged
        // and yields an empty list.
        if (value instanceof String) {
            values.add((String) value);
        } else if (value instanceof List<?>) {
            values.addAll((List<String>) value);
        } else {
            logger.warn("can not support such type value to append,invalid profile command: {}",
                    kafkaData.toJsonString());
            return Collections.emptyList();
        }

        if (key.equals("$device_id_list")) {
            // Removes repeats and keeps first occurrences, so [a, b, a, c] becomes [a, b, c].
            values = new ArrayList<>(new LinkedHashSet<>(values));
        }

        // With a cap of 2 on [a, b, c, d], a true list keeps the newest values [c, d] and other
        // lists keep the first ones [a, b]; subList returns a view of values.
        if (maxAppendValueCount > 0 && values.size() > maxAppendValueCount) {
            values = isTrueListWithPropName(key) ? values.subList(values.size() - maxAppendValueCount, values.size()) :
                values.subList(0, maxAppendValueCount);
        }

        ret = isTrueListWithPropName(key) ? values : new HashSet<>(values);

        return ret;
    }

    /**
     * Adds a number to a NUMBER property and stores the sum as a Double. A name missing from
     * profileTypeMap throws SchemaErrorException; a non-NUMBER type or a non-numeric value sets
     * retCode to -1.
     */
    public int parseProfileIncrement() throws IOException, SchemaErrorException {
        Map<String, Object> properties = kafkaData.getProperties();
        int retCode = 0;
        for (Map.Entry<String, Object> entryProperties: properties.entrySet()) {
            String key = entryProperties.getKey();
            Object val = entryProperties.getValue();
            if (!profileTypeMap.containsKey(key)) {
                String msg = "can not find type for " + key + " in meta";
                logger.error(msg);
                throw new SchemaErrorException(msg);
            }
            DataType dataType = DataType.fromInt(profileTypeMap.get(key));
            if (dataType == DataType.UNKNOWN) {
                logger.warn(UNKNOWN,  profileTypeMap.get(key), key);
                retCode = -1;
                continue;
            }
            if (dataType != DataType.NUMBER) {
                logger.warn("key{} type{} in meta,can not increase",
                          key, dataType);
                retCode = -1;
                continue;
            }
            Double incrDoubleVal;
            boolean isTrueList = isTrueListWithPropName(key);
            val = checkPropertiesTypeAndGet(DataType.NUMBER, val, isTrueList);
            if ( val instanceof Double ) {
                incrDoubleVal = (Double) val;
            } else {
                logger.warn("Can not add such value to Double,invalid Command={}",
                        kafkaData.toJsonString());
                retCode = -1;
                continue;
            }
            // an absent column starts at 0
            double origDoubleVal = 0;
            // A key that is present with a null value, as left by unset, or that holds a
            // non-numeric type also counts as 0.
            Object obj = profiles.getOrDefault(key, 0d);
            if ( obj instanceof Double ) {
                origDoubleVal = (Double) obj;
            } else if ( obj instanceof Float ) {
                origDoubleVal = (Float) obj;
            } else if ( obj instanceof Integer ) {
                origDoubleVal = ((Integer) obj).doubleValue();
            } else if ( obj instanceof Long ) {
                origDoubleVal = ((Long) obj).doubleValue();
            }
            // A stored Long 5 plus an increment of Integer 2 gives 7.0, saved as a Double.
            double newDoubleVal = origDoubleVal + incrDoubleVal;
            profiles.put(key, newDoubleVal);
        }
        return retCode;
    }


    //parse profile_delete
    public long parseProfileDelete() {
        // Empties the whole profile and returns the receive time of the command.
        long result = kafkaData.getRecvTime();
        profiles.clear();
        return result;
    }


    //parse profile_unset
    public int parseProfileUnset() {
        int retCode;
        Set<String> properties = kafkaData.getProperties().keySet();
        // No branch changes retCode, so unset always returns 0.
        retCode = 0;
        for (String key : properties) {
            if (!profileTypeMap.containsKey(key)) {
                logger.warn("can not find type for {} in meta", key);
                continue;
            }
            // Sets null instead of removing the key, so the key stays present. A later set with
            // keepExisting then keeps it, append starts from an empty list, and increment starts
            // from 0.
            profiles.put(key, null);
        }
        return retCode;
    }

}
