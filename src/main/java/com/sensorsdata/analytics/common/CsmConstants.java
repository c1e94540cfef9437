/*
 * Collects shared constants: a datetime format, customer status property and event names, function
 * keywords, identifier field names, and format strings for building event and user attribute keys.
 */
package com.sensorsdata.analytics.common;

import org.apache.commons.lang3.time.FastDateFormat;

public class CsmConstants {

    /**
     * Private so the constant holder cannot be instantiated.
     */
    private CsmConstants() {
    }

    /**
     * Reuses the default datetime format; FastDateFormat instances can be shared across threads,
     * unlike SimpleDateFormat.
     */
    public static final FastDateFormat DATE_FORMAT = DateFormat.DEFAULT_DATETIME_FORMAT;

    public static final String LAST_WEEK_STATUS = "$last_week_customer_status";

    public static final String CURRENT_STATUS = "$customer_status";

    public static final String CUSTOMER_NEW_EVENT = "$CustomerNew";

    public static final String CUSTOMER_RENEW_EVENT = "$CustomerRenew";

    public static final String CUSTOMER_CHURN_EVENT = "$CustomerChurn";

    public static final String STATUS_FORMAT = "$StatusFormat";

    public static final String FUNCTION_COUNT = "count";

    public static final String FUNCTION_EQUAL = "equal";

    public static final String FUNCTION_NOT_EQUAL = "notequal";

    public static final String FUNCTION_GENERAL = "general";

    public static final String FUNCTION_IS_TRUE = "isTrue";

    public static final String FUNCTION_IS_SET = "isset";

    /**
     * The %s slot takes a property name, e.g. "city" yields "event.$Anything.city".
     */
    public static final String EVENT_ANYTHING_FORMAT = "event.$Anything.%s";

    public static final String EVENT_DISTINCT_ID = "$distinct_id";

    public static final String EVENT_USER_ID = "$user_id";

    public static final String USER_DISTINCT_ID = "$id";

    public static final String DISTINCT_ID = "distinct_id";

    /**
     * Same pattern for user attributes: "city" yields "user.city".
     */
    public static final String USER_ATTRIBUTE_FORMAT = "user.%s";

    public static final String CUSTOMER_ID_COLUMN = "customer_id";

}
