package com.sensorsdata.analytics.batchloader;

/**
 * 埋点wos数据读取错误类型
 *
 */
public enum BatchLoaderError {
    /**
     * 消息体尚未写完整
     */
    MSG_NOT_FULLY_WRITTEN,

    /**
     * 没有属性的元数据
     */
    NO_PROPERTY_META,

    /**
     * 数值无法写入parquet文件
     */
    VALUE_FAIL_MAP_TO_PARQUET,

    /**
     * 元数据中没有描述属性的类型
     */
    META_LACK_DATA_TYPE,

    /**
     * 不支持当前数据类型
     */
    UNSUPPORTED_DATA_TYPE,

    /**
     * 核心数据类型跟上报数据类型不匹配
     */
    JAVA_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE,

    /**
     * 上报的属性格式不正确
     */
    BAD_PROPERTY_TYPE,

    /**
     * 错误的日期格式
     */
    BAD_DATE_FORMAT,

    /**
     * 错误的时间格式
     */
    BAD_DATETIME_FORMAT,

    /**
     * 未知的上报数据类型
     */
    UNKNOWN_SENSORS_ANALYTICS_TYPE,

    /**
     * 数据表中没有字段
     */
    NON_EXIST_TABLE_FIELD,

    /**
     * 上报数据类型与parquet文件数据类型不匹配
     */
    PARQUET_TYPE_NOT_MATCH_SENSORS_ANALYTICS_TYPE,

    /**
     * 不在期望范围内使用的parquet的数据类型
     */
    PARQUET_TYPE_NOT_EXPECTED_TO_BE_USED,

    /**
     * 读取 profile parquet的记录解析异常
     */
    UNPACK_PROFILE_PARQUET_RECORD_FAILURE,

    /**
     * 写入kudu插入或者更新数据失败
     */
    FAILED_TO_FLUSH_KUDU,

    /**
     * 不在期望范围内使用的kudu的数据类型
     */
    KUDU_TYPE_NOT_EXPECTED_TO_BE_USED
}
