/*
 * Composite map-output key that orders events by sampling group, user, event time, content hash,
 * and then by offset descending. sampleGroup is derived from userId. It is neither written nor
 * read as a field but recomputed in the constructor and in readFields. partitionId is not
 * serialized either, so it exists only on keys built in the mapper.
 */
package com.sensorsdata.analytics.maintenance.event_distincter;

import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

public class EventDistincterKey implements WritableComparable<EventDistincterKey> {
    private long userId;
    private long eventTime;
    private int sampleGroup;
    private long hashCode;
    private long offset;
    private int partitionId;

    public EventDistincterKey() {
    }

    /**
     * A null offset is stored as -1, which sorts after any non-negative offset within otherwise
     * equal keys.
     */
    public EventDistincterKey(long userId, long eventTime, long hashCode, Long offset, int partitionId) {
        this.userId = userId;
        this.eventTime = eventTime;
        this.sampleGroup = SamplingGroupUtil.calcSamplingGroup(userId);
        this.hashCode = hashCode;
        if (null == offset) {
            this.offset = -1;
        } else {
            this.offset = offset;
        }
        this.partitionId = partitionId;

    }

    public long getUserId() {
        return userId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getSampleGroup() {
        return sampleGroup;
    }

    public long getHashCode() {
        return hashCode;
    }

    public long getOffset() {
        return offset;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    @Override
    public int compareTo(EventDistincterKey other) {
        if (this == other) {
            return 0;
        }
        if (other == null) {
            return -1;
        }

        if (this.sampleGroup != other.sampleGroup) {
            return Integer.compare(this.sampleGroup, other.sampleGroup);
        }
        if (this.userId != other.userId) {
            return Long.compare(this.userId, other.userId);
        }
        if (this.eventTime != other.eventTime) {
            return Long.compare(this.eventTime, other.eventTime);
        }
        if (this.hashCode != other.hashCode) {
            return Long.compare(this.hashCode, other.hashCode);
        }
        // The arguments are swapped, so larger offsets sort first. Offsets are compared by their
        // hundreds: 250 and 299 both become 200 and tie, while 310 (300) sorts before 250 (200).
        return Long.compare(normalizeOffset(other.offset), normalizeOffset(this.offset));
    }

    /**
     * Rounds the offset down to a multiple of 100; offsets below 100 are kept as is.
     */
    private long normalizeOffset(long offset) {
        if (offset < 100) {
            return offset;
        }
        return (offset - (offset % 100));
    }

    @Override
    public void write(DataOutput dataOutput) throws IOException {
        // Fields must be read back in exactly this order in readFields.
        dataOutput.writeLong(userId);
        dataOutput.writeLong(eventTime);
        dataOutput.writeLong(hashCode);
        dataOutput.writeLong(offset);
    }

    @Override
    public void readFields(DataInput dataInput) throws IOException {
        this.userId = dataInput.readLong();
        this.eventTime = dataInput.readLong();
        this.hashCode = dataInput.readLong();
        this.offset = dataInput.readLong();
        this.sampleGroup = SamplingGroupUtil.calcSamplingGroup(this.userId);
    }
}
