/*
 * Removes every whitespace character from a string using one precompiled pattern.
 */
package com.sensorsdata.analytics.batchloader.utils;

import java.util.regex.Pattern;

public class Normalizer {

    /**
     * The pattern also matches empty runs, which replaceAll leaves unchanged.
     */
    private static final Pattern badCharsPattern = Pattern.compile("\\s*");

    /**
     * 过滤字符串中的空字符
     *
     * @param s 待过滤的字符串
     * @return 过滤后的字符串
     */
    public static String normalizeString(String s) {
        return badCharsPattern.matcher(s).replaceAll("");
    }
}
