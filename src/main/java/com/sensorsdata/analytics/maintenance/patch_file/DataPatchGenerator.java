/*
 * Collects skip-row ranges and user remapping entries for one RowGroupDataPatch, with hash sets
 * dropping duplicates. addRowGroupDataPath seeds both sets from an existing patch without touching
 * the changed flag. The single-entry add methods set the flag only when the entry was not already
 * present, so isPatchChanged reports whether anything new arrived beyond the seed. reset empties
 * both sets and clears the flag so the instance can be reused.
 */
package com.sensorsdata.analytics.maintenance.patch_file;

import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.parquet.index.SkipRowRange;
import com.sensorsdata.analytics.batchloader.parquet.index.UserRemappingInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DataPatchGenerator {
  private Set<SkipRowRange> skipRowRangeSet = new HashSet<>();
  private Set<UserRemappingInfo> userRemappingInfoSet = new HashSet<>();
  /**
   * Becomes true only through addUserRemappingInfo or addSkipRowRange adding an entry that was
   * new; reset is the only way back to false.
   */
  private boolean isPatchChanged = false;

  public void addRowGroupDataPath(RowGroupDataPatch rowGroupDataPatch) {
    if (rowGroupDataPatch.isSetSkip_row_ranges()) {
      skipRowRangeSet.addAll(rowGroupDataPatch.getSkip_row_ranges());
    }
    if (rowGroupDataPatch.isSetUser_remapping_list()) {
      userRemappingInfoSet.addAll(rowGroupDataPatch.getUser_remapping_list());
    }
  }

  public void addUserRemappingInfo(UserRemappingInfo userRemappingInfo) {
    if (userRemappingInfoSet.add(userRemappingInfo)) {
      isPatchChanged= true;
    }
  }

  public void addSkipRowRange(SkipRowRange skipRowRange) {
    if (skipRowRangeSet.add(skipRowRange)) {
      isPatchChanged = true;
    }
  }

  /**
   * Each list is set only when its set is non-empty, leaving the field unset otherwise, which the
   * isSet checks in addRowGroupDataPath rely on; element order follows HashSet iteration, not
   * insertion order.
   */
  public RowGroupDataPatch getRowGroupDataPatch() {
    RowGroupDataPatch rowGroupDataPatch = new RowGroupDataPatch();
    if (!skipRowRangeSet.isEmpty()) {
      rowGroupDataPatch.setSkip_row_ranges(new ArrayList<>(skipRowRangeSet));
    }
    if (!userRemappingInfoSet.isEmpty()) {
      rowGroupDataPatch.setUser_remapping_list(new ArrayList<>(userRemappingInfoSet));
    }
    return rowGroupDataPatch;
  }

  public boolean isPatchChanged() {
    return isPatchChanged;
  }

  public void reset() {
    skipRowRangeSet.clear();
    userRemappingInfoSet.clear();
    isPatchChanged = false;
  }
}
