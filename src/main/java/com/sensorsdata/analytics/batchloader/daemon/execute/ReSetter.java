package com.sensorsdata.analytics.batchloader.daemon.execute;

/**
 * For works that put other works back to READY once they themselves finish.
 */
public interface ReSetter {
  /** add works which should be reset after current work finished. */
  void setWorksToReset(WorkBase... works);

  /** invoke <code>reset()</code> to work added by <code>setWorksToReset</code>. */
  void doReSetterWork();
}
