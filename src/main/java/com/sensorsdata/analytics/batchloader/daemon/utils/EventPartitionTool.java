/*
 * Parses event partition directory paths into a numeric day and event bucket, and formats such
 * pairs as SQL partition specs.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventPartitionTool {
    private static final Logger log = LoggerFactory.getLogger(EventPartitionTool.class);

    /**
     * e.g. input /some/prefix/20210122/33 output pair(20210122, 33)
     * @param partitionDirPath 分区所在的目录路径
     * @return (day, event_bucket)，不是分区目录时返回 null
     */
    public static ImmutablePair<Integer, Integer> parse(String partitionDirPath) {
        // The trailing slash is removed and empty segments are dropped, so "/p/20210122/33/" gives
        // [p, 20210122, 33], and only the last two segments are read. A path with fewer than two
        // segments throws ArrayIndexOutOfBoundsException.
        String[] items = StringUtils.split(StringUtils.removeEnd(partitionDirPath, "/"), '/');
        String dayStr = items[items.length - 2];
        String eventBucketStr = items[items.length - 1];
        // isNumeric accepts digits only, so a segment such as "2021-01" or "" makes the result
        // null. A digit string beyond int range makes Integer.valueOf throw.
        if (StringUtils.isNumeric(dayStr) && StringUtils.isNumeric(eventBucketStr)) {
            Integer day = Integer.valueOf(dayStr);
            Integer eventBucket = Integer.valueOf(eventBucketStr);
            return new ImmutablePair<>(day, eventBucket);
        }
        log.warn("not a partition directory path, path={}", partitionDirPath);
        return null;
    }

    /**
     * e.g. /scene/project/event/event_work/login/20210122 output partition(20210122)
     * @param partitionDirPath 分区所在的目录路径
     * @return day，不是分区目录时返回 null
     */
    public static Integer parseDayDir(String partitionDirPath) {
        String[] items = StringUtils.split(StringUtils.removeEnd(partitionDirPath, "/"), '/');
        // Only the last segment is read, so "/x/login/20210122" gives 20210122.
        String dayStr = items[items.length - 1];
        if (StringUtils.isNumeric(dayStr)) {
            return Integer.valueOf(dayStr);
        }
        log.warn("not a partition directory path, path={}", partitionDirPath);
        return null;
    }

    /**
     * e.g. input partition: pair(20210122, 33) output (day=20210122, event_bucket=33)
     * @param partition partition
     * @return sql规格表达式
     */
    public static String genSqlSpec(ImmutablePair<Integer, Integer> partition) {
        // Same text as the next method but wrapped in parentheses, e.g. "(day=20210122,
        // event_bucket=33)".
        return String.format("(day=%d, event_bucket=%d)", partition.getLeft(), partition.getRight());
    }

    public static String genSqlSpecNoBrackets(ImmutablePair<Integer, Integer> partition) {
        return String.format("day=%d, event_bucket=%d", partition.getLeft(), partition.getRight());
    }
}
