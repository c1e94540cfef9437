/*
 * Checked exception with only a message; MessageLevelException extends it with property details.
 */
package com.sensorsdata.analytics.common.error;

/**
 * meta相关的错误
 */
public class MetaDataException extends SensorsAnalyticsException {

    public MetaDataException(String message) {
        super(message);
    }
}
