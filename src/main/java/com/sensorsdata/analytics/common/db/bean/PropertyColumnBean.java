/*
 * Holds a storage column for one property and one data type as a mutable object, plus two flags
 * and an update time. It adds nothing beyond getters, setters and a debugging string.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;

/**
 * One row of property_column: a storage column of a property for one data type.
 * queryActive is read from is_query_active.
 */
public class PropertyColumnBean {

    private int id;
    /**
     * An int that defaults to 0, so a column whose property id was never set reads as pointing at
     * id 0.
     */
    private int propertyDefineId;
    /**
     * The type code is stored as given, with no check against propertyDefineId's own type.
     */
    private int dataType;
    private String columnName;
    /**
     * Both flags default to false, and nothing links the two.
     */
    private boolean queryActive;
    private boolean trueList;
    /**
     * The same mutable Date is stored and returned, without copying.
     */
    private Date updateTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPropertyDefineId() {
        return propertyDefineId;
    }

    public void setPropertyDefineId(int propertyDefineId) {
        this.propertyDefineId = propertyDefineId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isQueryActive() {
        return queryActive;
    }

    public void setQueryActive(boolean queryActive) {
        this.queryActive = queryActive;
    }

    public boolean isTrueList() {
        return trueList;
    }

    public void setTrueList(boolean trueList) {
        this.trueList = trueList;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // The column name prints in quotes and the update time through Date.toString.
        return "PropertyColumnBean{" +
                "id=" + id +
                ", propertyDefineId=" + propertyDefineId +
                ", dataType=" + dataType +
                ", columnName='" + columnName + '\'' +
                ", queryActive=" + queryActive +
                ", trueList=" + trueList +
                ", updateTime=" + updateTime +
                '}';
    }
}
