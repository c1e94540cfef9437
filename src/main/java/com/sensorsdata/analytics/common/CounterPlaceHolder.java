/*
 * Holds fixed placeholder strings: a default library name and brace-wrapped tags for the profile,
 * item, invalid and unknown-event log types.
 */
package com.sensorsdata.analytics.common;

public class CounterPlaceHolder {

    public static final String UNKNOWN_LIB = "Unknown";

    public static final String PROFILE_LOG_TYPE = "{PROFILE}";

    public static final String ITEM_LOG_TYPE = "{ITEM}";

    public static final String INVALID_LOG_TYPE = "{INVALID}";

    public static final String UNKNOWN_EVENT_LOG_TYPE = "{UNKNOWN_EVENT}";
}
