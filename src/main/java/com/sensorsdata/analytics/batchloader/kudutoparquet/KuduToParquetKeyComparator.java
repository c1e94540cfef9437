/*
 * Shuffle sort comparator that orders keys by day, sampling group, user ID and event time,
 * matching KuduToParquetKey.compareTo. Because it covers more fields than the grouping comparator,
 * rows inside one reduce group arrive sorted by user and then by time.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class KuduToParquetKeyComparator extends WritableComparator {
  public KuduToParquetKeyComparator() {
    super(KuduToParquetKey.class, true);
  }

  @Override
  public int compare(WritableComparable o1, WritableComparable o2) {
    KuduToParquetKey k1 = (KuduToParquetKey) o1;
    KuduToParquetKey k2 = (KuduToParquetKey) o2;
    int compareDayId = k1.getDayId() - k2.getDayId();
    if (compareDayId != 0) {
      return compareDayId;
    }

    int compareSampleGroup = k1.getSampleGroup() - k2.getSampleGroup();
    if (compareSampleGroup != 0) {
      return compareSampleGroup;
    }

    int compareUserId = Long.compare(k1.getUserId(), k2.getUserId());
    if (compareUserId != 0) {
      return compareUserId;
    }

    return Long.compare(k1.getEventTime(), k2.getEventTime());
  }
}
