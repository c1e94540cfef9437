/*
 * Maps a value to the matching RecordConsumer add call for its column's physical type. Writers
 * pick a shared setter either directly for fixed columns or through sensorsTypeToParquetSetter for
 * property types. Each setter casts the incoming Object to the one type it expects.
 */
package com.sensorsdata.analytics.batchloader.parquet.write;

import com.sensorsdata.analytics.batchloader.parquet.timestamp.NanoTime;
import com.sensorsdata.analytics.common.DataType;

import java.util.EnumMap;
import java.util.Map;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;

/**
 * Writes one value into the current field through the RecordConsumer, in the Parquet primitive type
 * of the column. The shared instances hold no state.
 */
public abstract class FieldSetter {
    /**
     * Stateless singletons, so one instance can serve every writer and thread.
     */
    public static final FieldSetter INT32_SETTER = new Int32Setter();
    public static final FieldSetter INT64_SETTER = new Int64Setter();
    public static final FieldSetter BOOL_SETTER = new BoolSetter();
    public static final FieldSetter STRING_SETTER = new StringSetter();
    public static final FieldSetter NANO_TIME_SETTER = new NanoTimeSetter();

    /**
     * Setter per property type, for values already converted by calcParquetSetterInput. STRING and
     * LIST columns are binary; NUMBER, BOOL, DATE and DATETIME columns are int64. UNKNOWN has none.
     */
    public static final Map<DataType, FieldSetter> sensorsTypeToParquetSetter;

    static {
        // Types not put here, UNKNOWN among them, give null from get, so a caller must check
        // before calling set.
        sensorsTypeToParquetSetter = new EnumMap<>(DataType.class);
        sensorsTypeToParquetSetter.put(DataType.STRING, STRING_SETTER);
        sensorsTypeToParquetSetter.put(DataType.LIST, STRING_SETTER);
        sensorsTypeToParquetSetter.put(DataType.NUMBER, INT64_SETTER);
        sensorsTypeToParquetSetter.put(DataType.DATE, INT64_SETTER);
        sensorsTypeToParquetSetter.put(DataType.DATETIME, INT64_SETTER);
        sensorsTypeToParquetSetter.put(DataType.BOOL, BOOL_SETTER);
    }

    /**
     * The value must already have the Java type the setter casts to. Another type throws
     * ClassCastException, and a null throws NullPointerException in the Int32, Int64 and Bool
     * setters.
     */
    public abstract void set(RecordConsumer consumer, Object value);

    private static class Int32Setter extends FieldSetter {
        @Override
        public void set(RecordConsumer consumer, Object value) {
            // Any Number is accepted and intValue truncates: a Long 4294967297 becomes 1.
            consumer.addInteger(((Number) value).intValue());
        }
    }

    private static class Int64Setter extends FieldSetter {
        @Override
        public void set(RecordConsumer consumer, Object value) {
            // A floating-point Number loses its fraction here, so 12.7 is written as 12.
            consumer.addLong(((Number) value).longValue());
        }
    }

    /**
     * Booleans are stored in int64 columns as 1 or 0.
     */
    private static class BoolSetter extends FieldSetter {
        @Override
        public void set(RecordConsumer consumer, Object value) {
            // Unboxing the cast Boolean means a non-Boolean value throws ClassCastException rather
            // than being read as a flag.
            consumer.addLong((Boolean) value ? 1L : 0L);
        }
    }

    private static class StringSetter extends FieldSetter {
        @Override
        public void set(RecordConsumer consumer, Object value) {
            // Binary.fromString stores the string's UTF-8 bytes.
            consumer.addBinary(Binary.fromString((String) value));
        }
    }

    /**
     * Writes a NanoTime into an int96 column.
     */
    private static class NanoTimeSetter extends FieldSetter {
        @Override
        public void set(RecordConsumer consumer, Object value) {
            // toBinary gives the 12-byte little-endian day-and-nanos form an INT96 column holds.
            consumer.addBinary(((NanoTime) value).toBinary());
        }
    }
}
