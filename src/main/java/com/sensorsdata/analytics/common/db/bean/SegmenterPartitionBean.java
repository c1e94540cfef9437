/*
 * Mutable record of one partition run for a segmenter: the segmenter, content and cron it belongs
 * to, its day, status text, count and failure count, and the timestamps of its base, start, finish
 * and last update. Accessors set and return values with no checks or conversions.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;

public class SegmenterPartitionBean {

  private int id;
  private int segmenterId;
  /**
   * Unlike the other numeric fields, day is a boxed Integer, so it can be null when unset while
   * the int fields default to 0; unboxing a null day into an int throws NullPointerException.
   */
  private Integer day;
  private int contentId;
  private int cronId;
  private String status;
  private int count;
  private int failTimes;

  /**
   * 基于每个cron和segment触发时间.
   */
  private Date baseTime;
  private Date startTime;
  private Date finishedTime;
  private Date lastUpdate;
  public Integer getDay() {
    return day;
  }

  public void setDay(Integer day) {
    this.day = day;
  }
  /**
   * Getters for the Date fields return the stored reference, so a caller that mutates it changes
   * this bean.
   */
  public Date getBaseTime() {
    return baseTime;
  }

  public void setBaseTime(Date baseTime) {
    this.baseTime = baseTime;
  }
  public int getContentId() {
    return contentId;
  }

  public void setContentId(int contentId) {
    this.contentId = contentId;
  }
  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }
  public int getCronId() {
    return cronId;
  }

  public void setCronId(int cronId) {
    this.cronId = cronId;
  }
  public int getFailTimes() {
    return failTimes;
  }

  public void setFailTimes(int failTimes) {
    this.failTimes = failTimes;
  }
  public Date getFinishedTime() {
    return finishedTime;
  }

  public void setFinishedTime(Date finishedTime) {
    this.finishedTime = finishedTime;
  }
  public Date getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(Date lastUpdate) {
    this.lastUpdate = lastUpdate;
  }
  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }
  public int getSegmenterId() {
    return segmenterId;
  }

  public void setSegmenterId(int segmenterId) {
    this.segmenterId = segmenterId;
  }
  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }
  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  @Override
  public String toString() {
    // The day and lastUpdate fields are not printed here, so they do not appear in logged output.
    return "SegmenterPartitionBean{"
        + "baseTime=" + baseTime
        + ", id=" + id
        + ", segmenterId=" + segmenterId
        + ", contentId=" + contentId
        + ", cronId=" + cronId
        + ", status='" + status + '\''
        + ", count=" + count
        + ", failTimes=" + failTimes
        + ", startTime=" + startTime
        + ", finishedTime=" + finishedTime
        + '}';
  }
}
