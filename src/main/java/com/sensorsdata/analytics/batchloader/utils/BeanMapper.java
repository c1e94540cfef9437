/*
 * Converts metadata rows, given as column-name-to-value maps, into EventBean, PropertyBean,
 * TableBean, PropertyColumnBean and PhysicalTableBean objects. Each static method builds a new
 * bean and copies values out by key, mostly with a direct cast, so a value of another Java type
 * throws ClassCastException rather than being converted. The three methods that read create_time
 * follow one rule. A String is parsed with the default datetime format, and a Long is taken as
 * epoch milliseconds. Any other type, a missing key or a failed parse (logged as a warning) leaves
 * the creation time unset. The logger is the only state shared between calls.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.db.bean.EventBean;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.db.bean.TableBean;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanMapper {

    private static final Logger logger = LoggerFactory.getLogger(BeanMapper.class);

    /**
     * Only static mappers are offered, so the constructor is private and no instance is ever
     * created.
     */
    private BeanMapper() {
    }

    public static EventBean mapToEventBean(Map<String, Object> map) {
        EventBean eventBean = new EventBean();
        // A missing key gives null from map.get, and the cast to Integer or String passes that
        // null on to the setter unchanged.
        eventBean.setId((Integer) map.get("id"));
        eventBean.setProjectId((Integer) map.get("project_id"));
        eventBean.setName((String) map.get("name"));
        eventBean.setCname((String) map.get("cname"));
        eventBean.setComment((String) map.get("comment"));
        Object createTime = map.get("create_time");
        if (createTime instanceof String) {
            try {
                eventBean.setCreateTime(DateFormat.DEFAULT_DATETIME_FORMAT.parse((String) createTime));
            } catch (ParseException e) {
                logger.warn("String create_time: {} cannot be converted to Date type", createTime);
            }
        } else if (createTime instanceof Long) {
            eventBean.setCreateTime(new Date((Long) createTime));
        }
        // Unlike the flags in mapToPropertyBean, visible and virtual are unboxed with intValue(),
        // so a missing or null value throws NullPointerException; any nonzero value counts as
        // true, e.g. 2 gives true and 0 gives false.
        eventBean.setVisible(0 != ((Integer) map.get("visible")).intValue());
        eventBean.setVirtual(0 != ((Integer) map.get("virtual")).intValue());
        eventBean.setBucketId((Integer) map.get("bucket_id"));
        eventBean.setVirtualDefine((String) map.get("virtual_define"));
        return eventBean;
    }

    public static PropertyBean mapToPropertyBean(Map<String, Object> map) {
        PropertyBean propertyBean = new PropertyBean();
        propertyBean.setId((Integer) map.get("id"));
        propertyBean.setProjectId((Integer) map.get("project_id"));
        propertyBean.setTableType((Integer) map.get("table_type"));
        propertyBean.setName((String) map.get("name"));
        propertyBean.setDataType((Integer) map.get("data_type"));
        propertyBean.setCname((String) map.get("cname"));
        propertyBean.setViewColumnName((String) map.get("view_column_name"));
        propertyBean.setComment((String) map.get("comment"));
        propertyBean.setUnit((String) map.get("unit"));
        propertyBean.setDefaultValue((String) map.get("default_value"));
        // A missing or null cardinality is stored as 0, so the bean never receives null here.
        Integer cardinality = (Integer) map.get("cardinality");
        if (cardinality == null) {
            cardinality = 0;
        }
        propertyBean.setCardinality(cardinality);
        Integer isDimension = (Integer) map.get("is_dimension");
        // Integer flag columns share one rule: null and 0 give false, any other number gives true.
        // For example, is_dimension = 1 gives true, and an absent is_dimension key gives false.
        propertyBean.setDimension(isDimension != null && isDimension != 0);
        Integer isMeasure = (Integer) map.get("is_measure");
        propertyBean.setMeasure(isMeasure != null && isMeasure != 0);
        Integer isInUse = (Integer) map.get("is_in_use");
        propertyBean.setInUse(isInUse != null && isInUse != 0);
        Integer isLoad = (Integer) map.get("is_load");
        propertyBean.setIsLoad(isLoad != null && isLoad != 0);
        Integer hasDict = (Integer) map.get("has_dict");
        propertyBean.setHasDict(hasDict != null && hasDict != 0);
        Integer flexible = (Integer) map.get("type_flexible");
        propertyBean.setTypeFlexible(flexible != null && flexible != 0);
        return propertyBean;
    }

    public static TableBean mapToTableBean(Map<String, Object> map) {
        TableBean tableBean = new TableBean();
        tableBean.setId((Integer) map.get("id"));
        tableBean.setProjectId((Integer) map.get("project_id"));
        tableBean.setType((Integer) map.get("type"));
        Object createTime = map.get("create_time");
        if (createTime instanceof String) {
            try {
                tableBean.setCreateTime(DateFormat.DEFAULT_DATETIME_FORMAT.parse((String) createTime));
            } catch (ParseException e) {
                logger.warn("String create_time: {} cannot be converted to Date type", createTime);
            }
        } else if (createTime instanceof Long) {
            tableBean.setCreateTime(new Date((Long) createTime));
        }
        tableBean.setHdfsPath((String) map.get("hdfs_path"));
        tableBean.setDb((String) map.get("db"));
        tableBean.setTableName((String) map.get("table_name"));
        return tableBean;
    }

    public static PropertyColumnBean mapToPropertyColumnBean(Map<String, Object> map) {

        PropertyColumnBean propertyColumnBean = new PropertyColumnBean();
        propertyColumnBean.setId((Integer) map.get("id"));
        propertyColumnBean.setPropertyDefineId((Integer) map.get("property_define_id"));
        propertyColumnBean.setDataType((Integer) map.get("data_type"));
        propertyColumnBean.setColumnName((String) map.get("column_name"));
        // true_list is cast to Boolean and falls back to true only when the key is absent. A key
        // that is present but mapped to null yields null, because Map.getOrDefault returns the
        // stored value whenever the key exists.
        propertyColumnBean.setTrueList((Boolean) map.getOrDefault("true_list", true));
        Integer queryActive = (Integer) map.get("is_query_active");
        // is_query_active uses the same null-or-zero-is-false rule as the property flags.
        propertyColumnBean.setQueryActive(queryActive != null && queryActive != 0);

        return propertyColumnBean;
    }

    public static PhysicalTableBean mapToPhysicalTableBean(Map<String, Object> map) {
        PhysicalTableBean tableBean = new PhysicalTableBean();
        tableBean.setId((Integer) map.get("id"));
        tableBean.setDb((String) map.get("db"));
        tableBean.setTableName((String) map.get("table_name"));
        tableBean.setKuduTableName((String) map.get("kudu_table_name"));
        tableBean.setTableFormat((String) map.get("table_format"));
        tableBean.setHdfsPath((String) map.get("hdfs_path"));

        Object createTime = map.get("create_time");
        if (createTime instanceof String) {
            try {
                tableBean.setCreateTime(DateFormat.DEFAULT_DATETIME_FORMAT.parse((String) createTime));
            } catch (ParseException e) {
                logger.warn("String create_time: {} cannot be converted to Date type", createTime);
            }
        } else if (createTime instanceof Long) {
            tableBean.setCreateTime(new Date((Long) createTime));
        }
        tableBean.setLogicalTableId((Integer) map.get("logical_table_id"));
        tableBean.setWosStatus((String) map.get("wos_status"));
        tableBean.setIngestRefcnt((Integer) map.get("ingest_refcnt"));
        return tableBean;
    }

}
