/*
 * Infers an analytics DataType from a Jackson JsonNode and checks a node against an expected type.
 * guess maps arrays of strings to LIST and booleans to BOOL. It maps numbers to NUMBER when they
 * still fit in a long after scaling by 1000, and maps strings to a date type or STRING. check
 * reuses the same rules and lets a date or datetime string pass where STRING is expected. The size
 * limits are static fields shared by all callers and set together by init; when the size check is
 * off, string and array lengths are not limited.
 */
package com.sensorsdata.analytics.common.utils;

import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.DateFormat;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.node.JsonNodeType;

public class TypeEvaluator {

    private static final Logger logger = LoggerFactory.getLogger(TypeEvaluator.class);

    // 字段的最大大小，数组元素个数不能超过此值的四分之一
    private static long binaryMaxBytesSize = 400L;

    // 字符串字段的占用大小不能超过此大小
    private static long strMaxBytesSize = 8191L;

    // 是否进行超长字段的检查
    private static boolean doBytesSizeCheck = true;

    public static void init(long maxBinaryTypeSize, long maxStringFieldSize,
                            boolean doLengthCheck) {
        // Replaces all three settings at once. The array limit comes from maxBinaryTypeSize by
        // integer division, so 402 still allows 100 elements.
        binaryMaxBytesSize = maxBinaryTypeSize;
        strMaxBytesSize = maxStringFieldSize;

        doBytesSizeCheck = doLengthCheck;
    }

    /**
     * 计算单个 JsonNode 在 UTF-8 编码下占用的存储空间
     *
     * @param node JsonNode 对象
     * @return 编码长度
     * @throws UnsupportedEncodingException 默认编码方式下没有异常
     */
    public static long getUtf8EncodedSize(JsonNode node) throws UnsupportedEncodingException {
        byte [] v = node.asText().getBytes("UTF-8");
        // Counts bytes, not characters: "a" is 1 byte and a CJK character such as 中 is 3 bytes in
        // UTF-8.
        return v.length;
    }

    /**
     * 从字符串类型中推断其属于 string 还是 unknown
     *
     * @param node JSON 字符串节点，获取这个 node 的 encodedSize
     * @return 根据字符串长度对类型进行判定
     */
    private static DataType guessStringType(JsonNode node) {
        // 默认为 String，过长字符串转换为 unknown
        DataType guessType = DataType.STRING;
        if (doBytesSizeCheck) {
            try {
                long encodedSize = getUtf8EncodedSize(node);
                // With the default 8191, a string of 8191 UTF-8 bytes stays STRING and one of 8192
                // bytes becomes UNKNOWN.
                if (encodedSize <= strMaxBytesSize) {
                    guessType = DataType.STRING;
                } else {
                    logger.debug("too long string, size = {} ( > {} )",
                            encodedSize, strMaxBytesSize);
                    guessType = DataType.UNKNOWN;
                }
            } catch (UnsupportedEncodingException e) {
                logger.debug("string can not be UTF-8 encoded: {}", node.asText());
                guessType = DataType.UNKNOWN;
            }
        }

        return guessType;
    }

    /**
     * 推断 Json 节点的类型（目前支持 array / bool / number / string 的推断）
     *
     * @param node 节点对象
     * @return 节点的数据类型
     */
    public static DataType guess(JsonNode node) {
        JsonNodeType nodeType = node.getNodeType();

        DataType guessType;
        switch (node.getNodeType()) {
            case ARRAY:
                guessType = DataType.LIST;
                long elementCount = 0L;
                // 对于数组类型，只接受 string 元素
                for (JsonNode item : node) {
                    // With the default 400 the limit is 100, so
                    // 101 string elements give UNKNOWN. An empty array stays LIST. Counting stops
                    // at the first non-string element, which is already UNKNOWN.
                    elementCount += 1;
                    if (!item.getNodeType().equals(JsonNodeType.STRING)) {
                        guessType = DataType.UNKNOWN;
                        break;
                    }
                }
                // Applied even after a non-string element has already set UNKNOWN; it can only
                // keep UNKNOWN or set it.
                if (doBytesSizeCheck && elementCount > (binaryMaxBytesSize / 4)) {
                    logger.debug("too long array, size = {} ( > {} )",
                            elementCount, binaryMaxBytesSize / 4);
                    guessType = DataType.UNKNOWN;
                }
                break;
            case BOOLEAN:
                guessType = DataType.BOOL;
                break;
            case NUMBER:
                // 数值放大 1000 倍后超出 long 范围的视为 unknown
                long dbMapedValue = Math.round(node.asDouble() * 1000);
                // Math.round clamps results outside the long range to Long.MAX_VALUE or
                // Long.MIN_VALUE, and these checks catch that. For example, 1e16 scales to 1e19,
                // rounds to Long.MAX_VALUE and gives UNKNOWN, while 1.2345 rounds to 1235 and
                // gives NUMBER.
                if (dbMapedValue >= Long.MAX_VALUE) {
                    logger.debug("too long number {}, dbmapped value = {}", node.asDouble(),
                            dbMapedValue);
                    guessType = DataType.UNKNOWN;
                } else if (dbMapedValue <= Long.MIN_VALUE) {
                    logger.debug("too long number {}, dbmapped value = {}", node.asDouble(),
                            dbMapedValue);
                    guessType = DataType.UNKNOWN;
                } else {
                    guessType = DataType.NUMBER;
                }
                break;
            case STRING:
                // 对于 string 类型，需要根据此 string 内实际数据情况推断其真正的数据类型
                guessType = DateFormat.getDateFieldType(node.asText());
                // A non-null result from DateFormat.getDateFieldType is used as is; only null
                // falls back to the byte-size check.
                if (guessType == null) {
                    guessType = guessStringType(node);
                }
                break;
            default:
                logger.debug("Json node type is {}, source : {}, " +
                                "can not guess it's sensors analytics type",
                        nodeType.toString(),
                        node.toString());
                // Object, null, binary, missing and POJO nodes all end here as UNKNOWN.
                guessType = DataType.UNKNOWN;
        }
        return guessType;
    }

    /**
     * 判断期望类型为字符串且推断类型为日期 / 日期时间
     */
    private static boolean strToDate(DataType guessType, DataType validType) {
        return validType == DataType.STRING &&
                (guessType == DataType.DATE || guessType == DataType.DATETIME);
    }

    public static boolean check(JsonNode node, DataType validType) {
        // unknown 类型直接判定不通过
        if (validType == DataType.UNKNOWN) {
            return false;
        }

        DataType guessType = DataType.UNKNOWN;
        if (node.getNodeType().equals(JsonNodeType.STRING)) {
            // Strings are classified by checkDateTimeField and then checkDateField, not by
            // getDateFieldType as in guess; a string that passes the first is DATETIME even if it
            // would also pass the second.
            if (DateFormat.checkDateTimeField(node.asText())) {
                guessType = DataType.DATETIME;
            } else if (DateFormat.checkDateField(node.asText())) {
                guessType = DataType.DATE;
            } else {
                // An over-long string yields UNKNOWN here, which never matches, because an UNKNOWN
                // expectation has already returned false.
                guessType = guessStringType(node);
            }
        } else {
            guessType = guess(node);
        }
        // 字符串类型与日期类型兼容
        if (strToDate(guessType, validType)) {
            // Example: with STRING expected, a date string guesses DATE and passes here; with DATE
            // expected, a string that checkDateTimeField accepts guesses DATETIME and fails the
            // equality below.
            return true;
        }

        return validType == guessType;
    }
}
