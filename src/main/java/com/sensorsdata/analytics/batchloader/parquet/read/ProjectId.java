/*
 * Keeps one project id per JVM in a static field, so code that was given no id can read the one
 * that setup stored.
 */
package com.sensorsdata.analytics.batchloader.parquet.read;

/**
 * The project this JVM's task works on. Mappers set it in setup, and readers that were given no
 * project id in the configuration look their meta facade up by it.
 */
public class ProjectId {

    /**
     * volatile makes an id set on one thread visible to readers on other threads, and the boxed
     * Integer lets null mean "not set yet".
     */
    private static volatile Integer projectId = null;

    private ProjectId() {
    }

    public static void setProjectId(int id) {
        projectId = id;
    }

    /**
     * Null until setProjectId has been called.
     */
    public static Integer getProjectId() {
        return projectId;
    }
}
