/*
 * Converts LIST property values to and from a single newline-joined string with commons-lang
 * StringUtils.
 */
package com.sensorsdata.analytics.common.serde;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * A LIST property is stored as one string, its items joined by '\n'. Items are normalised without
 * whitespace and blank items are dropped before they get here, so no item holds the separator.
 */
public class ListSerde {

    private static final char SEPARATOR = '\n';

    public static String serialize(Collection<?> items) {
        // Example: [a, b] gives "a\nb"; a null element becomes empty text and a null collection
        // gives null.
        return StringUtils.join(items, SEPARATOR);
    }

    public static String serialize(String[] items) {
        return StringUtils.join(items, SEPARATOR);
    }

    /**
     * Empty items are dropped, so "" gives an empty array; null gives null.
     */
    public static String[] deserialize(String value) {
        // Adjacent separators collapse, so "a\n\nb" gives [a, b].
        return StringUtils.split(value, SEPARATOR);
    }
}
