/*
 * Accepts any non-null string as a plain argument; ArgParser.getAsString hands it back unchanged.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.arg;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class StringArg extends ArgDefinitionBase {

    @Override
    public ImmutablePair<Boolean, String> check(String arg) {
        if (null != arg) {
            return new ImmutablePair<>(true, "");
        } else {
            return new ImmutablePair<>(false, "null argument, string expected");
        }
    }
}
