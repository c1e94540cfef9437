package com.sensorsdata.analytics.common.db.sql;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TableInitializer {
    private static final Pattern NUMBER_SUFFIX_PATTERN = Pattern.compile("_(?<suffix>\\d+)$");

    private TableInitializer() {

    }

    /**
     * Gives the bare prefix for the first table of a project, and otherwise the highest numeric suffix
     * plus one. For example, with base "events", project 5 and existing {events_p5, events_p5_2}, the
     * result is events_p5_3. With only {events_p5}, no name has a suffix, so the result is
     * events_p5_1.
     */
    public static String decideTableName(final String baseTableName, final int projectId
            , final Set<String> allTableNames) {
        final String prefix = String.format("%s_p%d", baseTableName, projectId);

        Set<String> sameProjectTables = allTableNames.stream()
                .filter(x -> x.equals(prefix) || x.startsWith(prefix + "_"))
                .collect(Collectors.toSet());
        if (sameProjectTables.isEmpty()) {
            return prefix;
        }

        int latestNo = 0;
        for (String s: sameProjectTables) {
            Matcher m = NUMBER_SUFFIX_PATTERN.matcher(s);
            boolean ret = m.find();
            if (ret) {
                String suffix = m.group("suffix");
                if (null != suffix &&  StringUtils.isNumeric(suffix)) {
                    latestNo = Math.max(latestNo, Integer.parseInt(suffix));
                }
            }
        }
        int newTableNo = latestNo + 1;
        return String.format("%s_%d", prefix, newTableNo);
    }

    /**
     * An empty namespace returns the bare table name. An empty database becomes "default". For example,
     * ("k", "::", "", ".", "t") gives "k::default.t". Both namespace and database must be non-null.
     */
    public static String normalizeKuduTableName(String namespace, String namespaceSeparator, String database, String databaseSeparator, String tableName) {
        if (namespace.isEmpty()) {
            return tableName;
        }
        if (database.isEmpty()) {
            return namespace + namespaceSeparator + "default" + databaseSeparator + tableName;
        }
        return namespace + namespaceSeparator + database + databaseSeparator + tableName;
    }
}
