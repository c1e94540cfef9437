/*
 * Adds up elapsed nanoseconds over repeated start and stop intervals. reset clears the total but
 * leaves the start mark as it was.
 */
package com.sensorsdata.analytics.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NanoStopWatch {
  private long elapsed = 0;
  private long startTimestamp = System.nanoTime();
  private static final Logger logger = LoggerFactory.getLogger(NanoStopWatch.class);

  public void reset() {
    elapsed = 0;
  }

  public void start() {
    startTimestamp = System.nanoTime();
  }

  public void stop() {
    // Adds the time since the last start, or since construction; calling stop twice without start
    // counts that interval again.
    elapsed += System.nanoTime() - startTimestamp;
  }

  public long getElapsed() {
    return elapsed;
  }
}
