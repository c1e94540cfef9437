/*
 * Checked exception carrying only a message, placed directly under SensorsAnalyticsException.
 */
package com.sensorsdata.analytics.common.error;

public class SchemaErrorException extends SensorsAnalyticsException {
    public SchemaErrorException(String message) {
        super(message);
    }
}
