/*
 * Holds one run of a maintenance job as a mutable object: ids, three timestamps, a status and a
 * progress value. Status is free text and progress is a float, and neither is range-checked.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;

/**
 * One row of maintenance_job_record: one run of a maintenance job, with status
 * RUNNING/FAIL/SUCCESS and its progress.
 */
public class MaintenanceJobRecordBean {

    private int id;
    /**
     * Both ids are primitive ints that default to 0, so an unset id cannot be told apart from id
     * 0.
     */
    private int jobConfId;
    private int schedulerJobId;
    private Date baseTime;
    private Date startTime;
    /**
     * endTime may be null while a run is unfinished. All three Dates are shared by reference
     * through their getters and setters.
     */
    private Date endTime;
    /**
     * Any string is accepted. Comparing it against expected values must match case exactly, since
     * it is a plain String.
     */
    private String status;
    /**
     * A float that defaults to 0.0f. Its scale is not fixed here, and it prints through
     * Float.toString, for example 0.5 or 1.0E-4.
     */
    private float progress;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getJobConfId() {
        return jobConfId;
    }

    public void setJobConfId(int jobConfId) {
        this.jobConfId = jobConfId;
    }

    public int getSchedulerJobId() {
        return schedulerJobId;
    }

    public void setSchedulerJobId(int schedulerJobId) {
        this.schedulerJobId = schedulerJobId;
    }

    public Date getBaseTime() {
        return baseTime;
    }

    public void setBaseTime(Date baseTime) {
        this.baseTime = baseTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public String toString() {
        return "MaintenanceJobRecordBean{" +
                "id=" + id +
                ", jobConfId=" + jobConfId +
                ", schedulerJobId=" + schedulerJobId +
                ", baseTime=" + baseTime +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", status='" + status + '\'' +
                ", progress=" + progress +
                '}';
    }
}
