/*
 * Sort comparator for map output: it orders by projectId, type, bucketId, dayId, sampleGroup,
 * userId and then eventTime, the same order as ParquetConverterKey.compareTo, and never looks at
 * partitionId. For example, two keys sharing project, type, bucket and day sort with sampleGroup 1
 * before 2. Within one group they sort by user, then by event time.
 */
package com.sensorsdata.analytics.batchloader.parquetconvert;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

/**
 * 按projectId、type、bucketId、dayId、sampleGroup、userId、eventTime排序
 */
public class ParquetConverterKeyComparator extends WritableComparator {

  public ParquetConverterKeyComparator() {
    // true makes WritableComparator deserialize keys before calling compare.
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

    int groupDelta = key1.getSampleGroup() - key2.getSampleGroup();
    if (groupDelta != 0)
      return groupDelta;

    int userDelta = Long.compare(key1.getUserId(), key2.getUserId());
    if (userDelta != 0)
      return userDelta;

    int tsDelta = Long.compare(key1.getEventTime(), key2.getEventTime());
    if (tsDelta != 0)
      return tsDelta;

    return 0;
  }
}
