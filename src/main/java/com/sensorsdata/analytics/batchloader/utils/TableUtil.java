/*
 * Reads a table's SHOW CREATE TABLE text through the Impala client and classifies the table,
 * either by storage format or as table versus view. Each classifier splits the text into lines and
 * keeps those containing a keyword through grep. It then demands exactly one such line and parses
 * the word after the keyword. A failed fetch, or zero or several matching lines, yields null; a
 * single line with an unrecognized word yields UNKNOWN.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableUtil {

    private static final Logger logger = LoggerFactory.getLogger(TableUtil.class);

    private static final String STORAGE_DESC = "STORED AS";

    private static final String CREATE_DESC = "CREATE";

    public enum TableType {
        UNKNOWN, VIEW, TABLE
    }

    public enum TableStorageType {
        UNKNOWN, PARQUET, TEXT, KUDU
    }

    private TableUtil() {

    }

    /**
     * Always matches case-insensitively; results keep input order and include every matching line.
     */
    public static List<String> grep(String[] strs, String exp) {
        return grepLines(strs, exp, true);
    }

    /**
     * Both the line and the keyword are upper-cased, so STORED AS also matches stored as.
     */
    private static List<String> grepLines(String[] strs, String exp, boolean ignoreCase) {
        List<String> result = new LinkedList<String>();
        for (String str : strs) {
            if (ignoreCase) {
                if (str.toUpperCase().contains(exp.toUpperCase())) {
                    result.add(str);
                }
            } else {
                if (str.contains(exp)) {
                    result.add(str);
                }
            }
        }
        return result;
    }

    /**
     * 获取表的存储类型
     *
     * @param dbName
     * @param tableName
     * @return 获取类型，无法获取则返回null。
     */
    public static TableStorageType getTableStorageType(LoaderImpalaClient impalaClient, String dbName, String tableName) {
        String showCreateTable;
        try {
            showCreateTable = impalaClient.loaderShowCreateTable(dbName, tableName);
        } catch (Exception e) {
            logger.error("Impala client show create table failed.", e);
            return null;
        }
        // Any line mentioning the keyword counts, so a second line that also contains STORED AS
        // makes two matches and the method returns null.
        String[] lines = showCreateTable.split("\n");
        List<String> matchingLines = grep(lines, STORAGE_DESC);
        if (matchingLines.isEmpty()) {
            logger.info("Table Storage undefined.");
            return null;
        } else if (matchingLines.size() > 1) {
            logger.info("Table Storage defined duplicately.");
            return null;
        }
        return parseStorageType(matchingLines.get(0));
    }

    /**
     * Takes everything after the first STORED AS and trims it. STORED AS PARQUET gives PARQUET,
     * and STORED AS TEXTFILE gives TEXT; any other suffix is logged and becomes UNKNOWN.
     */
    private static TableStorageType parseStorageType(String storageTypeLine) {
        storageTypeLine = storageTypeLine.toUpperCase();
        int pos = storageTypeLine.indexOf(STORAGE_DESC);
        String type = storageTypeLine.substring(pos + STORAGE_DESC.length());
        switch (type.trim()) {
            case "PARQUET":
                return TableStorageType.PARQUET;
            case "TEXTFILE":
                return TableStorageType.TEXT;
            case "KUDU":
                return TableStorageType.KUDU;
            default:
                logger.error("Unknown table storage type. type = {}", type);
        }
        return TableStorageType.UNKNOWN;
    }

    /**
     * Counts every line containing CREATE in any case, so the statement line must be the only one;
     * another line with create in it, for example a column named created_at, gives null.
     */
    public static TableType getTableType(LoaderImpalaClient impalaClient, String dbName, String tableName) {
        String showCreateTable;
        try {
            showCreateTable = impalaClient.loaderShowCreateTable(dbName, tableName);
        } catch (Exception e) {
            logger.error("Impala client show create table failed.", e);
            return null;
        }
        String[] lines = showCreateTable.split("\n");
        List<String> matchingLines = grep(lines, CREATE_DESC);
        if (matchingLines.isEmpty()) {
            logger.info("Table Type undefined.");
            return null;
        } else if (matchingLines.size() > 1) {
            logger.info("Table Type defined duplicately.");
            return null;
        }
        return parseTableType(matchingLines.get(0));
    }

    private static TableType parseTableType(String tableTypeLine) {
        tableTypeLine = tableTypeLine.toUpperCase();
        int pos = tableTypeLine.indexOf(CREATE_DESC);
        // Skips the keyword and the one space after it, then cuts at the next space. For example,
        // CREATE VIEW db.v AS ... leaves VIEW db.v AS ..., and the type is VIEW. The type word
        // must therefore be followed by a space on the same line.
        String temp = tableTypeLine.substring(pos + CREATE_DESC.length() + 1);
        String type = temp.substring(0, temp.indexOf(' '));
        switch (type) {
            case "VIEW":
                return TableType.VIEW;
            case "TABLE":
                return TableType.TABLE;
            default:
                logger.error("Unknown table type. [type = {}]", type);
                return TableType.UNKNOWN;
        }
    }

}
