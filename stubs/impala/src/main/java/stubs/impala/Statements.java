// Stands in for Impala's statement handling: the statement shapes the batch loader sends, matched
// with a small tokenizer (no SQL engine). Kudu DDL/DML is done on the real Kudu, Parquet row counts
// come from the footers of the files under the partition locations.
package stubs.impala;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.ColumnTypeAttributes;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.AlterTableOptions;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.Delete;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduPredicate;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.PartitionSchema;
import org.apache.kudu.client.RowResult;
import org.apache.kudu.client.RowResultIterator;
import org.apache.kudu.client.SessionConfiguration;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

final class Statements {
    private static final Logger logger = LoggerFactory.getLogger(Statements.class);
    private static final Set<String> QUOTED_NAMES = Set.of("time", "date", "timestamp", "location", "comment",
            "partition", "table", "default", "external", "select", "from", "where");
    private static final Set<String> CLAUSE_WORDS = Set.of("WHERE", "GROUP", "ORDER", "LIMIT");
    private static final Pattern VIEW_DDL = Pattern.compile(
            "^(CREATE|ALTER)\\s+VIEW\\s+(IF\\s+NOT\\s+EXISTS\\s+)?(\\S+)\\s+AS\\s+(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // The device id remapping query: two group_concat(x, '\n') columns grouped by the first two, over a LEFT JOIN
    // of two Kudu tables with ON and WHERE conjunctions.
    private static final Pattern CONCAT_JOIN = Pattern.compile("^SELECT\\s+(\\w+)\\s*,\\s*(\\w+)\\s*,"
            + "\\s*group_concat\\((\\w+)\\s*,\\s*'\\\\n'\\)\\s+AS\\s+(\\w+)\\s*,"
            + "\\s*group_concat\\((\\w+)\\s*,\\s*'\\\\n'\\)\\s+AS\\s+(\\w+)\\s+FROM\\s*\\(\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\S+)"
            + "\\s+AS\\s+(\\w+)\\s+LEFT\\s+JOIN\\s+(\\S+)\\s+AS\\s+(\\w+)\\s+ON\\s+(.+?)\\s+WHERE\\s+(.+?)\\)\\s*AS\\s+\\w+"
            + "\\s+GROUP\\s+BY\\s+1\\s*,\\s*2$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Catalog catalog = new Catalog();
    private final KuduClient kudu;
    private final String kuduMasters;
    private final Map<String, KuduClient> otherKudus = new HashMap<>();
    private final String fsUri;
    private final Configuration conf = new Configuration();

    /** The database a session's unqualified names resolve in. */
    static final class Session {
        String db;

        Session(String db) {
            this.db = db;
        }
    }

    Statements(String kuduMasters, String fsUri) {
        this.kuduMasters = kuduMasters;
        this.kudu = new KuduClient.KuduClientBuilder(kuduMasters).build();
        this.fsUri = fsUri.endsWith("/") ? fsUri.substring(0, fsUri.length() - 1) : fsUri;
        conf.set("fs.defaultFS", fsUri);
    }

    void close() throws IOException {
        kudu.close();
        for (KuduClient k : otherKudus.values()) {
            k.close();
        }
    }

    /** A table's Kudu: another cluster's when its kudu.master_addresses name one (a remote table mapped in). */
    private KuduClient kudu(Catalog.Table tb) {
        if (tb.kuduMasters == null || tb.kuduMasters.equals(kuduMasters)) {
            return kudu;
        }
        return otherKudus.computeIfAbsent(tb.kuduMasters, m -> new KuduClient.KuduClientBuilder(m).build());
    }

    /** Runs one statement; returns its result set, or null when it has none. */
    synchronized Result execute(Session s, String sql) throws Exception {
        String text = strip(sql);
        Toks t = new Toks(text);
        if (t.accept("USE")) {
            // Any database name is taken without a check, unlike Impala, which fails USE on a
            // database that does not exist.
            s.db = t.next().toLowerCase(Locale.ROOT);
            return end(t, null);
        }
        // Query options are dropped and INVALIDATE METADATA does nothing, since the catalog is
        // held in this process; Impala applies the options and reloads metadata.
        if (t.accept("SET") || t.accept("INVALIDATE", "METADATA")) {
            return null;
        }
        if (t.accept("REFRESH")) {
            // REFRESH only checks that the table is known; Impala also reloads the table's file
            // metadata.
            lookup(s, t.next());
            return null;
        }
        if (t.accept("SHOW", "TABLES")) {
            return showTables(s, t);
        }
        if (t.accept("SHOW", "CREATE")) {
            if (!t.accept("TABLE")) {
                t.expect("VIEW");
            }
            Catalog.Table tb = lookup(s, t.next());
            return end(t, new Result().col("result", "STRING").row(showCreate(tb)));
        }
        if (t.accept("SHOW", "PARTITIONS")) {
            return end(t, showPartitions(lookup(s, t.next())));
        }
        if (t.accept("DESCRIBE") || t.accept("DESC")) {
            boolean formatted = t.accept("FORMATTED");
            return end(t, describe(lookup(s, t.next()), formatted));
        }
        Matcher view = VIEW_DDL.matcher(text);
        if (view.matches()) {
            return view(s, view.group(1).equalsIgnoreCase("CREATE"), view.group(2) != null, view.group(3), view.group(4));
        }
        if (t.accept("CREATE")) {
            boolean external = t.accept("EXTERNAL");
            t.expect("TABLE");
            return createTable(s, t, external);
        }
        if (t.accept("ALTER", "TABLE")) {
            return alterTable(s, t);
        }
        if (t.accept("DROP")) {
            boolean isView = t.accept("VIEW");
            if (!isView) {
                t.expect("TABLE");
            }
            return drop(s, t, isView);
        }
        if (t.accept("DELETE")) {
            t.accept("FROM");
            return delete(s, t);
        }
        Matcher concatJoin = CONCAT_JOIN.matcher(text);
        if (concatJoin.matches()) {
            return concatJoin(s, concatJoin);
        }
        if (t.accept("SELECT")) {
            return select(s, t);
        }
        if (t.accept("INSERT", "INTO")) {
            return insertSelect(s, t);
        }
        throw error("statement not supported by the Impala stand-in: %s", text);
    }

    // ---- DDL

    private Result createTable(Session s, Toks t, boolean external) throws Exception {
        boolean ifNotExists = t.accept("IF", "NOT", "EXISTS");
        String[] qn = qualify(s, t.next());
        Catalog.Table tb = new Catalog.Table(qn[0], qn[1]);
        tb.external = external;
        List<ColDef> defs = new ArrayList<>();
        List<String> primaryKey = new ArrayList<>();
        List<Object[]> hashes = new ArrayList<>();
        if (t.accept("(")) {
            do {
                if (t.accept("PRIMARY", "KEY")) {
                    primaryKey.addAll(nameList(t));
                } else {
                    defs.add(colDef(t));
                }
            } while (t.accept(","));
            t.expect(")");
        }
        while (!t.done()) {
            if (t.accept("PARTITIONED", "BY")) {
                t.expect("(");
                do {
                    ColDef d = colDef(t);
                    tb.partitionColumns.add(new Catalog.Column(d.name, d.type, d.comment));
                } while (t.accept(","));
                t.expect(")");
            } else if (t.accept("PARTITION", "BY")) {
                do {
                    t.expect("HASH");
                    List<String> cols = t.is("(") ? nameList(t) : Collections.emptyList();
                    t.expect("PARTITIONS");
                    hashes.add(new Object[] {cols, Integer.parseInt(t.next())});
                } while (t.accept(","));
            } else if (t.accept("STORED", "AS")) {
                tb.format = t.next().toUpperCase(Locale.ROOT);
            } else if (t.accept("LOCATION")) {
                tb.location = qualifyPath(literal(t.next()));
            } else if (t.accept("TBLPROPERTIES")) {
                applyProperties(tb, properties(t));
            } else if (t.accept("COMMENT")) {
                // The table comment is read and dropped, so SHOW CREATE TABLE and DESCRIBE
                // FORMATTED never show it, unlike Impala, which stores it as a table property.
                t.next();
            } else {
                throw error("unsupported clause at '%s'", t.peek());
            }
        }
        if (catalog.get(tb.db, tb.name) != null) {
            if (ifNotExists) {
                return null;
            }
            throw error("Table already exists: %s", tb.qualifiedName());
        }
        if (tb.format == null) {
            tb.format = "TEXTFILE";
        }
        if (tb.isKudu()) {
            createKuduTable(tb, defs, primaryKey, hashes);
        } else {
            for (ColDef d : defs) {
                tb.columns.add(new Catalog.Column(d.name, d.type, d.comment));
            }
            if (tb.location == null) {
                // Only the path is recorded; no directory is made on the file system, while
                // Impala's metastore creates the table directory.
                tb.location = defaultLocation(tb);
            }
        }
        catalog.put(tb);
        return null;
    }

    private void createKuduTable(Catalog.Table tb, List<ColDef> defs, List<String> primaryKey,
                                 List<Object[]> hashes) throws Exception {
        String kuduName = tb.properties.remove("kudu.table_name");
        String masters = tb.properties.remove("kudu.master_addresses");
        // Only an external table maps in another cluster's table; managed ones are made on this Kudu.
        tb.kuduMasters = tb.external ? masters : null;
        tb.kuduTableName = kuduName != null ? kuduName : "impala::" + tb.qualifiedName();
        if (tb.external) {
            if (!kudu(tb).tableExists(tb.kuduTableName)) {
                throw error("Table does not exist in Kudu: '%s'", tb.kuduTableName);
            }
            return;
        }
        Map<String, ColDef> byName = new LinkedHashMap<>();
        for (ColDef d : defs) {
            byName.put(d.name, d);
            if (d.key) {
                primaryKey.add(d.name);
            }
        }
        if (primaryKey.isEmpty()) {
            throw error("A primary key is required for a Kudu table.");
        }
        // Kudu wants the key columns first, in key order.
        List<ColumnSchema> columns = new ArrayList<>();
        for (String k : primaryKey) {
            ColDef d = byName.get(k);
            if (d == null) {
                throw error("PRIMARY KEY column '%s' does not exist in the table", k);
            }
            columns.add(kuduColumn(d, true));
        }
        for (ColDef d : defs) {
            if (!primaryKey.contains(d.name)) {
                columns.add(kuduColumn(d, false));
            }
        }
        CreateTableOptions options = new CreateTableOptions();
        if (hashes.isEmpty()) {
            options.setRangePartitionColumns(Collections.emptyList());
        }
        for (Object[] h : hashes) {
            @SuppressWarnings("unchecked")
            List<String> cols = (List<String>) h[0];
            options.addHashPartitions(cols.isEmpty() ? primaryKey : cols, (Integer) h[1]);
        }
        // No more replicas than tablet servers, and an odd count as Kudu demands.
        int replicas = Integer.parseInt(tb.properties.getOrDefault("kudu.num_tablet_replicas", "3"));
        // Impala hands the requested count to Kudu unchanged, so too many replicas or an even
        // number fails the CREATE there; here 3 on a one-server cluster becomes min(3, 1) = 1, and
        // 4 on five servers stays 4, then drops to 3 because it is even.
        replicas = Math.min(replicas, kudu(tb).listTabletServers().getTabletServersCount());
        options.setNumReplicas(Math.max(1, replicas % 2 == 0 ? replicas - 1 : replicas));
        kudu(tb).createTable(tb.kuduTableName, new Schema(columns), options);
    }

    private Result view(Session s, boolean create, boolean ifNotExists, String name, String query) throws Exception {
        String[] qn = qualify(s, name);
        Catalog.Table v = catalog.get(qn[0], qn[1]);
        if (create) {
            if (v != null) {
                if (ifNotExists) {
                    return null;
                }
                throw error("Table already exists: %s.%s", qn[0], qn[1]);
            }
        } else if (v == null || !v.view) {
            throw error("ALTER VIEW needs an existing view: %s.%s", qn[0], qn[1]);
        }
        // Like Impala, the query is resolved when the view is created or altered: its columns are
        // stored with the view, and a column its sources lack fails the statement.
        Toks t = new Toks(query);
        List<Catalog.Column> columns = viewColumns(s, t);
        end(t, null);
        if (create) {
            v = new Catalog.Table(qn[0], qn[1]);
            v.view = true;
            catalog.put(v);
        }
        v.columns.clear();
        v.columns.addAll(columns);
        v.viewText = query.trim();
        return null;
    }

    /** The columns of SELECT ... [UNION ALL SELECT ...]: those of the first SELECT; every branch must resolve. */
    private List<Catalog.Column> viewColumns(Session s, Toks t) throws Exception {
        List<Catalog.Column> first = null;
        do {
            List<Catalog.Column> columns = selectColumns(s, t);
            if (first == null) {
                first = columns;
            } else if (columns.size() != first.size()) {
                throw error("UNION ALL operands have %d and %d columns", first.size(), columns.size());
            }
        } while (t.accept("UNION", "ALL"));
        return first;
    }

    /** SELECT item, ... FROM table|(query) [alias] [WHERE ...]; an item is expr [[AS] alias]. */
    private List<Catalog.Column> selectColumns(Session s, Toks t) throws Exception {
        t.expect("SELECT");
        List<List<String>> items = new ArrayList<>();
        List<String> item = new ArrayList<>();
        for (int depth = 0; depth > 0 || !t.is("FROM"); ) {
            String w = t.next();
            if (depth == 0 && w.equals(",")) {
                items.add(item);
                item = new ArrayList<>();
                continue;
            }
            depth += w.equals("(") ? 1 : w.equals(")") ? -1 : 0;
            item.add(w);
        }
        items.add(item);
        t.expect("FROM");
        List<Catalog.Column> source;
        if (t.accept("(")) {
            source = viewColumns(s, t);
            t.expect(")");
        } else {
            source = columnsOf(lookup(s, t.next()));
        }
        for (int depth = 0; !t.done() && (depth > 0 || !(t.is("UNION") || t.is(")"))); ) {
            String w = t.next(); // alias, WHERE clause
            depth += w.equals("(") ? 1 : w.equals(")") ? -1 : 0;
        }
        List<Catalog.Column> columns = new ArrayList<>();
        for (List<String> it : items) {
            int n = it.size();
            List<String> expr = it;
            String name = it.get(n - 1);
            if (n > 2 && it.get(n - 2).equalsIgnoreCase("AS")) {
                expr = it.subList(0, n - 2);
            } else if (n == 2 || n > 2 && it.get(n - 2).equals(")")) {
                expr = it.subList(0, n - 1);
            } else if (n > 1) {
                throw error("the Impala stand-in needs an alias for view column %s", String.join(" ", it));
            }
            name = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            columns.add(new Catalog.Column(name, exprType(expr, source), null));
        }
        return columns;
    }

    /** The type of an expression's first operand: a column, CAST(... AS type), or a function's first argument. */
    private static String exprType(List<String> e, List<Catalog.Column> source) {
        String w = e.get(0);
        if (w.equals("(")) {
            return exprType(e.subList(1, closing(e, 0)), source);
        }
        if (e.size() > 1 && e.get(1).equals("(")) {
            int close = closing(e, 1);
            if (w.equalsIgnoreCase("CAST")) {
                return e.get(close - 1).toUpperCase(Locale.ROOT);
            }
            List<String> args = e.subList(2, close);
            for (int i = 0, depth = 0; i < args.size(); i++) {
                depth += args.get(i).equals("(") ? 1 : args.get(i).equals(")") ? -1 : 0;
                if (depth == 0 && args.get(i).equals(",")) {
                    args = args.subList(0, i);
                    break;
                }
            }
            return exprType(args, source);
        }
        if (w.startsWith("'")) {
            return "STRING";
        }
        if (w.matches("-?\\d+")) {
            // An integer literal is typed BIGINT here, where Impala gives it the smallest integer
            // type that holds it, such as TINYINT for 5.
            return "BIGINT";
        }
        return typeOf(source, w.substring(w.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
    }

    private static int closing(List<String> e, int open) {
        for (int i = open, depth = 0; i < e.size(); i++) {
            depth += e.get(i).equals("(") ? 1 : e.get(i).equals(")") ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
        throw error("unbalanced parentheses in %s", String.join(" ", e));
    }

    private Result drop(Session s, Toks t, boolean isView) throws Exception {
        boolean ifExists = t.accept("IF", "EXISTS");
        String[] qn = qualify(s, t.next());
        t.accept("PURGE");
        end(t, null);
        Catalog.Table tb = catalog.get(qn[0], qn[1]);
        if (tb == null) {
            if (ifExists) {
                return null;
            }
            throw error("Table does not exist: %s.%s", qn[0], qn[1]);
        }
        if (tb.view != isView) {
            throw error("DROP %s not allowed on a %s: %s", isView ? "VIEW" : "TABLE", tb.view ? "view" : "table",
                    tb.qualifiedName());
        }
        if (!tb.view && !tb.external) {
            // A managed table takes its data with it.
            if (tb.isKudu()) {
                if (kudu(tb).tableExists(tb.kuduTableName)) {
                    kudu(tb).deleteTable(tb.kuduTableName);
                }
            } else if (tb.location != null) {
                // The files are deleted outright whether or not PURGE was given, where Impala
                // without PURGE moves them to the HDFS trash when trash is enabled.
                fs().delete(new Path(tb.location), true);
            }
        }
        catalog.remove(tb);
        return null;
    }

    private Result alterTable(Session s, Toks t) throws Exception {
        Catalog.Table tb = lookup(s, t.next());
        if (tb.view) {
            throw error("ALTER TABLE not allowed on a view: %s", tb.qualifiedName());
        }
        if (t.accept("ADD", "COLUMNS")) {
            t.expect("(");
            List<ColDef> defs = new ArrayList<>();
            do {
                defs.add(colDef(t));
            } while (t.accept(","));
            t.expect(")");
            if (tb.isKudu()) {
                AlterTableOptions options = new AlterTableOptions();
                for (ColDef d : defs) {
                    options.addColumn(kuduColumn(d, false));
                }
                alterKudu(tb, options);
            } else {
                for (ColDef d : defs) {
                    if (columnsOf(tb).stream().anyMatch(c -> c.name.equals(d.name))) {
                        throw error("Column already exists: %s", d.name);
                    }
                    tb.columns.add(new Catalog.Column(d.name, d.type, d.comment));
                }
            }
        } else if (t.accept("ADD")) {
            boolean ifNotExists = t.accept("IF", "NOT", "EXISTS");
            t.expect("PARTITION");
            List<String> values = partitionSpec(tb, t);
            String location = t.accept("LOCATION") ? qualifyPath(literal(t.next())) : partitionLocation(tb, values);
            if (tb.partitions.containsKey(values)) {
                if (!ifNotExists) {
                    throw error("Partition already exists: %s", values);
                }
            } else {
                // Only the mapping is stored; no partition directory is created, unlike Impala,
                // which creates it when it is missing.
                tb.partitions.put(values, location);
            }
        } else if (t.accept("DROP")) {
            boolean ifExists = t.accept("IF", "EXISTS");
            if (t.accept("PARTITION")) {
                List<String> values = partitionSpec(tb, t);
                t.accept("PURGE");
                // Only the mapping goes; the partition's files stay even for a managed table or
                // with PURGE, unlike Impala, which removes them from a managed table.
                if (tb.partitions.remove(values) == null && !ifExists) {
                    throw error("The partitions being dropped don't exist any more: %s", values);
                }
            } else {
                t.accept("COLUMN");
                String column = t.next().toLowerCase(Locale.ROOT);
                if (tb.isKudu()) {
                    alterKudu(tb, new AlterTableOptions().dropColumn(column));
                } else if (!tb.columns.removeIf(c -> c.name.equals(column))) {
                    throw error("Column '%s' does not exist in table: %s", column, tb.qualifiedName());
                }
            }
        } else if (t.accept("PARTITION")) {
            List<String> values = partitionSpec(tb, t);
            t.expect("SET", "LOCATION");
            String location = qualifyPath(literal(t.next()));
            if (!tb.partitions.containsKey(values)) {
                throw error("Partition spec does not exist: %s", values);
            }
            tb.partitions.put(values, location);
        } else if (t.accept("SET", "LOCATION")) {
            tb.location = qualifyPath(literal(t.next()));
        } else if (t.accept("SET", "TBLPROPERTIES")) {
            Map<String, String> props = properties(t);
            String batch = props.remove("batch_alter_cmd");
            if (batch != null) {
                batchAlter(s, batch);
            }
            applyProperties(tb, props);
        } else {
            throw error("unsupported ALTER TABLE at '%s'", t.peek());
        }
        return end(t, null);
    }

    /**
     * The loader's own extension: a base64 JSON {"alter_view": "...", "set_locations": ["ALTER TABLE t
     * PARTITION (...) SET LOCATION '...'", ...]}. All of it is checked before anything is applied; a
     * partition that does not exist yet is created by its SET LOCATION.
     */
    private void batchAlter(Session s, String base64) throws Exception {
        JsonNode cmd = new ObjectMapper().readTree(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
        List<Object[]> changes = new ArrayList<>();
        for (JsonNode sql : cmd.path("set_locations")) {
            Toks t = new Toks(strip(sql.asText()));
            t.expect("ALTER", "TABLE");
            Catalog.Table tb = lookup(s, t.next());
            t.expect("PARTITION");
            List<String> values = partitionSpec(tb, t);
            t.expect("SET", "LOCATION");
            changes.add(new Object[] {tb, values, qualifyPath(literal(t.next()))});
            end(t, null);
        }
        JsonNode alterView = cmd.get("alter_view");
        if (alterView != null && !alterView.isNull()) {
            Matcher m = VIEW_DDL.matcher(strip(alterView.asText()));
            if (!m.matches() || !m.group(1).equalsIgnoreCase("ALTER")) {
                throw error("alter_view is not an ALTER VIEW: %s", alterView.asText());
            }
            view(s, false, false, m.group(3), m.group(4));
        }
        for (Object[] c : changes) {
            @SuppressWarnings("unchecked")
            List<String> values = (List<String>) c[1];
            ((Catalog.Table) c[0]).partitions.put(values, (String) c[2]);
        }
        logger.info("batch_alter_cmd applied: alter_view={}, {} partition locations", alterView != null, changes.size());
    }

    private void applyProperties(Catalog.Table tb, Map<String, String> props) {
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (e.getKey().equalsIgnoreCase("EXTERNAL")) {
                tb.external = e.getValue().equalsIgnoreCase("TRUE");
            } else {
                tb.properties.put(e.getKey(), e.getValue());
            }
        }
    }

    private void alterKudu(Catalog.Table tb, AlterTableOptions options) throws Exception {
        kudu(tb).alterTable(tb.kuduTableName, options);
        long deadline = System.currentTimeMillis() + 60_000;
        while (!kudu(tb).isAlterTableDone(tb.kuduTableName)) {
            if (System.currentTimeMillis() > deadline) {
                throw error("Kudu alter of %s did not finish", tb.kuduTableName);
            }
            Thread.sleep(100);
        }
    }

    // ---- SHOW / DESCRIBE

    private Result showTables(Session s, Toks t) {
        String db = t.accept("IN") ? t.next().toLowerCase(Locale.ROOT) : s.db;
        t.accept("LIKE");
        String pattern = t.done() ? null : literal(t.next());
        Result r = new Result().col("name", "STRING");
        for (String name : catalog.tableNames(db)) {
            if (pattern == null || name.matches("(?i)" + pattern.replace("*", ".*"))) {
                r.row(name);
            }
        }
        return end(t, r);
    }

    private String showCreate(Catalog.Table tb) throws Exception {
        if (tb.view) {
            return "CREATE VIEW " + tb.qualifiedName() + " AS\n" + tb.viewText;
        }
        List<String> lines = new ArrayList<>();
        Map<String, String> props = new TreeMap<>(tb.properties);
        String partitionBy = null;
        if (tb.isKudu()) {
            KuduTable kt = kudu(tb).openTable(tb.kuduTableName);
            for (ColumnSchema c : kt.getSchema().getColumns()) {
                StringBuilder l = new StringBuilder("  ").append(ident(c.getName())).append(' ').append(impalaType(c))
                        .append(c.isNullable() ? " NULL" : " NOT NULL")
                        .append(" ENCODING ").append(c.getEncoding())
                        .append(" COMPRESSION ").append(c.getCompressionAlgorithm());
                if (c.getDefaultValue() != null) {
                    Object d = c.getDefaultValue();
                    l.append(" DEFAULT ").append(d instanceof Number ? d.toString() : "'" + escape(d.toString()) + "'");
                }
                lines.add(l.toString());
            }
            List<String> key = new ArrayList<>();
            for (ColumnSchema c : kt.getSchema().getPrimaryKeyColumns()) {
                key.add(ident(c.getName()));
            }
            lines.add("  PRIMARY KEY (" + String.join(", ", key) + ")");
            List<String> hashes = new ArrayList<>();
            for (PartitionSchema.HashBucketSchema h : kt.getPartitionSchema().getHashBucketSchemas()) {
                List<String> cols = new ArrayList<>();
                for (int id : h.getColumnIds()) {
                    cols.add(ident(kt.getSchema().getColumnByIndex(kt.getSchema().getColumnIndex(id)).getName()));
                }
                hashes.add("HASH (" + String.join(", ", cols) + ") PARTITIONS " + h.getNumBuckets());
            }
            if (!hashes.isEmpty()) {
                partitionBy = "PARTITION BY " + String.join(", ", hashes);
            }
            props.put("kudu.master_addresses", tb.kuduMasters != null ? tb.kuduMasters : kuduMasters);
            props.put("kudu.table_name", tb.kuduTableName);
        } else {
            for (Catalog.Column c : tb.columns) {
                lines.add(columnLine(c));
            }
        }
        StringBuilder b = new StringBuilder("CREATE ").append(tb.external ? "EXTERNAL " : "").append("TABLE ")
                .append(tb.qualifiedName()).append(" (\n").append(String.join(",\n", lines)).append("\n)\n");
        if (!tb.partitionColumns.isEmpty()) {
            List<String> cols = new ArrayList<>();
            for (Catalog.Column c : tb.partitionColumns) {
                cols.add(columnLine(c));
            }
            b.append("PARTITIONED BY (\n").append(String.join(",\n", cols)).append("\n)\n");
        }
        if (partitionBy != null) {
            b.append(partitionBy).append('\n');
        }
        b.append("STORED AS ").append(tb.format).append('\n');
        if (!tb.isKudu() && tb.location != null) {
            b.append("LOCATION '").append(tb.location).append("'\n");
        }
        if (!props.isEmpty()) {
            List<String> pairs = new ArrayList<>();
            props.forEach((k, v) -> pairs.add("'" + escape(k) + "'='" + escape(v) + "'"));
            b.append("TBLPROPERTIES (").append(String.join(", ", pairs)).append(")");
        }
        return b.toString().trim();
    }

    private Result showPartitions(Catalog.Table tb) {
        if (tb.view || tb.partitionColumns.isEmpty()) {
            throw error("Table is not partitioned: %s", tb.qualifiedName());
        }
        Result r = new Result();
        for (Catalog.Column c : tb.partitionColumns) {
            r.col(c.name, "STRING");
        }
        // Only the partition values and Location are listed, and the Total row is blank; Impala
        // adds row and file counts, size and format, and sums them in its Total row.
        r.col("Location", "STRING");
        for (Map.Entry<List<String>, String> p : tb.partitions.entrySet()) {
            List<Object> row = new ArrayList<>(p.getKey());
            row.add(p.getValue());
            r.row(row.toArray());
        }
        Object[] total = new Object[r.names.size()];
        Arrays.fill(total, "");
        total[0] = "Total";
        return r.row(total);
    }

    private Result describe(Catalog.Table tb, boolean formatted) throws Exception {
        Result r = new Result().col("name", "STRING").col("type", "STRING").col("comment", "STRING");
        if (!formatted) {
            // Kudu columns get only name, type and comment here, while Impala's DESCRIBE of a Kudu
            // table also lists primary key, nullability, default, encoding, compression and block
            // size.
            for (Catalog.Column c : columnsOf(tb)) {
                r.row(c.name, c.type.toLowerCase(Locale.ROOT), c.comment == null ? "" : c.comment);
            }
            return r;
        }
        r.row("# col_name", "data_type", "comment").row("", null, null);
        List<Catalog.Column> columns = columnsOf(tb);
        for (Catalog.Column c : columns.subList(0, columns.size() - tb.partitionColumns.size())) {
            r.row(c.name, c.type.toLowerCase(Locale.ROOT), c.comment);
        }
        r.row("", null, null);
        if (!tb.partitionColumns.isEmpty()) {
            r.row("# Partition Information", null, null).row("# col_name", "data_type", "comment").row("", null, null);
            for (Catalog.Column c : tb.partitionColumns) {
                r.row(c.name, c.type.toLowerCase(Locale.ROOT), c.comment);
            }
            r.row("", null, null);
        }
        // Only database, location, table type, view text and parameters are given; Impala's output
        // also has owner, create time and storage information such as the SerDe and input format.
        r.row("# Detailed Table Information", null, null).row("Database:", tb.db, null);
        if (!tb.view) {
            r.row("Location:", tb.location != null ? tb.location : defaultLocation(tb), null);
        }
        r.row("Table Type:", tb.view ? "VIRTUAL_VIEW" : tb.external ? "EXTERNAL_TABLE" : "MANAGED_TABLE", null);
        if (tb.view) {
            r.row("View Original Text:", tb.viewText, null);
        }
        r.row("Table Parameters:", null, null);
        tb.properties.forEach((k, v) -> r.row("", k, v));
        return r;
    }

    // ---- DML and queries

    private Result delete(Session s, Toks t) throws Exception {
        Catalog.Table tb = lookup(s, t.next());
        if (!tb.isKudu()) {
            throw error("DELETE is only supported for Kudu tables: %s", tb.qualifiedName());
        }
        List<Pred> where = where(t);
        end(t, null);
        KuduTable kt = kudu(tb).openTable(tb.kuduTableName);
        List<String> key = new ArrayList<>();
        for (ColumnSchema c : kt.getSchema().getPrimaryKeyColumns()) {
            key.add(c.getName());
        }
        applyPerRow(kudu(tb).newSession(), tb, key, where, row -> {
            Delete d = kt.newDelete();
            for (int i = 0; i < key.size(); i++) {
                d.getRow().addObject(key.get(i), row[i]);
            }
            return d;
        }, "deletes", tb.kuduTableName);
        return null;
    }

    private Result select(Session s, Toks t) throws Exception {
        if (t.is("1")) {
            t.next();
            return end(t, new Result().col("1", "TINYINT").row((byte) 1));
        }
        List<String[]> items = new ArrayList<>(); // {column or "*" or null for COUNT, label}
        do {
            if (t.accept("*")) {
                items.add(new String[] {"*", "*"});
                continue;
            }
            String[] item;
            if (t.is("COUNT")) {
                t.next();
                t.expect("(");
                // The argument is not used, so COUNT(col) counts rows where col is NULL too,
                // unlike Impala, which leaves those out; COUNT(DISTINCT ...) fails to parse here.
                String arg = t.next();
                t.expect(")");
                item = new String[] {null, "count(" + arg + ")"};
            } else {
                String c = t.next().toLowerCase(Locale.ROOT);
                c = c.substring(c.lastIndexOf('.') + 1);
                item = new String[] {c, c};
            }
            if (t.accept("AS")) {
                item[1] = t.next();
            }
            items.add(item);
        } while (t.accept(","));
        t.expect("FROM");
        Catalog.Table tb = lookup(s, t.next());
        if (!t.done() && !CLAUSE_WORDS.contains(t.peek().toUpperCase(Locale.ROOT))) {
            t.next(); // table alias
        }
        // A view is counted over the tables it reads (the loader's views are UNION ALLs of whole tables).
        List<Catalog.Table> sources = tb.view ? viewSources(s, tb) : List.of(tb);
        // A filter inside the view is not applied, and the columns are those of the first source
        // table rather than the view's own, unlike Impala, which counts exactly the rows the view
        // returns under its column names.
        List<Catalog.Column> columns = columnsOf(sources.get(0));
        List<String[]> expanded = new ArrayList<>();
        for (String[] item : items) {
            if ("*".equals(item[0])) {
                columns.forEach(c -> expanded.add(new String[] {c.name, c.name}));
            } else {
                expanded.add(item);
            }
        }
        List<Pred> where = where(t);
        List<Integer> groupBy = new ArrayList<>();
        if (t.accept("GROUP", "BY")) {
            do {
                groupBy.add(itemIndex(expanded, t.next()));
            } while (t.accept(","));
        }
        List<int[]> orderBy = new ArrayList<>();
        if (t.accept("ORDER", "BY")) {
            do {
                int index = itemIndex(expanded, t.next());
                boolean desc = t.accept("DESC");
                if (!desc) {
                    t.accept("ASC");
                }
                orderBy.add(new int[] {index, desc ? -1 : 1});
            } while (t.accept(","));
        }
        int limit = t.accept("LIMIT") ? Integer.parseInt(t.next()) : Integer.MAX_VALUE;
        end(t, null);

        Result r = new Result();
        List<String> projected = new ArrayList<>();
        boolean aggregate = false;
        for (int i = 0; i < expanded.size(); i++) {
            String[] item = expanded.get(i);
            if (item[0] == null) {
                aggregate = true;
                r.col(item[1], "BIGINT");
            } else {
                r.col(item[1], typeOf(columns, item[0]));
                projected.add(item[0]);
            }
        }
        for (Pred p : where) {
            typeOf(columns, p.column);
        }
        List<Object[]> rows = new ArrayList<>();
        if (aggregate) {
            for (int i = 0; i < expanded.size(); i++) {
                if (expanded.get(i)[0] != null && !groupBy.contains(i)) {
                    throw error("select list expression not produced by aggregation output: %s", expanded.get(i)[0]);
                }
            }
            Map<List<Object>, Long> counts = new LinkedHashMap<>();
            if (projected.isEmpty()) {
                counts.put(Collections.emptyList(), 0L);
            }
            for (Catalog.Table source : sources) {
                if (source.isKudu()) {
                    scan(source, projected, where, true, row -> counts.merge(Arrays.asList(row), 1L, Long::sum));
                } else {
                    countParquet(source, projected, where, columnsOf(source), counts);
                }
            }
            for (Map.Entry<List<Object>, Long> e : counts.entrySet()) {
                Object[] row = new Object[expanded.size()];
                int k = 0;
                for (int i = 0; i < row.length; i++) {
                    row[i] = expanded.get(i)[0] == null ? e.getValue() : e.getKey().get(k++);
                }
                rows.add(row);
            }
        } else {
            if (!tb.isKudu()) {
                throw error("the Impala stand-in reads rows only from Kudu tables, not views or Parquet: %s",
                        tb.qualifiedName());
            }
            scan(tb, projected, where, true, rows::add);
        }
        rows.sort((a, b) -> {
            for (int[] o : orderBy) {
                // NULL sorts lowest, so it comes first ascending and last with DESC, the reverse
                // of Impala's default of NULLS LAST for ASC and NULLS FIRST for DESC.
                int c = compare(a[o[0]], b[o[0]]) * o[1];
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        rows.stream().limit(limit).forEach(r.rows::add);
        return r;
    }

    private static final Pattern FROM_TABLE = Pattern.compile("(?i)\\bFROM\\s+([\\w.$`]+)");

    /** The tables a view reads: the names after its FROMs (views among them resolved in turn). */
    private List<Catalog.Table> viewSources(Session s, Catalog.Table view) {
        List<Catalog.Table> sources = new ArrayList<>();
        Matcher m = FROM_TABLE.matcher(view.viewText);
        while (m.find()) {
            Catalog.Table tb = lookup(new Session(view.db), m.group(1).replace("`", ""));
            sources.addAll(tb.view ? viewSources(s, tb) : List.of(tb));
        }
        if (sources.isEmpty()) {
            throw error("the Impala stand-in finds no table in view %s", view.qualifiedName());
        }
        return sources;
    }

    /**
     * INSERT INTO kudu_table [(columns)] SELECT columns or number literals FROM kudu_table [WHERE ...]: rows
     * copied between Kudu tables (of this or another cluster); rows whose key exists are skipped, as Impala does.
     */
    private Result insertSelect(Session s, Toks t) throws Exception {
        Catalog.Table target = lookup(s, t.next());
        List<String> targetColumns = t.is("(") ? nameList(t) : null;
        t.expect("SELECT");
        List<String> items = new ArrayList<>();
        do {
            String item = t.next();
            items.add(item.equals("-") ? "-" + t.next() : item.toLowerCase(Locale.ROOT));
        } while (t.accept(","));
        t.expect("FROM");
        Catalog.Table source = lookup(s, t.next());
        List<Pred> where = where(t);
        end(t, null);
        if (!target.isKudu() || !source.isKudu()) {
            throw error("the Impala stand-in copies rows only between Kudu tables: %s <- %s",
                    target.qualifiedName(), source.qualifiedName());
        }
        if (items.size() == 1 && items.get(0).equals("*")) {
            items.clear();
            columnsOf(source).forEach(c -> items.add(c.name));
        }
        KuduTable kt = kudu(target).openTable(target.kuduTableName);
        if (targetColumns == null) {
            targetColumns = new ArrayList<>();
            for (ColumnSchema c : kt.getSchema().getColumns()) {
                targetColumns.add(c.getName());
            }
        }
        if (targetColumns.size() != items.size()) {
            throw error("Target table has %d columns but the select list has %d", targetColumns.size(), items.size());
        }
        List<String> read = new ArrayList<>();
        for (String item : items) {
            if (!isLiteral(item)) {
                read.add(item);
            }
        }
        List<String> names = targetColumns;
        KuduSession session = kudu(target).newSession();
        session.setIgnoreAllDuplicateRows(true);
        long inserted = applyPerRow(session, source, read, where, row -> {
            Insert insert = kt.newInsert();
            int k = 0;
            for (int i = 0; i < items.size(); i++) {
                ColumnSchema c = kt.getSchema().getColumn(names.get(i));
                Object v = isLiteral(items.get(i)) ? items.get(i) : row[k++];
                if (v != null) {
                    insert.getRow().addObject(c.getName(), v instanceof String || v instanceof Number
                            ? kuduValue(c, v.toString()) : v);
                }
            }
            return insert;
        }, "inserts", target.kuduTableName);
        logger.info("{} rows inserted into {} from {}", inserted, target.qualifiedName(), source.qualifiedName());
        return null;
    }

    /** Applies one Kudu operation per scanned row of source in the session; fails when any of them failed. */
    private long applyPerRow(KuduSession session, Catalog.Table source, List<String> columns, List<Pred> where,
                             Function<Object[], Operation> operation, String what, String table) throws Exception {
        session.setFlushMode(SessionConfiguration.FlushMode.AUTO_FLUSH_BACKGROUND);
        long[] applied = {0};
        scan(source, columns, where, false, row -> {
            try {
                session.apply(operation.apply(row));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            applied[0]++;
        });
        session.flush();
        int errors = session.countPendingErrors();
        session.close();
        if (errors > 0) {
            throw error("%d of %d Kudu %s failed on %s", errors, applied[0], what, table);
        }
        return applied[0];
    }

    /** CONCAT_JOIN: the joined rows are filtered, projected, grouped by the first two items and concatenated. */
    private Result concatJoin(Session s, Matcher m) throws Exception {
        List<Map<String, Object>> left = aliasedRows(lookup(s, m.group(8)), m.group(9));
        List<Map<String, Object>> right = aliasedRows(lookup(s, m.group(10)), m.group(11));
        String[] on = m.group(12).split("(?i)\\s+AND\\s+");
        String[] where = m.group(13).split("(?i)\\s+AND\\s+");
        Map<String, String> items = new LinkedHashMap<>(); // label -> alias.column
        for (String item : m.group(7).split(",")) {
            String[] parts = item.trim().split("(?i)\\s+AS\\s+");
            items.put(parts[1].trim().toLowerCase(Locale.ROOT), parts[0].trim().toLowerCase(Locale.ROOT));
        }
        Map<List<Object>, List<List<String>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> l : left) {
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Map<String, Object> r : right) {
                Map<String, Object> row = new LinkedHashMap<>(l);
                row.putAll(r);
                if (Arrays.stream(on).allMatch(c -> holds(c, row))) {
                    joined.add(row);
                }
            }
            if (joined.isEmpty()) {
                joined.add(l);
            }
            for (Map<String, Object> row : joined) {
                if (!Arrays.stream(where).allMatch(c -> holds(c, row))) {
                    continue;
                }
                List<Object> key = Arrays.asList(row.get(items.get(m.group(1).toLowerCase(Locale.ROOT))),
                        row.get(items.get(m.group(2).toLowerCase(Locale.ROOT))));
                List<List<String>> concat = groups.computeIfAbsent(key, k -> List.of(new ArrayList<>(), new ArrayList<>()));
                for (int i = 0; i < 2; i++) {
                    Object v = row.get(items.get(m.group(3 + 2 * i).toLowerCase(Locale.ROOT)));
                    if (v != null) {
                        concat.get(i).add(v.toString());
                    }
                }
            }
        }
        Result result = new Result().col(m.group(1), "BIGINT").col(m.group(2), "STRING")
                .col(m.group(4), "STRING").col(m.group(6), "STRING");
        groups.forEach((key, concat) -> result.row(key.get(0), key.get(1),
                concat.get(0).isEmpty() ? null : String.join("\n", concat.get(0)),
                concat.get(1).isEmpty() ? null : String.join("\n", concat.get(1))));
        return result;
    }

    /** All rows of a Kudu table as maps keyed alias.column. */
    private List<Map<String, Object>> aliasedRows(Catalog.Table tb, String alias) throws Exception {
        List<String> names = new ArrayList<>();
        columnsOf(tb).forEach(c -> names.add(c.name));
        List<Map<String, Object>> rows = new ArrayList<>();
        scan(tb, names, Collections.emptyList(), true, values -> {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < values.length; i++) {
                row.put(alias.toLowerCase(Locale.ROOT) + "." + names.get(i), values[i]);
            }
            rows.add(row);
        });
        return rows;
    }

    /** One condition of CONCAT_JOIN: a IS NOT NULL, a = b or a != b (operands alias.column or 'literal'). */
    private static boolean holds(String condition, Map<String, Object> row) {
        Matcher notNull = Pattern.compile("(?i)(\\S+)\\s+IS\\s+NOT\\s+NULL").matcher(condition.trim());
        if (notNull.matches()) {
            return row.get(notNull.group(1).toLowerCase(Locale.ROOT)) != null;
        }
        Matcher cmp = Pattern.compile("(\\S+)\\s*(!=|=)\\s*(\\S+)").matcher(condition.trim());
        if (!cmp.matches()) {
            throw error("unsupported condition: %s", condition);
        }
        Object a = operand(cmp.group(1), row);
        Object b = operand(cmp.group(3), row);
        if (a == null || b == null) {
            return false;
        }
        return a.toString().equals(b.toString()) == cmp.group(2).equals("=");
    }

    private static Object operand(String token, Map<String, Object> row) {
        return token.startsWith("'") ? literal(token) : row.get(token.toLowerCase(Locale.ROOT));
    }

    /** Scans a Kudu table; with forOutput the values come as the result set shows them (TIMESTAMP as text). */
    private void scan(Catalog.Table tb, List<String> columns, List<Pred> where, boolean forOutput,
                      Consumer<Object[]> sink) throws Exception {
        KuduTable kt = kudu(tb).openTable(tb.kuduTableName);
        Schema schema = kt.getSchema();
        KuduScanner.KuduScannerBuilder builder = kudu(tb).newScannerBuilder(kt).setProjectedColumnNames(columns);
        for (Pred p : where) {
            ColumnSchema c = schema.getColumn(p.column);
            if (p.op.equals("IN")) {
                List<Object> values = new ArrayList<>();
                for (String v : p.values) {
                    values.add(kuduValue(c, v));
                }
                builder.addPredicate(KuduPredicate.newInListPredicate(c, values));
            } else {
                builder.addPredicate(KuduPredicate.newComparisonPredicate(c, comparison(p.op), kuduValue(c, p.values.get(0))));
            }
        }
        KuduScanner scanner = builder.build();
        while (scanner.hasMoreRows()) {
            RowResultIterator it = scanner.nextRows();
            while (it.hasNext()) {
                RowResult row = it.next();
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    Object v = row.isNull(i) ? null : row.getObject(i);
                    values[i] = forOutput && v instanceof Timestamp ? timestampText((Timestamp) v) : v;
                }
                sink.accept(values);
            }
        }
        scanner.close();
    }

    /** Counts Parquet rows per partition from the file footers; grouping and filters on partition columns only. */
    private void countParquet(Catalog.Table tb, List<String> groupColumns, List<Pred> where,
                              List<Catalog.Column> columns, Map<List<Object>, Long> counts) throws IOException {
        List<String> partitionNames = new ArrayList<>();
        tb.partitionColumns.forEach(c -> partitionNames.add(c.name));
        for (String c : groupColumns) {
            if (!partitionNames.contains(c)) {
                throw error("the Impala stand-in groups Parquet rows only by partition columns, not %s", c);
            }
        }
        for (Pred p : where) {
            if (!partitionNames.contains(p.column)) {
                throw error("the Impala stand-in filters Parquet rows only by partition columns, not %s", p.column);
            }
        }
        Map<List<String>, String> partitions = tb.partitionColumns.isEmpty()
                ? Collections.singletonMap(Collections.emptyList(), tb.location) : tb.partitions;
        for (Map.Entry<List<String>, String> p : partitions.entrySet()) {
            boolean selected = true;
            for (Pred pred : where) {
                String v = p.getKey().get(partitionNames.indexOf(pred.column));
                selected &= pred.matches(v);
            }
            if (!selected) {
                continue;
            }
            List<Object> key = new ArrayList<>();
            for (String c : groupColumns) {
                String v = p.getKey().get(partitionNames.indexOf(c));
                key.add(outputValue(typeOf(columns, c), v));
            }
            counts.merge(key, countRows(p.getValue()), Long::sum);
        }
    }

    private long countRows(String location) throws IOException {
        FileStatus[] files;
        try {
            files = fs().listStatus(new Path(location));
        } catch (FileNotFoundException e) {
            return 0;
        }
        long rows = 0;
        for (FileStatus f : files) {
            String name = f.getPath().getName();
            if (f.isFile() && !name.startsWith(".") && !name.startsWith("_")) {
                // Every other file is opened as Parquet whatever the table's format, so counting a
                // TEXTFILE table fails here, where Impala would count its lines.
                try (ParquetFileReader reader = ParquetFileReader.open(HadoopInputFile.fromStatus(f, conf))) {
                    rows += reader.getRecordCount();
                }
            }
        }
        return rows;
    }

    // ---- helpers

    /** A predicate of a WHERE conjunction: column op literal, literal op column, or column IN (...). */
    private static final class Pred {
        final String column;
        final String op;
        final List<String> values;

        Pred(String column, String op, List<String> values) {
            this.column = column;
            this.op = op;
            this.values = values;
        }

        boolean matches(String v) {
            if (op.equals("IN")) {
                return values.stream().anyMatch(x -> compare(v, x) == 0);
            }
            int c = compare(v, values.get(0));
            switch (op) {
                case "=": return c == 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        }
    }

    /**
     * Only AND-ed comparisons and IN lists parse here; OR, NOT, LIKE, IS NULL, BETWEEN and the !=
     * operator are rejected, all of which Impala accepts.
     */
    private static List<Pred> where(Toks t) {
        List<Pred> preds = new ArrayList<>();
        if (!t.accept("WHERE")) {
            return preds;
        }
        do {
            String a = signed(t);
            if (t.accept("IN")) {
                t.expect("(");
                List<String> values = new ArrayList<>();
                do {
                    values.add(literal(signed(t)));
                } while (t.accept(","));
                t.expect(")");
                preds.add(new Pred(a.toLowerCase(Locale.ROOT), "IN", values));
                continue;
            }
            String op = t.next();
            String b = signed(t);
            if (!List.of("=", "<", "<=", ">", ">=").contains(op)) {
                throw error("unsupported operator in WHERE: %s", op);
            }
            if (isLiteral(a)) {
                String x = a;
                a = b;
                b = x;
                op = op.startsWith("<") ? op.replace('<', '>') : op.replace('>', '<');
            }
            preds.add(new Pred(a.toLowerCase(Locale.ROOT).substring(a.lastIndexOf('.') + 1), op, List.of(literal(b))));
        } while (t.accept("AND"));
        return preds;
    }

    /** The next token, joined to the number after it when it is a minus sign. */
    private static String signed(Toks t) {
        return t.accept("-") ? "-" + t.next() : t.next();
    }

    private static KuduPredicate.ComparisonOp comparison(String op) {
        switch (op) {
            case "=": return KuduPredicate.ComparisonOp.EQUAL;
            case "<": return KuduPredicate.ComparisonOp.LESS;
            case "<=": return KuduPredicate.ComparisonOp.LESS_EQUAL;
            case ">": return KuduPredicate.ComparisonOp.GREATER;
            default: return KuduPredicate.ComparisonOp.GREATER_EQUAL;
        }
    }

    private static Object kuduValue(ColumnSchema c, String v) {
        switch (c.getType()) {
            case INT8: return Byte.parseByte(v);
            case INT16: return Short.parseShort(v);
            case INT32: return Integer.parseInt(v);
            case INT64: return Long.parseLong(v);
            case BOOL: return Boolean.parseBoolean(v);
            case FLOAT: return Float.parseFloat(v);
            case DOUBLE: return Double.parseDouble(v);
            case DECIMAL: return new BigDecimal(v);
            // A date with no time part fails to parse here, while Impala reads it as midnight of
            // that day.
            case UNIXTIME_MICROS: return Timestamp.from(LocalDateTime.parse(v.replace(' ', 'T')).toInstant(ZoneOffset.UTC));
            default: return v;
        }
    }

    private static Object outputValue(String type, String v) {
        switch (type) {
            case "INT": return Integer.valueOf(v);
            case "BIGINT": return Long.valueOf(v);
            case "SMALLINT": return Short.valueOf(v);
            case "TINYINT": return Byte.valueOf(v);
            default: return v;
        }
    }

    private static String timestampText(Timestamp ts) {
        LocalDateTime t = LocalDateTime.ofInstant(ts.toInstant(), ZoneOffset.UTC);
        String text = t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return t.getNano() == 0 ? text : text + String.format(".%09d", t.getNano());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String x = a.toString();
        String y = b.toString();
        if (x.matches("-?\\d+") && y.matches("-?\\d+")) {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : x.compareTo(y);
    }

    private static int itemIndex(List<String[]> items, String ref) {
        if (ref.matches("\\d+")) {
            return Integer.parseInt(ref) - 1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (ref.equalsIgnoreCase(items.get(i)[1]) || ref.equalsIgnoreCase(items.get(i)[0])) {
                return i;
            }
        }
        throw error("Could not resolve column/field reference: '%s'", ref);
    }

    private List<Catalog.Column> columnsOf(Catalog.Table tb) throws Exception {
        List<Catalog.Column> columns = new ArrayList<>();
        if (tb.isKudu()) {
            for (ColumnSchema c : kudu(tb).openTable(tb.kuduTableName).getSchema().getColumns()) {
                columns.add(new Catalog.Column(c.getName(), impalaType(c), c.getComment()));
            }
        } else if (tb.view) {
            columns.addAll(viewColumns(tb.db, tb.viewText));
        } else {
            columns.addAll(tb.columns);
            columns.addAll(tb.partitionColumns);
        }
        return columns;
    }

    private static final Pattern SELECT_FROM = Pattern.compile("(?is)^SELECT\\s+(.*?)\\s+FROM\\s+(.*)$");
    private static final Pattern ALIASED = Pattern.compile("(?is)^(.*?)\\s+AS\\s+([\\w$]+)$");
    private static final Pattern CAST = Pattern.compile("(?is)^CAST\\s*\\(.*\\s+AS\\s+(\\w+)\\s*\\)$");
    private static final Pattern FIRST_ARG = Pattern.compile("(?is)^\\w+\\s*\\(\\s*([\\w$.]+).*$");

    /**
     * A view's columns: the select list of its (first) SELECT, typed from the table or subquery it reads:
     * a column's own type, a CAST's target type, a function's first argument's type, else STRING.
     */
    private List<Catalog.Column> viewColumns(String db, String query) throws Exception {
        List<Catalog.Column> columns = new ArrayList<>();
        Matcher m = SELECT_FROM.matcher(query.trim());
        if (!m.matches()) {
            return columns;
        }
        String from = m.group(2).trim();
        List<Catalog.Column> source;
        if (from.startsWith("(")) {
            int depth = 0;
            int end = 0;
            for (int i = 0; i < from.length(); i++) {
                depth += from.charAt(i) == '(' ? 1 : from.charAt(i) == ')' ? -1 : 0;
                if (depth == 0) {
                    end = i;
                    break;
                }
            }
            source = viewColumns(db, from.substring(1, end));
        } else {
            String name = from.split("\\s+")[0].toLowerCase(Locale.ROOT);
            int dot = name.indexOf('.');
            Catalog.Table t = dot < 0 ? catalog.get(db, name) : catalog.get(name.substring(0, dot), name.substring(dot + 1));
            source = t == null ? new ArrayList<>() : columnsOf(t);
        }
        for (String item : splitTopLevel(m.group(1))) {
            Matcher a = ALIASED.matcher(item);
            String expr = a.matches() ? a.group(1).trim() : item;
            String name = a.matches() ? a.group(2) : expr.substring(expr.lastIndexOf('.') + 1);
            Matcher cast = CAST.matcher(expr);
            Matcher arg = FIRST_ARG.matcher(expr);
            String ref = cast.matches() ? null : arg.matches() ? arg.group(1) : expr;
            String type = cast.matches() ? cast.group(1) : "STRING";
            for (Catalog.Column c : source) {
                if (ref != null && c.name.equalsIgnoreCase(ref.substring(ref.lastIndexOf('.') + 1))) {
                    type = c.type;
                }
            }
            columns.add(new Catalog.Column(name.toLowerCase(Locale.ROOT), type, null));
        }
        return columns;
    }

    private static List<String> splitTopLevel(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(list.substring(start).trim());
        return items;
    }

    private static String typeOf(List<Catalog.Column> columns, String name) {
        for (Catalog.Column c : columns) {
            if (c.name.equals(name)) {
                return c.type.toUpperCase(Locale.ROOT);
            }
        }
        throw error("Could not resolve column/field reference: '%s'", name);
    }

    private static String impalaType(ColumnSchema c) {
        switch (c.getType()) {
            case INT8: return "TINYINT";
            case INT16: return "SMALLINT";
            case INT32: return "INT";
            case INT64: return "BIGINT";
            case BOOL: return "BOOLEAN";
            case FLOAT: return "FLOAT";
            case DOUBLE: return "DOUBLE";
            case UNIXTIME_MICROS: return "TIMESTAMP";
            case DATE: return "DATE";
            case BINARY: return "BINARY";
            case DECIMAL: return "DECIMAL(" + c.getTypeAttributes().getPrecision() + "," + c.getTypeAttributes().getScale() + ")";
            case VARCHAR: return "VARCHAR(" + c.getTypeAttributes().getLength() + ")";
            default: return "STRING";
        }
    }

    private static ColumnSchema kuduColumn(ColDef d, boolean key) {
        String base = d.type.replaceAll("\\(.*", "");
        String[] args = d.type.contains("(") ? d.type.replaceAll(".*\\((.*)\\)", "$1").split(",") : new String[0];
        Type type;
        ColumnTypeAttributes attributes = null;
        switch (base) {
            case "TINYINT": type = Type.INT8; break;
            case "SMALLINT": type = Type.INT16; break;
            case "INT": type = Type.INT32; break;
            case "BIGINT": type = Type.INT64; break;
            case "BOOLEAN": type = Type.BOOL; break;
            case "FLOAT": type = Type.FLOAT; break;
            case "DOUBLE": type = Type.DOUBLE; break;
            case "STRING": type = Type.STRING; break;
            case "BINARY": type = Type.BINARY; break;
            case "TIMESTAMP": type = Type.UNIXTIME_MICROS; break;
            case "DATE": type = Type.DATE; break;
            case "DECIMAL":
                type = Type.DECIMAL;
                attributes = new ColumnTypeAttributes.ColumnTypeAttributesBuilder()
                        .precision(args.length > 0 ? Integer.parseInt(args[0].trim()) : 9)
                        .scale(args.length > 1 ? Integer.parseInt(args[1].trim()) : 0).build();
                break;
            case "VARCHAR":
                type = Type.VARCHAR;
                attributes = new ColumnTypeAttributes.ColumnTypeAttributesBuilder().length(Integer.parseInt(args[0].trim())).build();
                break;
            default: throw error("Kudu has no type for %s", d.type);
        }
        ColumnSchema.ColumnSchemaBuilder b = new ColumnSchema.ColumnSchemaBuilder(d.name, type)
                .key(key).nullable(!key && (d.nullable == null || d.nullable));
        if (attributes != null) {
            b.typeAttributes(attributes);
        }
        if (d.encoding != null) {
            b.encoding(ColumnSchema.Encoding.valueOf(d.encoding));
        }
        if (d.compression != null) {
            b.compressionAlgorithm(ColumnSchema.CompressionAlgorithm.valueOf(d.compression));
        }
        if (d.defaultValue != null) {
            b.defaultValue(kuduValue(b.build(), d.defaultValue));
        }
        if (d.comment != null) {
            b.comment(d.comment);
        }
        return b.build();
    }

    /** A column definition: name type [PRIMARY KEY] [NULL|NOT NULL] [ENCODING e] [COMPRESSION c] [DEFAULT v] [BLOCK_SIZE n] [COMMENT 'c']. */
    private static final class ColDef {
        String name;
        String type;
        boolean key;
        Boolean nullable;
        String encoding;
        String compression;
        String defaultValue;
        String comment;
    }

    private static ColDef colDef(Toks t) {
        ColDef d = new ColDef();
        d.name = t.next().toLowerCase(Locale.ROOT);
        StringBuilder type = new StringBuilder(t.next().toUpperCase(Locale.ROOT));
        if (t.accept("(")) {
            type.append('(');
            while (!t.accept(")")) {
                type.append(t.next());
            }
            type.append(')');
        }
        d.type = type.toString();
        while (!t.done() && !t.is(",") && !t.is(")")) {
            if (t.accept("PRIMARY", "KEY")) {
                d.key = true;
            } else if (t.accept("NOT", "NULL")) {
                d.nullable = false;
            } else if (t.accept("NULL")) {
                d.nullable = true;
            } else if (t.accept("ENCODING")) {
                d.encoding = t.next().toUpperCase(Locale.ROOT);
            } else if (t.accept("COMPRESSION")) {
                d.compression = t.next().toUpperCase(Locale.ROOT);
            } else if (t.accept("DEFAULT")) {
                d.defaultValue = literal(t.next());
            } else if (t.accept("BLOCK_SIZE")) {
                // BLOCK_SIZE is read and dropped, so the Kudu column keeps Kudu's default block
                // size, unlike Impala, which passes it on to Kudu.
                t.next();
            } else if (t.accept("COMMENT")) {
                d.comment = literal(t.next());
            } else {
                throw error("unexpected '%s' in the definition of column %s", t.peek(), d.name);
            }
        }
        return d;
    }

    private static List<String> nameList(Toks t) {
        List<String> names = new ArrayList<>();
        t.expect("(");
        do {
            names.add(t.next().toLowerCase(Locale.ROOT));
        } while (t.accept(","));
        t.expect(")");
        return names;
    }

    private static Map<String, String> properties(Toks t) {
        Map<String, String> props = new LinkedHashMap<>();
        t.expect("(");
        do {
            String k = literal(t.next());
            t.expect("=");
            props.put(k, literal(t.next()));
        } while (t.accept(","));
        t.expect(")");
        return props;
    }

    /** (col=value, ...) in the order of the table's partition columns. */
    private static List<String> partitionSpec(Catalog.Table tb, Toks t) {
        Map<String, String> spec = new LinkedHashMap<>();
        t.expect("(");
        do {
            String c = t.next().toLowerCase(Locale.ROOT);
            t.expect("=");
            String v = literal(t.next());
            // Integer-looking values are normalised whatever the column's type, so '007' on a
            // STRING partition column becomes 7, unlike Impala, which keeps a string value as
            // written.
            spec.put(c, v.matches("-?\\d+") ? String.valueOf(Long.parseLong(v)) : v);
        } while (t.accept(","));
        t.expect(")");
        List<String> values = new ArrayList<>();
        for (Catalog.Column c : tb.partitionColumns) {
            String v = spec.remove(c.name);
            if (v == null) {
                throw error("Items in partition spec must exactly match the partition columns of %s", tb.qualifiedName());
            }
            values.add(v);
        }
        if (!spec.isEmpty() || values.isEmpty()) {
            throw error("Partition spec does not match the partition columns of %s: %s", tb.qualifiedName(), spec);
        }
        return values;
    }

    private String partitionLocation(Catalog.Table tb, List<String> values) {
        StringBuilder b = new StringBuilder(tb.location);
        for (int i = 0; i < values.size(); i++) {
            b.append('/').append(tb.partitionColumns.get(i).name).append('=').append(values.get(i));
        }
        return b.toString();
    }

    private String defaultLocation(Catalog.Table tb) {
        return qualifyPath("/user/hive/warehouse/" + (tb.db.equals("default") ? "" : tb.db + ".db/") + tb.name);
    }

    private String qualifyPath(String location) {
        if (URI.create(location).getScheme() != null) {
            return location;
        }
        return fsUri + (location.startsWith("/") ? "" : "/") + location;
    }

    private FileSystem fs() throws IOException {
        return FileSystem.get(URI.create(fsUri + "/"), conf);
    }

    private String[] qualify(Session s, String name) {
        String n = name.toLowerCase(Locale.ROOT);
        int dot = n.indexOf('.');
        return dot < 0 ? new String[] {s.db, n} : new String[] {n.substring(0, dot), n.substring(dot + 1)};
    }

    private Catalog.Table lookup(Session s, String name) {
        String[] qn = qualify(s, name);
        Catalog.Table tb = catalog.get(qn[0], qn[1]);
        if (tb == null) {
            throw error("Could not resolve table reference: '%s.%s'", qn[0], qn[1]);
        }
        return tb;
    }

    private static String columnLine(Catalog.Column c) {
        return "  " + ident(c.name) + " " + c.type
                + (c.comment == null || c.comment.isEmpty() ? "" : " COMMENT '" + escape(c.comment) + "'");
    }

    private static String ident(String name) {
        return QUOTED_NAMES.contains(name) ? "`" + name + "`" : name;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static boolean isLiteral(String token) {
        return token.startsWith("'") || token.matches("-?[\\d.]+");
    }

    /** A token's value: quoted strings lose their quotes. */
    private static String literal(String token) {
        return token.startsWith("'") ? token.substring(1, token.length() - 1) : token;
    }

    private static Result end(Toks t, Result r) {
        if (!t.done()) {
            throw error("unexpected '%s'", t.peek());
        }
        return r;
    }

    static IllegalArgumentException error(String format, Object... args) {
        return new IllegalArgumentException(String.format(format, args));
    }

    /** Drops comments and trailing semicolons. */
    static String strip(String sql) {
        // Only whole lines that start with -- are removed; a -- comment after code on the same
        // line stays in the text and is tokenized, while Impala ignores it.
        return sql.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("(?m)^\\s*--.*$", "").trim().replaceAll("[;\\s]+$", "");
    }

    /**
     * Tokens: words (letters, digits, _ $ . and back-quoted parts, which lose their back-quotes),
     * string literals (kept in single quotes, escapes resolved), operators and punctuation.
     */
    static final class Toks {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Toks(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder b = new StringBuilder("'");
                    int j = i + 1;
                    while (j < s.length() && s.charAt(j) != c) {
                        if (s.charAt(j) == '\\' && j + 1 < s.length()) {
                            // The backslash is dropped and the next character is kept as is, so \n
                            // reads as the letter n, where Impala turns it into a newline.
                            j++;
                        }
                        b.append(s.charAt(j++));
                    }
                    tokens.add(b.append('\'').toString());
                    i = j + 1;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '`') {
                    StringBuilder b = new StringBuilder();
                    while (i < s.length()) {
                        char d = s.charAt(i);
                        if (d == '`') {
                            int close = s.indexOf('`', i + 1);
                            b.append(s, i + 1, close);
                            i = close + 1;
                        } else if (Character.isLetterOrDigit(d) || d == '_' || d == '$' || d == '.') {
                            b.append(d);
                            i++;
                        } else {
                            break;
                        }
                    }
                    tokens.add(b.toString());
                } else if ((c == '<' || c == '>' || c == '!') && i + 1 < s.length() && s.charAt(i + 1) == '=') {
                    tokens.add(s.substring(i, i + 2));
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        boolean done() {
            return pos >= tokens.size();
        }

        boolean is(String word) {
            return word.equalsIgnoreCase(peek());
        }

        boolean accept(String... words) {
            for (int k = 0; k < words.length; k++) {
                if (pos + k >= tokens.size() || !tokens.get(pos + k).equalsIgnoreCase(words[k])) {
                    return false;
                }
            }
            pos += words.length;
            return true;
        }

        void expect(String... words) {
            if (!accept(words)) {
                throw error("expected '%s' at '%s'", String.join(" ", words), peek());
            }
        }

        String next() {
            if (done()) {
                throw error("unexpected end of statement");
            }
            return tokens.get(pos++);
        }
    }
}
