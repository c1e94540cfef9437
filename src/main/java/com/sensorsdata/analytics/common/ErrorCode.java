/*
 * Defines the error codes used to classify rejected input, each with optional human-readable text.
 * The constants are laid out in bands. Codes that discard a whole message sit between
 * MIN_DISCARD_MESSAGE_ERROR and MAX_DISCARD_MESSAGE_ERROR. Property-level codes sit between the
 * MIN and MAX property markers, and validation, track_signup, import and KUDU codes follow.
 * isDiscardMessage relies on declaration order, so moving a constant across a marker changes how
 * it is treated. fromMessageLevelError turns a MessageLevelException error type into a
 * message-discard code, and countAsErr decides whether a code is tallied as an error.
 */
package com.sensorsdata.analytics.common;

import com.sensorsdata.analytics.common.error.MessageLevelException;

public enum ErrorCode {
    // 消息丢弃
    MIN_DISCARD_MESSAGE_ERROR,
    /**
     * Codes from here up to MAX_DISCARD_MESSAGE_ERROR have ordinals 1 to 10, so isDiscardMessage
     * returns true for them; a new whole-message code must be inserted before that marker.
     */
    MISSING_REQUIRED_FIELDS("缺少必要字段"),
    INVALID_REQUIRED_FIELDS("必要字段类型错误"),
    INVALID_OPERATION("不合法的操作符(即 type 字段值不合法)"),
    METADATA_ERROR_DISCARD_MESSAGE("系统内部错误，元数据操作错误，需要抛弃整条消息"),
    INVALID_JSON("不是合法 Json"),
    INIT_VERTICA_BUFFER_ERROR,
    COLUMN_LIMITATION_EXCEEDED("系统内部错误，系统列数达到上限"),
    PROPERTY_TAKING_DATA_TYPE_FAILURE("属性的数据类型与已记录类型不一致"),
    UN_RESONABLE_VALUE_MAPPING_STATUS("系统内部错误，字符串值内部状态异常"),
    UNKNOWN_MESSAGE_LEVEL_EXCEPTION("未知错误"),
    /**
     * Boundary marker with ordinal 11; isDiscardMessage compares against it, so it and everything
     * declared after it count as not discarding the message.
     */
    MAX_DISCARD_MESSAGE_ERROR,

    // 属性丢弃
    MIN_DISCARD_PROPERTY_ERROR,
    /**
     * Property-level codes bracketed by the MIN and MAX property markers; their ordinals start at
     * 13, above the message marker, so isDiscardMessage returns false for them.
     */
    PROPERTY_TYPE_UNKNOWN("属性数据取值错误，无法判定其类型"),
    PROPERTY_TYPE_UNMATCH("属性数据类型与已记录的类型不同"),
    METADATA_ERROR_DISCARD_PROPERTY("元数据更新错误，属性被抛弃"),
    PARSE_PROPERTY_ERROR("数据或系统内部错误，转化属性值出错"),
    UNSET_NOT_EXISTS_PROPERTY("您不能对不存在的属性做 'profile_unset' 操作"),
    APPEND_NOT_LIST_PROPERTY("您不能对非 'LIST' 属性做 'profile_append' 操作"),
    APPEND_ARRAY_OUT_OF_RANGE("尝试向 'LIST' 属性 'append' 过多的值，将超过 'LIST' 属性长度限制"),
    PROPERTY_META_NOT_FOUND,
    PROPERTY_META_LACK_DATA_TYPE,
    MAX_DISCARD_PROPERTY_ERROR,

    /**
     * Codes from here on lie outside both marker bands, so isDiscardMessage returns false for
     * every one of them.
     */
    PROPERTIES_IS_NULL("缺少 'properties' 字段，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    TIME_IS_NULL("缺少 'time' 字段，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    TIME_IS_INVALID("'time' 字段值取值无效，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a> 7.1 一般限制"),
    TYPE_IS_NULL("缺少 'type' 字段，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    TYPE_IS_INVALID("'type' 字段取值无效，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    DISTINCT_ID_IS_NULL("缺少 'distinct_id' 字段，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    DISTINCT_ID_TOO_LONG("'distinct_id' 字段过长，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    ORIGINAL_ID_TOO_LONG("'original_id' 字段过长，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    TRACK_WITHOUT_EVENT("消息类型为 'track'，但缺少 'event' 字段，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    TRACK_SIGNUP_WITHOUT_ORIGINAL_ID("消息类型为 'track_signup'，但缺少 'original_id' 字段，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    EVENT_NAME_INVALID("事件名('event' 字段)取值无效，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a> 7.1 一般限制"),
    PROPERTY_NAME_INVALID("属性名(properties)取值无效，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a> 7.5 一般限制"),
    PRESET_PROPERTY_NAME_INVALID("预置属性（以 $ 开头的属性）不存在，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html#6-%E9%A2%84%E7%BD%AE%E5%B1%9E%E6%80%A7\">预置属性</a>"),
    VALUE_IN_LIST_MUST_BE_STRING("'LIST' 类型的元素取值必须为 'STRING'，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    PROPERTY_IN_PROFILE_APPEND_MUST_BE_LIST("'profile_append' 操作的属性必须为 'LIST' 类型，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    PROPERTY_IN_PROFILE_INCREMENT_MUST_BE_NUMBER("'profile_increment' 操作的属性必须为数值，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a>"),
    LIST_ELEMENT_SIZE_EXCEED("LIST 类型属性包含元素个数超过最大值 [500]"),
    PARSE_JSON_LOG_FAILED,
    PARSE_NGINX_LOG_FAILED,
    PARSE_IP_FAILED,
    PROPERTY_WITH_WRONG_TYPE("属性(properties)类型错误，请参考 <a href=\"https://www.vendor.example/manual/data_schema.html\">数据格式</a> 5.1 注意问题"),

    PROPERTY_NAME_CASE_INSENSITIVE_DUPLICATE("已存在与需新创建属性的属性名仅大小写不相同的属性，例如存在 'Abc' 属性则不能创建使用 'abc' 属性"),
    TRACK_SIGNUP_ORIGINAL_ID_CONFLICT("'track_signup' 时 'original_id' 冲突，请参考 <a href=\"https://www.vendor.example/manual/track_signup.html\">TrackSignup 应用场景</a>"),
    TRACK_SIGNUP_DISTINCT_ID_CONFLICT("'track_signup' 时 'distinct_id' 冲突，请参考 <a href=\"https://www.vendor.example/manual/track_signup.html\">TrackSignup 应用场景</a>"),
    TRACK_SIGNUP_ORIGINAL_ID_USED_AS_DISTINCT_ID("'track_signup' 时，之前已经作为 'distinct_id' 的值被再次用于 'track_signup' 的 'original_id'，请参考 <a href=\"https://www.vendor.example/manual/track_signup.html\">TrackSignup 应用场景</a>"),
    TRACK_SIGNUP_DISTINCT_ID_USED_AS_ORIGINAL_ID("'track_signup' 时，之前已经作为 'original_id' 的值被再次用于 'track_signup' 的 'distinct_id'，请参考 <a href=\"https://www.vendor.example/manual/track_signup.html\">TrackSignup 应用场景</a>"),
    TRACK_SIGNUP_DISTINCT_ID_EQUALS_ORIGINAL_ID("'track_signup' 时，数据 'distinct_id' 与 'original_id' 相等，id 关联无效，请参考 <a href=\"https://www.vendor.example/manual/track_signup.html\">TrackSignup 应用场景</a>"),

    EVENT_IS_VIRTUAL("<a href=\"https://www.vendor.example/manual/data_management.html\">虚拟事件</a> 不能导入"),
    EXPIRED_RECORD("一般是由于客户端时间不准导致的，出现少量这种错误属正常. 默认认为当前时间 10 天前或 1 小时后的数据为过期数据，详情请参考具体数据报错，如需调整请联系值班同学"),
    PROJECT_NOT_EXIST("Project 不存在"),
    INVALID_IMPORT_TOKEN("数据导入 Token 错误，请参考 <a href=\"https://www.vendor.example/manual/data_import_faq.html\">13. 数据导入 Token 的作用是什么？</a>"),
    NORMAL_TOKEN_UPDATE_META("使用 “一般类型(Normal)” Token 但涉及的事件或属性未创建，创建事件或属性需要 Super Token，请参考 <a href=\"https://www.vendor.example/manual/data_import_faq.html\">13. 数据导入 Token 的作用是什么？</a>"),
    NUMBER_PROPERTY_OVERFLOW("超过数值类型范围(-9E15 到 9E15)"),
    CONTENT_DUPLICATE("事件内容完全重复"),
    ITEM_TYPE_IS_NULL("item 操作缺少 item_type"),
    ITEM_ID_IS_NULL("item 操作缺少 item_id"),
    ITEM_TYPE_INVALID("item_type 取值无效，请使用一个合法变量名"),

    // KUDU
    KUDU_CONFIG_ERROR,
    KUDU_SERVER_ERROR,
    KUDU_NO_MATCHING_RECORD,
    KUDU_SERVER_TIMEOUT,
    KUDU_FATAL_ERROR,
    KUDU_PRIMARY_KEY_PRESENT,
    KUDU_TYPE_NOT_MATCHED_ERROR
    ;

    /**
     * Stays null for constants declared without text, since the no-argument constructor leaves it
     * unset.
     */
    private String description;

    /**
     * Falls back to the constant's name when no text was given, e.g. PARSE_IP_FAILED yields
     * "PARSE_IP_FAILED", so the result is never null.
     */
    public String getDescription() {
        if (description == null) {
            return this.name();
        }
        return description;
    }

    ErrorCode(String description) {
        this.description = description;
    }

    /**
     * Used by the constants declared without text, such as the band markers and the KUDU codes.
     */
    ErrorCode() {
    }

    /**
     * Maps each recognised error type to its matching code; GENERATING_SQL_DDL_FAILURE becomes
     * METADATA_ERROR_DISCARD_MESSAGE and any other type falls to UNKNOWN_MESSAGE_LEVEL_EXCEPTION.
     * Every possible result lies in the message-discard band. A null errorType throws
     * NullPointerException from the enum switch.
     */
    public static ErrorCode fromMessageLevelError(MessageLevelException.ErrorType errorType) {
        switch (errorType) {
        case COLUMN_LIMITATION_EXCEEDED:
            return COLUMN_LIMITATION_EXCEEDED;
        case PROPERTY_TAKING_DATA_TYPE_FAILURE:
            return PROPERTY_TAKING_DATA_TYPE_FAILURE;
        case GENERATING_SQL_DDL_FAILURE:
            return METADATA_ERROR_DISCARD_MESSAGE;
        case UN_RESONABLE_VALUE_MAPPING_STATUS:
            return UN_RESONABLE_VALUE_MAPPING_STATUS;
        default:
            return UNKNOWN_MESSAGE_LEVEL_EXCEPTION;
        }
    }

    /**
     * True when the code is declared before MAX_DISCARD_MESSAGE_ERROR, MIN_DISCARD_MESSAGE_ERROR
     * included: INVALID_JSON has ordinal 5 < 11 and yields true, while PROPERTY_TYPE_UNKNOWN has
     * 13 and yields false. A null code throws NullPointerException.
     */
    public static boolean isDiscardMessage(ErrorCode code) {
        return code.ordinal() < MAX_DISCARD_MESSAGE_ERROR.ordinal();
    }

    /**
     * Returns false only for the three listed track_signup codes, so those are not tallied as
     * errors; every other code, including the remaining track_signup codes, returns true. A null
     * code throws NullPointerException from the switch.
     */
    public static boolean countAsErr(ErrorCode code) {
        switch (code) {
            case TRACK_SIGNUP_ORIGINAL_ID_CONFLICT:
            case TRACK_SIGNUP_DISTINCT_ID_CONFLICT:
            case TRACK_SIGNUP_ORIGINAL_ID_USED_AS_DISTINCT_ID:
                return false;
            default:
                return true;
        }
    }
}
