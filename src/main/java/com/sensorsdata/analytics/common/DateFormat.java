/*
 * Holds shared formatters for writing timestamps, and strict checkers that classify text as a date
 * or a datetime. The checkers parse the whole string and turn success into a boolean, and
 * getDateFieldType combines them to pick a DataType.
 */
package com.sensorsdata.analytics.common;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Shared, thread-safe date formats and checks for date / datetime strings. The formats use the
 * JVM default time zone at the time this class is loaded.
 */
public class DateFormat {

    /**
     * MySQL datetime text, e.g. "2020-01-02 03:04:05".
     */
    public static final FastDateFormat DEFAULT_DATETIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Datetime with milliseconds, e.g. "2020-01-02 03:04:05.678".
     */
    public static final FastDateFormat FULL_DATETIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Compact, sortable, second-precise stamp for job and directory names, e.g. "20200102030405".
     * It has no '-', since names built from it are split on '-'.
     */
    public static final FastDateFormat SHORT_DATETIME_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * STRICT resolving with the year pattern uuuu rejects impossible dates such as 2021-02-30, and
     * MM and dd need two digits each, so 2020-1-2 fails.
     */
    private static final DateTimeFormatter DATE_CHECKER =
            DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

    /**
     * Accepts the DEFAULT and the FULL datetime text; the date alone is not a datetime.
     */
    private static final DateTimeFormatter DATETIME_CHECKER =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss[.SSS]").withResolverStyle(ResolverStyle.STRICT);

    public static boolean checkDateField(String value) {
        return matches(DATE_CHECKER, value);
    }

    public static boolean checkDateTimeField(String value) {
        return matches(DATETIME_CHECKER, value);
    }

    /**
     * DATETIME or DATE for matching text (datetime tried first), null when it is neither.
     */
    public static DataType getDateFieldType(String value) {
        // The two checks never both pass, because each parse must consume the entire text:
        // "2020-01-02" fails here, passes the date check and gives DATE.
        if (checkDateTimeField(value)) {
            return DataType.DATETIME;
        } else if (checkDateField(value)) {
            return DataType.DATE;
        }
        return null;
    }

    private static boolean matches(DateTimeFormatter formatter, String value) {
        // Null is answered false up front rather than handed to parse.
        if (value == null) {
            return false;
        }
        try {
            // Any parse failure, including leftover characters after a valid prefix, surfaces as
            // DateTimeParseException and becomes false.
            formatter.parse(value);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
