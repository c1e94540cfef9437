/*
 * Converts OpChk steps to and from JSON text through the shared object mapper in Constants.
 * TxnRunner writes the list form into the transaction log and reads it back from there. Reading
 * and writing can both throw, and the caller handles the error.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn;

import com.sensorsdata.analytics.common.Constants;

import java.io.IOException;
import java.util.List;

import shaded.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.com.fasterxml.jackson.core.type.TypeReference;

public class OpChkSerde {
    public static String serialize(OpChk op) throws JsonProcessingException {
        return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(op);
    }

    public static String serializeList(List<OpChk> opList) throws JsonProcessingException {
        return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(opList);
    }

    public static List<OpChk> deserializeList(String json) throws IOException {
        // The anonymous TypeReference keeps the element type, so the list is read back as OpChk
        // objects and not generic maps.
        return Constants.DEFAULT_OBJECT_MAPPER.readValue(json, new TypeReference<List<OpChk>>(){});
    }

    public static OpChk deserialize(String json) throws IOException {
        return Constants.DEFAULT_OBJECT_MAPPER.readValue(json, new TypeReference<OpChk>(){});
    }
}
