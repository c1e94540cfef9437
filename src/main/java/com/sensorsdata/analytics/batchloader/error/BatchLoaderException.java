/*
 * A batch loader error that carries only a message, passed unchanged to SensorsAnalyticsException.
 */
package com.sensorsdata.analytics.batchloader.error;

import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

public class BatchLoaderException extends SensorsAnalyticsException {

    public BatchLoaderException(String message) {
        super(message);
    }
}
