/*
 * Mutable data holder for one change record of a property definition: the property, project and
 * table type it belongs to, the new data type with two flags, a reason text and a timestamp. Each
 * accessor stores or returns its value unchanged with no checks, and toString prints every field,
 * quoting the two strings.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Because the class is Cloneable and does not override clone, Object.clone yields a shallow copy,
 * so a clone shares the same updateTime Date object with its source.
 */
public class PropertyHistoryBean implements Serializable,Cloneable {

    private String clientLabel;
    /**
     * These int fields default to 0, so an unset id or type code cannot be told apart from a
     * stored 0.
     */
    private int id;
    private int propertyDefineId;
    private int projectId;
    private int tableType;
    private int newDataType;
    private boolean newIsLoad;
    private boolean onlyNewTypeActive;
    private String reason;
    private Date updateTime;

    public String getClientLabel() {
        return clientLabel;
    }

    public void setClientLabel(String clientLabel) {
        this.clientLabel = clientLabel;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNewDataType() {
        return newDataType;
    }

    public void setNewDataType(int newDataType) {
        this.newDataType = newDataType;
    }

    public boolean isNewIsLoad() {
        return newIsLoad;
    }

    public void setNewIsLoad(boolean newIsLoad) {
        this.newIsLoad = newIsLoad;
    }

    public boolean isOnlyNewTypeActive() {
        return onlyNewTypeActive;
    }

    public void setOnlyNewTypeActive(boolean onlyNewTypeActive) {
        this.onlyNewTypeActive = onlyNewTypeActive;
    }

    public int getPropertyDefineId() {
        return propertyDefineId;
    }

    public void setPropertyDefineId(int propertyDefineId) {
        this.propertyDefineId = propertyDefineId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Returns the stored Date reference itself, so a caller that mutates it changes this bean's
     * timestamp.
     */
    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getTableType() {
        return tableType;
    }

    public void setTableType(int tableType) {
        this.tableType = tableType;
    }

    @Override
    public String toString() {
        // A null string is concatenated as the text null, so an unset label prints as
        // clientLabel='null'.
        return "PropertyHistoryBean{" +
                "clientLabel='" + clientLabel + '\'' +
                ", id=" + id +
                ", propertyDefineId=" + propertyDefineId +
                ", projectId=" + projectId +
                ", tableType=" + tableType +
                ", newDataType=" + newDataType +
                ", newIsLoad=" + newIsLoad +
                ", onlyNewTypeActive=" + onlyNewTypeActive +
                ", reason='" + reason + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }
}
