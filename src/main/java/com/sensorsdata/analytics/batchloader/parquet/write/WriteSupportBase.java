/*
 * Writes event properties into Parquet rows. init hands Parquet the table schema held by
 * writerContext, and prepareForWrite stores the RecordConsumer that set later uses, so
 * prepareForWrite must run before set or writeProperties. For each property, writeProperties looks
 * up its metadata, picks a data type, finds the target column, and converts the value with
 * calcParquetSetterInput. It then writes the value through set, using the FieldSetter mapped to
 * the column's declared type. Skipped or bad values are counted through MapReduce counters
 * obtained from getCounter.
 */
package com.sensorsdata.analytics.batchloader.parquet.write;

import com.sensorsdata.analytics.batchloader.BatchLoaderCounter;
import com.sensorsdata.analytics.batchloader.BatchLoaderError;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.utils.DataTypeJudge;
import com.sensorsdata.analytics.batchloader.utils.Normalizer;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.DataVersion;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.serde.ListSerde;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.io.api.RecordConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WriteSupportBase<T> extends WriteSupport<T> {

  private static final Logger log = LoggerFactory.getLogger(WriteSupportBase.class);

  /**
   * Null until prepareForWrite runs; set writes every field through it.
   */
  protected RecordConsumer consumer;
  protected WriterContext writerContext;

  //是否跳过不存在的属性
  private Boolean skipNotExistProperty = false;

  public WriteSupportBase(WriterContext writerContext) {
    this.writerContext = writerContext;

    skipNotExistProperty = this.writerContext.getMapReduceContext().getConfiguration()
        .getBoolean("enableSkipNotExistProperty", false);
  }

  @Override
  public WriteContext init(Configuration configuration) {
    // No extra key-value metadata is attached to the file; only the schema from writerContext is
    // supplied.
    return new WriteContext(writerContext.getTableSchema(), new HashMap<String, String>());
  }

  public WriterContext getWriterContext() {
    return writerContext;
  }

  @Override
  public void prepareForWrite(RecordConsumer consumer) {
    this.consumer = consumer;
  }

  /**
   * 设置parquet字段值
   * <p>
   * 值为Null时不写入, 直接返回nullResult
   * @param fieldName 字段名称
   * @param setter 写入类型
   * @param value 写入字段值
   * @param nullResult 值为Null时的返回值
   * @return 是否写入
   */
  public boolean set(String fieldName, FieldSetter setter, Object value, boolean nullResult) {

    // A null value writes nothing, and the caller's nullResult is returned, so the caller decides
    // whether an absent value counts as a failed write.
    if (null == value) {
      return nullResult;
    }

    // The index comes from the same schema, and startField and endField must receive the same name
    // and index as a pair around the setter call.
    if (writerContext.getTableSchema().containsField(fieldName)) {
      int fIndex = writerContext.getTableSchema().getFieldIndex(fieldName);
      consumer.startField(fieldName, fIndex);
      setter.set(consumer, value);
      consumer.endField(fieldName, fIndex);
      return true;
    } else {
      // An unknown column is not fatal: it is counted, logged and reported as false, which
      // writeProperties folds into its overall result.
      getCounter(BatchLoaderError.NON_EXIST_TABLE_FIELD).increment(1);
      log.warn("does not exist table field. [fieldName={}]", fieldName);
      return false;
    }
  }

  /**
   * Always throws after incrementing the counter for the error. The message carries the property
   * id, the runtime class and the text of the value, so value must be non-null here.
   */
  private void failWithError(BatchLoaderError error, PropertyColumnBean propertyColumnBean, Object value) throws BatchLoaderException {
    getCounter(error).increment(1);

    String message = String.format("%s propertyId=%d valueActualType=%s value=%s",
            error.toString(), propertyColumnBean.getId(), value.getClass().getCanonicalName(), value.toString());
    throw new BatchLoaderException(message);
  }


  /**
   * Turns a raw Java value into the form the setter for the column's declared type expects. It
   * returns null for null inputs, for unparseable dates and datetimes, and for unknown types, the
   * last also bumping a counter. A Java type that does not fit the declared type throws through
   * failWithError.
   */
  public Object calcParquetSetterInput(PropertyColumnBean propertyColumnBean,
                                       Object val) throws BatchLoaderException {
    Object v = null;

    if (null == propertyColumnBean || null == val) {
      return null;
    }

    switch (DataType.fromInt(propertyColumnBean.getDataType())) {
      case STRING:
        if (val instanceof String) {
          v = val;
        } else {
          failWithError(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, propertyColumnBean, val);
        }
        break;

      case LIST:
        Collection<Object> setVal = null;
        //判断是具有顺序的list类型还是无序的set类型
        if (propertyColumnBean.isTrueList()) {
          setVal = new ArrayList<>();
        } else {
          setVal = new TreeSet<>();
        }

        // A String array is wrapped as a List so the loop below handles it the same way as a List
        // or Set.
        if(val instanceof String[]){
          val = Arrays.asList((String[]) val);
        }

        if(List.class.isAssignableFrom(val.getClass()) || Set.class.isAssignableFrom(val.getClass())) {
          for(final Object item: (Iterable<?>) val){
            if(item instanceof String){
              // Each item is normalized first; an item that becomes blank is dropped and counted
              // rather than rejected, while a non-String item throws.
              String strItem = Normalizer.normalizeString((String)item);

              if(!StringUtils.isBlank(strItem)){
                setVal.add(strItem);
              }else{
                getCounter(BatchLoaderCounter.BLANK_STRING_IN_LIST).increment(1);
              }
            }else{
              failWithError(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, propertyColumnBean, val);
            }
          }
        }else{
          failWithError(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, propertyColumnBean, val);
        }


        // Serialized even when every item was dropped, so an empty collection still produces a
        // value.
        v = ListSerde.serialize(setVal);
        break;
      case NUMBER:
        // Long, Integer, Double and Float are widened to double and then scaled by
        // DataType.multiplyNumberFactor; any other numeric class, for example Short or BigDecimal,
        // throws.
        Double dv = null;
        if (val instanceof Long) {
          dv = ((Long) val).doubleValue();
        } else if (val instanceof Integer) {
          dv = ((Integer) val).doubleValue();
        } else if (val instanceof Double) {
          dv = ((Double) val).doubleValue();
        } else if (val instanceof Float) {
          dv = ((Float) val).doubleValue();
        } else {
          failWithError(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, propertyColumnBean, val);
        }
        if (null != dv) {
          v = DataType.multiplyNumberFactor(dv);
        }
        break;
      case BOOL:
        // Integral values map to true when non-zero: 0L gives false, 5 gives true.
        if (val instanceof Boolean) {
          v = val;
        } else if (val instanceof Long) {
          v = ((Long) val).longValue() != 0;
        } else if (val instanceof Integer) {
          v = ((Integer) val).intValue() != 0;
        } else {
          failWithError(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, propertyColumnBean, val);
        }
        break;
      case DATE:
        if (val instanceof String) {
          // A parse failure is counted and leaves v null instead of throwing; writeProperties then
          // counts VALUE_FAIL_MAP_TO_PARQUET and skips the property.
          try {
            v = DateTimeUtil.dateStringToMsTimestamp((String) val);
          } catch (ParseException e) {
            getCounter(BatchLoaderError.BAD_DATE_FORMAT).increment(1);
            v = null;
          }
        } else {
          failWithError(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, propertyColumnBean, val);
        }
        break;
      case DATETIME:
        if (val instanceof String) {
          try {
            v = DateTimeUtil.datetimeStringToMsTimestamp((String) val);
          } catch (ParseException e) {
            getCounter(BatchLoaderError.BAD_DATETIME_FORMAT).increment(1);
            v = null;
          }
        } else {
          failWithError(BatchLoaderError.JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE, propertyColumnBean, val);
        }
        break;
      default:
        // An unrecognized type returns null, so the property is skipped by writeProperties.
        getCounter(BatchLoaderError.UNKNOWN_SENSORS_ANALYTICS_TYPE).increment(1);
        break;
    }

    return v;
  }

	/**
	 * 根据属性值转换为相应的格式
	 * @param properties 属性map
	 * @param eventType 事件类型
	 * @param nullResult 值为Null时的返回值
	 * @param set 配置了set类型的属性链表
	 * @param dataVersion 文件对应的版本号
	 * @return 是否写入
	 * @throws BatchLoaderException SA异常
	 */
  boolean writeProperties(Map<String, Object> properties, int eventType, boolean nullResult, Set<String> set, DataVersion dataVersion)
          throws BatchLoaderException {
    // Results of all set calls are AND-ed: one false makes the whole result false, but later
    // properties are still written.
    boolean writeResult = true;

    for (Map.Entry<String, Object> property : properties.entrySet()) {
      String name = property.getKey();
      Object val = property.getValue();

      PropertyBean propertyBean = getWriterContext().getMetaFacade().getPropertyBeanByName(eventType, name);

      if (null == propertyBean) {
        // Only event_duration gets a retry, under the name $event_duration; the renamed key is
        // also what type inference and the error message see.
        if (name.equals("event_duration")) {
          name = "$" + name;
          propertyBean = getWriterContext().getMetaFacade().getPropertyBeanByName(eventType, name);
        }
        if (null == propertyBean) {
          if (skipNotExistProperty) {
            continue;
          }
          throw new RuntimeException("no property meta:" + name);
        }
      }

      DataType type;
      //动态判断数据类型
      if (eventType != 1 && dataVersion.getIndex() >= DataVersion.VERSION2.getIndex()) {
        type = DataTypeJudge.judgeDataType(name, val, set);
      } else {
        type = DataType.fromInt(propertyBean.getDataType());
      }

      if (DataType.UNKNOWN.equals(type)) {
        log.warn("judge property type failed, ignore it." + "key={}, value={}, className={}", name, val,
                val.getClass().getName());
        throw new BatchLoaderException("judge property type failed: " + name);
      }

      // The column is looked up by property id and type index, so one property can map to
      // different columns depending on the type chosen above.
      PropertyColumnBean propertyColumnBean =
              getWriterContext().getMetaFacade().getPropertyColumnBeanById(propertyBean.getId(), type.getIndex());
      if (null != propertyColumnBean && null != propertyColumnBean.getColumnName()) {
        val = calcParquetSetterInput(propertyColumnBean, val); // property转parquet文件行格式
        // A value that failed conversion is counted and skipped, leaving writeResult unchanged.
        if (null == val) {
          getCounter(BatchLoaderError.VALUE_FAIL_MAP_TO_PARQUET).increment(1);
          continue;
        }

        if (propertyColumnBean.getDataType() <= 0) {
          throw new RuntimeException("meta bad dataType," + propertyColumnBean.getDataType());
        }

        // The setter follows the column's declared type, not the inferred type chosen earlier.
        FieldSetter setter = FieldSetter.sensorsTypeToParquetSetter.get(
                DataType.fromInt(propertyColumnBean.getDataType()));

        if (null == setter) {
          throw new RuntimeException("unsupported data type"); // parquet不支持数据类型
        }

        writeResult &= set(propertyColumnBean.getColumnName(), setter, val, nullResult);

      } else {
        throw new RuntimeException("property define db_column_name is null: "
                + propertyBean.getName() + propertyBean.getProjectId());
      }
    }

    return writeResult;
  }

  /**
   * Accepts any enum, so both BatchLoaderError and BatchLoaderCounter values are counted through
   * the MapReduce context.
   */
  protected Counter getCounter(Enum<?> name) {
    return getWriterContext().getMapReduceContext().getCounter(name);
  }
}
