/*
 * Wraps a Kudu client, one write session and one opened table behind map-based insert, update,
 * delete, key scans and id lookups. init must run first: it builds the client from properties, can
 * create the table as either an event table or an id table, configures the session and opens the
 * table; reopenTable repeats this with the stored properties. Writes turn key and value maps into
 * a PartialRow through populateRow and setColumnValue, then pass through apply and, in buffered
 * flush modes, flush, where duplicate-key row errors can go to an optional handler. Reads project
 * chosen columns and turn rows back into maps, either inline or spread over a thread pool with one
 * scan token per worker.
 */
package com.sensorsdata.analytics.common.client;

import com.sensorsdata.analytics.common.ErrorCode;
import com.sensorsdata.analytics.common.client.handler.KuduDBClientWriteErrorHandler;
import com.sensorsdata.analytics.common.error.KuduErrorException;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.Bytes;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.Delete;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduPredicate;
import org.apache.kudu.client.KuduScanToken;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.OperationResponse;
import org.apache.kudu.client.PartialRow;
import org.apache.kudu.client.RowResult;
import org.apache.kudu.client.RowResultIterator;
import org.apache.kudu.client.SessionConfiguration;
import org.apache.kudu.client.Update;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class KuduDBClient {

    private static final Logger logger = LoggerFactory.getLogger(KuduDBClient.class);

    /**
     * Second primary-key column of the event table; scan uses it when it builds the single-row
     * upper bound.
     */
    public static final String PRIMARY_KEY = "_offset";
    /**
     * Read by init as an int with default 0; 0 makes ensureTable create the event table, and any
     * other value makes it create the id table.
     */
    public static final String TABLE_TYPE = "table_type";
    /**
     * First primary-key column and hash partition column of the event table, and the column that
     * scan increments to form its single-row upper bound.
     */
    public static final String USER_ID = "user_id";

    /**
     * Only the lower-case names auto_flush_sync and auto_flush_background are recognised; any
     * other value, or none, leaves the session in MANUAL_FLUSH.
     */
    public static final String FLUSH_MODE = "flush_mode";

    /**
     * Required: init throws when it is absent, before any client is built.
     */
    public static final String KUDU_MASTER = "kudu_master";
    /**
     * Passed to setMutationBufferSpace by init, with 1024 as the default.
     */
    public static final String MUTATION_BUFFER_SIZE = "mutation_buffer_size";

    /**
     * Name of the table that init opens and that every scan, write, create and delete uses.
     */
    public static final String TABLE_NAME = "table_name";
    /**
     * Number of hash buckets on the partition column when the table is created; the default is 8,
     * and values above MAX_TABLETS are rejected.
     */
    public static final String PRE_SPLIT_NUM_TABLETS_OPT = "pre_split_num_tablets";
    public static final String TABLE_NUM_REPLICAS = "table_num_replicas";
    public static final String BLOCK_SIZE_OPT = "block_size";
    /**
     * Duplicate rows are ignored unless this property is "false" in any letter case.
     */
    public static final String IGNORE_ALL_DUPLICATE_ROWS = "ignore_all_duplicate_rows";

    public static final int MAX_TABLETS = 9000;
    /**
     * Used in milliseconds (60000, one minute) as the timeout for socket reads, for operations and
     * for scan tokens.
     */
    public static final long DEFAULT_SLEEP = 60000;

    private static final int BLOCK_SIZE_DEFAULT = 4096;
    private static final String ROW_ERROR_MSG = "Got a row error: ";

    /**
     * Null until init runs, like session and table, so every other method depends on init having
     * completed.
     */
    private KuduClient client;

    /**
     * The single session shared by insert, update, delete, apply and flush; its flush mode decides
     * whether apply sends each operation at once or queues it until flush.
     */
    private KuduSession session;

    /**
     * Opened by init and replaced by reopenTable; scanners, new operations and the schema that
     * populateRow walks all come from this handle.
     */
    private  KuduTable table;

    /**
     * Kept so reopenTable can run init again with the same settings.
     */
    private Properties properties;

    /**
     * Created once in the constructor and used only by the scan-token lookup. cleanup shuts it
     * down but reopenTable does not, so it outlives a reopen.
     */
    private ExecutorService executorService;

    /**
     * When null, duplicate-key row errors throw in apply and are counted in flush; when set, they
     * go to handleIsAlreadyError instead.
     */
    private KuduDBClientWriteErrorHandler writeErrorHandler = null;

    public void setWriteErrorHandler(KuduDBClientWriteErrorHandler writeErrorHandler) {
        this.writeErrorHandler = writeErrorHandler;
    }

    public KuduDBClient() {
        // A cached pool starts a thread for each scan worker that runs at the same time and reuses
        // idle ones.
        executorService = Executors.newCachedThreadPool();
    }

    /**
     * Must be called before any other method. It builds the client through the Kerberos helper
     * with one-minute timeouts, creates the table when isEnsureTable is true, and then sets up the
     * session. The table is opened last, so a table created here can be opened in the same call.
     */
    public void init(boolean isEnsureTable, Properties properties) throws Exception {
        this.properties = properties;

        logger.debug("properties: {}", properties.toString());

        String kuduMasterHost = properties.getProperty(KUDU_MASTER);
        // Checked before the builder is created, so a missing master fails early and leaves
        // client, session and table unset.
        if (kuduMasterHost == null) {
            throw new Exception("No master host found in properties.");
        }
        KuduClient.KuduClientBuilder kuduClientBuilder = new KuduClient.KuduClientBuilder(kuduMasterHost)
                .defaultSocketReadTimeoutMs(KuduDBClient.DEFAULT_SLEEP)
                .defaultOperationTimeoutMs(KuduDBClient.DEFAULT_SLEEP);
        this.client = KerberosUtils.initKuduClientFromBuilder(kuduClientBuilder);
        logger.debug("Connecting to the masters at {}", kuduMasterHost);
        // For example, table_type "1" gives 1, so ensureTable builds the id table, and an absent
        // property gives 0, the event table.
        int tableType = getIntProperty(properties, KuduDBClient.TABLE_TYPE,0);
        if (isEnsureTable) {
            ensureTable(tableType);
        }
        // The session is configured below before any operation can be applied to it.
        session = client.newSession();

        // The comparison is case-sensitive against the lower-cased enum names, so
        // "AUTO_FLUSH_SYNC" in upper case falls through to MANUAL_FLUSH.
        if (properties.getProperty(FLUSH_MODE) != null &&
                properties.getProperty(FLUSH_MODE).equals(SessionConfiguration.FlushMode.AUTO_FLUSH_SYNC.name().toLowerCase())) {
            session.setFlushMode(SessionConfiguration.FlushMode.AUTO_FLUSH_SYNC);
        } else if (properties.getProperty(FLUSH_MODE) != null &&
                properties.getProperty(FLUSH_MODE).equals(SessionConfiguration.FlushMode.AUTO_FLUSH_BACKGROUND.name().toLowerCase())) {
            session.setFlushMode(SessionConfiguration.FlushMode.AUTO_FLUSH_BACKGROUND);
        } else {
            session.setFlushMode(SessionConfiguration.FlushMode.MANUAL_FLUSH);
        }

        // With duplicates ignored, the session drops already-present row errors in the library, so
        // apply and flush normally never see them; only "false" makes them visible to the handler
        // logic.
        if (properties.getProperty(IGNORE_ALL_DUPLICATE_ROWS) != null &&
                properties.getProperty(IGNORE_ALL_DUPLICATE_ROWS).equalsIgnoreCase("false")) {
            session.setIgnoreAllDuplicateRows(false);
        } else {
            session.setIgnoreAllDuplicateRows(true);
        }

        // Applied after the flush mode is set; a non-numeric value throws NumberFormatException
        // out of init.
        int mutationBufferSize = getIntProperty(properties, MUTATION_BUFFER_SIZE, 1024);
        setMutationBufferSpace(mutationBufferSize);
        try {
            // A failure here is rethrown with the library exception attached as the cause.
            table = client.openTable(getTableName());
        } catch (Exception e) {
            throw new Exception("Could not open a table because of:", e);
        }
    }

    /**
     * Tears down the session and client and builds them again from the stored properties, without
     * trying to create the table. The finally shuts the client down even if session.close fails,
     * and any teardown error is only logged so the new init still runs. Returns the newly opened
     * table handle.
     */
    public KuduTable reopenTable() throws Exception {
        logger.info("reopen kudu table {}", getTableName());
        try {
            try {
                session.close();
            } finally {
                client.shutdown();
            }
        } catch (Exception e) {
            logger.error("reopen table failed.", e);
        }
        init(false, properties);
        return table;
    }


    public void setMutationBufferSpace(int mutationBufferSpace) {
        // Only valid after init has created the session, which is where init itself calls it.
        session.setMutationBufferSpace(mutationBufferSpace);
    }


    /**
     * Returns the name of the table we want to use as set by the "table_name" property.
     *
     * @return The name of the table
     */
    public String getTableName() {
        // Returns null when the property is unset, and every table call then receives null.
        return this.properties.getProperty(TABLE_NAME);
    }

    /**
     * Ensure the table we are using exists.
     *
     * @throws Exception If an error ocurs when trying to create the tables.
     */
    private void ensureTable(int tableType) throws Exception {
        // An existing table is kept as it is; its schema is not compared with the one the create
        // methods would build.
        if (client.tableExists(getTableName())) {
            // Table already exists, nothing to do
            logger.debug("Table has existed: " + getTableName());
            return;
        }

        logger.debug("Start to create kudu table {}, type {}", getTableName(), tableType);

        // Read only when the table must be created, so partition, replica and block-size settings
        // have no effect on an existing table.
        int numPreSplitTablets =
                getIntProperty(properties, PRE_SPLIT_NUM_TABLETS_OPT, 8);
        // For example, 9000 passes and 9001 throws before anything is created.
        if (numPreSplitTablets > MAX_TABLETS) {
            throw new Exception("Specified number of tablets (" + numPreSplitTablets + ") must " +
                    "be equal or below " + MAX_TABLETS);
        }
        int numReplicas = getIntProperty(properties, TABLE_NUM_REPLICAS, 3);
        int blockSize = getIntProperty(properties, BLOCK_SIZE_OPT, BLOCK_SIZE_DEFAULT);
        // Only 0 selects the event schema; 1, 2 or -1 all select the id schema.
        if (tableType == 0) {
            createEventTable(numPreSplitTablets, numReplicas, blockSize);
        } else {
            createIdTable(numPreSplitTablets, numReplicas, blockSize);
        }
    }

    private void createIdTable(int numPreSplitTablets, int numReplicas, int blockSize) throws Exception {
        // id table: key "id" with first_id and second_id, hash partitioned by id
        List<ColumnSchema> columns = new ArrayList<>();
        // Key columns come first in a Kudu schema, so id is added before the two string columns.
        columns.add(new ColumnSchema.ColumnSchemaBuilder("id", Type.INT64)
                .key(true).desiredBlockSize(blockSize).build());
        columns.add(new ColumnSchema.ColumnSchemaBuilder("first_id", Type.STRING)
                .desiredBlockSize(blockSize).build());

        columns.add(new ColumnSchema.ColumnSchemaBuilder("second_id", Type.STRING)
                .desiredBlockSize(blockSize).build());

        Schema schema = new Schema(columns);
        CreateTableOptions builder = new CreateTableOptions();
        builder.setNumReplicas(numReplicas);
        List<String> keys = new ArrayList<>();
        keys.add("id");

        // Rows are spread over numPreSplitTablets buckets by the hash of id, 8 by default.
        builder = builder.addHashPartitions(keys, numPreSplitTablets);
        logger.info("create table schema, pKey {} ", schema.getPrimaryKeyColumns().get(0).getName());
        try {
            client.createTable(getTableName(), schema, builder);
        } catch (Exception e) {
            // A failure whose message contains ALREADY_PRESENT is tolerated, so a table that
            // appeared after the existence check counts as success; any other failure is rethrown.
            if (!e.getMessage().contains("ALREADY_PRESENT")) {
                throw new Exception("Couldn't create the table", e);
            }
        }
    }
    private void createEventTable(int numPreSplitTablets, int numReplicas, int blockSize) throws Exception {
        // event table: primary key is (user_id, _offset), hash partitioned by user_id
        List<ColumnSchema> columns = new ArrayList<>();
        // Column order fixes the composite key as (user_id, _offset), which the bounds built in
        // scan depend on.
        columns.add(new ColumnSchema.ColumnSchemaBuilder("user_id", Type.INT64)
                .key(true).desiredBlockSize(blockSize).build());
        columns.add(new ColumnSchema.ColumnSchemaBuilder("_offset", Type.INT64)
                .key(true).desiredBlockSize(blockSize).build());

        columns.add(new ColumnSchema.ColumnSchemaBuilder("event_id", Type.INT32)
                .desiredBlockSize(blockSize).build());
        // time holds microseconds; setColumnValue fills it from a datetime string.
        columns.add(new ColumnSchema.ColumnSchemaBuilder("time", Type.UNIXTIME_MICROS)
                .desiredBlockSize(blockSize).build());
        columns.add(new ColumnSchema.ColumnSchemaBuilder("month_id", Type.INT32)
                .desiredBlockSize(blockSize).build());
        columns.add(new ColumnSchema.ColumnSchemaBuilder("week_id", Type.INT32)
                .desiredBlockSize(blockSize).build());
        columns.add(new ColumnSchema.ColumnSchemaBuilder("distinct_id", Type.STRING)
                .desiredBlockSize(blockSize).build());
        columns.add(new ColumnSchema.ColumnSchemaBuilder("day", Type.INT32)
                .desiredBlockSize(blockSize).build());
        columns.add(new ColumnSchema.ColumnSchemaBuilder("event_bucket", Type.INT32)
                .desiredBlockSize(blockSize).build());

        Schema schema = new Schema(columns);
        CreateTableOptions builder = new CreateTableOptions();
        builder.setNumReplicas(numReplicas);
        List<String> keys = new ArrayList<>();
        keys.add(USER_ID);

        // Hashing on user_id alone puts every row of one user into the same bucket, whatever its
        // _offset.
        builder = builder.addHashPartitions(keys, numPreSplitTablets);
        try {
            client.createTable(getTableName(), schema, builder);
        } catch (Exception e) {
            // Same tolerance as in createIdTable: an already-present table is treated as created.
            if (!e.getMessage().contains("ALREADY_PRESENT")) {
                throw new Exception("Couldn't create the table", e);
            }
        }
    }

    public void deleteTable() throws Exception {
        // Drops the configured table; the opened table handle, session and client are left as they
        // are.
        client.deleteTable(getTableName());
    }

    /**
     * Helper function that given a Properties object and a key, parse the requested key into an
     * integer. This method will return the passed default value when the key is absent.
     *
     * @param prop         The Properties object to read from
     * @param key          The key to read from the Properties object
     * @param defaultValue The default value to return
     * @return The parsed int or the default value
     */
    private int getIntProperty(Properties prop, String key, int defaultValue) {
        // A present value is stored as a string and parsed, so "16" gives 16; an absent key
        // returns the Integer default, which goes through String.valueOf, so 8 gives "8" and then
        // 8.
        return Integer.parseInt(String.valueOf(prop.getOrDefault(key, defaultValue)));
    }

    /**
     * Cleans up client and session.
     */
    public void cleanup() throws Exception {
        // Closing the session flushes pending operations before the client stops. If close throws,
        // the client and executor are still shut down.
        try {
            try {
                session.close();
            } finally {
                client.shutdown();
                // Once shut down, the pool rejects new tasks, so a later scan-token lookup fails
                // and comes back as an IOException.
                executorService.shutdown();
            }
        } catch (Exception e) {
            // Any failure in the session close is wrapped here, after the finally has already run.
            throw new Exception("Couldn't cleanup the session", e);
        }
    }

    /**
     * An inner class, so it can reach the enclosing client. Each instance turns one scan token
     * into a scanner and returns that scanner's rows as maps from rowResultToMap, so timestamps
     * come back as strings and null columns are absent.
     */
    public class KuduScanWorker implements Callable<List<Map<String, Object>>> {
        private KuduScanToken token;

        KuduScanWorker(KuduScanToken token) {
            this.token = token;
        }

        @Override
        public List<Map<String, Object>> call() throws Exception {
            List<Map<String, Object>> lines = new ArrayList<>();

            try {
                // Every worker builds its scanner on the one shared client.
                KuduScanner scanner = this.token.intoScanner(client);
                RowResultIterator rowResultIterator;
                while (scanner.hasMoreRows()) {
                    rowResultIterator = scanner.nextRows();
                    while (rowResultIterator.hasNext()) {
                        lines.add(KuduDBClient.rowResultToMap(rowResultIterator.next()));
                    }
                }

                // close may return a last batch of rows or null, so the null check comes before
                // the drain.
                rowResultIterator = scanner.close();
                if (rowResultIterator != null) {
                    while (rowResultIterator.hasNext()) {
                        lines.add(KuduDBClient.rowResultToMap(rowResultIterator.next()));
                    }
                }

                return lines;
            } catch (Exception e) {
                logger.error("failed to scan kudu data.", e);
                // The failure is logged and rethrown with its cause, and future.get in the caller
                // then reports it.
                throw new Exception("failed to scan kudu data", e);
            }
        }
    }

    /**
     * Looks up one row with a limit-1 scan starting at the key map and copies its projected fields
     * into result. The key map needs every primary-key column, and user_id and _offset for the
     * upper bound. Values come from getColumnValue, so timestamps are microsecond longs. result is
     * changed only when exactly one row is found.
     */
    public void read(Map<String, Object> keys, Set<String> fields, Map<String, Object> result)
            throws KuduErrorException {
        List<Map<String, Object>> lines = new ArrayList<>();
        int limit = 1;
        scan(keys, limit, fields, lines);
        if (lines.size() != 1) {
            // Key values are joined with spaces in the map's iteration order; with (42, 7) the
            // message ends in "42 7" or "7 42".
            String errorKeyString = Joiner.on(" ").join(keys.values());
            logger.warn("read result size = {}, by key {}", lines.size(), errorKeyString);
            throw new KuduErrorException("No matched record find by key: " + errorKeyString, ErrorCode.KUDU_NO_MATCHING_RECORD);
        }
        result.putAll(lines.get(0));
    }

    // 从给定主键开始扫描, limit为期望的记录数量
    public void scan(Map<String, Object> startKey, int limit, Set<String> projectFields, List<Map<String, Object>> fullResult)
            throws KuduErrorException {
        // Scans from startKey, taken as an inclusive lower bound on the full primary key, and
        // appends up to limit projected rows to fullResult. Rows already in fullResult count
        // toward limit. Every failure, including a missing key or a type mismatch in populateRow,
        // turns into KuduErrorException with KUDU_SERVER_ERROR, and the original exception appears
        // only in the log.
        try {
            KuduScanner.KuduScannerBuilder scannerBuilder = client.newScannerBuilder(table);
            // This list also fixes which keys each result map gets in collectRows.
            List<String> projectFieldList = new ArrayList<>(projectFields);
            scannerBuilder.setProjectedColumnNames(projectFieldList);

            // scan the primary key.
            PartialRow lowerBound = table.getSchema().newPartialRow();
            // With null values only the key columns are set, and a missing key column throws.
            populateRow(lowerBound, startKey, null);
            scannerBuilder.lowerBound(lowerBound);
            // For a single-row read the scan is capped with the exclusive upper bound (user_id +
            // 1, _offset). For example, key (42, 7) scans from (42, 7) up to, but not including,
            // (43, 7). user_id may be a Long or an Integer.
            if (limit == 1) {
                PartialRow upperBound = table.getSchema().newPartialRow();
                Object uid =  startKey.get(USER_ID);
                if (uid instanceof Long) {
                    upperBound.addLong(USER_ID, (Long)startKey.get(USER_ID) + 1L);
                } else if (uid instanceof Integer) {
                    upperBound.addLong(USER_ID, (Integer)startKey.get(USER_ID) + 1L);
                }
                // _offset may be any Number; it is widened to long.
                upperBound.addLong(PRIMARY_KEY, ((Number) startKey.get(PRIMARY_KEY)).longValue());
                scannerBuilder.exclusiveUpperBound(upperBound);
            }

            // limit is passed to the scanner and also enforced again in collectRows.
            KuduScanner scanner = scannerBuilder.limit(limit).build();
            while (scanner.hasMoreRows()) {
                RowResultIterator iterator = scanner.nextRows();
                collectRows(iterator, limit, projectFieldList, fullResult);
                // stop early once the limit is reached
                if (limit == fullResult.size()) {
                    // Stops fetching more batches once enough rows are held; the scanner is still
                    // closed below.
                    break;
                }
            }
            // close may return null or a last batch; collectRows handles null and adds nothing
            // once limit is reached.
            RowResultIterator remainIterator = scanner.close();
            collectRows(remainIterator, limit, projectFieldList, fullResult);
        } catch (Exception e) {
            logger.error("Unexpected exception " + e);
            throw new KuduErrorException("Kudu server error", ErrorCode.KUDU_SERVER_ERROR);
        }
    }

    /**
     * Equality lookup on the id column, so it needs the id-table schema. The loops overwrite
     * result on each row, so with a single match that row is returned, and null when nothing
     * matches. The RowResult is returned as it is, not turned into a map.
     */
    public RowResult getResultByPrimaryKey(Long key, List<String> projectFields) throws IOException {
        RowResult result = null;
        try {
            KuduScanner.KuduScannerBuilder scannerBuilder = client.newScannerBuilder(table);
            scannerBuilder.setProjectedColumnNames(projectFields);
            // 扫描等值条件
            KuduPredicate kuduPredicate = KuduPredicate.newComparisonPredicate(
                    table.getSchema().getColumn("id"),
                    KuduPredicate.ComparisonOp.EQUAL, key);

            // Limit 1 asks the scanner for at most one row.
            KuduScanner kuduScanner = scannerBuilder.limit(1)
                    .addPredicate(kuduPredicate)
                    .build();

            RowResultIterator iterator;
            while (kuduScanner.hasMoreRows()) {
                iterator = kuduScanner.nextRows();
                while (iterator.hasNext()) {
                    result = iterator.next();
                }
            }
            // Rows still held when the scanner closes are read too, so a match in the last batch
            // is not lost.
            RowResultIterator remainIterator = kuduScanner.close();
            if (remainIterator != null) {
               while (remainIterator.hasNext()) {
                   result = remainIterator.next();
               }
            }
        } catch (Exception e) {
            logger.error("Unexpected exception " + e);
            throw new IOException("Kudu server error", e);
        }
        return result;
    }

    /**
     * Parallel lookup: builds scan tokens limited by an in-list on id and by row bounds, gives
     * each token to a KuduScanWorker on the shared pool, then waits on the futures in the order
     * they were submitted and joins their rows. A failing worker shows up through future.get as an
     * ExecutionException, wrapped here in IOException, and the futures after it are not waited on.
     */
    public List<Map<String, Object>> getResultsByList(List<Long> keys, List<String> projectFields, Long startUpdatedTime, Long endUpdatedTime) throws IOException {
        List<Map<String, Object>> resultList = new ArrayList<>();
        try {
            KuduPredicate kuduPredicate = KuduPredicate.newInListPredicate(
                    table.getSchema().getColumn("id"),
                    keys);

            // The two time arguments are written into the id key column to form the scan bounds; a
            // null argument fails when it is unboxed and ends as IOException.
            PartialRow startRow = table.getSchema().newPartialRow();
            startRow.addLong("id", startUpdatedTime);
            PartialRow endRow = table.getSchema().newPartialRow();
            endRow.addLong("id", endUpdatedTime);

            // 每个Task仅处理一个 tablet 的数据
            KuduScanToken.KuduScanTokenBuilder builder = client.newScanTokenBuilder(table)
                    .cacheBlocks(true)
                    .setTimeout(KuduDBClient.DEFAULT_SLEEP)
                    .setProjectedColumnNames(projectFields)
                    .addPredicate(kuduPredicate)
                    .exclusiveUpperBound(startRow)
                    .lowerBound(endRow);

            List<KuduScanToken> scanTokens = builder.build();
            List<Future<List<Map<String, Object>>>> futures = new ArrayList<>(scanTokens.size());
            for (KuduScanToken token: builder.build()) {
                KuduScanWorker worker = new KuduScanWorker(token);
                // Each token's scan runs on a pool thread, so the workers read their tablets at
                // the same time.
                futures.add(this.executorService.submit(worker));
            }

            for (Future<List<Map<String, Object>>> future: futures) {
                // get blocks until that worker finishes, so the result order follows token order,
                // not finish order.
                resultList.addAll(future.get());
            }

        } catch (Exception e) {
            logger.error("Unexpected exception " + e);
            throw new IOException("Kudu server error", e);
        }
        return resultList;
    }

    /**
     * Sequential lookup without bounds: one scanner with an in-list predicate on id, and rows
     * turned into maps by rowResultToMap, so timestamps are strings and null columns are left out.
     * No limit is set, so all matching rows are returned, in scanner order.
     */
    public List<Map<String, Object>> getResultsByList(List<Long> keys, List<String> projectFields) throws IOException {
        List<Map<String, Object>> resultList = new ArrayList<>();
        try {
            KuduScanner.KuduScannerBuilder scannerBuilder = client.newScannerBuilder(table);
            scannerBuilder.setProjectedColumnNames(projectFields);

            // 扫描等值条件
            KuduPredicate kuduPredicate = KuduPredicate.newInListPredicate(
                    table.getSchema().getColumn("id"),
                    keys);

            KuduScanner kuduScanner = scannerBuilder.addPredicate(kuduPredicate).build();

            RowResultIterator iterator;
            while (kuduScanner.hasMoreRows()) {
                iterator = kuduScanner.nextRows();
                while (iterator.hasNext()) {
                    resultList.add(rowResultToMap(iterator.next()));
                }
            }
            // close may return a last batch or null; both are handled.
            RowResultIterator remainIterator = kuduScanner.close();
            if (remainIterator != null) {
                while (remainIterator.hasNext()) {
                    resultList.add(rowResultToMap(remainIterator.next()));
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected exception " + e);
            throw new IOException("Kudu server error", e);
        }
        return resultList;
    }

    /**
     * Turns rows into maps holding only the projected columns and stops once collectRows holds
     * limit entries; a null iterator adds nothing.
     */
    private void collectRows(RowResultIterator iterator, int limit, List<String> projectFields, List<Map<String, Object>> collectRows) {
        if (iterator == null) {
            return;
        }
        while(iterator.hasNext()) {
            // The check runs before next, so with limit 1 and a batch of 3 rows only the first is
            // taken and the other two are never read.
            if (collectRows.size() == limit) {
                break;
            }

            RowResult result = iterator.next();
            // Sized to the projection, since each map gets exactly one entry per projected column.
            Map<String, Object> row = new HashMap<>(projectFields.size());
            for (String columnName: projectFields) {
                row.put(columnName, getColumnValue(columnName, result));
            }

            collectRows.add(row);
        }
    }

    /**
     * Unlike rowResultToMap, returns the library values directly: UNIXTIME_MICROS as a microsecond
     * long and BINARY as whatever getBinary returns.
     */
    private Object getColumnValue(String columnName, RowResult result) {
        switch (result.getColumnType(columnName)) {
            case INT8:
                return result.getByte(columnName);
            case INT16:
                return result.getShort(columnName);
            case INT32:
                return result.getInt(columnName);
            case INT64:
                return result.getLong(columnName);
            case UNIXTIME_MICROS:
                return result.getLong(columnName);
            case BINARY:
                return result.getBinary(columnName);
            case STRING:
                return result.getString(columnName);
            case BOOL:
                return result.getBoolean(columnName);
            case FLOAT:
                return result.getFloat(columnName);
            case DOUBLE:
                return result.getDouble(columnName);
            default:
                // Any other column type ends the whole scan, and scan turns this into
                // KUDU_SERVER_ERROR.
                throw new UnsupportedOperationException("Unknown type " + result.getColumnType(columnName));
        }
    }

    /**
     * apply an Update operation using kudu session
     */
    public void update(Map<String, Object> key, Map<String, Object> values) throws Exception {
        // Key columns locate the row, and only the columns named in values are changed; in
        // buffered flush modes the update waits in the session until flush.
        Update update = table.newUpdate();
        PartialRow row = update.getRow();
        populateRow(row, key, values);
        apply(update);
    }

    public void insert(Map<String, Object> key, Map<String, Object> values) throws Exception {
        // A duplicate key becomes an already-present row error unless the session ignores it, and
        // is then handled in apply in sync mode or in flush otherwise.
        Insert insert = table.newInsert();
        PartialRow row = insert.getRow();
        populateRow(row, key, values);
        apply(insert);
    }

    public KuduTable getTable() {
        // After reopenTable this returns a new object; callers still holding the old reference
        // keep the old handle.
        return table;
    }



    /**
     * fill partial row with key and values
     *
     * @param row    partialRow object
     * @param key    key object
     * @param values values to insert into row
     * @throws Exception Error instant an operation
     */
    private void populateRow(PartialRow row, Map<String, Object> key, Map<String, Object> values)
            throws Exception {
        // Key columns are set from key in schema key order. Value columns are matched by name
        // across the whole schema, so entries in values that name no column are ignored, and a key
        // column also present in values is set again from values.
        org.apache.kudu.Schema schema = table.getSchema();
        List<ColumnSchema> primaryKeyColumns = schema.getPrimaryKeyColumns();
        for (int i = 0; i < schema.getPrimaryKeyColumnCount(); i++) {
            String columnName = primaryKeyColumns.get(i).getName();
            // A key mapped to null passes this check but then fails the type check in
            // setColumnValue.
            if (!key.containsKey(columnName)) {
                throw new Exception("No primary key found for " + columnName);
            }
            setColumnValue(row, primaryKeyColumns.get(i), key.get(columnName));
        }

        // values is null for deletes and for scan bounds, so only the key is set.
        if (values != null) {
            for (int i = 0; i < schema.getColumnCount(); i++) {
                String columnName = schema.getColumnByIndex(i).getName();
                if (values.containsKey(columnName)) {
                    setColumnValue(row, schema.getColumnByIndex(i), values.get(columnName));
                }
            }
        }
    }

    /**
     * Each column type accepts exactly one Java type, with two widenings. INT64 also takes
     * Integer. BOOL also takes Long or Integer, where 0 gives false and 5 gives true.
     * UNIXTIME_MICROS takes a datetime string and stores its time in microseconds. A null
     * value fails every instanceof check and throws KUDU_TYPE_NOT_MATCHED_ERROR.
     */
    private void setColumnValue(PartialRow row, ColumnSchema column, Object value) throws Exception {
        // Logs every value at debug level, including key values.
        logger.debug("set data for column: {}, data: {}", column.getName(), value);
        switch (column.getType()) {
            case INT8:
                if (!(value instanceof Byte)) {
                    throw new KuduErrorException("value is not type of INT8",
                            ErrorCode.KUDU_TYPE_NOT_MATCHED_ERROR);
                }
                row.addByte(column.getName(), (byte) value);
                break;
            case INT16:
                if (!(value instanceof Short)) {
                    throw new KuduErrorException("value is not type of INT16",
                            ErrorCode.KUDU_TYPE_NOT_MATCHED_ERROR);
                }
                row.addShort(column.getName(), (short) value);
                break;
            case INT32:
                if (!(value instanceof Integer)) {
                    throw new KuduErrorException("value is not type of INT32",
                            ErrorCode.KUDU_TYPE_NOT_MATCHED_ERROR);
                }
                row.addInt(column.getName(), (int) value);
                break;
            case INT64:
                if (value instanceof Long) {
                    row.addLong(column.getName(), (long) value);
                } else if (value instanceof Integer) {
                    // The Integer is widened to long, so 5 is stored as 5L.
                    row.addLong(column.getName(), (int) value);
                }
                else {
                    throw new KuduErrorException("value is not type of INT64, value: " + value,
                            ErrorCode.KUDU_TYPE_NOT_MATCHED_ERROR);
                }
                break;
            case UNIXTIME_MICROS:
                if (!(value instanceof String)) {
                    throw new KuduErrorException("value is not type of TIMESTAMP",
                            ErrorCode.KUDU_TYPE_NOT_MATCHED_ERROR);
                }
                // The helper's result is scaled by 1000 for the microsecond column; for example,
                // 1500 becomes 1500000.
                row.addLong(
                        column.getName(),
                        DateTimeUtil.datetimeStringToMsTimestamp((String) value) * 1000);
                break;
            case BINARY:
                if (!(value instanceof byte[])) {
                    throw new KuduErrorException("value is not type of BINARY",
                            ErrorCode.KUDU_TYPE_NOT_MATCHED_ERROR);
                }
                row.addBinary(column.getName(), (byte[]) value);
                break;
            case STRING:
                if (!(value instanceof String)) {
                    throw new KuduErrorException("value is not type of STRING",
                            ErrorCode.KUDU_TYPE_NOT_MATCHED_ERROR);
                }
                row.addString(column.getName(), (String) value);
                break;
            case BOOL:
                boolean boolVal;
                if (value instanceof Boolean) {
                    boolVal = ((Boolean) value).booleanValue();
                } else if (value instanceof Long) {
                    boolVal = ((Long) value).longValue() != 0;
                } else if (value instanceof Integer) {
                    boolVal = ((Integer) value).intValue() != 0;
                } else {
                    throw new KuduErrorException("value is not type of BOOL",
                            ErrorCode.KUDU_TYPE_NOT_MATCHED_ERROR);
                }
                row.addBoolean(column.getName(), boolVal);
                break;
            case FLOAT:
                if (!(value instanceof Float)) {
                    throw new KuduErrorException("value is not type of FLOAT",
                            ErrorCode.KUDU_TYPE_NOT_MATCHED_ERROR);
                }
                row.addFloat(column.getName(), ((Float) value).floatValue());
                break;
            case DOUBLE:
                if (!(value instanceof Double)) {
                    throw new KuduErrorException("value is not type of DOUBLE",
                            ErrorCode.KUDU_TYPE_NOT_MATCHED_ERROR);
                }
                row.addDouble(column.getName(), ((Double) value).doubleValue());
                break;
            default:
                // Any other column type throws UnsupportedOperationException rather than
                // KuduErrorException.
                throw new UnsupportedOperationException("Unknown type " + column.getType());
        }
    }

    /**
     * To delete data.
     *
     * @param key map of keys associated with object to delete
     * @throws Exception Error instant delete operation
     */
    public void delete(Map<String, Object> key) throws Exception {
        // Only the key columns are set; deleting a key that has no row produces a not-found row
        // error, which apply and flush treat as an ordinary row error.
        Delete delete = table.newDelete();
        PartialRow row = delete.getRow();
        populateRow(row, key, null);
        apply(delete);
    }

    /**
     * To check table exists or not.
     *
     * @return true if table exist in kudu db else false
     */
    public boolean tableExists(String table) throws Exception {
        // The parameter hides the table field, so any table name can be checked, not only the
        // configured one.
        return client.tableExists(table);
    }

    /**
     * apply operation inside kudu session, Error occurs while execution operation should be thrown.
     * so Coders should also thrown the error after catching it.
     *
     * @param operation Generic kudu operation i.e Update, Insert, Delete
     * @throws Exception Error instant an operation
     */
    public void apply(Operation operation) throws Exception {
        // Applies through the shared session. Row errors reported here throw, except
        // already-present errors when a handler is set.
        OperationResponse response = null;
        try {
            // In AUTO_FLUSH_SYNC the response arrives at once; in the buffered modes the library
            // returns null here and row errors only come back from flush.
            response = session.apply(operation);
        } catch (Exception e) {
            logger.error("Failed to apply an operation ", e);
            throw new Exception("Failed to apply an operation ", e);
        }
        if (response != null && response.hasRowError()) {
            // Any row error other than already-present is logged and thrown as a plain Exception.
            if (!response.getRowError().getErrorStatus().isAlreadyPresent()) {
                logger.error(ROW_ERROR_MSG + response.getRowError());
                throw new Exception(ROW_ERROR_MSG + response.getRowError());
            } else if (this.writeErrorHandler == null) {
                logger.warn(ROW_ERROR_MSG + response.getRowError());
                // Without a handler, a duplicate key is thrown with KUDU_PRIMARY_KEY_PRESENT so
                // callers can tell it apart from other row errors.
                throw new KuduErrorException(response.getRowError().toString(), ErrorCode.KUDU_PRIMARY_KEY_PRESENT);
            } else {
                // handle PrimaryKey already present
                this.writeErrorHandler.handleIsAlreadyError(response);
            }
        }
    }

    /**
     * To flush session. When session in MANUAL flush mode apply operation persisted data into memory so
     * we need flush the session to reflect in database in backend calls also if we need to persist data
     * then we need to call close explicitly when flush methods are called explicitly.
     * If flush mode is AUTO_FLUSH_SYNC or AUTO_FLUSH_BACKGROUND then it will flush database automatically
     * and persist changes into backend
     *
     * @throws Exception Error instant an operation
     */
    public int flush() throws Exception {

        // Returns the number of row errors that no handler took; the errors are logged and
        // counted, and none of them throws.
        List<OperationResponse> responses = null;
        int numErrors = 0;
        try {
            // With nothing pending the flush call is skipped and 0 is returned.
            if (session.hasPendingOperations()) {
                responses = session.flush();
            } else {
                return numErrors;
            }

            if (responses != null) {
                for (OperationResponse response : responses) {
                    // For example, three responses holding one duplicate with a handler set, one
                    // other error and one success give a result of 1.
                    if (response != null && response.hasRowError()) {
                        if (response.getRowError().getErrorStatus().isAlreadyPresent()) {
                            if (null != this.writeErrorHandler) {
                                this.writeErrorHandler.handleIsAlreadyError(response);
                            } else {
                                logger.error(ROW_ERROR_MSG + response.getRowError());
                                numErrors++;
                            }
                        } else {
                            logger.error(ROW_ERROR_MSG + response.getRowError());
                            numErrors++;
                        }

                    }
                }
            }
            return numErrors;
        } catch (Exception e) {
            logger.error("Failed to flush operations ", e);
            // Failures of the flush call and exceptions thrown by the handler are both wrapped
            // here.
            throw new Exception("Failed to flush operations ", e);
        }
    }

    /**
     * Static so KuduScanWorker and getResultsByList can share it. It turns every non-null column
     * of the row's own schema into a map entry, formatting timestamps and binary values as
     * strings.
     */
    public static Map<String, Object> rowResultToMap(RowResult row) {
        // Load factor 1 with capacity equal to the column count keeps the map from resizing even
        // when every column is non-null.
        Map<String, Object> result = new HashMap<>(row.getSchema().getColumnCount(), 1f);

        for (ColumnSchema column: row.getSchema().getColumns()) {
            String columnName = column.getName();
            // Null columns are left out, so a missing key means null rather than a missing column.
            if (row.isNull(columnName)) {
                continue;
            }

            switch (column.getType()) {
                case INT8:
                    result.put(columnName, row.getByte(columnName));
                    break;
                case INT16:
                    result.put(columnName, row.getShort(columnName));
                    break;
                case INT32:
                    result.put(columnName, row.getInt(columnName));
                    break;
                case INT64:
                    result.put(columnName, row.getLong(columnName));
                    break;
                case UNIXTIME_MICROS:
                    // 时间类型字段统一转为字符串
                    result.put(columnName, StringUtil.timestampToString(row.getLong(columnName)));
                    break;
                case BINARY:
                    // A copy of the bytes is shown as a readable string, so binary columns are not
                    // returned as raw bytes.
                    result.put(columnName, Bytes.pretty(row.getBinaryCopy(columnName)));
                    break;
                case STRING:
                    result.put(columnName, row.getString(columnName));
                    break;
                case BOOL:
                    result.put(columnName, row.getBoolean(columnName));
                    break;
                case FLOAT:
                    result.put(columnName, row.getFloat(columnName));
                    break;
                case DOUBLE:
                    result.put(columnName, row.getDouble(columnName));
                    break;
                default:
                    // Column types without a case are skipped, so they are missing from the map
                    // just like nulls.
                    break;
            }
        }
        return result;
    }

}
