/*
 * Holds one import session as a mutable object: its ids, paths, two free-form maps, and the run
 * status of its event and profile sub-jobs. Every id is a boxed Long, so any of them can be null,
 * unlike the int ids in the sibling beans. The bean does no JSON conversion itself: the maps
 * arrive already built, and any serialising to text happens outside it. Status values are limited
 * to the two constants of the nested enum, or null.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;
import java.util.Map;

/**
 * One row of hdfs_importer: an import session's job and its event and profile sub-jobs.
 * parameters and counterInfo are stored as JSON text; the statuses are stored by constant name.
 */
public class HdfsImporterBean {

    /**
     * Each Long id defaults to null. Unboxing one that was never set, for example long x =
     * getId(), throws NullPointerException.
     */
    private Long id;
    private Long sessionId;
    private String jobName;
    private Long projectId;
    private String importPath;
    private String logPath;
    /**
     * Both maps are held by reference, and nothing here copies or wraps them.
     */
    private Map<String, Object> parameters;
    private Map<String, Object> counterInfo;
    private Long eventJobId;
    private Long profileJobId;
    /**
     * Either status may be null, meaning no status has been set. A switch over a null enum throws
     * NullPointerException.
     */
    private HdfsImporterStatus eventJobStatus;
    private HdfsImporterStatus profileJobStatus;
    private Date startTime;
    private Date endTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getImportPath() {
        return importPath;
    }

    public void setImportPath(String importPath) {
        this.importPath = importPath;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    /**
     * Returns the stored map itself, so a put on the result changes this bean's parameters.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Stores the caller's map reference, so later changes the caller makes to that map show up
     * here.
     */
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getCounterInfo() {
        return counterInfo;
    }

    public void setCounterInfo(Map<String, Object> counterInfo) {
        this.counterInfo = counterInfo;
    }

    public Long getEventJobId() {
        return eventJobId;
    }

    public void setEventJobId(Long eventJobId) {
        this.eventJobId = eventJobId;
    }

    public Long getProfileJobId() {
        return profileJobId;
    }

    public void setProfileJobId(Long profileJobId) {
        this.profileJobId = profileJobId;
    }

    public HdfsImporterStatus getEventJobStatus() {
        return eventJobStatus;
    }

    public void setEventJobStatus(HdfsImporterStatus eventJobStatus) {
        this.eventJobStatus = eventJobStatus;
    }

    public HdfsImporterStatus getProfileJobStatus() {
        return profileJobStatus;
    }

    public void setProfileJobStatus(HdfsImporterStatus profileJobStatus) {
        this.profileJobStatus = profileJobStatus;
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

    /**
     * name() and toString() give the constant's text, so RUNNING prints as RUNNING. valueOf on any
     * other text, such as running or FAILED, throws IllegalArgumentException.
     */
    public enum HdfsImporterStatus {
        RUNNING,
        SUCCESS
    }

    @Override
    public String toString() {
        // The maps print through Map.toString, for example {a=1}, not as JSON. The statuses print
        // as their constant names, and unset fields print as null.
        return "HdfsImporterBean{" +
                "id=" + id +
                ", sessionId=" + sessionId +
                ", jobName='" + jobName + '\'' +
                ", projectId=" + projectId +
                ", importPath='" + importPath + '\'' +
                ", logPath='" + logPath + '\'' +
                ", parameters=" + parameters +
                ", counterInfo=" + counterInfo +
                ", eventJobId=" + eventJobId +
                ", profileJobId=" + profileJobId +
                ", eventJobStatus=" + eventJobStatus +
                ", profileJobStatus=" + profileJobStatus +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
