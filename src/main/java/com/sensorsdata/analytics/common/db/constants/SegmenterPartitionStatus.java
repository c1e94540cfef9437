/*
 * Lowercase status strings for a segmenter partition; the private constructor keeps instances from
 * being made.
 */
package com.sensorsdata.analytics.common.db.constants;

public class SegmenterPartitionStatus {

  private SegmenterPartitionStatus() {
  }

  public static final String NEW = "new";
  public static final String COMPUTING = "computing";
  public static final String SUCCEED = "succeed";
  public static final String FAILED = "failed";
}
