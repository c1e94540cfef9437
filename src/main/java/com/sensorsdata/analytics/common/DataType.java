/*
 * Maps property types to and from the integer codes kept in storage, and scales NUMBER values to
 * fixed-point longs. A static table built once at class load lets fromInt look up a code directly
 * by array index, while fromString goes by enum constant name.
 */
package com.sensorsdata.analytics.common;

/**
 * Property data types. The index is the value stored in the meta DB (data_type columns) and in
 * txn logs; valid types have an index above 0.
 */
public enum DataType {

    UNKNOWN(-1),

    NUMBER(1),

    STRING(2),

    LIST(3),

    DATE(4),

    DATETIME(5),

    BOOL(6);

    /**
     * NUMBER values are stored as long, scaled by this factor.
     */
    private static final int NUMBER_FACTOR = 1000;

    private int index;

    DataType(int index) {
        this.index = index;
    }

    private static DataType[] indexArray;

    static {
        // Slot 0 holds UNKNOWN, since its index -1 cannot index an array.
        indexArray = new DataType[7];
        for (DataType type : DataType.values()) {
            if (type.index == -1) {
                indexArray[0] = type;
            } else {
                indexArray[type.index] = type;
            }
        }
    }

    public static DataType fromString(String s) {
        try {
            // Case is ignored, so "number" gives NUMBER; a null or unknown name throws inside the
            // try and yields UNKNOWN.
            return DataType.valueOf(s.toUpperCase());
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    public static DataType fromInt(int i) {
        // Codes outside 1..6 all give UNKNOWN, including UNKNOWN's own -1 and 0, so the seven-slot
        // table is never read out of range.
        if (i < 1 || i > 6) return UNKNOWN;
        else return indexArray[i];
    }

    /**
     * 12.3456 gives 12346: the value times 1000, rounded.
     */
    public static long multiplyNumberFactor(double value) {
        return Math.round(value * NUMBER_FACTOR);
    }

    public int getIndex() {
        return index;
    }
}
