/*
 * Accumulates two running totals in memory: row counts per partition name and record counts per
 * integer line number. Each update adds to the existing total for its key. The getters hand out
 * the live maps, and reset empties both so the same instance can collect the next batch.
 */
package com.sensorsdata.analytics.batchloader.eventprocessor;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestRecordBuffer {
    private static final Logger logger = LoggerFactory.getLogger(ManifestRecordBuffer.class);
    private HashMap<String, Long> partitionRowCountMap;
    private HashMap<Integer, Long> recordCountMap;

    public ManifestRecordBuffer() {
        partitionRowCountMap = new HashMap<>();
        recordCountMap = new HashMap<>();
    }


    /**
     * Adds rowCount to this partition's total; the first call for a name stores the value as is,
     * so 5 then 3 for one name gives 8.
     */
    public void updatePartitionRowCount(String partitionName, long rowCount) {
        if (partitionRowCountMap.containsKey(partitionName)) {
            partitionRowCountMap.put(partitionName, partitionRowCountMap.get(partitionName) + rowCount);
        } else {
            partitionRowCountMap.put(partitionName, rowCount);
        }
    }

    /**
     * Same accumulation as for partitions, keyed by line number: updates of 2 and 4 for one line
     * leave 6.
     */
    public void updateRecordCount(int lineNo, long numRecords) {
        if (recordCountMap.containsKey(lineNo)) {
            recordCountMap.put(lineNo, recordCountMap.get(lineNo) + numRecords);
        } else {
            recordCountMap.put(lineNo, numRecords);
        }
    }

    /**
     * Returns the internal map itself, so later updates and reset show up in what the caller
     * holds.
     */
    public HashMap<String, Long> getPartitionRowCountMap() {
        return partitionRowCountMap;
    }

    public HashMap<Integer, Long> getRecordCountMap() {
        return recordCountMap;
    }


    /**
     * Clears both maps at once so partition and record totals always start the next batch
     * together.
     */
    public void reset() {
        partitionRowCountMap.clear();
        recordCountMap.clear();
    }
}
