/*
 * Has no setter, so every instance reports status OK; serialized it gives {"status":"OK"}.
 */
package com.sensorsdata.analytics.common.config;

/**
 * The daemon's answer to /status, written as JSON. It is created once the daemon is up.
 */
public class RoleStatus {
    private String status = "OK";

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "RoleStatus{status='" + status + '\'' + '}';
    }
}
