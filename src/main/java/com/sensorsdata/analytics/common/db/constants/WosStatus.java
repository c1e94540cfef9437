/*
 * Five uppercase status names, kept as public string constants with no instances or behaviour of
 * their own.
 */
package com.sensorsdata.analytics.common.db.constants;

public class   WosStatus {
    public static final String FRESH = "FRESH";
    public static final String INGESTING = "INGESTING";
    public static final String FULL = "FULL";
    public static final String STAGING = "STAGING";
    public static final String MOVEDOUT = "MOVEDOUT";
}
