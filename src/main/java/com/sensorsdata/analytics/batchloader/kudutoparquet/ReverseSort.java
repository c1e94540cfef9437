/*
 * IndexedSorter that ignores element order and reverses the range from p up to but excluding r in
 * place, by swapping mirrored pairs. The optional progress reporter is notified once, before any
 * swaps.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet;

import org.apache.hadoop.hive.common.classification.InterfaceAudience;
import org.apache.hadoop.hive.common.classification.InterfaceStability;
import org.apache.hadoop.util.IndexedSortable;
import org.apache.hadoop.util.IndexedSorter;
import org.apache.hadoop.util.Progressable;

/**
 * 反转排序算法
 *
 */
@InterfaceAudience.Private
@InterfaceStability.Unstable
public final class ReverseSort implements IndexedSorter {

  public ReverseSort() {
  }

  public void sort(IndexedSortable s, int p, int r) {
    sort(s, p, r, null);
  }

  public void sort(IndexedSortable s, int p, int r, Progressable rep) {
    if (null != rep) {
      rep.progress();
    }
    // For p=0 and r=5 this swaps (0,4) and (1,3) and leaves 2 in place. j starts at r-1 because r
    // is exclusive.
    for (int i = p, j = r - 1; i < j; ++i, --j) {
      s.swap(i, j);
    }
  }
}
