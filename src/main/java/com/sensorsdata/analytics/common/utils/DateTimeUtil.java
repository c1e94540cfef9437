/*
 * Converts between date or datetime text, epoch milliseconds and integer day, week and month ids,
 * using FastDateFormat for text and Joda-Time for the id arithmetic. Every conversion reads the
 * default zone at call time, so changing it changes the results of all methods. The week id is
 * derived from the day id, and dateStringToDayId parses with FastDateFormat and then counts days
 * with Joda, so setDefaultTimeZone* sets both libraries' defaults together to keep them agreeing.
 */
package com.sensorsdata.analytics.common.utils;

import com.sensorsdata.analytics.common.DateFormat;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;

import java.text.ParseException;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.FastDateFormat;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Day / week / month ids and conversions between date strings and epoch milliseconds. Parsing and
 * formatting use the JVM default time zone current at the call, which setDefaultTimeZone* sets.
 */
public class DateTimeUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Day 0 is 1970-01-01; ids count calendar days of the local date.
     */
    private static final LocalDate DAY_ID_EPOCH = new LocalDate(1970, 1, 1);

    public static int calcDayId(LocalDateTime dateTime) {
        // Example: 1970-01-05T23:00 has local date 1970-01-05, giving day 4; dates before 1970
        // give negative ids.
        return Days.daysBetween(DAY_ID_EPOCH, dateTime.toLocalDate()).getDays();
    }

    /**
     * Weeks start on Monday; week 0 is the one holding 1970-01-01 (a Thursday, day id 0).
     */
    public static int calcWeekId(LocalDateTime dateTime) {
        // Adding 3 moves Monday 1969-12-29 (day -3) to 0. Example: day 4 (Monday 1970-01-05) gives
        // floorDiv(7, 7) = 1; day -4 (Sunday 1969-12-28) gives floorDiv(-1, 7) = -1, where plain /
        // would give 0.
        return Math.floorDiv(calcDayId(dateTime) + 3, 7);
    }

    /**
     * Month 0 is 1970-01.
     */
    public static int calcMonthId(LocalDateTime dateTime) {
        // Example: 1971-03 gives 1 * 12 + 3 - 1 = 14.
        return (dateTime.getYear() - 1970) * 12 + dateTime.getMonthOfYear() - 1;
    }

    public static long dateStringToDayId(String date) throws ParseException {
        // The text is parsed at midnight in the java.util default zone, then new LocalDateTime
        // reads that instant in Joda's default zone; if the two zones differed, the day could
        // shift.
        Date parsed = format(DATE_PATTERN).parse(date);
        return calcDayId(new LocalDateTime(parsed.getTime()));
    }

    public static long dateStringToMsTimestamp(String date) throws ParseException {
        return format(DATE_PATTERN).parse(date).getTime();
    }

    /**
     * Takes the FULL (with millis) or DEFAULT datetime text, or a date alone (its start of day).
     */
    public static long datetimeStringToMsTimestamp(String datetime) throws ParseException {
        Date parsed = tryParse(datetime);
        if (parsed == null) {
            // FastDateFormat reports no position for the failed tries, so the offset is 0.
            throw new ParseException("Unparseable datetime: \"" + datetime + "\"", 0);
        }
        return parsed.getTime();
    }

    public static long shortDatetimeStringToMsTimestamp(String shortDatetime) throws ParseException {
        return format(DateFormat.SHORT_DATETIME_FORMAT.getPattern()).parse(shortDatetime).getTime();
    }

    /**
     * Tries the FULL datetime, DEFAULT datetime and date formats in turn; null if none fits.
     */
    public static Date tryParse(String text) {
        if (text == null) {
            return null;
        }
        // Longest pattern first, so text with a time part is read with its time rather than by the
        // date-only pattern.
        String[] patterns = {DateFormat.FULL_DATETIME_FORMAT.getPattern(),
                DateFormat.DEFAULT_DATETIME_FORMAT.getPattern(), DATE_PATTERN};
        for (String pattern : patterns) {
            try {
                // The first pattern that parses wins; the exception is the only signal that a
                // pattern did not fit.
                return format(pattern).parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    public static String msTimestampToDateString(long msTimestamp) {
        return format(DATE_PATTERN).format(msTimestamp);
    }

    public static String msTimestampToFullDatetimeString(long msTimestamp) {
        return format(DateFormat.FULL_DATETIME_FORMAT.getPattern()).format(msTimestamp);
    }

    public static DateTime msTimestampToJodaDateTime(long msTimestamp) {
        return new DateTime(msTimestamp);
    }

    public static long javaDateToTimestampMs(Date date) {
        return date.getTime();
    }

    /**
     * to - from, truncated to the unit.
     */
    public static long getDateDiff(Date from, Date to, TimeUnit unit) {
        // Example: 1500 ms in TimeUnit.SECONDS gives 1; a negative span truncates toward zero, so
        // -1500 ms gives -1.
        return unit.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Shifts epoch milliseconds by the default zone's offset, giving the local wall-clock time
     * encoded as if it were UTC.
     */
    public static long utcToLocal(long msTimestamp) {
        // Uses the offset in force at that instant, so daylight saving is applied; in a UTC+8
        // zone, 0 becomes 28800000.
        return msTimestamp + TimeZone.getDefault().getOffset(msTimestamp);
    }

    public static void setDefaultTimeZone(GlobalConfigInfo globalConfigInfo) {
        setDefaultTimeZoneInMapReduce(globalConfigInfo.getDefaultTimeZoneId());
    }

    /**
     * Sets the default zone of both java.util and Joda. An unknown or null id throws.
     */
    public static void setDefaultTimeZoneInMapReduce(String timeZoneId) {
        // ZoneId.of throws on an unknown id, where TimeZone.getTimeZone(String) would fall back to
        // GMT.
        TimeZone timeZone = TimeZone.getTimeZone(ZoneId.of(timeZoneId));
        TimeZone.setDefault(timeZone);
        // Joda keeps its own default, separate from TimeZone's, so both are set here or day ids
        // and text would use different zones.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(timeZone));
    }

    private static FastDateFormat format(String pattern) {
        // FastDateFormat caches one instance per pattern and zone.
        return FastDateFormat.getInstance(pattern, TimeZone.getDefault());
    }
}
