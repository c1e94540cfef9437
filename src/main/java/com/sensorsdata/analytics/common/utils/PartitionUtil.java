/*
 * Converts a partition given as a day and an event bucket into a storage path and into
 * 'day=..,event_bucket=..' text, and parses that text back. It also picks the bucket for a record
 * from a long key, and can split the buckets into two ranges so that special records and others
 * never share one.
 */
package com.sensorsdata.analytics.common.utils;

import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionUtil {
    private static final Logger logger = LoggerFactory.getLogger(PartitionUtil.class);

    public static String getPathByPartition(String rootPath, int day, int bucket) {
        // For example, root '/data', day 20 and bucket 3 give '/data/20/3', joined with the
        // platform's separator.
        return Paths.get(rootPath, String.valueOf(day), String.valueOf(bucket)).toString();
    }

    public static String getStatementByPartition(int day, int bucket) {
        return String.format("day=%d,event_bucket=%d", day, bucket);
    }


    /**
     * parse day and bucket pair by this regex pattern
     *
     */
    public static ImmutablePair<Integer, Integer> getDayBucketPairByPartitionStatement(String partition) {
        // find() rather than matches(), so the pair may sit inside longer text. Digits too large
        // for an int make valueOf throw; that is logged and returns null, as a non-match does.
        String patternString = "day=(\\d+),event_bucket=(\\d+)";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(partition);
        try {
            if (!matcher.find()) {
                return null;
            } else {
                int day = Integer.valueOf(matcher.group(1));
                int bucket = Integer.valueOf(matcher.group(2));
                return ImmutablePair.of(day, bucket);
            }
        } catch (Exception e) {
            logger.warn("fail to parse partition info", e);
            return null;
        }
    }

    /**
     * get partition bucket by key(event date for default)
     */
    public static int partitionOfRecord(boolean isSpecial, int partitionNum, int specialPartitionNum, long eventDate) {
        if (specialPartitionNum < 1) {
            // With no special buckets the key spreads over all of them: for example, key 17 with 5
            // buckets goes to 2.
            return (int) (Math.abs(eventDate) % partitionNum);
        } else if (isSpecial) {
            // Special keys fall in [specialPartitionNum, partitionNum): for example, 10 buckets, 3
            // special and key 17 give 17 % 7 + 3 = 6.
            return (int) (Math.abs(eventDate) % (partitionNum - specialPartitionNum) + specialPartitionNum);
        } else {
            // Other keys fall in [0, specialPartitionNum): key 17 with 3 gives 2.
            return (int) (Math.abs(eventDate) % specialPartitionNum);
        }
    }

}
