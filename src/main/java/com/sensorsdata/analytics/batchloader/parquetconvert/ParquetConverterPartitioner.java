/*
 * Chooses the reducer from a 31-multiplier hash of projectId, type, bucketId, dayId and
 * partitionId, taken modulo numPartitions. Records sharing those five values therefore reach the
 * same reducer.
 */
package com.sensorsdata.analytics.batchloader.parquetconvert;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Partitioner;

/**
 * 按projectId、type、bucketId、dayId、partitionId分配reducer
 */
public class ParquetConverterPartitioner extends Partitioner<ParquetConverterKey, BytesWritable> {
  @Override
  public int getPartition(ParquetConverterKey key, BytesWritable bytesWritable, int numPartitions) {
    int result = 31 * key.getProjectId() + key.getType();
    result = 31 * result + key.getBucketId();
    result = 31 * result + key.getDayId();
    result = 31 * result + key.getPartitionId();//  更新这个需要与Compare和Mapper代码一致
    return result % numPartitions;
  }
}
