/*
 * Sums row-count deltas per partition name for one logical table and a fixed status. flush sends
 * the whole map, with the table id and status, to MetaClient.updatePartitions in one call. reset
 * empties the map, and flush never does, so the two are called separately.
 */
package com.sensorsdata.analytics.batchloader.eventprocessor;

import com.sensorsdata.analytics.common.client.MetaClient;

import java.sql.SQLException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class TablePartitionDeltaBuffer {
    private static final Logger logger = LoggerFactory.getLogger(TablePartitionDeltaBuffer.class);

    private int logicalTableId;
    private int status;
    private HashMap<String,Long> deltaBuffer;

    public TablePartitionDeltaBuffer(int logicalTableId, int status) {
        this.logicalTableId = logicalTableId;
        this.status = status;
        this.deltaBuffer = new HashMap<>();
    }

    /**
     * Adds delta to the partition's running sum; a new name starts at delta, so +10 then -4 gives
     * 6.
     */
    public void updatePartition(String partition, long delta) throws SQLException {
        if (deltaBuffer.containsKey(partition)) {
            deltaBuffer.put(partition, deltaBuffer.get(partition) + delta);
        } else {
            deltaBuffer.put(partition, delta);
        }
    }

    public void reset() {
        deltaBuffer.clear();
    }

    /**
     * Sends every buffered partition in one call; because the buffer is not cleared here, a second
     * flush without reset sends the same sums again.
     */
    public void flush(MetaClient metaClient) throws SQLException {
        logger.info("batch update table partition, totalPartitionsCount: {}, logicalTableId: {}", deltaBuffer.size(), logicalTableId);
        metaClient.updatePartitions(logicalTableId, deltaBuffer, status);
    }
}
