/*
 * Turns an Impala DESCRIBE result into a Parquet message schema named after the table. The result
 * arrives as a list of rows, each row keyed by column attribute. The public entry reads the "name"
 * and "type" keys and drops the day and event_bucket columns. Each remaining row becomes an
 * optional primitive field through a Hive-type lookup, and an INT64 _offset field is appended when
 * the table has none. Any bad row or unsupported type makes the whole result null, never a partial
 * schema.
 */
package com.sensorsdata.analytics.batchloader.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Types;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据 Impala 表描述结果生成 Parquet schema 的工具类
 */
public class SchemaDescParser {

    private static final Logger logger = LoggerFactory.getLogger(SchemaDescParser.class);

    /**
     * 私有构造函数，工具类不需要创建实例
     */
    private SchemaDescParser() throws IllegalAccessException {
        // Throwing here makes even reflective instantiation fail, not just ordinary calls.
        throw new IllegalAccessException("Utils Class");
    }

    /**
     * Returns null, after logging, on null input, a null row or name, a missing or unsupported
     * type, or when no data column remains.
     */
    public static MessageType getParquetSchemaFromImpalaDescResult(String tableName,
                                                                   List<Map<String, Object>> tableDescribe) {
        return buildMessageType("name", "type", tableName, tableDescribe, true);
    }

    private static MessageType buildMessageType(String nameKey, String typeKey,
                                                String tableName, List<Map<String, Object>> tableDescribe,
                                                boolean skipPartitionColumns) {
        if (null == tableDescribe || tableName == null) {
            logger.warn("invalid parameter, tableName={}, tableDescribe={}", tableName, tableDescribe);
            return null;
        }
        Types.MessageTypeBuilder builder = Types.buildMessage();
        //TreeSet has sort function
        Set<String> columnNameSet = new TreeSet<>();
        for (Map<String, Object> columnInfo : tableDescribe) {
            if (null == columnInfo) {
                logger.warn("got null columnInfo={}", columnInfo);
                return null;
            }

            String columnName = (String) columnInfo.get(nameKey);
            // A null name aborts the whole build, while an empty name marks the blank trailer row
            // and stops reading, so any rows after it are ignored.
            if (null == columnName) {
                logger.warn("got null {}, columnInfo={}", nameKey, columnInfo);
                return null;
            } else if (columnName.equals("")){
                // 到达结尾（“”，“”，“”）
                break;
            }
            // Rows whose name starts with # are skipped before their type is read, so they need no
            // type entry.
            if (columnName.startsWith("#")) {
                continue;
            }
            Object columnTypeObj = columnInfo.get(typeKey);
            if (null == columnTypeObj) {
                logger.warn("got null {} of column, columnInfo={}", typeKey, columnInfo);
                return null;
            }
            String columnType = (String) columnTypeObj;

            PrimitiveTypeName primitiveTypeName = toPrimitiveTypeName(columnType);
            if (null == primitiveTypeName) {
                logger.warn("Unsupported hive table column type, columnInfo={}", columnInfo);
                return null;
            }

            //skip day and event_bucket columns
            if (skipPartitionColumns && ("day".equals(columnName) || "event_bucket".equals(columnName))) {
                continue;
            }

            // Partition columns are dropped only after their type passed the lookup, so an
            // unsupported type on day still fails the build. Example: rows (id, int), (name,
            // varchar(20)), (day, string) give optional INT32 id and BINARY name, then _offset.
            builder.optional(primitiveTypeName).named(columnName);
            columnNameSet.add(columnName);
        }
        // Reached when every row was skipped or the trailer row came first; the logged number is
        // the raw row count, not the kept columns.
        if (columnNameSet.isEmpty()) {
            logger.error("parquet columns set is empty: {}", tableDescribe.size());
            return null;
        }
        String offsetColumnName = "_offset";
        // 这里看一下parquet文件中是否有offset，没有就补上
        if (!columnNameSet.contains(offsetColumnName)) {
            // Appended last, with the INT64 type that a bigint column also gets.
            builder.optional(toPrimitiveTypeName("bigint")).named(offsetColumnName);
        }
        return builder.named(tableName);
    }

    /**
     * Lower-cases first, so INT and int match; varchar and char carry a length, as in varchar(20),
     * so they are matched by prefix. Anything else, such as decimal(10,2), returns null, which the
     * caller treats as an unsupported column.
     */
    private static PrimitiveTypeName toPrimitiveTypeName(String hiveTypeName) {
        String type = hiveTypeName.toLowerCase();
        PrimitiveTypeName ret;
        switch (type) {
            case "string":
                ret = PrimitiveTypeName.BINARY;
                break;
            case "int":
                ret = PrimitiveTypeName.INT32;
                break;
            case "bigint":
                ret = PrimitiveTypeName.INT64;
                break;
            case "float":
                ret = PrimitiveTypeName.FLOAT;
                break;
            case "double":
                ret = PrimitiveTypeName.DOUBLE;
                break;
            case "boolean":
                ret = PrimitiveTypeName.BOOLEAN;
                break;
            case "timestamp":
                ret = PrimitiveTypeName.INT96;
                break;
            // smallint and tinyint widen to INT32, because Parquet has no narrower physical
            // integer type.
            case "smallint":
                ret = PrimitiveTypeName.INT32;
                break;
            case "tinyint":
                ret = PrimitiveTypeName.INT32;
                break;
            default:
                if (type.startsWith("varchar") || type.startsWith("char")) {
                    ret = PrimitiveTypeName.BINARY;
                } else {
                    logger.debug("Unsupported type: {}", hiveTypeName);
                    ret = null;
                }
        }
        return ret;
    }


}
