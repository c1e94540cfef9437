/*
 * Infers a DataType from a Java value and converts a stored value from one DataType to another.
 * judgeDataType classifies by runtime class. tryToConvertDataType returns early for null or for
 * unchanged types, then dispatches on the old type to one converter per source type. Each
 * converter first checks that the value has the class it expects: a String or Parquet Binary for
 * STRING, a Number, a Boolean, a String for dates, and a String[] for lists. Each converter
 * returns null for a mismatched class or for a target it does not handle, so null is the single
 * signal for no conversion. The class holds no state.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.serde.ListSerde;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.parquet.io.api.Binary;

public class DataTypeJudge {

    /**
     * Strings become DATETIME only when a non-null name set contains the name. Integer, Long,
     * Float and Double are NUMBER; other numeric classes such as Short or BigDecimal fall to
     * UNKNOWN. A null data value also gives UNKNOWN.
     */
    public static DataType judgeDataType(String name, Object data, Set<String> dateTimeNameList) {
        if (data instanceof String) {
            if (dateTimeNameList != null) {
                return dateTimeNameList.contains(name) ? DataType.DATETIME : DataType.STRING;
            }
            return DataType.STRING;
        } else if ((data instanceof Long) || (data instanceof Integer) || (data instanceof Float) || (data instanceof Double)) {
            return DataType.NUMBER;
        } else if (data instanceof Boolean) {
            return DataType.BOOL;
        } else if (data instanceof List || data instanceof String[]) {
            return DataType.LIST;
        } else {
            return DataType.UNKNOWN;
        }
    }

    /**
     * A null value returns null before any type check. When both types are equal the value is
     * returned as is, even if its class would fail the converter's check. Source types without a
     * case, such as UNKNOWN, give null.
     */
    public static Object tryToConvertDataType(Object historyData, DataType oldDataType, DataType newDataType) {

        if (historyData == null) {
            return null;
        }

        if (oldDataType == newDataType) {
            return historyData;

        }
        switch (oldDataType) {
            case STRING:
                return convertFromString(historyData, newDataType);
            case NUMBER:
                return convertFromNumber(historyData, newDataType);
            case BOOL:
                return convertFromBoolean(historyData, newDataType);
            case DATE:
            case DATETIME:
                return convertFromDateTime(historyData, newDataType);
            case LIST:
                return convertFromList(historyData, newDataType);
            default:
                return null;
        }
    }


    /**
     * A STRING source value may arrive as a Java String or as a Parquet Binary, which is decoded
     * as UTF-8. Any other class gives null.
     */
    private static Object convertFromString(Object historyData, DataType newDataType) {
        String value;
        if (historyData instanceof String) {
            value = (String) historyData;
        } else if (historyData instanceof Binary) {
            value = ((Binary) historyData).toStringUsingUTF8();
        } else {
            return null;
        }
        switch (newDataType) {
            case STRING:
                return value;
            case NUMBER:
                try {
                    // NUMBER always comes back as a Double; for example "42" gives 42.0, while
                    // "abc" gives null.
                    return Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    return null;
                }
            case BOOL:
                // Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" become
                // false rather than null.
                return Boolean.parseBoolean(value);
            case DATETIME:
            case DATE:
                // A string is kept for a date target only if DateFormat.checkDateTimeField accepts
                // it; otherwise the result is null.
                return DateFormat.checkDateTimeField(value) ? value : null;
            case LIST:
                return ListSerde.deserialize(value);
            default:
                return null;
        }
    }

    /**
     * 数值按秒级（10 位）或毫秒级（13 位）时间戳转换为日期时间字符串，其余返回 null
     */
    private static Object convertFromNumber(Object historyData, DataType newDataType) {
        if (historyData instanceof Number) {
            Number numberValue = (Number) historyData;
            switch (newDataType) {
                case STRING:
                    return String.valueOf(numberValue);
                case NUMBER:
                    return numberValue;
                case BOOL:
                    // longValue() truncates first, so 0.5 becomes 0 and gives false, while -1
                    // gives true.
                    return numberValue.longValue() != 0;
                case DATETIME:
                case DATE:
                    long timeStamp = numberValue.longValue();
                    // Both bounds are exclusive. For example, 1600000000 lies between 10^9 and
                    // 10^10, so it is treated as seconds and becomes 1600000000000. That value
                    // lies between 10^12 and 10^13 and is formatted. A small number such as 123
                    // passes neither test and gives null.
                    if (timeStamp > 1000000000 && timeStamp < 10000000000L) {
                        timeStamp = timeStamp * 1000;
                    }
                    if (timeStamp < 10000000000000L && timeStamp > 1000000000000L) {
                        return DateFormat.FULL_DATETIME_FORMAT.format(new Date(timeStamp));
                    }
                    return null;
                default:
                    return null;
            }
        }
        return null;
    }

    private static Object convertFromBoolean(Object historyData, DataType newDataType) {
        if (historyData instanceof Boolean) {
            boolean value = (boolean) historyData;
            switch (newDataType) {
                case STRING:
                    return String.valueOf(value);
                case NUMBER:
                    // NUMBER yields an Integer, 1 or 0. Date and list targets fall to default and
                    // give null.
                    return value ? 1 : 0;
                case BOOL:
                    return value;
                default:
                    return null;
            }
        }
        return null;
    }


    private static Object convertFromDateTime(Object historyData, DataType newDataType) {
        // Date values are expected as strings; a java.util.Date or a number stored under a DATE or
        // DATETIME type gives null.
        if (historyData instanceof String) {
            String value = (String) historyData;
            switch (newDataType) {
                case STRING:
                    return value;
                case NUMBER:
                    Date date = DateTimeUtil.tryParse(value);
                    // The result is epoch milliseconds as a Long, or null when
                    // DateTimeUtil.tryParse returns null.
                    return date == null ? null : date.getTime();
                case BOOL:
                    return Boolean.parseBoolean(value);
                case DATETIME:
                case DATE:
                    return value;
                default:
                    return null;
            }
        }
        return null;
    }

    private static Object convertFromList(Object historyData, DataType newDataType) {
        // Only String[] is converted. A java.util.List, although judgeDataType classifies it as
        // LIST, gives null here.
        if (historyData instanceof String[]) {
            String[] value = (String[]) historyData;
            switch (newDataType) {
                case STRING:
                    return ListSerde.serialize(value);
                case NUMBER:
                case BOOL:
                case DATETIME:
                case DATE:
                    return null;
                case LIST:
                    return value;
                default:
                    return null;
            }
        }
        return null;
    }

}
