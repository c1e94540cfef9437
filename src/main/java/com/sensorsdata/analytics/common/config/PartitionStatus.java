package com.sensorsdata.analytics.common.config;

/**
 * Plain int constants, not an enum, so any int is accepted where a status is.
 */
public class PartitionStatus {

  // Partition opening status
  public static final int OPENING = 1;
}
