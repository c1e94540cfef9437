/*
 * Converts a Timestamp to a NanoTime and back through its wall-clock LocalDateTime, so the stored
 * day and time are the local calendar's, not UTC's.
 */
package com.sensorsdata.analytics.batchloader.parquet.timestamp;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Converts between java.sql.Timestamp and {@link NanoTime}. The local calendar keeps the wall-clock
 * date and time of the default time zone, so a reader in the same zone gets the same wall clock
 * back.
 */
public class NanoTimeUtils {

    private NanoTimeUtils() {
    }

    public static NanoTime getNanoTimeUsingLocalCalendar(Timestamp ts) {
        LocalDateTime local = ts.toLocalDateTime();
        // toEpochDay counts days from 1970-01-01, so adding the epoch's Julian day number gives
        // the Julian day. toNanoOfDay keeps the Timestamp's full nanosecond precision.
        int julianDay = (int) (local.toLocalDate().toEpochDay() + NanoTime.JULIAN_DAY_OF_EPOCH);
        return new NanoTime(julianDay, local.toLocalTime().toNanoOfDay());
    }

    /**
     * With skipConversion the stored day and time are read as local wall-clock time; without it
     * they are read as UTC.
     */
    public static Timestamp getTimestamp(NanoTime nt, boolean skipConversion) {
        // Rebuilds the wall clock from the day offset plus the nanoseconds. The two branches
        // differ only in the zone used to turn that wall clock into an instant.
        LocalDateTime dateTime = LocalDate.ofEpochDay(nt.getJulianDay() - NanoTime.JULIAN_DAY_OF_EPOCH)
                .atStartOfDay().plusNanos(nt.getTimeOfDayNanos());
        if (skipConversion) {
            return Timestamp.valueOf(dateTime);
        }
        return Timestamp.from(dateTime.toInstant(ZoneOffset.UTC));
    }
}
