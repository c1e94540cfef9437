/*
 * Composite map output key for the Parquet conversion job. The mapper fills every field, and the
 * partitioner hashes projectId, type, bucketId, dayId and partitionId. The sort order uses every
 * field except partitionId, and the grouping comparator uses only the first four. write and
 * readFields must keep the same field order and widths: six ints followed by two longs, 32 bytes.
 */
package com.sensorsdata.analytics.batchloader.parquetconvert;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.hadoop.io.WritableComparable;

public class ParquetConverterKey implements WritableComparable<ParquetConverterKey> {
  /**
   * -1 marks a key whose project was never set; the mapper always overwrites it.
   */
  private int projectId = -1;
  private int type = 0; //  0 event
  private int bucketId = 0;
  private int dayId = 0;
  /**
   * Left out of compareTo and both comparators; it only steers which reducer receives the record.
   */
  private int partitionId = 0; //  更新这个需要与Mapper和partitioner代码一致
  private int sampleGroup = 0;
  /**
   * userId and eventTime start at 0 and are the last two tie-breakers in the sort order.
   */
  private long userId;
  private long eventTime;

  @Override
  public int compareTo(ParquetConverterKey that) {
    int projectDelta = this.projectId - that.projectId;
    if (projectDelta != 0)
      return projectDelta;

    int typeDelta = this.type - that.type;
    if (typeDelta != 0)
      return typeDelta;

    int bucketDelta = this.bucketId - that.bucketId;
    if (bucketDelta != 0)
      return bucketDelta;

    int dayDelta = this.dayId - that.dayId;
    if (dayDelta != 0)
      return dayDelta;

    int groupDelta = this.sampleGroup - that.sampleGroup;
    if (groupDelta != 0)
      return groupDelta;

    // The long fields use Long.compare, because subtracting them could not be returned as an int.
    int userDelta = Long.compare(this.userId, that.userId);
    if (userDelta != 0)
      return userDelta;

    int tsDelta = Long.compare(this.eventTime, that.eventTime);
    if (tsDelta != 0)
      return tsDelta;

    return 0;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // The field order here is the wire format; readFields must read the fields back in exactly
    // this order.
    out.writeInt(projectId);
    out.writeInt(type);
    out.writeInt(bucketId);
    out.writeInt(dayId);
    out.writeInt(partitionId);
    out.writeInt(sampleGroup);
    out.writeLong(userId);
    out.writeLong(eventTime);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // Every field is overwritten, so Hadoop can reuse one key object across records.
    projectId = in.readInt();
    type = in.readInt();
    bucketId = in.readInt();
    dayId = in.readInt();
    partitionId = in.readInt();
    sampleGroup = in.readInt();
    userId = in.readLong();
    eventTime = in.readLong();
  }

  public int getProjectId() {
    return projectId;
  }

  public void setProjectId(int projectId) {
    this.projectId = projectId;
  }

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

  public int getPartitionId() {
    return partitionId;
  }

  public void setPartitionId(int partitionId) {
    this.partitionId = partitionId;
  }

  public int getBucketId() {
    return bucketId;
  }

  public void setBucketId(int bucketId) {
    this.bucketId = bucketId;
  }

  public int getDayId() {
    return dayId;
  }

  public void setDayId(int dayId) {
    this.dayId = dayId;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getSampleGroup() {
    return sampleGroup;
  }

  public void setSampleGroup(int sampleGroup) {
    this.sampleGroup = sampleGroup;
  }




  @Override
  public String toString() {
    return new ToStringBuilder(this).
            append("projectId", projectId).
            append("type", type).
            append("bucketId", bucketId).
            append("dayId", dayId).
            append("partitionId", partitionId).
            append("sampleGroup", sampleGroup).
            append("userId", userId).
            append("eventTime", eventTime).
            toString();
  }
}
