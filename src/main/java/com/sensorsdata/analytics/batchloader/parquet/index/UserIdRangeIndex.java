/*
 * Builds a per-file index of user ids from rows fed one at a time in row order, keeping only the
 * rows where the id changes. addUserId updates the row map, a counter of id runs and a
 * sampling-group range, and findUserIdByRow answers lookups from the map. createBloomFilter turns
 * the recorded ids into serialized bytes, and reset clears all state so the instance can be
 * reused.
 */
package com.sensorsdata.analytics.batchloader.parquet.index;

import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.hash.BloomFilter;
import shaded.com.google.common.hash.Funnels;

/**
 * 用户id的范围索引
 */
public class UserIdRangeIndex {
    
    private static final Logger logger = LoggerFactory.getLogger(UserIdRangeIndex.class);
    
    /**
     * function: rowNumber -> userId
     */
    private TreeMap<Long, Long> userIdMap = new TreeMap<>();
    
    /**
     * Row number that the next addUserId call is assigned.
     */
    private long currentRow = 0L;
    /**
     * Null means no row has been added yet, which is how addUserId detects the first row.
     */
    private Long lastUserId = null;
    
    /**
     * Counts runs of equal ids, not distinct ids: the sequence A, A, B, A gives 3.
     */
    private long uniqueVisitorCount = 0;
    
    /**
     * 采样组的范围
     */
    private SamplingGroupRange samplingGroupRange = new SamplingGroupRange();
    
    /**
     * At each id change it records the previous run's last row and the new run's first row.
     * Example: A, A, B gives {0:A, 1:A, 2:B}. The last run's final row is not recorded.
     */
    public void addUserId(Long userId) {
        if (lastUserId == null) {
            userIdMap.put(currentRow, userId);
            uniqueVisitorCount++;
        } else if (!userId.equals(lastUserId)) {
            userIdMap.put(currentRow - 1, lastUserId);
            userIdMap.put(currentRow, userId);
            uniqueVisitorCount++;
        }
        currentRow++;
        lastUserId = userId;
        int samplingGroup = SamplingGroupUtil.calcSamplingGroup(userId);
        samplingGroupRange.addSamplingGroup(samplingGroup);
    }
    
    /**
     * floorEntry finds the nearest recorded boundary at or before the row; with {0:A, 1:A, 2:B},
     * row 1 gives A. An entry holding a null id falls back to the entry below it.
     */
    public Long findUserIdByRow(Long rowNumber) {
        Map.Entry<Long, Long> entry = userIdMap.floorEntry(rowNumber);
        if (entry != null && entry.getValue() == null) {
            entry = userIdMap.lowerEntry(rowNumber);
        }
        return entry == null ? null : entry.getValue();
    }

    public long getUniqueVisitorCount() {
        return uniqueVisitorCount;
    }

    public SortedMap<Long,Long> getUserIdMap() {
        return userIdMap;
    }

    public void reset() {
        userIdMap.clear();
        currentRow = 0L;
        lastUserId = null;
        uniqueVisitorCount = 0L;
        samplingGroupRange.reset();
    }

    public SamplingGroupRange getSamplingGroupRange() {
        return samplingGroupRange;
    }

    /**
     * Sized from the run count with a 1% false-positive rate, so ids that recur in several runs
     * are counted more than once.
     */
    public byte[] createBloomFilter() {
        BloomFilter<Long> longBloomFilter;
        try {
            longBloomFilter = BloomFilter.create(Funnels.longFunnel(),
                    getUniqueVisitorCount(), 0.01);
        } catch (IllegalArgumentException e) {
            logger.error("Failed to create BloomFilter", e);
            throw e;
        }
        // An id may appear twice as a run's start and end; adding it again leaves membership
        // unchanged.
        userIdMap.values().forEach(longBloomFilter::put);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            longBloomFilter.writeTo(baos);
        } catch (IOException e) {
            logger.error("failed to write bloom filter to output stream", e);
            throw new RuntimeException("failed to write bloom filter to output stream");
        }
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("userIdMap", userIdMap).append("currentRow", currentRow).append("lastUserId", lastUserId).append("uniqueVisitorCount", uniqueVisitorCount).toString();
    }
}
