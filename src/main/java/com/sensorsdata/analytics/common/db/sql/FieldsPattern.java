/*
 * Classifies and parses column names with precompiled regular expressions. It tells variable-field
 * names (old numbered prefixes, or the p_ style) apart from other names, reads the trailing number
 * of a name, recognises bare _N extension parts, and pulls identifier-like tokens out of an
 * expression string.
 */
package com.sensorsdata.analytics.common.db.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldsPattern {
    private static final Logger logger = LoggerFactory.getLogger(FieldsPattern.class);
    //旧的 var field 模式，用来判断一个 field name 是不是 var field
    private static final Pattern OLD_VAR_FIELD_PATTERN = Pattern.compile("^(?:var_field_|int_|str_|bin_|super_)\\d+$");
    //属性编号时所用模式，用来获得编号
    private static final Pattern GET_SUFFIX_PATTERN = Pattern.compile(".*_(?<suffix>\\d+)$");
    //扩展部分，其前面部分用于判断是否是扩展部分字段，其后面部分是其编号
    private static final Pattern EXTEND_PART_PATTERN = Pattern.compile("^_(?<suffix>\\d+)$");
    private static final Pattern COMMON_FIELD_NAME_PATTERN = Pattern.compile("(?<field>[a-zA-Z]\\w*)");
    public static final String COMMON_VAR_FIELD_PREFIX = "var_field_";
    //新 var field 模式，用来判断一个 field name 是不是 var field
    private static final Pattern NEW_STYLE_PROPERTY_PATTERN = Pattern.compile("^(?:p_).*$");

    /**
     * Uses find rather than matches, so every run starting with a letter is collected in order,
     * duplicates included. For example, "a + b_1 * 2" gives [a, b_1], and the digits-only token 2
     * is skipped.
     */
    public static List<String> extractAllFields(String str) {
        Matcher m =  COMMON_FIELD_NAME_PATTERN.matcher(str);
        List<String> result = new ArrayList<String>();
        while (m.find()) {
            result.add(m.group("field"));
        }
        return result;
    }

    /**
     * True for a prefix followed only by digits, such as int_12 or var_field_3, and for any name
     * that begins with p_, whatever follows.
     */
    public boolean isVariableFieldName(String colName) {
        Matcher m1 = OLD_VAR_FIELD_PATTERN.matcher(colName);
        Matcher m2 = NEW_STYLE_PROPERTY_PATTERN.matcher(colName);
        return m1.matches() || m2.matches();
    }

    /**
     * The greedy .* makes the suffix the last underscore-separated digit run, so str_1_25 gives
     * 25. A name without a trailing _digits gives null, and a suffix beyond the int range makes
     * Integer.valueOf throw NumberFormatException.
     */
    public Integer getSuffixOfVariableField(String fieldName) {
        Matcher m = GET_SUFFIX_PATTERN.matcher(fieldName);
        if (!m.matches()) {
            return null;
        }
        return Integer.valueOf(m.group("suffix"));
    }

    /**
     * Matches only a whole name made of an underscore and digits, such as _3. Any text before the
     * underscore means it is not an extension part.
     */
    public boolean isExtendPart(String colName) {
        return EXTEND_PART_PATTERN.matcher(colName).matches();
    }

}
