/*
 * Mutable holder for the single column of a property_deleted_column row, with the implicit
 * no-argument constructor and the setter that SqlUtil's row-to-bean handlers need.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of property_deleted_column: a storage column left behind by a deleted property.
 */
public class PropertyDeletedColumnBean {

    private String columnName;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        return "PropertyDeletedColumnBean{" +
                "columnName='" + columnName + '\'' +
                '}';
    }
}
