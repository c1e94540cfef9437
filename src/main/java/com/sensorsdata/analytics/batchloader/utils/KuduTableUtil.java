/*
 * Looks up the Kudu table name behind an Impala table by reading its SHOW CREATE TABLE output. It
 * first checks that the table exists in the database, selects the TBLPROPERTIES lines with
 * TableUtil.grep, and parses each property list for a key containing kudu.table_name. Missing
 * tables, Impala errors, absent properties and malformed items all give null instead of an
 * exception.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduTableUtil {
    private static final Logger logger = LoggerFactory.getLogger(KuduTableUtil.class);
    private static final String PROPERTIES = "TBLPROPERTIES";
    private static final String KUDU_TABLE_NAME_PROPERTY = "kudu.table_name";

    private KuduTableUtil() {
    }

    /**
     * Returns null when the table is not listed, when either Impala call throws, when no
     * properties line is found, or when no line yields a name.
     */
    public static String getKuduTableName(LoaderImpalaClient impala, String project, String tableName) {
        String showCreateResult;
        try {
            Set<String> existKuduTables = impala.loaderGetAllTableNames(project);
            if (!existKuduTables.contains(tableName)) {
                logger.warn("impala table does not exist: {}", tableName);
                return null;
            }
            showCreateResult = impala.loaderShowCreateTable(project, tableName);
        } catch (Exception e) {
            logger.error("Impala client show create table failed.", e);
            return null;
        }

        String[] showCreateItems = showCreateResult.split("\n");
        List<String> propertiesItem = TableUtil.grep(showCreateItems, PROPERTIES);

        String kuduTableName;
        if (propertiesItem.isEmpty()) {
            logger.info("Table Properties do not exists.");
            return null;
        }

        kuduTableName = findKuduTableName(propertiesItem);
        return kuduTableName;
    }

    /**
     * Returns the first line that parses to a non-empty name; later lines are not parsed.
     */
    private static String findKuduTableName(List<String> propertiesItem) {
        for (String line : propertiesItem) {
            String kuduTableName = parseKuduTableName(line);
            if (kuduTableName != null && !kuduTableName.isEmpty()) {
                return kuduTableName;
            }
        }

        logger.info("Table Properties has not kudu table name item.");
        return null;
    }

    private static String parseKuduTableName(String line) {
        // Uses the first '(' and the last ')', so parentheses inside property values stay in the
        // extracted text.
        int startPos = line.indexOf('(');
        int endPos = line.lastIndexOf(')');
        if (startPos == -1 || endPos == -1) {
            logger.error("Table Properties lost (), {}", line);
            return null;
        }

        String properties = line.substring(startPos + 1, endPos);
        // Splits only on commas followed by an even number of single quotes up to the end, that
        // is, commas outside quoted values. For example, 'a'='x,y', 'kudu.table_name'='db.t' gives
        // two items.
        String[] propertyItems = properties.split(",(?=(?:[^']*'[^']*')*[^']*$)");
        for (String item : propertyItems) {
            // An item with no '=' or with '=' inside its value does not give exactly two parts,
            // and the whole line then returns null, even if kudu.table_name comes later in it.
            String[] oneProperty = item.split("=");
            if (oneProperty.length != 2) {
                logger.error("Table Properties Item format error, {}", item);
                return null;
            }

            // The key is matched with contains, so surrounding quotes and spaces still match. For
            // example, the item 'kudu.table_name'='db.t' returns db.t; quotes are stripped but
            // whitespace is not trimmed.
            if (oneProperty[0].contains(KUDU_TABLE_NAME_PROPERTY)) {
                return (oneProperty[1].replace("\"", "").replace("'", ""));
            }
        }
        return null;
    }
}
