/*
 * Helpers that build and inspect Impala SQL for the batch loader: matching token prefixes,
 * fetching a table's DDL, rewriting a Kudu partition clause, building ALTER TABLE statements that
 * toggle EXTERNAL, and extracting quoted key/value pairs. The main path clones a Kudu table
 * definition: getCloneKuduTableSql reads configs from LoaderDaemon.instance, fetches the existing
 * table's CREATE TABLE text through the shared Impala client, parses it with CreateWosStmt, and
 * buildCloneKuduTableSql assembles a new statement with a fixed five-column key, the old non-key
 * columns, hash partitioning on user_id and Kudu table properties. The instance methods keep no
 * state of their own.
 */
package com.sensorsdata.analytics.batchloader.daemon.sql;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.error.MetaDataException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class SqlTools {
    private static final Logger logger = LoggerFactory.getLogger(SqlTools.class);

    /**
     * Compares only the first prefix.length tokens, one by one; ["CREATE","TABLE","t"] against
     * ["create","table"] is true when case-insensitive and false when case-sensitive. An empty
     * prefix always matches, and a tokens array shorter than the prefix never does.
     */
    public static boolean tokensHeadMatch(String[] tokens, String[] prefix, boolean caseSensitive) {
        if (tokens.length < prefix.length) {
            return false;
        }

        for (int i = 0; i < prefix.length; i++) {
            if (caseSensitive) {
                if (!tokens[i].equals(prefix[i])) {
                    return false;
                }
            } else {
                if (!tokens[i].equalsIgnoreCase(prefix[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Runs USE, REFRESH and SHOW CREATE TABLE as one list so the unqualified table name resolves
     * in db and the DDL comes from refreshed metadata. Only the last statement's rows are
     * returned, and the "result" value of each row is concatenated with no separator to rebuild
     * the full statement text.
     */
    public String showCreateTableWithRefresh(LoaderImpalaClient impalaClient, String db, String tableName)
            throws Exception {
        List<String> sqlList = new ArrayList<>();

        String loadSql1 = String.format("USE %s", db);
        sqlList.add(loadSql1);

        String loadSql2 = String.format("REFRESH %s", tableName);
        sqlList.add(loadSql2);

        String loadSql3 = String.format("SHOW CREATE TABLE %s", tableName);
        sqlList.add(loadSql3);

        List<Map<String, String>> results = (List) impalaClient.loaderExecuteSqlListGetLastResult(sqlList);
        return Joiner.on("").join(results.stream().map(m -> m.get("result")).collect(Collectors.toList()));
    }

    /**
     * Replaces everything from the first "PARTITION BY" up to the first "STORED AS KUDU" with a
     * hash partition on user_id. For "... PARTITION BY HASH (a) PARTITIONS 4 STORED AS KUDU ..."
     * and bucket 8 the result has " PARTITION BY HASH (user_id) PARTITIONS 8 STORED AS KUDU ...".
     * Returns null when either marker is absent, and a bucket below 2 is raised to 2.
     */
    public String setDistributedByHash(String createKuduStmt, int bucket) {
        int i = StringUtils.indexOf(createKuduStmt, "PARTITION BY");
        if (i == -1) {
            logger.error("failed to find partition by index.");
            return null;
        }

        bucket = Math.max(2, bucket);

        int j = StringUtils.indexOf(createKuduStmt, "STORED AS KUDU");
        if (j == -1) {
            logger.error("failed to find stored as kudu index.");
            return null;
        }


        String distributionStatement = " PARTITION BY HASH (user_id) PARTITIONS " + bucket + " ";

        return StringUtils.substring(createKuduStmt, 0, i) + distributionStatement + StringUtils.substring(
                createKuduStmt, j);
    }

    /**
     * 构造建表语句。
     *
     * @param physicalTableBean 表元数据
     * @param transform 新表名和kudu映射表的key值的转换方法
     * @return 建表语句
     * @throws Exception 异常
     */
    public String getCloneKuduTableSql(PhysicalTableBean physicalTableBean,
                                       Function<String, Pair<String, String>> transform) throws Exception {
        // Requires the daemon to be running because both config objects come from it; the
        // four-argument overload lets callers supply configs directly.
        if (null == LoaderDaemon.instance) {
            throw new MetaDataException("loader daemon instance is null");
        }
        return getCloneKuduTableSql(physicalTableBean,
                transform,
                LoaderDaemon.instance.getKuduConfigInfo(),
                LoaderDaemon.instance.getBatchLoaderConfigInfo());
    }

    public String getCloneKuduTableSql(PhysicalTableBean physicalTableBean,
                                       Function<String, Pair<String, String>> transform,
                                       KuduConfigInfo kuduConfigInfo,
                                       BatchLoaderConfigInfo batchLoaderConfigInfo) throws Exception {
        LoaderImpalaClient impalaClient = SharedImpalaClient.getLoaderHiveClient();
        String showCreateTable = showCreateTable(impalaClient, physicalTableBean.getDb(), physicalTableBean.getTableName());
        if (null == showCreateTable) {
            throw new MetaDataException("fail to showCreateTable for tableBean=" + physicalTableBean.toString());
        }
        return buildCloneKuduTableSql(physicalTableBean,
                transform,
                kuduConfigInfo,
                batchLoaderConfigInfo,
                showCreateTable);
    }


    /**
     * Parsing must succeed before any output is built; a parse that recorded syntax errors aborts
     * with MetaDataException.
     */
    private String buildCloneKuduTableSql(PhysicalTableBean physicalTableBean,
                                          Function<String, Pair<String, String>> transform,
                                          KuduConfigInfo kuduConfigInfo,
                                          BatchLoaderConfigInfo batchLoaderConfigInfo,
                                          String stmt) throws MetaDataException {
        CreateWosStmt createWosStmt = new CreateWosStmt(stmt);
        if (!createWosStmt.parse()) {
            throw new MetaDataException("fail to parse showCreateTable sql for tableBean=" + physicalTableBean.toString());
        }

        // transform turns the parsed old table name into the new Impala table name (left) and the
        // Kudu table name used in TBLPROPERTIES (right).
        Pair<String, String> key = transform.apply(createWosStmt.getTableName());
        String impalaTableName = key.getLeft();
        String kuduKey = key.getRight();


        // The TreeSet collapses duplicate key names. Five distinct keys including sampling_group,
        // or exactly two keys, are accepted; any other count, or five keys without sampling_group,
        // throws. The accepted count is also the number of leading columns skipped below.
        TreeSet<String> primaryKeys = new TreeSet<>(createWosStmt.getPrimaryKeys());
        int originalPrimaryKeyStart;
        if (primaryKeys.contains("sampling_group") && primaryKeys.size() == 5) {  //默认的5个主键，有sampling_group字段
            originalPrimaryKeyStart = 5;
        } else if (primaryKeys.size() == 2) {  //2个主键
            originalPrimaryKeyStart = 2;
        } else {
            throw new MetaDataException("bad primary key fields of old table, tableBean=" + physicalTableBean.toString());
        }

        String masterAddress = kuduConfigInfo.getMasterAddress();
        Integer bucketNum = Math.max(2, batchLoaderConfigInfo.getKuduTableBucketNumber());
        List<String> sqlList = new ArrayList<>();

        sqlList.add("CREATE TABLE " + EnvConfig.IMPALA_DB_NAME + "." + impalaTableName);

        // The first five columns and the PRIMARY KEY clause are always written out here, whatever
        // the old table's key was.
        sqlList.add(
                " (day INT NOT NULL ENCODING BIT_SHUFFLE,sampling_group INT NOT NULL ENCODING BIT_SHUFFLE,user_id BIGINT NOT NULL ENCODING BIT_SHUFFLE,`time` TIMESTAMP NOT NULL ENCODING BIT_SHUFFLE,_offset BIGINT NOT NULL ENCODING BIT_SHUFFLE,");
        // Copies the columns after the old key columns in their parsed order; day and time are
        // skipped because the fixed header above already declares them.
        for (int i = originalPrimaryKeyStart; i < createWosStmt.getFields().size(); i++) {
            CreateWosStmt.ColumnDefStruct column = createWosStmt.getFields().get(i).getRight();
            if (column.getName().equalsIgnoreCase("time") || column.getName().equalsIgnoreCase("`time`")) {
                continue;
            }
            if (column.getName().equalsIgnoreCase("day")) {
                continue;
            }
            String encoding;
            // Encoding is chosen from the declared type: INT (any case) or exactly "BIGINT" gets
            // BIT_SHUFFLE, STRING gets DICT_ENCODING, anything else AUTO_ENCODING.
            if (column.getTypeName().equalsIgnoreCase("INT") || column.getTypeName().equals("BIGINT")) {
                encoding = "BIT_SHUFFLE";
            } else if (column.getTypeName().equalsIgnoreCase("STRING")) {
                encoding = "DICT_ENCODING";
            } else {
                encoding = "AUTO_ENCODING";
            }

            // Every column line ends with a comma; the PRIMARY KEY clause that follows closes the
            // column list, so no trailing comma is left in the output.
            sqlList.add(String.format(" %s %s ENCODING %s,", column.getName(), column.getTypeName(), encoding));
        }

        sqlList.add(" PRIMARY KEY (day, sampling_group, user_id, `time`, _offset))");

        // The bucket count was raised to at least 2 above, the same minimum setDistributedByHash
        // uses.
        sqlList.add(" PARTITION BY HASH (user_id) PARTITIONS " + bucketNum + " STORED AS KUDU ");
        sqlList.add(String.format(" TBLPROPERTIES('kudu.table_name'='%s','kudu.master_addresses'='%s','kudu.num_tablet_replicas'='%s')",
                kuduKey, masterAddress, batchLoaderConfigInfo.getKuduEventTableReplicaNum()));

        // Fragments are joined with single spaces, so extra spaces around them only widen
        // whitespace in the SQL.
        return Joiner.on(" ").join(sqlList);
    }

    public static String makeExternalSql(String tableName) {
        // For table t this yields ALTER TABLE t SET TBLPROPERTIES('EXTERNAL'='TRUE');
        // makeInternalSql differs only in 'FALSE'.
        String sql = String.format("ALTER TABLE %s SET TBLPROPERTIES('EXTERNAL'='TRUE')", tableName);
        return sql;
    }

    public static String makeInternalSql(String tableName) {
        String sql = String.format("ALTER TABLE %s SET TBLPROPERTIES('EXTERNAL'='FALSE')", tableName);
        return sql;
    }


    /**
     * 解析tblproperties为list
     * 确保tblproperties的格式为 ('key'='value')
     *
     * @param tblproperties 待解析字符串
     * @return 解析完成的list
     */
    public List<ImmutablePair<String, String>> parseTblProperties(String tblproperties) {
        // Each match is a quoted key, '=', then a quoted value, with lazy groups so neighbouring
        // pairs stay separate: "('a'='1','b'='2')" gives [(a,1),(b,2)]. Text outside matches, such
        // as the parentheses and commas, is ignored, and input with no match gives an empty list.
        Pattern p = Pattern.compile("'(?<key>.+?)'='(?<value>.+?)'");
        Matcher m = p.matcher(tblproperties);
        List<ImmutablePair<String, String>> result = new ArrayList<>();
        while (m.find()) {
            String key = m.group("key");
            String value = m.group("value");
            if (null != key && null != value) {
                result.add(new ImmutablePair<>(key, value));
            }
        }
        return result;
    }


    /**
     * Delegates to the client and returns its result unchanged; getCloneKuduTableSql treats a null
     * result as failure.
     */
    public String showCreateTable(LoaderImpalaClient loaderImpalaClient, String db, String tableName) throws Exception {
        return loaderImpalaClient.loaderShowCreateTable(db, tableName);
    }
}
