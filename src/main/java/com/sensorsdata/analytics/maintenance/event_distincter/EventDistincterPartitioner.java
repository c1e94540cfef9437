/*
 * Routes each map output to the reduce partition whose number is the partition id carried in its
 * key, without using numPartitions.
 */
package com.sensorsdata.analytics.maintenance.event_distincter;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Partitioner;

// The map key is partition id
public class EventDistincterPartitioner extends Partitioner<EventDistincterKey, BytesWritable> {

    @Override
    public int getPartition(EventDistincterKey key, BytesWritable bytesWritable, int numPartitions) {
        return key.getPartitionId();
    }
}
