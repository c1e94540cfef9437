/*
 * Names of flag files and subdirectories used while merging and swapping parquet files, plus two
 * id keys.
 */
package com.sensorsdata.analytics.batchloader.constants;

public class MergeConstants {
    /**
     * Throws even when reached by reflection, so no instance can exist.
     */
    private MergeConstants() {
        throw new IllegalStateException("constants class");
    }


    public static final String SWAP_DONE_FILE_NAME = "swap_done_flag";

    public static final String SWAP_START_FILE_NAME = "swap_start_flag";

    /*
     * merge 后的parquet文件和对应的索引文件存放在 此子目录下
     * */
    public static final String MERGED_FILES_SUB_DIR = ".merged";

    /*
     * merge 前, 两次swap期间的parquet文件和索引文存放在此子目录下
     * */
    public static final String MERGED_FILES_STAGING_DIR = ".staging";

    public static final String SWAP_FILES_SUB_DIR = "swap_files";

    // 对应于HIVE中的DATE
    public static final String DAY_ID = "DAY_ID";

    public static final String EVENT_BUCKET_ID = "EVENT_BUCKET_ID";

}
