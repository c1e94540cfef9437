/*
 * Reduce grouping comparator: it compares only projectId, type, bucketId and dayId, so keys that
 * differ in sampleGroup, userId, eventTime or partitionId are passed together to one reduce call.
 * Within that call, the sort comparator has already ordered them by those later fields.
 */
package com.sensorsdata.analytics.batchloader.parquetconvert;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

/**
 * 同一parquet文件所有记录应当在reduce的同一次迭代中按顺序处理
 */
public class ParquetConverterGroupComparator extends WritableComparator {

  public ParquetConverterGroupComparator() {
    // Passing true lets WritableComparator create key instances, so compare receives deserialized
    // ParquetConverterKey objects rather than raw bytes.
    super(ParquetConverterKey.class, true);
  }

  @Override
  //Compare two WritableComparables.
  public int compare(WritableComparable w1, WritableComparable w2) {
    ParquetConverterKey key1 = (ParquetConverterKey) w1;
    ParquetConverterKey key2 = (ParquetConverterKey) w2;

    int projectDelta = key1.getProjectId() - key2.getProjectId();
    if (projectDelta != 0)
      return projectDelta;

    int typeDelta = key1.getType() - key2.getType();
    if (typeDelta != 0)
      return typeDelta;

    int bucketDelta = key1.getBucketId() - key2.getBucketId();
    if (bucketDelta != 0)
      return bucketDelta;

    int dayDelta = key1.getDayId() - key2.getDayId();
    if (dayDelta != 0)
      return dayDelta;

    return 0;
  }
}
