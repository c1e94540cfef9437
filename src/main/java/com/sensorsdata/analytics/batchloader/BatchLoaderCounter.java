package com.sensorsdata.analytics.batchloader;

/**
 * MR任务统计Counter
 *
 */
public enum BatchLoaderCounter {
    /**
     * ARRAY_STRING类型处理过程中, 遇到LIST里面有空值, 导致END_TAG ([) 的时候无法正常解析
     */
    BLANK_STRING_IN_LIST,

    /**
     * Each constant here is a separate counter, so renaming a constant changes the counter's name.
     */
    UN_EXPECTED_PARQUET_FIELD_FOUND
}
