/*
 * Mutable bean for one table_define row, filled through setters when rows are mapped to beans. It
 * records where a table's data lives (database, table name and path), which project owns it, and
 * how far property_history has been applied to it.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;

/**
 * One row of table_define: the logical table of a project, type 0 for events and 1 for profiles.
 * propertyHistoryMaxId is the last property_history id already applied to the table.
 */
public class TableBean {

    private int id;
    private int projectId;
    /**
     * The setter accepts any int, not only the two type values.
     */
    private int type;
    private String db;
    private String tableName;
    private String hdfsPath;
    private String comment;
    /**
     * java.util.Date is mutable and the getter hands back the same instance, so changing the
     * returned Date changes this bean.
     */
    private Date createTime;
    /**
     * A fresh bean holds 0, which is below any positive property_history id.
     */
    private int propertyHistoryMaxId;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getHdfsPath() {
        return hdfsPath;
    }

    public void setHdfsPath(String hdfsPath) {
        this.hdfsPath = hdfsPath;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getPropertyHistoryMaxId() {
        return propertyHistoryMaxId;
    }

    public void setPropertyHistoryMaxId(int propertyHistoryMaxId) {
        this.propertyHistoryMaxId = propertyHistoryMaxId;
    }

    /**
     * createTime prints through Date.toString, which uses the JVM default time zone.
     */
    @Override
    public String toString() {
        return "TableBean{" +
                "id=" + id +
                ", projectId=" + projectId +
                ", type=" + type +
                ", db='" + db + '\'' +
                ", tableName='" + tableName + '\'' +
                ", hdfsPath='" + hdfsPath + '\'' +
                ", comment='" + comment + '\'' +
                ", createTime=" + createTime +
                ", propertyHistoryMaxId=" + propertyHistoryMaxId +
                '}';
    }
}
