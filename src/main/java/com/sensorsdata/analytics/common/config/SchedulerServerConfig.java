/*
 * Holds scheduler server settings; the getters return the fields and the setters overwrite them
 * unchecked.
 */
package com.sensorsdata.analytics.common.config;

public class SchedulerServerConfig {

  /**
   * The fields are package-private, so same-package code can change them without the setters. port
   * has no initializer, so it starts at 0.
   */
  int port;
  int maxWaitingNum = 10;
  int maxContinuouslyFailNum = 3;

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getMaxWaitingNum() {
    return maxWaitingNum;
  }

  public void setMaxWaitingNum(int maxWaitingNum) {
    this.maxWaitingNum = maxWaitingNum;
  }

  public int getMaxContinuouslyFailNum() {
    return maxContinuouslyFailNum;
  }

  public void setMaxContinuouslyFailNum(int maxContinuouslyFailNum) {
    this.maxContinuouslyFailNum = maxContinuouslyFailNum;
  }

}
