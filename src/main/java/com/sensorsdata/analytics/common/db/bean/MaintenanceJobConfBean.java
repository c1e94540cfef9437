/*
 * Holds a maintenance job's configuration as a mutable object. The type, priority and interval
 * stay plain ints, and parameters and status stay plain strings. Nothing here converts or checks
 * any of them, so reading type as a job kind or parsing parameters happens outside this class.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;

/**
 * One row of maintenance_job_conf. type is a JobType index, parameters a JSON object
 * {"params":[...]}; lastTriggerTime is null until the job first runs.
 */
public class MaintenanceJobConfBean {

    private int id;
    private String name;
    /**
     * A raw int with no range check. A value with no matching job kind is stored as given.
     */
    private int type;
    /**
     * Primitive, so an unset priority reads as 0.
     */
    private int priority;
    /**
     * Not checked here, so 0 or a negative value is stored as given.
     */
    private int triggerIntervalSecs;
    /**
     * Nullable Date, so callers must null-check it before comparing it with a current time. The
     * same Date object is shared through the getter and setter.
     */
    private Date lastTriggerTime;
    private Date createTime;
    /**
     * Kept as unparsed text, so a malformed value is not detected until it is parsed.
     */
    private String parameters;
    /**
     * A String, not an enum, so any text is accepted.
     */
    private String status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getTriggerIntervalSecs() {
        return triggerIntervalSecs;
    }

    public void setTriggerIntervalSecs(int triggerIntervalSecs) {
        this.triggerIntervalSecs = triggerIntervalSecs;
    }

    public Date getLastTriggerTime() {
        return lastTriggerTime;
    }

    public void setLastTriggerTime(Date lastTriggerTime) {
        this.lastTriggerTime = lastTriggerTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Strings print in quotes, and the dates use Date.toString in the default time zone.
        return "MaintenanceJobConfBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", priority=" + priority +
                ", triggerIntervalSecs=" + triggerIntervalSecs +
                ", lastTriggerTime=" + lastTriggerTime +
                ", createTime=" + createTime +
                ", parameters='" + parameters + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
