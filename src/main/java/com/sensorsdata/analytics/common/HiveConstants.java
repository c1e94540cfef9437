package com.sensorsdata.analytics.common;

/**
 * The values are control characters U+0001 to U+0004, not the digits '1' to '4'.
 */
public class HiveConstants {
    // row will to split to several cols.
    public static final char HIVE_ROW_DELIMITER = 1;
    public static final char HIVE_COLLECTION_ITEM_DELIMITER = 2;
    public static final char HIVE_MAP_KEY_DELIMITER = 3;
    public static final char HIVE_SUB_COLLECTION_ITEM_DELIMITER = 4;
}
