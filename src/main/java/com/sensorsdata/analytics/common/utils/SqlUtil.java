/*
 * Builds SQL text by string concatenation and creates dbutils bean handlers that share one row
 * processor. Table and column names are spliced in inside backticks as written, while every value
 * goes through a '?' placeholder that the caller binds in the order the columns were given. The
 * DAOs pair each built statement with createResultHandler or createListResultHandler to get beans
 * back.
 */
package com.sensorsdata.analytics.common.utils;

import java.beans.PropertyDescriptor;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;

/**
 * SQL text for the simple statements of the DAOs (identifiers in backticks, values as '?'
 * placeholders) and the handlers that turn rows into beans.
 */
public class SqlUtil {

    /**
     * Maps snake_case columns to camelCase properties: '_' is dropped and case ignored, so
     * project_id fills projectId and is_load fills isLoad. A column "is_x" that matches no property
     * falls back to property "x" (is_dimension fills dimension through setDimension).
     */
    private static final RowProcessor ROW_PROCESSOR = new BasicRowProcessor(new GenerousBeanProcessor() {
        @Override
        protected int[] mapColumnsToProperties(ResultSetMetaData rsmd, PropertyDescriptor[] props)
                throws SQLException {
            // super applies GenerousBeanProcessor's rules; the loop only revisits columns it left
            // unmatched.
            int[] columnToProperty = super.mapColumnsToProperties(rsmd, props);
            // Index 0 is unused because JDBC columns count from 1.
            for (int col = 1; col < columnToProperty.length; col++) {
                String label = rsmd.getColumnLabel(col);
                if (columnToProperty[col] != PROPERTY_NOT_FOUND || label == null
                        || !label.toLowerCase().startsWith("is_")) {
                    continue;
                }
                // Example: label is_first_day becomes first_day minus underscores, firstday, which
                // matches property firstDay ignoring case.
                String name = label.substring(3).replace("_", "");
                for (int i = 0; i < props.length; i++) {
                    if (props[i].getName().equalsIgnoreCase(name)) {
                        // The first matching property wins; later ones in the array are not
                        // considered.
                        columnToProperty[col] = i;
                        break;
                    }
                }
            }
            return columnToProperty;
        }
    });

    private SqlUtil() {
    }

    public static String getSelectAllQuery(String table) {
        // Example: table project gives SELECT * FROM `project`.
        return "SELECT * FROM " + quote(table);
    }

    public static String getSelectAllQuery(String table, int limit) {
        // limit is appended as a literal number, not as a placeholder.
        return getSelectAllQuery(table) + " LIMIT " + limit;
    }

    /**
     * SELECT * with "`col` = ?" conditions joined by joiner (e.g. "AND").
     */
    public static String getSelectQuery(String table, String joiner, String... columns) {
        // Example: (project, AND, status) gives SELECT * FROM `project` WHERE `status` = ?; with
        // no columns the WHERE is left with no condition and the database rejects the statement.
        return getSelectAllQuery(table) + " WHERE " + conditions(" " + joiner + " ", columns);
    }

    public static String getInsertQuery(String table, String... columns) {
        // One placeholder per column: (t, a, b) gives INSERT INTO `t` (`a`, `b`) VALUES (?, ?).
        String placeholders = Arrays.stream(columns).map(c -> "?").collect(Collectors.joining(", "));
        return "INSERT INTO " + quote(table) + " (" + quotedList(columns) + ") VALUES (" + placeholders + ")";
    }

    /**
     * Values bind in column order, then the id last.
     */
    public static String getUpdateByIdQuery(String table, String idColumn, String... columns) {
        // Example: (t, id, name, cname) gives UPDATE `t` SET `name` = ?, `cname` = ? WHERE `id` =
        // ?.
        return "UPDATE " + quote(table) + " SET " + conditions(", ", columns) + " WHERE " + quote(idColumn) + " = ?";
    }

    public static String getDeleteByColumnQuery(String table, String... columns) {
        return "DELETE FROM " + quote(table) + " WHERE " + conditions(" AND ", columns);
    }

    /**
     * "DELETE ... WHERE `column` IN (?, ...)" with count placeholders, followed by "AND `extra` = ?"
     * for each extra column. Returns null when count is 0, as there is nothing to delete.
     */
    public static String getDeleteInQuery(String table, String column, int count, String... extraColumns) {
        // A negative count is treated the same as 0, and callers must not run the null result.
        if (count <= 0) {
            return null;
        }
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(table)).append(" WHERE ")
                .append(quote(column)).append(" IN (");
        // Example: count 3 gives IN (?, ?, ?).
        for (int i = 0; i < count; i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        if (extraColumns.length > 0) {
            // The IN values bind first, then one value for each extra column in order.
            sql.append(" AND ").append(conditions(" AND ", extraColumns));
        }
        return sql.toString();
    }

    /**
     * The first row as a bean, or null when there is no row.
     */
    public static <T> ResultSetHandler<T> createResultHandler(Class<T> type) {
        // BeanHandler maps only the first row; any further rows are ignored.
        return new BeanHandler<>(type, ROW_PROCESSOR);
    }

    public static <T> ResultSetHandler<List<T>> createListResultHandler(Class<T> type) {
        return new BeanListHandler<>(type, ROW_PROCESSOR);
    }

    private static String quote(String identifier) {
        return "`" + identifier + "`";
    }

    private static String quotedList(String[] columns) {
        return Arrays.stream(columns).map(SqlUtil::quote).collect(Collectors.joining(", "));
    }

    private static String conditions(String joiner, String[] columns) {
        // Example: joiner " AND " with [a, b] gives `a` = ? AND `b` = ?.
        return Arrays.stream(columns).map(c -> quote(c) + " = ?").collect(Collectors.joining(joiner));
    }
}
