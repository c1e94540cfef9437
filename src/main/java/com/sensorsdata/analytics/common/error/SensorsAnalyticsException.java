/*
 * Base of the exception classes here; because it extends Exception, every subclass is checked and
 * must be declared or caught.
 */
package com.sensorsdata.analytics.common.error;

/**
 * 自定义异常的基类
 */
public class SensorsAnalyticsException extends Exception {
    public SensorsAnalyticsException(String message) {
        super(message);
    }
}
