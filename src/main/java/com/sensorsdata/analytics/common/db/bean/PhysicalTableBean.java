/*
 * Holds the description of one physical table as a mutable object: location, storage details, two
 * usage counters and a size. The format, Kudu name, HDFS path and WOS status are all independent
 * strings, and nothing here keeps them consistent with one another. No field is derived from
 * another.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;

/**
 * One row of physical_table_define: a PARQUET or KUDU table behind the logical table
 * logicalTableId. wosStatus is null for parquet tables.
 */
public class PhysicalTableBean {

    private int id;
    private String db;
    private String tableName;
    /**
     * A String, not an enum, so any text is accepted and comparisons must match case exactly.
     */
    private String tableFormat;
    /**
     * Both kuduTableName and hdfsPath are always present as fields, whichever format is set.
     * Either may be null.
     */
    private String kuduTableName;
    private String hdfsPath;
    private int logicalTableId;
    /**
     * Free text that may be null, so callers must null-check it before comparing.
     */
    private String wosStatus;
    /**
     * Both counters are plain ints with no bounds. Nothing here stops a counter from going below 0
     * or keeps the two in step.
     */
    private int ingestRefcnt;
    private int readerRefcnt;
    /**
     * A long, so sizes beyond the int maximum of 2147483647 fit. The value is stored as given,
     * without recalculation.
     */
    private long approxSize;
    private Date createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getTableFormat() {
        return tableFormat;
    }

    public void setTableFormat(String tableFormat) {
        this.tableFormat = tableFormat;
    }

    public String getKuduTableName() {
        return kuduTableName;
    }

    public void setKuduTableName(String kuduTableName) {
        this.kuduTableName = kuduTableName;
    }

    public String getHdfsPath() {
        return hdfsPath;
    }

    public void setHdfsPath(String hdfsPath) {
        this.hdfsPath = hdfsPath;
    }

    public int getLogicalTableId() {
        return logicalTableId;
    }

    public void setLogicalTableId(int logicalTableId) {
        this.logicalTableId = logicalTableId;
    }

    public String getWosStatus() {
        return wosStatus;
    }

    public void setWosStatus(String wosStatus) {
        this.wosStatus = wosStatus;
    }

    public int getIngestRefcnt() {
        return ingestRefcnt;
    }

    public void setIngestRefcnt(int ingestRefcnt) {
        this.ingestRefcnt = ingestRefcnt;
    }

    public int getReaderRefcnt() {
        return readerRefcnt;
    }

    public void setReaderRefcnt(int readerRefcnt) {
        this.readerRefcnt = readerRefcnt;
    }

    public long getApproxSize() {
        return approxSize;
    }

    public void setApproxSize(long approxSize) {
        this.approxSize = approxSize;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // Strings print in quotes and numbers bare, so a never-set counter shows as 0.
        return "PhysicalTableBean{" +
                "id=" + id +
                ", db='" + db + '\'' +
                ", tableName='" + tableName + '\'' +
                ", tableFormat='" + tableFormat + '\'' +
                ", kuduTableName='" + kuduTableName + '\'' +
                ", hdfsPath='" + hdfsPath + '\'' +
                ", logicalTableId=" + logicalTableId +
                ", wosStatus='" + wosStatus + '\'' +
                ", ingestRefcnt=" + ingestRefcnt +
                ", readerRefcnt=" + readerRefcnt +
                ", approxSize=" + approxSize +
                ", createTime=" + createTime +
                '}';
    }
}
