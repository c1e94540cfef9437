/*
 * Reads Kudu rows as a map from column name to value, with null cells left out. It takes the fixed
 * columns through typed getters that are either required or optional. Every other column is
 * resolved through the project metadata to a property name and its value converted back from the
 * stored form. Event columns are looked up with table type 0 and profile columns with type 1. An
 * unknown event id, a missing required column, a value of the wrong type, a missing property
 * definition or an unsupported Kudu type each ends the conversion with a BatchLoaderException.
 */
package com.sensorsdata.analytics.batchloader.reader;

import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.parquet.timestamp.NanoTime;
import com.sensorsdata.analytics.batchloader.parquet.timestamp.NanoTimeUtils;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.data.ProfileData;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.serde.ListSerde;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.RowResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns rows of the Kudu event and profile tables back into EventData and ProfileData: the Kudu-side
 * twin of ParquetTableRowModel. Property columns are found through the project's metadata; values
 * come in the column types the Kudu writers store (int64 for NUMBER, BOOL, DATE and DATETIME,
 * strings for STRING and LIST).
 */
public class KuduTableConverter {
    private static final Logger logger = LoggerFactory.getLogger(KuduTableConverter.class);

    /**
     * These columns never become event properties. day and event_bucket go to setters, and
     * sampling_group is read nowhere in this class.
     */
    private static final List<String> EVENT_FIXED_COLUMNS = Arrays.asList("event_id", "month_id", "week_id",
            "user_id", "distinct_id", "time", "_offset", "day", "event_bucket", "sampling_group");
    /**
     * _offset is fixed here and read when present by newProfileData, even though the Parquet
     * profile writer never writes it.
     */
    private static final List<String> PROFILE_FIXED_COLUMNS = Arrays.asList("id", "first_id", "second_id", "_offset");

    private final MetaFacade metaFacade;
    private final int projectId;

    /**
     * Every EventData and ProfileData built here gets this project id, whatever the row holds.
     */
    public KuduTableConverter(MetaFacade metaFacade, int projectId) {
        this.metaFacade = metaFacade;
        this.projectId = projectId;
    }

    public EventData convertToEventData(RowResult row) throws BatchLoaderException {
        // toMap leaves out null cells, so the map overload sees a null column and an absent one
        // alike.
        return convertToEventData(toMap(row));
    }

    /**
     * The time column holds the NanoTime long the Kudu writers store; it is turned back into the
     * epoch milliseconds it was built from. Datetime property names go to the dtk set, so that the
     * event is written again with the same column types.
     */
    public EventData convertToEventData(Map<String, Object> row) throws BatchLoaderException {
        // getInt throws if event_id is absent. An id the metadata does not know gives a null name
        // and the exception below.
        Integer eventId = getInt(row, "event_id", true);
        String eventName = metaFacade.mapToEventName(eventId);
        if (eventName == null) {
            throw new BatchLoaderException("event id is not exist: " + eventId);
        }
        long time = getLong(row, "time", true);
        // fromLong splits the micros into a Julian day and nanoseconds, and getTimestamp with true
        // reads them as local wall-clock time, which recovers the millis of an event written in
        // the same default zone. For example, 90,000,000,000 micros is 1970-01-02 01:00 local.
        long realTimestamp = NanoTimeUtils.getTimestamp(NanoTime.fromLong(time), true).getTime();
        String distinctId = getString(row, "distinct_id");

        // user_id is required, while a missing distinct_id becomes "".
        EventData eventData = new EventData(projectId, getLong(row, "user_id", true),
                distinctId == null ? "" : distinctId, "track", eventName, realTimestamp, 0);
        eventData.setOffset(getLong(row, "_offset", false));
        // day and event_bucket are both required, so a row lacking either throws.
        eventData.setDayId(getInt(row, "day", true));
        eventData.setBucketId(getInt(row, "event_bucket", true));

        // Collects the names of DATETIME properties so the event can be written again with those
        // columns typed as datetimes.
        Set<String> datetimePropertyNames = new HashSet<>();
        Map<String, Object> properties = new HashMap<>();
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            // A column the event did not set is no property of it (the Kudu writers refuse null values).
            if (!EVENT_FIXED_COLUMNS.contains(entry.getKey()) && entry.getValue() != null) {
                // onlyNewest is false for events, so a column whose property has since changed
                // type is still kept, converted by the column's own type.
                putProperty(properties, 0, entry.getKey(), entry.getValue(), false, datetimePropertyNames);
            }
        }
        eventData.setProperties(properties);
        eventData.setDtk(datetimePropertyNames);
        return eventData;
    }

    public ProfileData convertToProfileData(RowResult row) throws BatchLoaderException {
        // Values built by toMap hold no nulls, so this overload never adds a null property.
        Map<String, Object> values = toMap(row);
        ProfileData profileData = newProfileData(values);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!PROFILE_FIXED_COLUMNS.contains(entry.getKey())) {
                // A null dtk set means datetime names are not collected for profiles.
                putProperty(profileData.getProfiles(), 1, entry.getKey(), entry.getValue(), true, null);
            }
        }
        return profileData;
    }

    /**
     * Only the given columns become properties. A requested column without a value is kept as a
     * null property, so callers can tell a column read as null from one not read.
     */
    public ProfileData convertToProfileData(Map<String, Object> row, Set<String> columnNames)
            throws BatchLoaderException {
        ProfileData profileData = newProfileData(row);
        // The loop runs over the requested names rather than the row, and any fixed name among
        // them is ignored.
        for (String columnName : columnNames) {
            if (!PROFILE_FIXED_COLUMNS.contains(columnName)) {
                putProperty(profileData.getProfiles(), 1, columnName, row.get(columnName), true, null);
            }
        }
        return profileData;
    }

    private ProfileData newProfileData(Map<String, Object> row) throws BatchLoaderException {
        String firstId = getString(row, "first_id");
        String secondId = getString(row, "second_id");
        // id is required. Missing first_id and second_id become "", matching what the Parquet
        // reader does for ids the writer left out.
        ProfileData profileData = new ProfileData(projectId, getLong(row, "id", true),
                firstId == null ? "" : firstId, secondId == null ? "" : secondId, 0);
        Long offset = getLong(row, "_offset", false);
        // The offset is set only when the column has a value, so otherwise ProfileData keeps
        // whatever it starts with.
        if (offset != null) {
            profileData.setOffset(offset);
        }
        return profileData;
    }

    /**
     * Columns without property metadata for the table type are skipped. With onlyNewest, a column
     * whose type is no longer the property's type is skipped too.
     */
    private void putProperty(Map<String, Object> properties, int tableType, String columnName, Object value,
            boolean onlyNewest, Set<String> datetimePropertyNames) throws BatchLoaderException {
        // Returns null for columns the metadata does not map for this table type, so such columns
        // drop out quietly.
        PropertyColumnBean columnBean = metaFacade.getPropertyColumnByDbColumnName(tableType, columnName);
        if (columnBean == null) {
            return;
        }
        // Unlike an unmapped column, a column bean whose property definition cannot be found is
        // treated as an error and stops the whole row.
        PropertyBean propertyBean = metaFacade.getPropertyBeanById(columnBean.getPropertyDefineId());
        if (propertyBean == null) {
            logger.error("can not get property bean by id: {}", columnBean.getPropertyDefineId());
            throw new BatchLoaderException("can not get property bean by property id");
        }
        if (onlyNewest && columnBean.getDataType() != propertyBean.getDataType()) {
            return;
        }
        // A null value is stored under the property name before any type check, so it is kept
        // whatever the column's type.
        if (value == null) {
            properties.put(propertyBean.getName(), null);
            return;
        }
        // The column's type, not the property's, chooses the conversion. With onlyNewest false the
        // two can differ.
        DataType dataType = DataType.fromInt(columnBean.getDataType());
        if (datetimePropertyNames != null && dataType == DataType.DATETIME) {
            datetimePropertyNames.add(propertyBean.getName());
        }
        // The key is the property name, not the Kudu column name.
        properties.put(propertyBean.getName(), convertValue(dataType, columnName, value));
    }

    private Object convertValue(DataType dataType, String columnName, Object value) throws BatchLoaderException {
        // Each case returns only when the value has the Java type toMap gives for that stored
        // form. Any mismatch, and any type without a case, falls through to the exception at the
        // end.
        switch (dataType) {
            case STRING:
                if (value instanceof String) {
                    return value;
                }
                break;
            case LIST:
                if (value instanceof String) {
                    return ListSerde.deserialize((String) value);
                }
                break;
            case NUMBER:
                if (value instanceof Long || value instanceof Integer) {
                    // Stored multiplied by 1000: 12000 becomes 12 and 12345 becomes 12.345.
                    long v = ((Number) value).longValue();
                    // The (Object) casts stop the conditional from promoting both branches to
                    // double. Without them, 12000 would come back as 12.0 instead of the long 12.
                    // For a negative value, -1500 gives -1.5.
                    return v % 1000 == 0 ? (Object) (v / 1000) : (Object) (v / 1000.0);
                }
                break;
            case BOOL:
                if (value instanceof Long || value instanceof Integer) {
                    // Any nonzero integer is true, so 2 gives true and 0 gives false.
                    return ((Number) value).longValue() != 0;
                }
                if (value instanceof Boolean) {
                    return value;
                }
                break;
            case DATE:
                if (value instanceof Long) {
                    // Only Long is accepted, so an INT32 column of DATE or DATETIME type throws.
                    // The long is handed to DateTimeUtil as milliseconds.
                    return DateTimeUtil.msTimestampToDateString((Long) value);
                }
                break;
            case DATETIME:
                if (value instanceof Long) {
                    return DateTimeUtil.msTimestampToFullDatetimeString((Long) value);
                }
                break;
            default:
                break;
        }
        // value is never null here, because putProperty returns before converting a null, so
        // getClass cannot throw.
        throw new BatchLoaderException(String.format("kudu value does not match the column type, column=%s type=%s valueType=%s",
                columnName, dataType, value.getClass().getCanonicalName()));
    }

    private static Map<String, Object> toMap(RowResult row) throws BatchLoaderException {
        Map<String, Object> values = new HashMap<>();
        // Null cells are skipped, so get on the result returns null both for a null cell and for a
        // column the table lacks.
        for (ColumnSchema column : row.getSchema().getColumns()) {
            String name = column.getName();
            if (row.isNull(name)) {
                continue;
            }
            switch (column.getType()) {
                case INT32:
                    values.put(name, row.getInt(name));
                    break;
                case INT64:
                // UNIXTIME_MICROS comes through as its raw microsecond long, the same way as
                // INT64.
                case UNIXTIME_MICROS:
                    values.put(name, row.getLong(name));
                    break;
                case STRING:
                    values.put(name, row.getString(name));
                    break;
                case BOOL:
                    values.put(name, row.getBoolean(name));
                    break;
                // Any other Kudu type, such as DOUBLE or BINARY, fails the whole row, even if that
                // column would not have been used.
                default:
                    throw new BatchLoaderException(String.format("unexpected kudu column type, column=%s type=%s",
                            name, column.getType()));
            }
        }
        return values;
    }

    private static Long getLong(Map<String, Object> row, String name, boolean required) throws BatchLoaderException {
        // Any Number passes the check, so an INT32 column read here is widened to long.
        Object value = checkType(row, name, Number.class, required);
        return value == null ? null : ((Number) value).longValue();
    }

    private static Integer getInt(Map<String, Object> row, String name, boolean required) throws BatchLoaderException {
        Object value = checkType(row, name, Number.class, required);
        // A Long read here is truncated by intValue to its low 32 bits.
        return value == null ? null : ((Number) value).intValue();
    }

    private static String getString(Map<String, Object> row, String name) throws BatchLoaderException {
        // Always optional, and callers turn null into "" themselves.
        return (String) checkType(row, name, String.class, false);
    }

    private static Object checkType(Map<String, Object> row, String name, Class<?> expected, boolean required)
            throws BatchLoaderException {
        // null covers a null cell and an absent column alike, because toMap drops nulls.
        Object value = row.get(name);
        if (value == null) {
            if (required) {
                throw new BatchLoaderException("required kudu column is missing: " + name);
            }
            return null;
        }
        if (!expected.isInstance(value)) {
            throw new BatchLoaderException(String.format("type check failed, column=%s expected=%s actual=%s",
                    name, expected.getSimpleName(), value.getClass().getCanonicalName()));
        }
        return value;
    }
}
