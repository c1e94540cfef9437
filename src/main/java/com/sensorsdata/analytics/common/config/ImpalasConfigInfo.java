/*
 * Holds three port numbers in package-private fields exposed only through getters; no setter or
 * constructor assigns them, so each starts at 0.
 */
package com.sensorsdata.analytics.common.config;

/**
 * Config info for connect to impala
 */
public class ImpalasConfigInfo {
    int impaladPort;
    int catalogdPort;
    int statestoredPort;

    public int getImpaladPort() {
        return impaladPort;
    }

    public int getCatalogdPort() {
        return catalogdPort;
    }

    public int getStatestoredPort() {
        return statestoredPort;
    }
}
