/*
 * Sizes MapReduce work from data sizes: mapper memory from the input file size, and the reducer
 * count from configured merger size bounds.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;

public class ParquetReaderCalculator {
    private static final float MAPPER_MEMORY_FILE_SIZE_RATIO = 2;
    private static final int MAPPER_MIN_MEMORY_MB = 1024;

    public static int getMaxMemoryMb(long inputFileSize, int mapredChildJavaOpts) {
        // The input is truncated to whole MiB. Example: 300 MiB gives 1024 + 2*300 = 1624, unless
        // the second argument is larger.
        return Math.max((int) (MAPPER_MIN_MEMORY_MB + MAPPER_MEMORY_FILE_SIZE_RATIO
                * (inputFileSize / 1024 / 1024)), mapredChildJavaOpts);
    }

    public static int getReducerTasksNum(long frontStatisticsSize, BatchLoaderConfigInfo batchLoaderConfigInfo) {
        // Example: size 250 with min 100 gives 2 tasks; 250/2 = 125 meets a max of 120, so the
        // count becomes 3.
        int tasksNum = Math.max((int) (frontStatisticsSize / batchLoaderConfigInfo.getEventMergerMinSize()), 1);
        if (frontStatisticsSize / tasksNum >= batchLoaderConfigInfo.getEventMergerMaxSize()) {
            tasksNum += 1;
        }
        return tasksNum;

    }
}
