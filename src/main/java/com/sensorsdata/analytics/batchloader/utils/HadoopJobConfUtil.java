/*
 * Sets up the Hadoop job Configuration for the batch loader's MapReduce jobs. Each public init
 * method first passes one job kind's mapper and reducer memory limits from BatchLoaderConfigInfo
 * to BatchLoaderJob.setJobMemory. It then applies one shared set of tuning keys through
 * applyCommonJobConf. The Kafka consumer and profile processor variants read their own memory
 * getters, while the default and Kudu-to-Parquet variants reuse the Parquet converter limits. The
 * shared step always sizes the sort buffer from the Parquet converter mapper memory, whichever job
 * kind is being configured.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;
import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;

public class HadoopJobConfUtil {
    /**
     * Private constructor, since the class holds only static methods.
     */
    private HadoopJobConfUtil(){}

    /**
     * Uses the two-value setJobMemory overload, so it gets whatever fractions that overload
     * applies rather than the explicit pairs passed by the other init methods.
     */
    public static void initDefaultJobConf(Configuration configuration,
                                          BatchLoaderConfigInfo batchLoaderConfigInfo) {
        BatchLoaderJob.setJobMemory(configuration, batchLoaderConfigInfo.getParquetConverterMapperMaxMemoryMb(),
                batchLoaderConfigInfo.getParquetConverterReducerMaxMemoryMb());
        applyCommonJobConf(configuration, batchLoaderConfigInfo);
    }

    public static void initKuduToParquetJobConf(Configuration configuration,
                                                BatchLoaderConfigInfo batchLoaderConfigInfo) {
        // The two doubles after each memory value are passed straight through to setJobMemory,
        // which defines what they mean: 0.75/0.5 for the mapper and 0.5/0.4 for the reducer.
        BatchLoaderJob.setJobMemory(configuration, batchLoaderConfigInfo.getParquetConverterMapperMaxMemoryMb(),
                0.75D, 0.5D,
                batchLoaderConfigInfo.getParquetConverterReducerMaxMemoryMb(),
                0.5D, 0.4D);
        applyCommonJobConf(configuration, batchLoaderConfigInfo);
    }

    public static void initKafkaConsumerJobConf(Configuration configuration, BatchLoaderConfigInfo batchLoaderConfigInfo) {
        // Differs from the Kudu-to-Parquet and profile variants only in its memory getters and in
        // the mapper's second fraction, which is 0.75 instead of 0.5.
        BatchLoaderJob.setJobMemory(configuration, batchLoaderConfigInfo.getKafkaConsumerMapperMaxMemoryMb(),
                0.75D, 0.75D,
                batchLoaderConfigInfo.getKafkaConsumerReducerMaxMemoryMb(),
                0.5D, 0.4D);
        applyCommonJobConf(configuration, batchLoaderConfigInfo);
    }

    public static void initProfileProcessorJobConf(Configuration configuration,
                                          BatchLoaderConfigInfo batchLoaderConfigInfo) {
        BatchLoaderJob.setJobMemory(configuration, batchLoaderConfigInfo.getProfileProcessorMapperMaxMemoryMb(),
                0.75D, 0.5D,
                batchLoaderConfigInfo.getProfileProcessorReducerMaxMemoryMb(),
                0.5D, 0.4D);
        applyCommonJobConf(configuration, batchLoaderConfigInfo);
    }

    /**
     * Called last in every init method, after the memory settings have been written;
     * "partition.split.size" is a job-specific key read by the job code, not by Hadoop.
     */
    private static void applyCommonJobConf(Configuration configuration,
                                          BatchLoaderConfigInfo batchLoaderConfigInfo) {
        configuration.setInt("partition.split.size",
                batchLoaderConfigInfo.getParquetConverterPartitionSplitSize());

        // Reduce tasks will not start until this percent of map tasks have been finished.
        // If it is too small, shuffle will run for a long time. If it is too high, follow up tasks will be blocked
        configuration.setFloat("mapreduce.job.reduce.slowstart.completedmaps", 0.05f);

        // Example: with 4096 MB of mapper memory, sort.mb becomes 1536; with 3000 MB it becomes
        // 512; below 2048 MB the key is left as the Configuration already has it.
        if (batchLoaderConfigInfo.getParquetConverterMapperMaxMemoryMb() >= 4096) {
            configuration.setInt("mapreduce.task.io.sort.mb", 1536 /*1.5G*/);
        } else if (batchLoaderConfigInfo.getParquetConverterMapperMaxMemoryMb() >= 2048){
            configuration.setInt("mapreduce.task.io.sort.mb", 512);
        }

        // The map output buffer starts spilling to disk once it is 80% full.
        configuration.setFloat("mapreduce.map.sort.spill.percent", 0.8f);

        // reduce task copy percent of map outputs, default: 0.7
        // Reduce OOM: could decrease this config value
        configuration.setFloat("mapreduce.reduce.shuffle.input.buffer.percent", 0.6f);

        // set compression codec name for event data
        configuration.set("EVENT_DATA_COMPRESSION_CODEC_NAME",
                batchLoaderConfigInfo.getEventDataCompressionCodecName());

        String batchLoaderJobQueueName = batchLoaderConfigInfo.getBatchLoaderJobQueueName();
        // StringUtils.isEmpty is true for both null and "", so without a configured queue name the
        // job keeps whatever queue the Configuration already names.
        if (!StringUtils.isEmpty(batchLoaderJobQueueName)) {
            // YARN: Capacity Scheduler
            configuration.set("mapreduce.job.queuename", batchLoaderJobQueueName);
        }
    }
}
