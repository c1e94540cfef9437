/*
 * Groups reducer input by day and sampling group alone, ignoring user ID and event time, so one
 * reduce call sees every key of one (day, group); the true flag makes the base class deserialize
 * keys before compare is called.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class KuduToParquetGroupComparator extends WritableComparator {
  public KuduToParquetGroupComparator() {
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

    return 0;
  }
}
