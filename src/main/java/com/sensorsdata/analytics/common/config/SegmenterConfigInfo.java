/*
 * Holds segmenter tuning values as a mutable bean. Each field starts at its initializer default,
 * the getters return it and the setters overwrite it with no range check, so zero or negative
 * counts and timeouts are stored as given.
 */
package com.sensorsdata.analytics.common.config;

public class SegmenterConfigInfo {

  /**
   * Of the three flags, only calcOneByOne defaults to true.
   */
  private boolean jiguangUseBeijingHostname = false;
  private boolean useHttpRequest = false;
  private boolean calcOneByOne = true;
  private int updateTagBaseLine = 300;
  private int updateTagThreadNum = 10;
  /**
   * 60000 divided by 1000 gives the 60 in the trailing note.
   */
  private int jiguangReadTimeoutMs = 60000; // 60 second

  public int getJiguangReadTimeoutMs() {
    return jiguangReadTimeoutMs;
  }

  public void setJiguangReadTimeoutMs(int jiguangReadTimeoutMs) {
    this.jiguangReadTimeoutMs = jiguangReadTimeoutMs;
  }

  public boolean isUseHttpRequest() {
    return useHttpRequest;
  }

  public void setUseHttpRequest(boolean useHttpRequest) {
    this.useHttpRequest = useHttpRequest;
  }

  public int getUpdateTagThreadNum() {
    return updateTagThreadNum;
  }

  public void setUpdateTagThreadNum(int updateTagThreadNum) {
    this.updateTagThreadNum = updateTagThreadNum;
  }

  public int getUpdateTagBaseLine() {
    return updateTagBaseLine;
  }

  public void setUpdateTagBaseLine(int updateTagBaseLine) {
    this.updateTagBaseLine = updateTagBaseLine;
  }

  public boolean isCalcOneByOne() {
    return calcOneByOne;
  }

  public void setCalcOneByOne(boolean calcOneByOne) {
    this.calcOneByOne = calcOneByOne;
  }

  /**
   * Declared among the accessors rather than with the other fields. It is a long, so its setter
   * takes values beyond the int range of the other numeric fields.
   */
  private long delayTimeHour = 1;

  public long getDelayTimeHour() {
    return delayTimeHour;
  }

  public void setDelayTimeHour(long delayTimeHour) {
    this.delayTimeHour = delayTimeHour;
  }

  public boolean isJiguangUseBeijingHostname() {
    return jiguangUseBeijingHostname;
  }

  public void setJiguangUseBeijingHostname(boolean jiguangUseBeijingHostname) {
    this.jiguangUseBeijingHostname = jiguangUseBeijingHostname;
  }
}
