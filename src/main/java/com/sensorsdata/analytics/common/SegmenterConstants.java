package com.sensorsdata.analytics.common;

/**
 * HDFS locations of the segmenter store, beside a project's event and profile data.
 */
public class SegmenterConstants {
    /**
     * Format argument: project id.
     */
    public static final String SEGMENTER_STORE_PATH = EnvConfig.SA_HDFS_ROOT + "/data/%d/segmenter";

    /**
     * Format arguments: project id, store table name.
     */
    public static final String SEGMENTER_STORE_DIR = SEGMENTER_STORE_PATH + "/%s";
}
