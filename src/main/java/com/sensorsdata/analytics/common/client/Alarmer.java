/*
 * Static helpers that record an alarm at one of three levels through a new MetaClient, tagging
 * each alarm with a module name shared by all callers.
 */
package com.sensorsdata.analytics.common.client;

public class Alarmer {
    /**
     * Shared by every caller in the process; stays MONITOR until init is called.
     */
    protected static String moduleName = "MONITOR";

    public Alarmer() {

    }

    public static void init(String name) {
        // Stored upper-cased, so "etl" becomes "ETL"; a null name throws NullPointerException.
        moduleName = name.toUpperCase();
    }

    /**
     * Builds a new MetaClient on each call and passes the module name as both of the first two
     * arguments.
     */
    public static void warn(String subject, String message) throws Exception {
        MetaClient metaClient = new MetaClient(true);
        metaClient.writeAlarmIntoMysql(moduleName, moduleName, "WARN", subject, message);
    }

    /**
     * The level sent is "FATAL", not "ERROR".
     */
    public static void error(String subject, String message) throws Exception {
        MetaClient metaClient = new MetaClient(true);
        metaClient.writeAlarmIntoMysql(moduleName, moduleName, "FATAL", subject, message);
    }

    public static void info(String subject, String message) throws Exception {
        MetaClient metaClient = new MetaClient(true);
        metaClient.writeAlarmIntoMysql(moduleName, moduleName, "INFO", subject, message);
    }
}
