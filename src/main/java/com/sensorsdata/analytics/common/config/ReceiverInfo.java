/*
 * Holds no state, so toString always returns the same fixed text.
 */
package com.sensorsdata.analytics.common.config;

/**
 * An alarm receiver entry of MonitorServerConfig. No member is read anywhere in the loader.
 */
public class ReceiverInfo {

    @Override
    public String toString() {
        return "ReceiverInfo{}";
    }
}
