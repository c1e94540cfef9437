/*
 * Base for maintenance jobs that run as a Callable: setUp stores the argument array and call hands
 * it to the subclass's run, so setUp must come before call.
 */
package com.sensorsdata.analytics.maintenance.job;

import java.util.concurrent.Callable;

public abstract class MaintenanceJobBase implements Callable<Integer> {
  private String[] args;

  public void setUp(String[] args) throws Exception {
    this.args = args;
  }

  public abstract int run(String[] args) throws Exception;

  @Override
  public Integer call() throws Exception {
    return run(args);
  }

  public abstract float getProgress() throws Exception;
}
