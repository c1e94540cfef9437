/*
 * Converts between microsecond timestamps and UTC text written as yyyy-MM-dd'T'HH:mm:ss followed
 * by a six-digit fraction and Z. Each thread gets its own SimpleDateFormat because that class
 * keeps mutable state while it formats and parses.
 */
package com.sensorsdata.analytics.common.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StringUtil 工具类
 * 提供将 timestamp 与毫秒数为单位的字符串之间互换得功能的工具类
 *
 */
public class StringUtil {

    private static final Logger logger = LoggerFactory.getLogger(StringUtil.class);

    private StringUtil() {
    }

    private static final ThreadLocal<DateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    });

    /**
     * 将 timestamp 转换为基于毫秒的字符串
     *
     * @param timeStamp - 微秒级的时间戳
     * @return 基于毫秒的时间戳, 而非微秒
     */
    public static String timestampToString(long timeStamp) {
        long milliSeconds = timeStamp / 1000;
        // Example: 1500000 µs gives 1500 ms, which formats as 1970-01-01T00:00:01, and gives
        // 500000 here, so the result is 1970-01-01T00:00:01.500000Z.
        long microSeconds = timeStamp % 1000000;

        StringBuffer buf = new StringBuffer();
        // format 以毫秒计时
        DATE_FORMAT.get().format(new Date(milliSeconds), buf, new FieldPosition(0));

        // 将微秒单独拼在 format 的结果后
        buf.append(String.format(".%06dZ", microSeconds));

        return buf.toString();
    }

    /**
     * 将 字符串形式 毫秒 转换为 timestamp 格式
     *
     * @param dateString - 基于毫秒的时间戳表示字符串
     * @return 微秒级时间戳
     */
    public static long stringToTimestamp(String dateString) {
        Date date;
        try {
            // DateFormat.parse reads only the leading date and time, so a fraction such as
            // .500000Z is ignored and the result is whole seconds: the example above parses back
            // to 1000000.
            date = DATE_FORMAT.get().parse(dateString);
        } catch (ParseException e) {
            logger.error("DateFormat parse dateString failed. [dateString = {}]", dateString);
            // A failed parse is logged and reported as -1 instead of being thrown.
            return -1;
        }

        // 转换为微秒
        return date.getTime() * 1000;
    }
}
