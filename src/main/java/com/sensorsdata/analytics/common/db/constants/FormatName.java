/*
 * Defines the storage format names PARQUET and KUDU and gathers both into a sorted set of legal
 * names, filled when the class loads.
 */
package com.sensorsdata.analytics.common.db.constants;

import java.util.Set;
import java.util.TreeSet;

public class FormatName {

    public static final String PARQUET = "PARQUET";

    public static final String KUDU = "KUDU";

    public static Set<String> ALL_LEGAL_NAME = new TreeSet<>();

    static {
        ALL_LEGAL_NAME.add(PARQUET);
        ALL_LEGAL_NAME.add(KUDU);
    }
}
