/*
 * Groups reducer input: keys equal in sampling group, user id, event time and hash fall into one
 * reduce call. Offset is left out, unlike EventDistincterKey.compareTo, so duplicates read from
 * different offsets meet in one group while sorting still orders them.
 */
package com.sensorsdata.analytics.maintenance.event_distincter;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class EventDistincterGroupComparator extends WritableComparator {
    public EventDistincterGroupComparator() {
        super(EventDistincterKey.class, true);
    }


    @Override
    public int compare(WritableComparable a, WritableComparable b) {
        EventDistincterKey key1 = (EventDistincterKey) a;
        EventDistincterKey key2 = (EventDistincterKey) b;
        if (key1 == key2) {
            return 0;
        }
        if (key2 == null) {
            return -1;
        }
        if (key1.getSampleGroup() != key2.getSampleGroup()) {
            return Integer.compare(key1.getSampleGroup(), key2.getSampleGroup());
        }
        if (key1.getUserId() != key2.getUserId()) {
            return Long.compare(key1.getUserId(), key2.getUserId());
        }
        if (key1.getEventTime() != key2.getEventTime()) {
            return Long.compare(key1.getEventTime(), key2.getEventTime());
        }
        // Hash is the last field compared, so equal hashes mean the same event content.
        return Long.compare(key1.getHashCode(), key2.getHashCode());

    }
}
