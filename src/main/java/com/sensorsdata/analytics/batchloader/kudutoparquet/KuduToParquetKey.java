/*
 * Map output key that orders events by day, sampling group, user ID and event time, and also
 * carries a precomputed reducer ID. The mapper fills all five fields, taking partitionId from its
 * getPartitionId. The partitioner reads partitionId on the map side, before Hadoop serializes the
 * key.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.hadoop.io.WritableComparable;

public class KuduToParquetKey implements WritableComparable<KuduToParquetKey> {
  private int dayId;
  private int sampleGroup;
  private long userId;
  private long eventTime;
  /**
   * Left out of write and readFields, so it never reaches the reduce side; after readFields, an
   * instance keeps whatever partitionId it held before.
   */
  private int partitionId;

  public long getUserId() {
    return userId;
  }

  public void setUserId(long userId) {
    this.userId = userId;
  }

  public long getEventTime() {
    return eventTime;
  }

  public void setEventTime(long eventTime) {
    this.eventTime = eventTime;
  }

  public int getDayId() {
    return dayId;
  }

  public void setDayId(int dayId) {
    this.dayId = dayId;
  }

  public int getSampleGroup() {
    return sampleGroup;
  }

  public void setSampleGroup(int sampleGroup) {
    this.sampleGroup = sampleGroup;
  }

  public int getPartitionId() {
    return partitionId;
  }

  public void setPartitionId(int partitionId) {
    this.partitionId = partitionId;
  }

  /**
   * Same order as KuduToParquetKeyComparator; the mapper uses it to check that scanned rows never
   * go backwards.
   */
  @Override
  public int compareTo(KuduToParquetKey other) {
    int compareDayId = dayId - other.dayId;
    if (compareDayId != 0) {
      return compareDayId;
    }

    int compareSampleGroup = sampleGroup - other.sampleGroup;
    if (compareSampleGroup != 0) {
      return compareSampleGroup;
    }

    int compareUserId = Long.compare(userId, other.userId);
    if (compareUserId != 0) {
      return compareUserId;
    }

    return Long.compare(eventTime, other.eventTime);
  }

  @Override
  public void write(DataOutput dataOutput) throws IOException {
    dataOutput.writeInt(dayId);
    dataOutput.writeInt(sampleGroup);
    dataOutput.writeLong(userId);
    dataOutput.writeLong(eventTime);
  }

  @Override
  public void readFields(DataInput dataInput) throws IOException {
    dayId = dataInput.readInt();
    sampleGroup = dataInput.readInt();
    userId = dataInput.readLong();
    eventTime = dataInput.readLong();
  }

  /**
   * Copies all five fields, including partitionId, so the mapper can reuse one instance as its
   * record of the last key instead of keeping the key it just emitted.
   */
  public void deepCopy(KuduToParquetKey other) {
    dayId = other.getDayId();
    sampleGroup = other.getSampleGroup();
    userId = other.getUserId();
    eventTime = other.getEventTime();
    partitionId = other.getPartitionId();
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("dayId", dayId)
        .append("sampleGroup", sampleGroup)
        .append("userId", userId)
        .append("eventTime", eventTime)
        .append("partitionId", partitionId)
        .toString();
  }
}
