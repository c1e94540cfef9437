/*
 * Shared names for the batch loader: module and stage names, database and table names, marker file
 * names, HDFS runtime directories, Configuration keys and a few numeric defaults. Stage names
 * serve twice, as labels and as the last part of runtime directory paths, so renaming a stage
 * constant also moves its directory. The runtime paths are computed once at class load from
 * EnvConfig.SA_HDFS_ROOT.
 */
package com.sensorsdata.analytics.batchloader.constants;

import com.sensorsdata.analytics.common.EnvConfig;

import java.nio.file.Paths;

public class BatchLoaderConstants {

    /* 各个模块名 */
    public static final String BATCH_LOADER_MODULE_NAME = "batch_loader";
    public static final String BATCH_LOADER_MODULE_NAME_UPPER = "BATCH_LOADER";

    /**
     * Configuration keys for the input-path-to-project-id and project-id-to-output-path settings
     * of a job.
     */
    public static final String INPUT_PATH_TO_PROJECT_ID = "INPUT_PATH_TO_PROJECT_ID";
    public static final String PROJECT_ID_TO_OUTPUT_PATH = "PROJECT_ID_TO_OUTPUT_PATH";

    public static final String KAFKA_CONSUMER = "KafkaConsumer";
    public static final String EVENT_PROCESSOR = "EventProcessor";
    public static final String PROFILE_PROCESSOR = "ProfileProcessor";
    public static final String PARQUET_CONVERTER = "ParquetConverter";
    public static final String HDFS_IMPORTER = "HDFSImporter";

    /**
     * Built by concatenation, giving "KafkaConsumerEventOutput" and "KafkaConsumerProfileOutput".
     */
    public static final String KAFKA_CONSUMER_EVENT_OUTPUT  = KAFKA_CONSUMER + "EventOutput";
    public static final String KAFKA_CONSUMER_PROFILE_OUTPUT = KAFKA_CONSUMER + "ProfileOutput";

    /* 数据库/表名 */
    public static final String PROJECT = "project";
    public static final String EVENT = "event";
    public static final String EVENT_WOS = "event_wos";
    public static final String EVENT_ROS = "event_ros";
    public static final String EVENT_VIEW = "event_view";
    public static final String PROFILE_WOS = "profile_wos";
    public static final String PROFILE_ROS = "profile_ros";
    public static final String PROFILE_VIEW = "profile_view";
    public static final String PROFILE = "profile";

    public static final String LOAD_DONE = "load_done";
    public static final String MANIFEST = "manifest";
    public static final String EVENT_MANIFEST = "event_manifest";
    public static final String PROFILE_MANIFEST = "profile_manifest";

    public static final String PROFILE_PROCESSOR_DONE = "profile_processor_done";
    public static final String EVENT_LOAD_DONE = "event_load_done";

    public static final String DELETION = "deletion";

    /* runtime */
    public static final String RUNTIME_BASE = EnvConfig.SA_HDFS_ROOT + "/runtime";
    /**
     * Paths.get joins parts with the platform separator, so on Linux this is RUNTIME_BASE followed
     * by "/KafkaConsumer"; the other runtime paths follow the same pattern with their stage name.
     */
    public static final String RUNTIME_KAFKA_CONSUMER = Paths.get(RUNTIME_BASE, KAFKA_CONSUMER).toString();
    public static final String RUNTIME_PROFILE_PROCESSOR = Paths.get(RUNTIME_BASE, PROFILE_PROCESSOR).toString();
    public static final String RUNTIME_PARQUET_CONVERTER = Paths.get(RUNTIME_BASE, PARQUET_CONVERTER).toString();
    public static final String RUNTIME_HDFS_IMPORTER = Paths.get(RUNTIME_BASE, HDFS_IMPORTER).toString();
    public static final String RUNTIME_DELETION_DIR = Paths.get(RUNTIME_BASE, DELETION).toString();

    /* 标识文件名 */
    public static final String SUCCESS_FILE = "_SUCCESS";
    /**
     * Marker file names used beside SUCCESS_FILE, whose value matches the _SUCCESS file Hadoop
     * writes when a job's output is committed.
     */
    public static final String PENDING_FILE = "PENDING";
    public static final String ENABLE_DOUBLE_MAPPER_FILE = "ENABLE_DOUBLE_MAPPER";

    //event表中的非上报字段
    public static final String EVENT_TABLE_DEFAULT_COLUMNS = "day,user_id,time,event_id,month_id,week_id,distinct_id,event_bucket,_offset";

    //MR、spark任务中, 当前正在处理的ProjectId属性变量
    public static final String CURRENT_PROJECT_ID = "CURRENT_PROJECT_ID";
    /** ParquetFile Version Info */
    public static final String PARQUET_FILE_VERSION_INFO = "SA version 1.11 2018-03-05";

    public static final int SAMPLING_GROUP_COUNT = 64;

    /*表的稳定状态*/
    public static final int STABLE_PARTITION = 1;
    /**
     * Partition stability flags: 1 marks a stable partition and 0 an unstable one.
     */
    public static final int UNSTABLE_PARTITION = 0;
    public static final int SPLIT_NUM_DEFAULT_DB = 0;
    public static final int SPLIT_NUM_DEFAULT = 1;
    /* 数据读取模式 */
    public enum DataReadMode {
        NO_CONVERTER,
        CONVERTER_DATA,
        ONLY_NEWEST
    }
    /* kafka进度组组名 */
    public static final String KAFKA_PROGRESS_GROUPNAME = "KAFKA_PROGRESS";
    /**
     * Entry names used with KAFKA_PROGRESS_GROUPNAME; they are plain strings, so every reader and
     * writer must use these same constants to match.
     */
    public static final String KAFKA_START_OFFSET = "START_OFFSET";
    public static final String KAFKA_END_OFFSET = "END_OFFSET";
    public static final String KAFKA_BATCH_MAPPER_GROUPNAME = "KAFKA_BATCH_MAPPER";
    public static final String KAFKA_CATCH_UP_MARK = "CATCH_UP_MARK";

    /**
     * Metadata keys whose values equal the constants' own names; changing a value stops readers
     * from finding data stored under the old key.
     */
    public static final String META_EVENT_PROPERTY_RELATION = "META_EVENT_PROPERTY_RELATION";
    public static final String META_EVENT_DEFINE = "META_EVENT_DEFINE";
    public static final String META_PROPERTY_DEFINE = "META_PROPERTY_DEFINE";
    public static final String META_PROPERTY_COLUMN = "META_PROPERTY_COLUMN";
    public static final String META_TABLE_DEFINE = "META_TABLE_DEFINE";
    public static final String META_PHYSICAL_TABLE_DEFINE = "META_PHYSICAL_TABLE_DEFINE";
    public static final String META_TABLE_ID_TO_PARQUET_SCHEMA = "META_TABLE_ID_TO_PARQUET_SCHEMA";
    public static final String META_PROJECT_ID_LIST = "META_PROJECT_ID_LIST";

    public static final String EVENT_TABLE_READ_MODE = "EVENT_TABLE_READ_MODE";

}
