/*
 * Base for a scheduled unit of work. It holds the project id, a READY, RUNNING, FINISHED status,
 * and launch, finish, reset and schedule timestamps that SchedulePlanFinal updates as it drives
 * the work. Subclasses supply doLaunch to start the work and doCheckFinish to report when it is
 * done.
 */
package com.sensorsdata.analytics.batchloader.daemon.execute;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/** 抽象类，每个调度类应该继承扩展之 */
public abstract class WorkBase {
  public int getProjectId() {
    return projectId;
  }

  private final int projectId;
  /**
   * Epoch milliseconds of the last time the scheduler picked this work or it was reset; 0 until
   * then.
   */
  protected long lastScheduleTime = 0L;

  public long getLastFinishTime() {
    return lastFinishTime;
  }

  public void setLastFinishTime(long lastFinishTime) {
    this.lastFinishTime = lastFinishTime;
  }

  public long getLastLaunchTime() {
    return lastLaunchTime;
  }

  public void setLastLaunchTime(long lastLaunchTime) {
    this.lastLaunchTime = lastLaunchTime;
  }

  public long getLastResetTime() {
    return lastResetTime;
  }

  public void setLastResetTime(long lastResetTime) {
    this.lastResetTime = lastResetTime;
  }

  private long lastLaunchTime = 0L;
  private long lastFinishTime = 0L;
  private long lastResetTime = 0L;

  private long launchedTimes = 0L;
  private WorkStatus status;

  public long getLaunchedTimes() {
    return launchedTimes;
  }

  public void incLaunchedTimes() {
    launchedTimes++;
  }

  public long getLastScheduleTime() {
    return lastScheduleTime;
  }

  public void updateLastSchedTime() {
    this.lastScheduleTime = System.currentTimeMillis();
  }

  public WorkBase(int projectId) {
    this.projectId = projectId;
    status = WorkStatus.READY;
  }

  /**
   * Joins the identity string (class name and hex identity hash) with the project id, launch count
   * and status.
   */
  public String briefDescription() {
    final String[] clsNames =
        StringUtils.split(ObjectUtils.identityToString(this), ',');
    return clsNames[clsNames.length - 1] + "{projectId=" + projectId + ", launchedTimes=" + launchedTimes + ", status=" + status + '}';
  }

  public enum WorkStatus {
    READY,
    RUNNING,
    FINISHED
  }

  /**
   * Being final, this cannot be changed by subclasses; it stamps lastScheduleTime, and the launch
   * count and other times keep their values.
   */
  public final void reset() {
    status = WorkStatus.READY;
    lastScheduleTime = System.currentTimeMillis();
  }

  public WorkStatus getStatus() {
    return status;
  }

  /**
   * FINISHED has no successor, so further calls leave it FINISHED; only reset() returns the work
   * to READY.
   */
  public void goNextStatus() {
    if (getStatus().equals(WorkStatus.READY)) {
      status = WorkStatus.RUNNING;
    } else if (getStatus().equals(WorkStatus.RUNNING)) {
      status = WorkStatus.FINISHED;
    }
  }

  /**
   * Every instance of the same class returns the same name.
   */
  public String getUniqueName() {
    return getClass().getCanonicalName();
  }

  abstract public void doLaunch();

  /**
   * Polled once per pick while RUNNING; returning true moves the work to FINISHED.
   */
  abstract public boolean doCheckFinish();

  /** judge whether two works are the same work */
  public boolean sameWork(WorkBase another) {
    // Compares references, so two instances with the same class and project are still different
    // works.
    return this == another;
  }
}
