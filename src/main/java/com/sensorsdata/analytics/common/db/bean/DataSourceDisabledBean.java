/*
 * Holds a disabled data-source record as a mutable object with no explicit constructor, so an
 * instance starts from defaults and is filled one setter at a time. The two ints and six strings
 * go in and out unchanged, with no validation or normalising.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of data_source_disabled: a data source (event and lib fields) whose tracking is
 * switched off for a project.
 */
public class DataSourceDisabledBean {

    /**
     * As a primitive int, an unset id reads as 0 rather than null, so 0 cannot mark a missing
     * value apart from a real one.
     */
    private int id;
    private int projectId;
    /**
     * None of the six String fields is checked, so event, lib and the version and method texts may
     * each be null or empty.
     */
    private String event;
    private String lib;
    private String libVersion;
    private String appVersion;
    private String libMethod;
    private String libDetail;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getLib() {
        return lib;
    }

    public void setLib(String lib) {
        this.lib = lib;
    }

    public String getLibVersion() {
        return libVersion;
    }

    public void setLibVersion(String libVersion) {
        this.libVersion = libVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getLibMethod() {
        return libMethod;
    }

    public void setLibMethod(String libMethod) {
        this.libMethod = libMethod;
    }

    public String getLibDetail() {
        return libDetail;
    }

    public void setLibDetail(String libDetail) {
        this.libDetail = libDetail;
    }

    @Override
    public String toString() {
        // Ints print bare and strings inside single quotes. A null lib therefore prints as
        // lib='null', which looks the same as the literal text null.
        return "DataSourceDisabledBean{" +
                "id=" + id +
                ", projectId=" + projectId +
                ", event='" + event + '\'' +
                ", lib='" + lib + '\'' +
                ", libVersion='" + libVersion + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", libMethod='" + libMethod + '\'' +
                ", libDetail='" + libDetail + '\'' +
                '}';
    }
}
