/*
 * Column names shared across the loader, held as constants in a class that cannot be instantiated.
 */
package com.sensorsdata.analytics.batchloader.constants;

public class FieldNames {
    public static final String ID = "id";
    public static final String FIRST_ID = "first_id";
    public static final String SECOND_ID = "second_id";
    public static final String EVENT_ID = "event_id";
    public static final String DISTINCT_ID = "distinct_id";
    public static final String TIME = "time";
    public static final String UNDERSCORE_OFFSET = "_offset";
    public static final String USER_ID = "user_id";

    /**
     * Private so the holder is never instantiated.
     */
    private FieldNames() {
    }

}
