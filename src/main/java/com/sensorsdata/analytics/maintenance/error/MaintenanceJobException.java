/*
 * Exception for maintenance jobs that carries only a message and passes it to
 * SensorsAnalyticsException.
 */
package com.sensorsdata.analytics.maintenance.error;

import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

public class MaintenanceJobException extends SensorsAnalyticsException {
    public MaintenanceJobException(String message) {
        super(message);
    }
}
