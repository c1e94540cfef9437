/*
 * Holds one hook that takes a Kudu operation response and does nothing.
 */
package com.sensorsdata.analytics.common.client.handler;

import org.apache.kudu.client.OperationResponse;

public class KuduDBClientWriteErrorHandler {

    public void handleIsAlreadyError(OperationResponse response) {
    }
}
