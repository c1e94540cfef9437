/*
 * Chooses the Impala SQL expression that converts a loaded column of one DataType into the column
 * type of a target property. CAST_MAP is filled once in the static block with one caster per
 * registered (source, target) pair, and getCaster looks the pair up; each caster's getSqlPart
 * turns a PropertyColumnBean into an expression over the column name with the "f_" prefix. Several
 * casters scale by 1000: numbers and datetimes are multiplied or divided by 1000 when crossing
 * types, so numeric and time values are held as thousandths and milliseconds. The config used by
 * Str2Num is read once from LoaderDaemon.instance when the class loads.
 */
package com.sensorsdata.analytics.batchloader.daemon.sql;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 把kudu中的字段类型，转换成update_property_tmp表中的字段类型
 */
public class LoadedTypeCaster {
    /**
     * Keyed by (source type, target type); populated only in the static block and read by
     * getCaster.
     */
    private static final Map<Pair<DataType, DataType>, DefaultTypeCaster> CAST_MAP = new HashMap<>();

    /**
     * Captured once during class initialization; if LoaderDaemon.instance is still null at that
     * moment a default BatchLoaderConfigInfo is used for the rest of the run.
     */
    private static BatchLoaderConfigInfo batchLoaderConfigInfo;

    private static void registerCaster(DataType key, DataType propType, DefaultTypeCaster caster) {
        CAST_MAP.put(new ImmutablePair<>(key, propType), caster);
    }

    private LoadedTypeCaster() {
    }

    private static final DefaultTypeCaster DEFAULT = new DefaultTypeCaster();
    private static final ToNull TO_NULL = new ToNull();

    static {
        // register caster
        registerCaster(DataType.NUMBER, DataType.NUMBER, DEFAULT);
        // Same-type pairs use DEFAULT, which passes the prefixed column through unchanged;
        // conversions that have no meaningful result (for example BOOL to DATETIME or LIST to
        // NUMBER) map to TO_NULL; each List target reuses the matching String conversion through
        // subclassing.
        registerCaster(DataType.STRING, DataType.STRING, DEFAULT);
        registerCaster(DataType.BOOL, DataType.BOOL, DEFAULT);
        registerCaster(DataType.DATETIME, DataType.DATETIME, DEFAULT);
        registerCaster(DataType.LIST, DataType.LIST, DEFAULT);
        registerCaster(DataType.NUMBER, DataType.STRING, new Num2Str());
        registerCaster(DataType.NUMBER, DataType.BOOL, new Num2Bool());
        registerCaster(DataType.NUMBER, DataType.DATETIME, new Num2Datetime());
        registerCaster(DataType.NUMBER, DataType.LIST, new Num2List());
        registerCaster(DataType.BOOL, DataType.NUMBER, new Bool2Num());
        registerCaster(DataType.BOOL, DataType.STRING, new Bool2Str());
        registerCaster(DataType.BOOL, DataType.DATETIME, TO_NULL);
        registerCaster(DataType.BOOL, DataType.LIST, new Bool2List());
        registerCaster(DataType.STRING, DataType.NUMBER, new Str2Num());
        registerCaster(DataType.STRING, DataType.BOOL, new Str2Bool());
        registerCaster(DataType.STRING, DataType.DATETIME, new Str2Datetime());
        registerCaster(DataType.STRING, DataType.LIST, DEFAULT);
        registerCaster(DataType.DATETIME, DataType.NUMBER, new Datetime2Num());
        registerCaster(DataType.DATETIME, DataType.STRING, new Datetime2Str());
        registerCaster(DataType.DATETIME, DataType.BOOL, new Datetime2Bool());
        registerCaster(DataType.DATETIME, DataType.LIST, new Datetime2List());
        registerCaster(DataType.LIST, DataType.NUMBER, TO_NULL);
        registerCaster(DataType.LIST, DataType.STRING, DEFAULT);
        registerCaster(DataType.LIST, DataType.BOOL, TO_NULL);
        registerCaster(DataType.LIST, DataType.DATETIME, TO_NULL);

        if (null != LoaderDaemon.instance) {
            batchLoaderConfigInfo = LoaderDaemon.instance.getBatchLoaderConfigInfo();
        } else {
            batchLoaderConfigInfo = new BatchLoaderConfigInfo();
        }
    }

    /**
     * Builds a fresh pair for lookup, relying on ImmutablePair equality; a pair that was never
     * registered returns null, so callers must handle a missing caster.
     */
    public static DefaultTypeCaster getCaster(DataType from, DataType to) {
        Pair<DataType, DataType> pair = new ImmutablePair<>(from, to);
        return CAST_MAP.get(pair);
    }

    private static final String FIXED_PREFIX = "f_";

    /**
     * 不同类型字段的转换逻辑
     */

    public static class DefaultTypeCaster {
        /**
         * Base behaviour for every caster: for a column named age the expression is f_age.
         */
        public String getSqlPart(PropertyColumnBean propCol) {
            return FIXED_PREFIX + propCol.getColumnName();
        }
    }

    public static class ToNull extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            return "NULL";
        }
    }

    public static class Num2Bool extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            // Casting to BOOLEAN then BIGINT yields 0 for zero and 1 for any other number.
            return String.format("CAST(CAST(%s AS BOOLEAN) AS BIGINT)", (FIXED_PREFIX + propCol.getColumnName()));
        }
    }

    public static class Num2Str extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            // Divides by 1000 before turning the value into text, so a stored 1500 becomes the
            // string of 1500 / 1000.
            return String.format("CAST(%s / 1000 AS STRING)", (FIXED_PREFIX + propCol.getColumnName()));
        }
    }

    public static class Num2Datetime extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            // Converts the stored value by dividing by 1000 and truncating to BIGINT, for example
            // 1700000 becomes 1700.
            return String.format("CAST( (CAST(%s AS BIGINT) / 1000) AS BIGINT)", (FIXED_PREFIX + propCol.getColumnName()));
        }
    }

    public static class Num2List extends Num2Str {
    }

    public static class Bool2Num extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            // Maps false and true to 0 and 1000, matching the thousandths scale used for numbers.
            return String.format("(CAST(%s AS BIGINT) * 1000)", (FIXED_PREFIX + propCol.getColumnName()));
        }
    }

    public static class Bool2Str extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            return String.format("CAST(%s AS STRING)", (FIXED_PREFIX + propCol.getColumnName()));
        }
    }

    public static class Bool2List extends Bool2Str {
    }

    public static class Str2Num extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            String castType = "BIGINT";
            // The flag is checked on every call, so the chosen cast follows the config object
            // captured at class load. With DOUBLE, a string 1.5 becomes 1.5 * 1000 = 1500 before
            // the final BIGINT cast.
            if (batchLoaderConfigInfo.getPropertyFieldCastToDouble()) {
                // 当用户开启这个选项时，对于string类型的数值字段，会先cast成double，再cast成bigint
                castType = "DOUBLE";
            }
            return String
                    .format("(CAST(CAST(%s AS %s) * 1000 AS BIGINT))", FIXED_PREFIX + propCol.getColumnName(), castType);
        }
    }

    /**
     * Gives 1 for any non-null value and NULL for NULL; shared by string-to-bool and
     * datetime-to-bool.
     */
    public static class NotNullTo1 extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            return String.format("CAST((CASE WHEN %s IS NULL THEN NULL ELSE 1 END) AS BIGINT)",
                    (FIXED_PREFIX + propCol.getColumnName()));
        }
    }

    public static class Str2Bool extends NotNullTo1 {
    }

    public static class Str2Datetime extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            // Parses the string as a timestamp, takes its Unix seconds and multiplies by 1000 to
            // get milliseconds.
            return String.format("CAST((UNIX_TIMESTAMP(CAST(%s AS TIMESTAMP)) * 1000) AS BIGINT)",
                    (FIXED_PREFIX + propCol.getColumnName()));
        }
    }

    public static class Datetime2Num extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            // Multiplies the datetime value by 1000 and truncates to BIGINT; a value of 5 becomes
            // 5000.
            return String.format("CAST((%s * 1000) AS BIGINT)", (FIXED_PREFIX + propCol.getColumnName()));
        }
    }

    public static class Datetime2Bool extends NotNullTo1 {
    }

    public static class Datetime2Str extends DefaultTypeCaster {
        @Override
        public String getSqlPart(PropertyColumnBean propCol) {
            // Divides by 1000 so FROM_UNIXTIME receives seconds, treating the stored datetime as
            // milliseconds.
            return String.format("CAST(FROM_UNIXTIME(CAST(%s/1000 AS BIGINT)) AS STRING)",
                    (FIXED_PREFIX + propCol.getColumnName()));
        }
    }

    public static class Datetime2List extends Datetime2Str {
    }
}
