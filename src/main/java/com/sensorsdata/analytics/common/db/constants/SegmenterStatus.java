/*
 * Maps the segmenter's running and stopped states to boxed Boolean true and false.
 */
package com.sensorsdata.analytics.common.db.constants;

public class SegmenterStatus {

  public static final Boolean RUNNING = true;
  public static final Boolean STOP = false;

}
