/*
 * Writes event and profile records as Kudu inserts, placing each property in a column chosen from
 * metadata. The constructor copies event name to bucket id and event id from MetaFacade once, and
 * reads the primary key names from the table schema. writeEventData and writeProfileData fill the
 * fixed columns, then call writeProperties. writeProperties resolves each property to a
 * PropertyColumnBean and uses setPropertyValue to convert the Java value for that column. Rows go
 * to kuduDBClient.apply, and cleanup flushes and cleans up the client.
 */
package com.sensorsdata.analytics.batchloader.profiletokudu;

import com.sensorsdata.analytics.batchloader.BatchLoaderError;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.parquet.timestamp.NanoTimeUtils;
import com.sensorsdata.analytics.batchloader.utils.DataTypeJudge;
import com.sensorsdata.analytics.batchloader.utils.Normalizer;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.DataVersion;
import com.sensorsdata.analytics.common.client.KuduDBClient;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.data.ProfileData;
import com.sensorsdata.analytics.common.db.bean.EventBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.error.MetaDataException;
import com.sensorsdata.analytics.common.serde.ListSerde;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.PartialRow;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduDataWriter {
    private static final Logger logger = LoggerFactory.getLogger(KuduDataWriter.class);
    private KuduDBClient kuduDBClient;
    private MetaFacade metaFacade;
    /**
     * This map and the next one are filled once in the constructor from getEventBeans. Later
     * metadata changes are not reflected for the life of this writer.
     */
    private Map<String, Integer> eventNameToBucketIdMap;
    private Map<String, Integer> eventNameToEventIdMap;
    /**
     * Holds the primary key column names. writeEventData checks this list on every row to decide
     * whether sampling_group must be filled.
     */
    private List<String> primaryKeyList;


    public KuduDataWriter(KuduDBClient kuduDBClient, MetaFacade metaFacade) {
        this.kuduDBClient = kuduDBClient;
        this.metaFacade = metaFacade;

        eventNameToBucketIdMap = new HashMap<>();
        eventNameToEventIdMap = new HashMap<>();
        List<EventBean> eventBeans = this.metaFacade.getEventBeans();
        for (EventBean eventBean : eventBeans) {
            eventNameToBucketIdMap.put(eventBean.getName(), eventBean.getBucketId());
            eventNameToEventIdMap.put(eventBean.getName(), eventBean.getId());
        }

        primaryKeyList = kuduDBClient.getTable().getSchema().getPrimaryKeyColumns().stream()
                .map(ColumnSchema::getName).collect(Collectors.toList());
    }

    /**
     * Flushes before cleanup so that inserts already applied are sent. Any failure is logged and
     * rethrown wrapped in a checked Exception.
     */
    public void cleanup() throws Exception {
        try {
            kuduDBClient.flush();
            kuduDBClient.cleanup();
        } catch (Exception e) {
            logger.error("kudu client clean up failed.", e);
            throw new Exception("kudu client clean up failed.", e);
        }
    }

    public void writeEventData(EventData message) throws Exception {
        boolean allSet = true;

        Insert insert = kuduDBClient.getTable().newInsert();
        PartialRow row = insert.getRow();

        // sampling_group is set only when it is part of the table's primary key, and its value is
        // computed from the user id.
        if (primaryKeyList.contains("sampling_group")) {
            int samplingGroup = SamplingGroupUtil.calcSamplingGroup(message.getUserId());
            row.addInt("sampling_group", samplingGroup);
        }
        row.addLong("user_id", message.getUserId());
        row.addLong("_offset", message.getOffset());
        row.addInt("event_id", eventNameToEventIdMap.get(message.getEvent()));
        // The month, week and day ids all come from the same real timestamp. Joda converts it to
        // local date-time in the JVM default zone, so that zone affects the values.
        DateTime dt = new DateTime(message.getRealTimestamp());
        int monthId = DateTimeUtil.calcMonthId(dt.toLocalDateTime());
        int weekId = DateTimeUtil.calcWeekId(dt.toLocalDateTime());
        int dayId = DateTimeUtil.calcDayId(dt.toLocalDateTime());
        row.addInt("month_id", monthId);
        row.addInt("week_id", weekId);
        row.addInt("day", dayId);
        row.addString("distinct_id", message.getDistinctId());
        row.addInt("event_bucket", eventNameToBucketIdMap.get(message.getEvent()));
        // The time column holds the long form of a NanoTime built from the millisecond timestamp
        // using the local calendar.
        row.addLong("time", toNanoTimestamp(message.getRealTimestamp()));

        // The message version controls how writeProperties gets each property type: below VERSION2
        // the type comes from meta, otherwise it is judged from the value.
        DataVersion dataVersion = DataVersion.fromInt(message.getVer());
        try {
            // Table type 0 selects event property definitions in metaFacade.
            allSet = writeProperties(message.getProperties(), row, 0, message.getDtk(), dataVersion);
        } catch (Exception e) {
            logger.error("set event data property failed.", e);
            throw new Exception("set event data property failed.", e);
        }
        try {
            kuduDBClient.apply(insert);
        } catch (Exception e) {
            logger.error("apply event data failed.");
            throw new Exception(e);
        }
        // A false result only triggers a warning, because the row has already been applied with
        // those columns left unset.
        if (!allSet) {
            logger.warn("event data property not all set succeed.");
        }
    }

    /**
     * Profile rows are keyed by id, which holds the user id. first_id and second_id are added only
     * when non-null and non-empty, so otherwise they stay unset.
     */
    void writeProfileData(ProfileData data) throws Exception {
        boolean allSet = true;

        Insert insert = kuduDBClient.getTable().newInsert();
        PartialRow row = insert.getRow();
        row.addLong("id", data.getUserId());
        row.addLong("_offset", data.getOffset());
        String firstId = data.getFirstId();
        if (firstId != null && !firstId.isEmpty()) {
            row.addString("first_id", firstId);
        }
        String secondId = data.getSecondId();
        if (secondId != null && !secondId.isEmpty()) {
            row.addString("second_id", secondId);
        }
        try {
            // Profiles pass VERSION2, but table type 1 makes writeProperties take every type from
            // meta anyway.
            allSet = writeProperties(data.getProfiles(), row, 1, data.getDtk(), DataVersion.VERSION2);
        } catch (BatchLoaderException e) {
            logger.error("set properties for profile failed.", e);
            throw new Exception(e);
        }
        try {
            kuduDBClient.apply(insert);
        } catch (Exception e) {
            // Unlike the event path, apply failures here surface as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
        if (!allSet) {
            logger.warn("profile data property not all set succeed.");
        }
    }

    /**
     * Table type 0 means event properties and 1 means profile properties. Names with no definition
     * are logged and skipped. An unknown type or a missing column throws MetaDataException, which
     * stops the row before apply. The result is the AND of all setPropertyValue results.
     */
    private boolean writeProperties(Map<String, Object> properties,
                                    PartialRow row,
                                    int tableType,
                                    Set<String> dtk,
                                    DataVersion dataVersion) throws BatchLoaderException, MetaDataException {
        boolean allSet = true;

        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String propertyName = entry.getKey();
            Object value = entry.getValue();
            PropertyBean propertyBean = metaFacade.getPropertyBeanByName(tableType, propertyName);

            if (null == propertyBean) {
                logger.error("get no property define from meta by name {} and table type {}, ignore it",
                        propertyName, tableType);
                continue;
            }
            DataType metaDataType;
            // The type comes from meta for profiles and for data older than VERSION2. Otherwise
            // DataTypeJudge derives it from the name, the value and the dtk set.
            if (tableType == 1 || dataVersion.getIndex() < DataVersion.VERSION2.getIndex()) {
                metaDataType = DataType.fromInt(propertyBean.getDataType());
            } else {
                metaDataType = DataTypeJudge.judgeDataType(propertyName, value, dtk);
            }
            if (DataType.UNKNOWN.equals(metaDataType)) {
                logger.warn("judge property type failed, ignore it.key={}, value={}, className={}",
                        propertyName, value, value.getClass().getName());
                throw new MetaDataException("judge property type failed: " + propertyName);
            }
            // The column is looked up by property id together with the type index, so one property
            // can map to different columns depending on the type.
            PropertyColumnBean propertyColumnBean = metaFacade.getPropertyColumnBeanById(
                    propertyBean.getId(), metaDataType.getIndex());
            if (propertyColumnBean != null && propertyColumnBean.getColumnName() != null) {
                boolean ret = setPropertyValue(propertyColumnBean, value, row);
                allSet &= ret;
            } else {
                logger.error("failed to get property column bean, property id: {}, type: {}",
                        propertyBean.getId(), metaDataType);
                throw new MetaDataException("property column bean column_name is null: " + propertyBean.getName());
            }
        }
        return allSet;
    }

    /**
     * A null value sets the column to null whatever its type. Every other value is converted
     * according to the column's declared data type, and a Java type that does not fit throws
     * BatchLoaderException. The method returns false only for types not handled by the switch.
     */
    private boolean setPropertyValue(PropertyColumnBean pcBean, Object value, PartialRow row)
            throws BatchLoaderException {

        String columnName = pcBean.getColumnName();
        if (null == value) {
            row.setNull(columnName);
            return true;
        }
        switch (DataType.fromInt(pcBean.getDataType())) {
            case STRING:
                if (value instanceof String) {
                    row.addString(columnName, String.valueOf(value));
                } else {
                    throwTypeMismatch(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, pcBean, value);
                }
                return true;
            case LIST:
                final Collection<String> alist;
                // NOTICE: output data will be sorted & removed duplicated string except for list property.
                if (pcBean.isTrueList()) {
                    alist = new ArrayList<>();
                } else {
                    alist = new TreeSet<>();
                }

                // String arrays are wrapped as a List view so that the loop below handles them
                // like any other list.
                if (value instanceof String[]) {
                    String[] temp = (String[]) value;
                    value = Arrays.asList(temp);
                }

                if (List.class.isAssignableFrom(value.getClass()) ||
                        Set.class.isAssignableFrom(value.getClass())) {
                    Iterable<?> iter = (Iterable<?>) value;
                    for (Object item : iter) {
                        if (item instanceof String) {
                            String itemStr = (String) item;
                            // Each item is normalized first. Items that end up blank are dropped
                            // with a warning, and any item that is not a String throws.
                            itemStr = Normalizer.normalizeString(itemStr);
                            if (!StringUtils.isBlank(itemStr)) {
                                alist.add(itemStr);
                            } else {
                                logger.warn("blank string in list");
                            }
                        } else {
                            throwTypeMismatch(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, pcBean, value);
                        }
                    }
                } else {
                    throwTypeMismatch(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, pcBean, value);
                }
                // The collection is serialized with ListSerde into a single string column.
                row.addString(columnName, ListSerde.serialize(alist));
                return true;
            case NUMBER:
                // Long, Integer, Double and Float values are widened to double, then
                // multiplyNumberFactor turns the result into the long that is stored. Other types
                // throw, so the null check below only covers that path.
                Double target = null;
                if (value instanceof Long) {
                    target = ((Long) value).doubleValue();
                } else if (value instanceof Integer) {
                    target = ((Integer) value).doubleValue();
                } else if (value instanceof Double) {
                    target = (Double) value;
                } else if (value instanceof Float) {
                    target = ((Float) value).doubleValue();
                } else {
                    throwTypeMismatch(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, pcBean, value);
                }
                if (target != null) {
                    row.addLong(columnName, DataType.multiplyNumberFactor(target));
                }
                return true;
            case BOOL:
                // The value is stored as a long 1 or 0. Integers count as true when nonzero, so 5L
                // is stored as 1 and 0 as 0. Any other type throws before the add.
                boolean bool = false;
                if (value instanceof Boolean) {
                    bool = (boolean) value;
                } else if (value instanceof Long) {
                    bool = (long) value != 0;
                } else if (value instanceof Integer) {
                    bool = (int) value != 0;
                } else {
                    throwTypeMismatch(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, pcBean, value);
                }
                row.addLong(columnName, bool ? 1 : 0);
                return true;
            case DATE:
                if (value instanceof String) {
                    // If the date fails to parse, a warning is logged, the column stays unset, and
                    // the method still returns true.
                    try {
                        row.addLong(columnName, DateTimeUtil.dateStringToMsTimestamp((String) value));
                    } catch (ParseException e) {
                        logger.warn("parse date failed.", e);
                    }
                } else {
                    throwTypeMismatch(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, pcBean, value);
                }
                return true;
            case DATETIME:
                if (value instanceof String) {
                    try {
                        row.addLong(columnName, DateTimeUtil.datetimeStringToMsTimestamp((String) value));
                    } catch (ParseException e) {
                        logger.warn("parse datetime failed", e);
                    }
                } else {
                    throwTypeMismatch(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, pcBean, value);
                }
                return true;
            // Returning false makes writeProperties report that not all properties were set, but
            // the row is still applied.
            default:
                return false;
        }
    }

    /**
     * The message combines the error name, the property define id, the value's class and the value
     * itself.
     */
    private void throwTypeMismatch(BatchLoaderError errorType, PropertyColumnBean pcBean, Object value)
            throws BatchLoaderException {
        String msg = String.format("%s propertyId=%d valueActualType=%s value=%s",
                errorType.toString(), pcBean.getPropertyDefineId(),
                value.getClass().getCanonicalName(), value.toString());
        throw new BatchLoaderException(msg);
    }

    /**
     * Converts a millisecond timestamp to the long form of NanoTimeUtils' nano time, using the
     * local calendar.
     */
    private long toNanoTimestamp(long timestamp) {
        return NanoTimeUtils.getNanoTimeUsingLocalCalendar(new Timestamp(timestamp)).toLong();
    }
}
