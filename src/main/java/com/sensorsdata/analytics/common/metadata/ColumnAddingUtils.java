/*
 * Derives column names of the form p_<name>[_n] from property names, picking a numeric suffix one
 * past the highest already in use. calcNewFieldName normalizes the name, scans existing fields
 * with the supplied FieldsPattern, then applies a caller-given floor.
 */
package com.sensorsdata.analytics.common.metadata;

import com.sensorsdata.analytics.common.db.sql.FieldsPattern;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnAddingUtils {
    private static final Logger logger = LoggerFactory.getLogger(ColumnAddingUtils.class);

    private ColumnAddingUtils() {
    }

    /**
     * Replaces each $ with _ and lowercases the result, so $City becomes _city and the column
     * prefix becomes p__city.
     */
    public static String normalizePropertyName(String propertyName) {
        String propertyNameInNewFormat = StringUtils.replace(propertyName, "$", "_");
        return propertyNameInNewFormat.toLowerCase();
    }

    /**
     * 根据起始的字段名称，添加新字段，新字段的格式为：p_{property_name}[_{suffix}]
     *
     * @param startSuffix     开始的字段的后缀
     * @param propertyName    属性名
     * @param existingFields  已经存在的字段
     * @param fieldsPattern   字段后缀pattern
     * @return 新字段名
     */
    public static String calcNewFieldName(final int startSuffix, String propertyName, Set<String> existingFields, FieldsPattern fieldsPattern) {
        String normalizedPropertyName = normalizePropertyName(propertyName);
        String columnPrefix = String.format("p_%s", normalizedPropertyName);
        //求出后缀为数字的字段的最大值
        int maxSuffixOfExistingFields = -1;
        for (String existingField : existingFields) { // p_aa_bb_4
            if (existingField.startsWith(columnPrefix)) {
                String suffixPart = StringUtils.removeStart(existingField, columnPrefix);// _4
                // A field that merely starts with the prefix is skipped unless the pattern accepts
                // the leftover part. An exact match, with nothing left over, is always counted.
                if (!fieldsPattern.isExtendPart(suffixPart) && !suffixPart.equals("")) {// 将当前后缀与当前字段后缀pattern对比是符合
                    continue;
                }
                Integer currentSuffix = fieldsPattern.getSuffixOfVariableField(suffixPart);// _4, 返回4
                if(currentSuffix!=null) {
                    maxSuffixOfExistingFields = Math.max(maxSuffixOfExistingFields, currentSuffix);// max(-1,4) = 4
                } else {
                    // A counted field with no numeric suffix, such as the bare prefix itself,
                    // counts as 0.
                    maxSuffixOfExistingFields = Math.max(maxSuffixOfExistingFields, 0);
                }

            }
        }

        logger.warn("start maxSuffixOfExistingFields={}, startSuffix={}", maxSuffixOfExistingFields, startSuffix);
        // startSuffix acts as a floor: with no matching fields and startSuffix 3, the result ends
        // in _4.
        maxSuffixOfExistingFields = Math.max(maxSuffixOfExistingFields, startSuffix);
        logger.warn("maxSuffixOfExistingFields={}, startSuffix={}", maxSuffixOfExistingFields, startSuffix);
        String suffix;
        // -1 means nothing matched and there is no floor, giving the bare prefix. 0 means only an
        // unsuffixed column exists, giving _1. Otherwise n becomes _(n+1), so a maximum of 4 gives
        // _5.
        if (maxSuffixOfExistingFields <= -1) {
            suffix = "";
        } else if (maxSuffixOfExistingFields == 0) {
            suffix = "_1";
        } else {
            suffix = String.format("_%d", maxSuffixOfExistingFields + 1);
        }

        return String.format("%s%s", columnPrefix, suffix);// 后缀可能为空、_1,_2等
    }
}
