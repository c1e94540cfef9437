/*
 * Immutable snapshot of a table's id, name, database, path and project. Only the id and the path
 * have getters; the name, database and project id can be seen only through toString.
 */
package com.sensorsdata.analytics.common.metadata;

/**
 * Summary of a table_define row.
 */
public class TableInfo {
    private final int tableId;
    private final String tableName;
    private final String dbName;
    private final String hdfsPath;
    private final int projectId;

    /**
     * Stores the values as given; nulls are not checked.
     */
    public TableInfo(int tableId, String tableName, String dbName, String hdfsPath, int projectId) {
        this.tableId = tableId;
        this.tableName = tableName;
        this.dbName = dbName;
        this.hdfsPath = hdfsPath;
        this.projectId = projectId;
    }

    public int getTableId() {
        return tableId;
    }

    public String getHdfsPath() {
        return hdfsPath;
    }

    @Override
    public String toString() {
        return "TableInfo{tableId=" + tableId + ", tableName='" + tableName + '\'' + ", dbName='" + dbName + '\''
                + ", hdfsPath='" + hdfsPath + '\'' + ", projectId=" + projectId + '}';
    }
}
