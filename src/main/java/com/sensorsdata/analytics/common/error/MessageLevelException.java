/*
 * Carries the table, property, target data type and error category of a failure tied to one
 * property. All four are fixed once by the constructor and only read through getters afterwards;
 * errorType is private, while the other three fields are package-visible.
 */
package com.sensorsdata.analytics.common.error;

import com.sensorsdata.analytics.common.DataType;

/**
 * 消息级别的错误 一般情况下是属性出错
 */
public class MessageLevelException extends MetaDataException {

    public ErrorType getErrorType() {
        return errorType;
    }

    public enum ErrorType {
        COLUMN_LIMITATION_EXCEEDED, PROPERTY_TAKING_DATA_TYPE_FAILURE, GENERATING_SQL_DDL_FAILURE, UN_RESONABLE_VALUE_MAPPING_STATUS
    }

    String propertyName;
    String tableName;
    DataType targetType;
    private ErrorType errorType;

    public String getPropertyName() {
        return propertyName;
    }

    public String getTableName() {
        return tableName;
    }

    public DataType getTargetType() {
        return targetType;
    }

    /**
     * The table name comes before the property name in the argument list, so swapping the two
     * compiles silently and stores them under the wrong getters.
     */
    public MessageLevelException(String message, String targetTableName, String targetPropertyName, DataType targetType, ErrorType errorType) {
        super(message);
        this.propertyName = targetPropertyName;
        this.targetType = targetType;
        this.tableName = targetTableName;
        this.errorType = errorType;
    }
}
