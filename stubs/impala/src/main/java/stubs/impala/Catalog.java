// Stands in for Impala's catalog (the metastore view of databases, tables, views, partitions and
// table properties) for the Impala stand-in; Kudu table schemas are read from Kudu itself.
package stubs.impala;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Databases exist as soon as they are named (USE, a qualified table name); tables and views are
 * kept per database in name order.
 */
final class Catalog {
    private final Map<String, TreeMap<String, Table>> databases = new HashMap<>();

    static final class Column {
        final String name;
        final String type;
        final String comment;

        Column(String name, String type, String comment) {
            this.name = name;
            this.type = type;
            this.comment = comment;
        }
    }

    /** Partition values compare numerically where both are numbers, so day 9 sorts before day 10. */
    static final Comparator<List<String>> PARTITION_ORDER = (a, b) -> {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            String x = a.get(i);
            String y = b.get(i);
            int c = x.matches("-?\\d+") && y.matches("-?\\d+")
                    ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    };

    static final class Table {
        final String db;
        final String name;
        boolean view;
        boolean external;
        /** PARQUET, TEXTFILE or KUDU; null for a view. */
        String format;
        String viewText;
        String location;
        String kuduTableName;
        /** kudu.master_addresses of an external Kudu table on another cluster; null for the stand-in's own Kudu. */
        String kuduMasters;
        final List<Column> columns = new ArrayList<>();
        final List<Column> partitionColumns = new ArrayList<>();
        final TreeMap<List<String>, String> partitions = new TreeMap<>(PARTITION_ORDER);
        final TreeMap<String, String> properties = new TreeMap<>();

        Table(String db, String name) {
            this.db = db;
            this.name = name;
        }

        boolean isKudu() {
            return "KUDU".equals(format);
        }

        String qualifiedName() {
            return db + "." + name;
        }
    }

    synchronized Map<String, Table> tables(String db) {
        // A database is created on the first lookup of any name, so nothing here fails because a
        // database is unknown, unlike Impala, which reports that the database does not exist.
        return databases.computeIfAbsent(db, k -> new TreeMap<>());
    }

    synchronized Table get(String db, String name) {
        return tables(db).get(name);
    }

    synchronized void put(Table table) {
        tables(table.db).put(table.name, table);
    }

    synchronized void remove(Table table) {
        tables(table.db).remove(table.name);
    }

    synchronized List<String> tableNames(String db) {
        return new ArrayList<>(new TreeSet<>(tables(db).keySet()));
    }
}
