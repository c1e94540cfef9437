/*
 * Carries a message together with an ErrorCode fixed at construction, so a handler can branch on
 * getErrorCode instead of parsing the message text.
 */
package com.sensorsdata.analytics.common.error;

import com.sensorsdata.analytics.common.ErrorCode;

/**
 * A Kudu read or write error, with the code that tells its kind.
 */
public class KuduErrorException extends SensorsAnalyticsException {
    private final ErrorCode errorCode;

    public KuduErrorException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
