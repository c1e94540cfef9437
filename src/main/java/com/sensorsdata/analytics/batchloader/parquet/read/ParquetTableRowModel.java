/*
 * Holds one flat record's column values keyed by column name, filled through put, and maps them
 * into ProfileData or EventData using a project's metadata. Each mapper first takes the fixed
 * columns (ids, event id, time, offset) out of the map and removes them. convertProperties then
 * turns each remaining column into a value keyed by property name, through convertValue, according
 * to the column's data type and the read mode. Mapping consumes the fixed keys, so a row is meant
 * to be mapped once per record.
 */
package com.sensorsdata.analytics.batchloader.parquet.read;

import com.sensorsdata.analytics.batchloader.BatchLoaderCounter;
import com.sensorsdata.analytics.batchloader.BatchLoaderError;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.parquet.timestamp.NanoTime;
import com.sensorsdata.analytics.batchloader.parquet.timestamp.NanoTimeUtils;
import com.sensorsdata.analytics.batchloader.utils.DataTypeJudge;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.data.ProfileData;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.sql.FieldsPattern;
import com.sensorsdata.analytics.common.serde.ListSerde;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.parquet.io.api.Binary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * from properties to map data type.
 */
public class ParquetTableRowModel {
  private static final Logger logger = LoggerFactory.getLogger(ParquetTableRowModel.class);
  private static final FieldsPattern fieldsPattern = new FieldsPattern();

  /**
   * Created on the first put and kept across records by clear; it is null only before any value
   * arrives, a case both mappers reject.
   */
  private HashMap<String, Object> rowData;

  /**
   * Returns allowNull when the map or the value is absent; otherwise it returns true only when the
   * value is an instance of the expected class. For example, an "id" stored as Integer checked
   * against Long gives false and logs a warning.
   */
  private boolean checkFieldType(
      String fieldColumnName,
      Class<?> objectTypeExpected,
      boolean allowNull) {
    if (null != rowData) {
      Object object = rowData.get(fieldColumnName);
      if (null == object) {
        return allowNull;
      } else {
        if (objectTypeExpected.isAssignableFrom(object.getClass())) {
          return true;
        } else {
          logger.warn("type check fail, fieldName={}, objectTypeExpected={}, actualType={}",
              fieldColumnName,
              objectTypeExpected.getCanonicalName(),
              object.getClass().getCanonicalName());
          return false;
        }
      }
    } else {
      return allowNull;
    }
  }

  /**
   * Same test as checkFieldType, but a failure throws a BatchLoaderException that names the actual
   * type found, or "null" / "rowData=null".
   */
  private boolean requireFieldType(
      String fieldColumnName,
      Class<?> objectTypeExpected,
      boolean allowNull)
      throws BatchLoaderException {
    if (checkFieldType(fieldColumnName, objectTypeExpected, allowNull)) {
      return true;
    }
    String targetObjectType;
    if (null == rowData) {
      targetObjectType = "rowData=null";
    } else  {
      Object targetObject = rowData.get(fieldColumnName);
      targetObjectType = targetObject == null ? "null" : targetObject.getClass().getCanonicalName();
    }
    throw new BatchLoaderException(String.format(
        "type check failed, fieldName=%s expectedObjectType=%s allowNull=%b, targetObject=%s",
        fieldColumnName,
        objectTypeExpected,
        allowNull,
        targetObjectType));
  }

  /**
   * Requires a non-negative project id and a non-null row. "id" must be a Long, while first_id and
   * second_id may be missing but, when present, must be Binary; they are decoded as UTF-8 and
   * become "" when absent. The remaining columns are converted as profile columns (type 1) in
   * ONLY_NEWEST mode with no datetime tracking.
   */
  ProfileData mapToProfileData(MetaFacade metaFacade)
      throws BatchLoaderException {
    final int projectId = metaFacade.getProjectId();
    if (projectId < 0) {
      throw new BatchLoaderException("failed to get project id from metaFacade");
    }

    if (null == rowData) {
      throw new BatchLoaderException("got null rowData");
    }

    requireFieldType("id", Long.class, false);
    requireFieldType("first_id", Binary.class, true);
    requireFieldType("second_id", Binary.class, true);


    ProfileData profileData = new ProfileData();
    profileData.setProjectId(projectId);
    profileData.setUserId((Long) rowData.get("id"));
    Object firstId = rowData.get("first_id");
    Object secondId = rowData.get("second_id");
    profileData.setFirstId(firstId != null ? ((Binary) firstId).toStringUsingUTF8() : "");
    profileData.setSecondId(secondId != null ? ((Binary) secondId).toStringUsingUTF8() : "");

    // The three id columns are removed so that convertProperties sees only property columns;
    // convertProperties rejects any name that fails the variable-field pattern.
    rowData.remove("id");
    rowData.remove("first_id");
    rowData.remove("second_id");

    profileData.setProfiles(convertProperties(
        metaFacade,
        1,
        BatchLoaderConstants.DataReadMode.ONLY_NEWEST,
        null));
    return profileData;
  }

  /**
   * event_id must be an Integer that metadata maps to a name, or an exception is thrown; without
   * the column, the name stays null. distinct_id becomes a UTF-8 string or "". time is decoded
   * from Binary through NanoTime into epoch milliseconds, or 0 when absent. _offset is applied
   * only when present as a Long.
   */
  EventData mapToEventData(MetaFacade metaFacade)
      throws BatchLoaderException {
    int projectId = metaFacade.getProjectId();
    if (projectId < 0) {
      throw new BatchLoaderException("failed to get project id from metaFacade");
    }

    if (null == rowData) {
      throw new BatchLoaderException("rowData is null");
    }

    String builtEventName = null;
    if (rowData.containsKey("event_id")) {
      Integer eventId = (Integer) rowData.get("event_id");
      builtEventName = metaFacade.mapToEventName(eventId);
      if (builtEventName == null) {
        throw new BatchLoaderException("event id is not exist: " + eventId);
      }
    }

    Object distinctId = null;
    if (rowData.containsKey("distinct_id")) {
      distinctId = rowData.get("distinct_id");
    }

    long timestamp = 0;
    if (rowData.containsKey("time")) {
      // The flag passed to getTimestamp controls the timezone handling inside NanoTimeUtils; the
      // result is converted to milliseconds with getTime.
      timestamp = NanoTimeUtils.getTimestamp(NanoTime.fromBinary((Binary) rowData.get("time")), true).getTime();
    }

    Long offset = null;
    if (rowData.containsKey("_offset")) {
      Object offsetObj = rowData.get("_offset");
      offset = offsetObj == null ? null : (Long) offsetObj;
    }

    // user_id is cast to a primitive long, so a row without user_id cannot be mapped.
    EventData eventData = new EventData(
      projectId,
      (long) rowData.get("user_id"),
      distinctId != null ? ((Binary) distinctId).toStringUsingUTF8() : "",
      "track",
      builtEventName,
      timestamp,
      0);
    if (offset != null) {
      eventData.setOffset(offset);
    }

    // All fixed columns, including month_id and week_id, are removed before property conversion so
    // they are not treated as properties.
    rowData.remove("event_id");
    rowData.remove("month_id");
    rowData.remove("week_id");
    rowData.remove("user_id");
    rowData.remove("distinct_id");
    rowData.remove("time");
    rowData.remove("_offset");

    // Only NO_CONVERTER mode gets a set, which collects the names of DATETIME properties and is
    // attached with setDtk. In other modes null is passed, which is never dereferenced because the
    // set is used only in that mode.
    BatchLoaderConstants.DataReadMode dataReadMode = metaFacade.getEventDataReadMode();
    Set<String> dateTimePropertyName = null;
    if (dataReadMode == BatchLoaderConstants.DataReadMode.NO_CONVERTER) {
      dateTimePropertyName = new HashSet<>();
    }
    eventData.setProperties(
        convertProperties(
        metaFacade,
        0,
        dataReadMode,
        dateTimePropertyName));

    eventData.setDtk(dateTimePropertyName);

    return eventData;
  }

  /**
   * Converts a stored value according to the column's declared data type. STRING and LIST expect
   * Binary, DATE and DATETIME expect Long milliseconds, and BOOL treats any non-zero integer as
   * true. Any other Java type throws through throwUnexpectedParquetType, and an unhandled data
   * type throws PARQUET_TYPE_NOT_EXPECTED_TO_BE_USED.
   */
  private Object convertValue(PropertyColumnBean columnBean, Object Value)
      throws BatchLoaderException {
    Object convertedValue = null;
    switch (DataType.fromInt(columnBean.getDataType())) {
      case STRING: {
        if (Value instanceof Binary) {
          convertedValue = ((Binary) Value).toStringUsingUTF8();
        } else {
          // throwUnexpectedParquetType always throws; the return form only ends this branch.
          return throwUnexpectedParquetType(Value, columnBean);
        }
        break;
      }
      case NUMBER: {
        if (Value instanceof Long) {
          long v = (long) Value;
          // NUMBER values are stored scaled by 1000. A whole result stays a Long and any other
          // result becomes a Double: 12000 gives 12, while 12345 gives 12.345.
          if (v % 1000 == 0) {
            convertedValue = v / 1000;
          } else {
            convertedValue = v / 1000.0;
          }
          break;
        } else if (Value instanceof Integer) {
          int v = (int) Value;
          if (v % 1000 == 0) {
            // Dividing by 1000L makes the quotient a Long, matching the long branch, so an int
            // 5000 yields Long 5 rather than Integer 5.
            convertedValue = v / 1000L;
          } else {
            convertedValue = v / 1000.0;
          }
          break;
        } else {
          return throwUnexpectedParquetType(Value, columnBean);
        }
      }
      case BOOL: {
        if (Value instanceof Long) {
          convertedValue = ((Long) Value) != 0;
        } else if (Value instanceof Integer) {
          convertedValue = ((Integer) Value) != 0;
        } else {
          return throwUnexpectedParquetType(Value, columnBean);
        }
        break;
      }
      case DATE: {
        if (Value instanceof Long) {
          convertedValue = DateTimeUtil.msTimestampToDateString((Long)Value);
        } else {
          return throwUnexpectedParquetType(Value, columnBean);
        }
        break;
      }
      case DATETIME: {
        if (Value instanceof Long) {
          convertedValue = DateTimeUtil.msTimestampToFullDatetimeString((Long)Value);
        } else {
          return throwUnexpectedParquetType(Value, columnBean);
        }
        break;
      }
      case LIST: {
        if (Value instanceof Binary) {
          // The column holds the list as UTF-8 text, and ListSerde turns that text into the list
          // value.
          convertedValue = ListSerde.deserialize(((Binary) Value).toStringUsingUTF8());
        } else {
          return throwUnexpectedParquetType(Value, columnBean);
        }
        break;
      }
      default: {
        BatchLoaderError error = BatchLoaderError.PARQUET_TYPE_NOT_EXPECTED_TO_BE_USED;
        throw new BatchLoaderException(
            String.format("%s propertyDefine=%d parquetType=%s",
                error.toString(),
                columnBean.getId(),
                Value.getClass().getCanonicalName()));
      }
    }
    return convertedValue;
  }

  /**
   * 从 rowData 中拿到 properties
   * @param meta meta facade of the project
   * @param type table type: 0 for event, 1 for profile
   * @return properties
   * @throws BatchLoaderException exception
   */
  private Map<String, Object> convertProperties(
      MetaFacade meta,
      int type,
      BatchLoaderConstants.DataReadMode dataReadMode,
      Set<String> datetimePropertyName)
      throws BatchLoaderException {
    // Processes each remaining column. A column whose name fails the variable-field pattern aborts
    // the whole row. A column with no metadata for this table type is skipped. A known column
    // whose property is missing is an error.
    Map<String, Object> properties = new HashMap<>();
    for (Map.Entry<String, Object> entry: rowData.entrySet()) {
      String fieldName = entry.getKey();
      Object objectValue = entry.getValue();
      if (!fieldsPattern.isVariableFieldName(fieldName)) {
        BatchLoaderCounter error =
            BatchLoaderCounter.UN_EXPECTED_PARQUET_FIELD_FOUND;
        logger.debug("not variable field found, fieldName={}", fieldName);
        throw new BatchLoaderException(String.format(
            "%s fieldName=%s",
            error.toString(),
            fieldName));
      }
      // type selects the table: 0 looks up event columns and 1 looks up profile columns.
      PropertyColumnBean propertyColumnBean = meta.getPropertyColumnByDbColumnName(type, fieldName);
      if (null == propertyColumnBean) {
        continue;
      }

      // 根据属性 id 拿到其他的 property 信息
      PropertyBean propertyBean = meta.getPropertyBeanById(propertyColumnBean.getPropertyDefineId());
      if (propertyBean == null) {
        logger.error("can not get property bean by id: {}", propertyColumnBean.getPropertyDefineId());
        throw new BatchLoaderException("can not get property bean by property id");
      }

      // 如果只解析新数据, 且解析的列的类型与其框定的类型不一致时, 丢弃此属性
      if (dataReadMode == BatchLoaderConstants.DataReadMode.ONLY_NEWEST
          && propertyColumnBean.getDataType() != propertyBean.getDataType()) {
        // In ONLY_NEWEST mode, a column whose stored type differs from the property's current type
        // is skipped.
        continue;
      }

      // A value of the wrong Java type for the column's declared type throws here and fails the
      // whole row.
      Object convertedValue = convertValue(propertyColumnBean, objectValue);

      if (convertedValue != null) {
        // In CONVERTER_DATA mode, a query-active column stored under an older type is converted to
        // the property's current type. If DataTypeJudge returns null, the property is left out.
        if (dataReadMode == BatchLoaderConstants.DataReadMode.CONVERTER_DATA && propertyColumnBean.isQueryActive()) {
          if (propertyBean.getDataType() != propertyColumnBean.getDataType()) {
            convertedValue = DataTypeJudge.tryToConvertDataType(
                convertedValue,
                DataType.fromInt(propertyColumnBean.getDataType()),
                DataType.fromInt(propertyBean.getDataType()));
          }
        }

        if (dataReadMode == BatchLoaderConstants.DataReadMode.NO_CONVERTER) {
          // In NO_CONVERTER mode values keep their stored type, so the names of DATETIME-typed
          // values are recorded for the caller.
          if (propertyColumnBean.getDataType() == DataType.DATETIME.getIndex()) {
            datetimePropertyName.add(propertyBean.getName());
          }
        }
        if (convertedValue != null) {
          // Results are keyed by property name rather than column name. If two columns resolve to
          // the same property, the one iterated last overwrites the other, and HashMap order
          // decides which.
          properties.put(propertyBean.getName(), convertedValue);
        }
      }
    }
    return properties;
  }

  /**
   * Always throws, with the column id and the actual Java type. The ProfileData return type only
   * lets callers write it as a return.
   */
  private ProfileData throwUnexpectedParquetType(
      Object Value,
      PropertyColumnBean propertyColumnBean)
      throws BatchLoaderException {
    BatchLoaderError error =
        BatchLoaderError.PARQUET_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE;
    throw new BatchLoaderException(String.format("%s propertyId=%d parquetType=%s",
        error.toString(),
        propertyColumnBean.getId(),
        Value.getClass().getCanonicalName()));
  }

  /**
   * The map is created even when the value is then skipped. A null name or value is ignored, so a
   * null column cannot be told apart from an absent one, and a repeated name overwrites the
   * earlier value.
   */
  public void put(String fieldName, Object value) {
    if (null == rowData) {
      rowData = new HashMap<>();
    }
    if (null == fieldName) {
      return;
    }
    if (null == value) {
      return;
    }
    rowData.put(fieldName, value);
  }

  /**
   * Empties the map but keeps the instance so the next record reuses it.
   */
  public void clear() {
    if (null != rowData) {
      rowData.clear();
    }
  }
}
