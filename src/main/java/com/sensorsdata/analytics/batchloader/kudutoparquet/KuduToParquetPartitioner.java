/*
 * Sends each key to the reducer whose ID the mapper stored in it, ignoring numPartitions, so that
 * ID must already be below the reducer count.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Partitioner;

public class KuduToParquetPartitioner extends Partitioner<KuduToParquetKey, BytesWritable> {

  @Override
  public int getPartition(KuduToParquetKey parquetKey, BytesWritable bytesWritable, int numPartitions) {
    return parquetKey.getPartitionId();
  }
}
