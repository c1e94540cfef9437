/*
 * Validators return true with an empty message on success, or false with the reason.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.arg;

import org.apache.commons.lang3.tuple.ImmutablePair;

public abstract class ArgDefinitionBase {

    public abstract ImmutablePair<Boolean, String> check(String arg);
}
