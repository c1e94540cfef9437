/*
 * Captures the type code, type name, precision and column name of one result-set column so that
 * columns can be printed and compared. fromMetaAndIndex reads all four from ResultSetMetaData at a
 * given index, and equals compares every field.
 */
package com.sensorsdata.analytics.common.db.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerticaColumnDescriptor {
    private static final Logger logger = LoggerFactory.getLogger(VerticaColumnDescriptor.class);

    /**
     * These fields are package-private and not final, so classes in the same package can read or
     * change them directly.
     */
    int columnType;
    String columnTypeName;
    int precision;
    String fieldName;

    public VerticaColumnDescriptor(final int columnType, final String columnTypeName,
                                   final int precision, final String fieldName) {
        this.columnType = columnType;
        this.columnTypeName = columnTypeName;
        this.precision = precision;
        this.fieldName = fieldName;
    }

    /**
     * JDBC column indexes start at 1, so index 1 is the first column.
     */
    public static VerticaColumnDescriptor fromMetaAndIndex(final ResultSetMetaData meta, final int index)
            throws SQLException {
        return new VerticaColumnDescriptor(meta.getColumnType(index),
                meta.getColumnTypeName(index), meta.getPrecision(index),
                meta.getColumnName(index));
    }

    public String getColumnTypeName() {
        return columnTypeName;
    }

    public int getColumnType() {
        return columnType;
    }

    public int getPrecision() {
        return precision;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        // For example, a column named uid with type name varchar, type code 12 and precision 255
        // prints as <uid t:varchar(12) p:255>.
        return String.format("<%s t:%s(%d) p:%d>", fieldName, columnTypeName,
                columnType, precision);
    }

    /**
     * Its parameter is typed as this class, so it is chosen only when the argument's static type
     * matches; calls through Object, as in hash-based collections, use Object.equals. A null
     * argument or null name fields throw NullPointerException.
     */
    boolean equals(VerticaColumnDescriptor that) {
        if (this.columnTypeName.equals(that.getColumnTypeName() )
                && this.columnType == that.getColumnType()
                && this.precision == that.getPrecision()
                && this.fieldName.equals(that.getFieldName())) {
            return true;
        }
        return false;
    }
}
