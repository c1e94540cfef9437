/*
 * Kudu write error handler that replaces the handling of rows that already exist: such a response
 * goes through OperationResponse.collectErrors, and nothing is logged or thrown for it.
 */
package com.sensorsdata.analytics.batchloader.kafkaconsumer;

import com.sensorsdata.analytics.common.client.handler.KuduDBClientWriteErrorHandler;

import java.util.Collections;

import org.apache.kudu.client.OperationResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicateErrorHandler extends KuduDBClientWriteErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(DuplicateErrorHandler.class);

    public DuplicateErrorHandler() {
    }

    @Override
    public void handleIsAlreadyError(OperationResponse response) {
        OperationResponse.collectErrors(Collections.singletonList(response))
                .stream().count();
    }
}
