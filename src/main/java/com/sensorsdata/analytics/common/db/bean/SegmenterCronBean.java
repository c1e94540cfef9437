/*
 * Plain holder pairing a record id with a cron expression string and a scheduler job id; values
 * pass through the accessors unchecked and toString prints all three, quoting the cron text.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * SegmenterCronBean.java
 */
public class SegmenterCronBean {

    private int id;

    private String schedulerCron;

    /**
     * An int, so an unset job id reads as 0 rather than null.
     */
    private int schedulerJobId;

    public int getSchedulerJobId() {
        return schedulerJobId;
    }

    public void setSchedulerJobId(int schedulerJobId) {
        this.schedulerJobId = schedulerJobId;
    }

    public String getSchedulerCron() {
        return schedulerCron;
    }

    public void setSchedulerCron(String schedulerCron) {
        this.schedulerCron = schedulerCron;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "SegmenterCronBean{" +
                "id=" + id +
                ", schedulerCron='" + schedulerCron + '\'' +
                ", schedulerJobId=" + schedulerJobId +
                '}';
    }
}
