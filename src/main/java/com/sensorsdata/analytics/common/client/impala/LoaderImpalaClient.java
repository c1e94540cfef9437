/*
 * Runs batches of SQL statements against Impala through the Hive JDBC driver, opening a new
 * connection for each batch and closing it at the end. Each batch holds lockObject, so batches on
 * one instance run one at a time and share the conn and stmt fields. Opening, each statement and
 * closing are each passed to a WithRetry built with MAX_RETRY_TIMES and RETRY_INTERVAL_MS. A
 * failed connect moves the URL list on to its next entry, so a later attempt goes to another
 * server. The helper methods prepend "USE db" to one statement and either discard results or
 * return the last result set as rows keyed by column name.
 */
package com.sensorsdata.analytics.common.client.impala;

import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.scopecall.WithRetry;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class LoaderImpalaClient {
    private static final Logger logger = LoggerFactory.getLogger(LoaderImpalaClient.class);

    static final boolean USE_QUERY_BLOCKING_DETECTOR = true;
    static final int MAX_RETRY_TIMES = 3;
    /**
     * Ten seconds, as 1000 * 10 milliseconds.
     */
    static final long RETRY_INTERVAL_MS = 1000 * 10L;
    /**
     * Guards the shared conn and stmt fields for a whole batch: open, statements, close.
     */
    private final Object lockObject = new Object();
    /**
     * The cursor persists across batches, so a URL that failed stays skipped until the rotation
     * wraps back to it.
     */
    private JdbcUrlList urlLoop;
    /*
     * impala hive jdbc urls
     */
    protected List<String> jdbcUrlList;
    protected String hiveUser;
    protected String password;
    protected Connection conn = null;
    protected Statement stmt = null;
    /**
     * Created on the first Kerberos connect by ensureLoginUgi and reused for every later one.
     */
    protected UserGroupInformation ugi = null;

    public LoaderImpalaClient(List<String> jdbcUrlList, String hiveUser, String password)
            throws ClassNotFoundException {
        // Loads the Hive driver so that DriverManager can resolve the jdbc URLs; fails here with
        // ClassNotFoundException if the driver is absent.
        Class.forName("org.apache.hive.jdbc.HiveDriver");
        this.jdbcUrlList = jdbcUrlList;
        this.hiveUser = hiveUser;
        this.password = password;

        // An empty URL list is accepted here, but getOne then throws at the first connect.
        this.urlLoop = new JdbcUrlList(jdbcUrlList);
    }

    /**
     * Tries only the current URL; on failure it advances the rotation and rethrows. For example,
     * with URLs [a, b, c] and a unreachable, the index moves to 1 and the next retry connects to
     * b.
     */
    private void connectToUrl(boolean forceLog) throws Exception {
        String currentJdbcUrl = urlLoop.getOne();
        if (forceLog) {
            logger.info("hive jdbc url: {}", currentJdbcUrl);
        }
        try {
            if (KerberosUtils.isLoginImpalaKerberos()) {

                ensureLoginUgi();
                long startTimeInMills = System.currentTimeMillis();
                // Re-logs in from the keytab when the ticket needs refreshing, checked before
                // every new connection.
                ugi.checkTGTAndReloginFromKeytab();
                logger.debug("checked relogin in {} mills", System.currentTimeMillis() - startTimeInMills);
                conn = ugi.doAs((PrivilegedExceptionAction<Connection>) () ->
                                DriverManager.getConnection(currentJdbcUrl,
                                        hiveUser, (password == null ? "" : password)));

            } else {
                conn = DriverManager.getConnection(currentJdbcUrl, hiveUser, (password == null ? "" : password));
            }
            // Kept in a field because the statement lambdas in the batch methods read it.
            stmt = conn.createStatement();
        } catch (Exception e) {
            // Advances before rethrowing so the retry wrapper's next attempt uses a different URL.
            urlLoop.turnNext();
            throw e;
        }
    }

    /**
     * Synchronized on the instance, a different lock from lockObject, so only one login user is
     * ever created.
     */
    private synchronized void ensureLoginUgi() throws IOException {
        if (ugi == null) {
            ugi = KerberosUtils.createLoginUGI();
        }
    }

    private void connect() throws Exception {
        connectToUrl(false);
    }

    /**
     * Each field is cleared only after its close succeeds, so a retried close tries again only on
     * what is still open.
     */
    protected void close() throws SQLException {
        if (stmt != null) {
            stmt.close();
            stmt = null;
        }
        if (conn != null) {
            conn.close();
            conn = null;
        }
    }

    /**
     * 依次执行语句列表，打开连接、每条语句和关闭连接都带重试.
     *
     * @param execSqlList sql statement
     * @throws Exception throw exception
     */
    public void loaderExecuteSqlList(List<String> execSqlList) throws Exception {
        synchronized (lockObject) {
            // A new retry helper is built for each batch; this variant passes false where the
            // result-returning variant passes slowQuery.
            WithRetry withRetry = new WithRetry(MAX_RETRY_TIMES, RETRY_INTERVAL_MS, false, true);
            // If opening still fails after retries, the exception propagates before the try, so no
            // close is attempted.
            withRetry.call("impala connect open", this::connect);
            try {
                for (String fixedSql : execSqlList) {
                    // Statements run in list order on the same connection, so session settings
                    // from "USE" carry over; the first one that keeps failing ends the loop.
                    withRetry.call(String.format("run_sql[%s]", fixedSql), () -> stmt.execute(fixedSql));
                }
            } finally {
                // Runs even after a failed statement; by Java finally rules, an exception from
                // close replaces the statement's exception.
                withRetry.call("impala conn close", this::close);
            }
        }
    }

    /**
     * For dbname "db1" this runs ["USE db1", execSql]; the name is inserted without quoting.
     */
    public void loaderExecuteSingleSql(String dbname, String execSql) throws Exception {
        List<String> sqlList = new ArrayList<>();
        sqlList.add("USE " + dbname);
        sqlList.add(execSql);
        loaderExecuteSqlList(sqlList);
    }

    public void loaderExecuteSqlDefaultDb(String execSql) throws Exception {
        List<String> sqlList = new ArrayList<>();
        sqlList.add("USE " + EnvConfig.IMPALA_DB_NAME);
        sqlList.add(execSql);
        loaderExecuteSqlList(sqlList);
    }

    /**
     * lastRet is a one-slot holder because the lambda cannot assign a local variable. For ["USE
     * d", "SHOW TABLES"], USE gives no result set and leaves it empty, and SHOW TABLES fills it.
     * If no statement gives a result set, an empty list is returned.
     */
    public List<Map<String, Object>> loaderExecuteSqlListGetLastResult(List<String> sqlList, boolean slowQuery) throws Exception {
        synchronized (lockObject) {
            List<List<Map<String, Object>>> lastRet = new ArrayList<>();
            WithRetry withRetry = new WithRetry(MAX_RETRY_TIMES, RETRY_INTERVAL_MS, slowQuery, true);
            withRetry.call("impala connect open", this::connect);
            try {
                for (String fixedSql : sqlList) {
                    withRetry.call(String.format("run_sql[%s]", fixedSql), () -> {
                        if (stmt.execute(fixedSql)) {
                            ResultSet ret = stmt.getResultSet();
                            List<Map<String, Object>> mapList = new MapListHandler().handle(ret);
                            // Clearing before adding keeps only the latest result set, including
                            // when a retried statement produces it again.
                            lastRet.clear();
                            lastRet.add(mapList);
                        }
                    });
                }
            } finally {
                withRetry.call("impala conn close", this::close);
            }
            if (!lastRet.isEmpty()) {
                return lastRet.get(0);
            } else {
                return Collections.emptyList();
            }
        }
    }

    public List<Map<String, Object>> loaderExecuteSqlListGetLastResult(List<String> sqlList) throws Exception {
        return loaderExecuteSqlListGetLastResult(sqlList, false);
    }

    /**
     * Reads the alias "count" from the first row; the cast makes any value that is not a Long
     * throw ClassCastException.
     */
    public Long queryTableCount(String dbname, String tableName) throws Exception {
        List<String> sqlList = new ArrayList<>();
        sqlList.add(String.format("USE %s", dbname));
        String queryCountSql = String.format("SELECT COUNT(1) AS count FROM `%s`", tableName);
        sqlList.add(queryCountSql);
        List<Map<String, Object>> countRet = loaderExecuteSqlListGetLastResult(sqlList);
        // No rows or a null count both throw.
        if (!countRet.isEmpty() && countRet.get(0).get("count") != null) {
            return (Long) countRet.get(0).get("count");
        } else {
            logger.error("query count sql failed: {}", queryCountSql);
            throw new Exception("query result is empty!");
        }
    }

    /**
     * A TreeMap keeps buckets in ascending order. A row with event_bucket 3 and count 120 becomes
     * the entry 3 -> 120; the casts throw if the driver returns other boxed types.
     */
    public Map<Integer, Long> queryBucketCountByDayId(String dbname, String tableName, int dayId) throws Exception {
        List<String> sqlList = new ArrayList<>();
        Map<Integer, Long> ret = new TreeMap<>();
        sqlList.add(String.format("USE %s", dbname));
        String queryCountSql = String.format("select day, event_bucket, count(*) as count from `%s` where day = %d group by 1,2 order by 1,2 ", tableName, dayId);
        sqlList.add(queryCountSql);
        List<Map<String, Object>> countList = loaderExecuteSqlListGetLastResult(sqlList);
        if (null == countList) {
            logger.error("query count sql failed: {}", queryCountSql);
            throw new Exception("query result is empty!");
        } else {
            for (Map<String, Object> line : countList) {
                ret.put((int) line.get("event_bucket"), (long) line.get("count"));
            }
            return ret;
        }
    }

    /**
     * Collects the "name" column of SHOW TABLES into a set, so duplicate names collapse.
     */
    public Set<String> loaderGetAllTableNames(String dbName) throws Exception {
        List<String> sqlList = new ArrayList<>();
        sqlList.add(String.format("use %s", dbName));
        sqlList.add("show tables");

        List<Map<String, Object>> tableList = loaderExecuteSqlListGetLastResult(sqlList);
        return (Set) tableList.stream().map(e -> e.get("name")).collect(Collectors.toSet());
    }

    /**
     * Concatenates the "result" column of every row with no separator; Guava's Joiner throws on a
     * null element, so a row without "result" fails.
     */
    public String loaderShowCreateTable(String db, String tableName) throws Exception {
        List<Map<String, Object>> sqlResult = loaderShowCreateTableRaw(db, tableName);
        List<Object> showCreateTableRet = sqlResult.stream().map(e -> e.get("result")).collect(Collectors.toList());
        return Joiner.on("").join(showCreateTableRet);
    }

    public List<Map<String, Object>> loaderShowCreateTableRaw(String db, String tableName) throws Exception {
        List<String> sqlList = new ArrayList<>();
        sqlList.add("USE " + db);
        sqlList.add("SHOW CREATE TABLE " + tableName);
        List<Map<String, Object>> result = loaderExecuteSqlListGetLastResult(sqlList);
        return result;
    }

    /**
     * Runs a plain REFRESH for the whole table in the given database.
     */
    public void refreshMetadata(String db, String tableName) throws Exception {
        ArrayList<String> sqlList = new ArrayList<>();
        sqlList.add("USE " + db);
        sqlList.add("REFRESH " + tableName);
        loaderExecuteSqlList(sqlList);
    }

    /**
     * SYNC_DDL applies because it runs in the same session, just before the refresh. The table is
     * qualified with EnvConfig.IMPALA_DB_NAME, and the constraint is inserted verbatim, so "day=1"
     * yields "REFRESH <db>.t PARTITION (day=1)".
     */
    public void refreshMetadataWithPartition(String tableName, String partitionConstraint) throws Exception {
        ArrayList<String> sqlList = new ArrayList<>();
        sqlList.add("SET SYNC_DDL=1");
        sqlList.add(String.format("REFRESH %s.%s PARTITION (%s)", EnvConfig.IMPALA_DB_NAME, tableName, partitionConstraint));
        loaderExecuteSqlList(sqlList);
    }

    /**
     * Returns the DESCRIBE rows as maps keyed by column name.
     */
    public List<Map<String, Object>> descTable(String db, String tableName) throws Exception {
        ArrayList<String> sqlList = new ArrayList<>();
        sqlList.add("USE " + db);
        sqlList.add("DESCRIBE " + tableName);
        return loaderExecuteSqlListGetLastResult(sqlList);
    }
}
