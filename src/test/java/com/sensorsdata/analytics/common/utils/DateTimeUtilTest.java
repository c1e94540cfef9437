/*
 * Checks DateTimeUtil conversions between millisecond timestamps, short and full date-time
 * strings, and day ids counted from 1970.
 */
package com.sensorsdata.analytics.common.utils;

import static org.junit.Assert.assertEquals;

import com.sensorsdata.analytics.common.DateFormat;

import org.joda.time.LocalDateTime;
import org.junit.Test;

public class DateTimeUtilTest {

    @Test
    public void shortAndFullStringsParseBackToTheirInstant() throws Exception {
        long ms = 1600000000123L;
        // Snapshot names start with the SHORT stamp and are split on '-', then parsed back.
        String shortStr = DateFormat.SHORT_DATETIME_FORMAT.format(ms);
        // The short form keeps no milliseconds, so 1600000000123 parses back as 1600000000000.
        assertEquals(1600000000000L, DateTimeUtil.shortDatetimeStringToMsTimestamp(shortStr));
        assertEquals(ms, DateTimeUtil.datetimeStringToMsTimestamp(DateTimeUtil.msTimestampToFullDatetimeString(ms)));
    }

    @Test
    public void dayIdsCountLocalDaysFrom1970() throws Exception {
        assertEquals(1L, DateTimeUtil.dateStringToDayId("1970-01-02"));
        // A local time one second before midnight must still give its own date's day id.
        assertEquals(DateTimeUtil.dateStringToDayId("2021-03-04"),
                DateTimeUtil.calcDayId(new LocalDateTime(2021, 3, 4, 23, 59, 59)));
    }
}
