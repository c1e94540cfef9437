/*
 * Checked exception that carries only a message and adds nothing to its SensorsAnalyticsException
 * base.
 */
package com.sensorsdata.analytics.common.error;

public class DataParseException extends SensorsAnalyticsException {
    public DataParseException(String message) {
        super(message);
    }
}
