/*
 * Holds an INT96 timestamp as a Julian day plus nanoseconds of the day. It converts that value to
 * and from the 12-byte Parquet form, and to and from one microsecond count for a long column.
 * fromBinary and toBinary use the same byte layout, and toLong and fromLong undo each other down
 * to whole microseconds.
 */
package com.sensorsdata.analytics.batchloader.parquet.timestamp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.parquet.io.api.Binary;

/**
 * A point in time as Parquet INT96 stores it: the Julian day number and the nanoseconds since the
 * start of that day. The 12 bytes are little-endian, nanoseconds first, then the day.
 */
public class NanoTime {

    /**
     * Julian day number of 1970-01-01.
     */
    static final int JULIAN_DAY_OF_EPOCH = 2440588;

    /**
     * That is 86,400,000,000 microseconds. The L suffix keeps the product in long arithmetic,
     * which an int would overflow.
     */
    private static final long MICROS_PER_DAY = 86400L * 1000 * 1000;

    private final int julianDay;
    private final long timeOfDayNanos;

    public NanoTime(int julianDay, long timeOfDayNanos) {
        this.julianDay = julianDay;
        this.timeOfDayNanos = timeOfDayNanos;
    }

    public int getJulianDay() {
        return julianDay;
    }

    public long getTimeOfDayNanos() {
        return timeOfDayNanos;
    }

    public static NanoTime fromBinary(Binary bytes) {
        // getLong reads bytes 0 to 7 as the nanoseconds and getInt reads bytes 8 to 11 as the day,
        // both little-endian, so the Binary must hold at least 12 bytes.
        ByteBuffer buffer = bytes.toByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        long timeOfDayNanos = buffer.getLong();
        int julianDay = buffer.getInt();
        return new NanoTime(julianDay, timeOfDayNanos);
    }

    public Binary toBinary() {
        // Writes the same layout fromBinary reads, so the day and nanoseconds survive a round trip
        // unchanged.
        ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(timeOfDayNanos);
        buffer.putInt(julianDay);
        return Binary.fromConstantByteArray(buffer.array());
    }

    /**
     * The same day and time of day as microseconds since 1970-01-01 00:00, the form the Kudu time
     * column holds. The day and time are taken as they are, with no time zone applied.
     */
    public long toLong() {
        // The int day difference is widened to long by the multiplication. Day 2440589 at
        // 3,600,000,000,000 nanos (one hour) gives 86,400,000,000 + 3,600,000,000 =
        // 90,000,000,000. Nanoseconds below a whole microsecond are dropped by the division.
        return (julianDay - JULIAN_DAY_OF_EPOCH) * MICROS_PER_DAY + timeOfDayNanos / 1000;
    }

    /**
     * Inverse of {@link #toLong()}.
     */
    public static NanoTime fromLong(long micros) {
        // floorDiv and floorMod keep the time of day within [0, MICROS_PER_DAY) for times before
        // 1970. For example, -1 gives day -1, which is Julian day 2440587, at 86,399,999,999
        // micros, times 1000 as nanos.
        long days = Math.floorDiv(micros, MICROS_PER_DAY);
        long microsOfDay = Math.floorMod(micros, MICROS_PER_DAY);
        return new NanoTime((int) (days + JULIAN_DAY_OF_EPOCH), microsOfDay * 1000);
    }

    @Override
    public String toString() {
        return "NanoTime{julianDay=" + julianDay + ", timeOfDayNanos=" + timeOfDayNanos + "}";
    }
}
