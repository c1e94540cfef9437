package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;
import com.sensorsdata.analytics.batchloader.metadata.BatchLoaderSchemaManager;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.db.constants.FormatName;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

// 为 impala 表增加字段, 已存在的字段会被跳过.
public class ImpalaAddColumnSelfCheck extends OpFunction {
    private static final Logger logger = LoggerFactory.getLogger(ImpalaAddColumnSelfCheck.class);

    /**
     * Arguments: 0 is the table format, 1 is the table names, and 2 is (column name, DataType int
     * code) pairs. Each table gets at most one ALTER TABLE ... ADD COLUMNS statement.
     */
    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        ArgParser parser = new ArgParser(getArgDefinitionBaseList(), args);
        String format = parser.getAsString(0);
        List<String> tableList = parser.getAsStringList(1);
        List<ImmutablePair<String, String>> newColList = parser.getAsStringPairList(2);

        // The format is checked before any table is touched, so an illegal format fails the whole
        // step with no SQL run.
        if (!FormatName.ALL_LEGAL_NAME.contains(format)) {
            throw new Exception(String.format("illegal table format name, format=%s. it's a fatal bug.",
                    format));
        }

        for (String table : tableList) {
            List<ImmutablePair<String, DataType>> newColToAdd = new ArrayList<>();

            // 本方法作为检测某一列是否已经被加, 不应该抛出异常. 所以即使这里使用的是 desc 而不是 show create table
            // 也无碍.
            Set<String> existingColumns = new TreeSet<>();
            if (forceExec) {
                List<Map<String, String>> descTable = (List) context.getImpala()
                        .descTable(EnvConfig.IMPALA_DB_NAME, table);
                // Rows without a "name" key, or with a null name, are skipped and not treated as
                // columns.
                for (Map<String, String> m : descTable) {
                    if (m.containsKey("name")) {
                        String colName = m.get("name");
                        if (null != colName) {
                            existingColumns.add(colName);
                        }
                    }
                }
            }
            String colName;
            for (ImmutablePair<String, String> pair : newColList) {
                colName = pair.getLeft();
                // Matching is exact and case sensitive, because the TreeSet uses natural String
                // ordering.
                if (existingColumns.contains(colName)) {
                    logger.warn("existing column, will not add. table={}, columnName={}.",
                            table, colName);
                    continue;
                }
                // The right side must be a decimal integer, or Integer.valueOf throws
                // NumberFormatException. That fails the step before this table's ALTER runs.
                // Earlier tables stay altered.
                ImmutablePair<String, DataType> newPair = new ImmutablePair<>(colName, DataType.fromInt(Integer
                        .valueOf(pair.getRight())));
                newColToAdd.add(newPair);
            }

            List<String> sqlList = new ArrayList<>();
            String sql = buildAddColumnSql(table, format, newColToAdd);
            // A null sql means there is nothing to add, so no statement is sent for this table.
            // Tables are altered one at a time.
            if (null != sql) {
                sqlList.add(sql);
                context.getImpala().loaderExecuteSqlList(sqlList);
            }
        }
    }

    /**
     * Returns null when there are no columns or no definitions could be built. Two columns give,
     * e.g., "ALTER TABLE t ADD COLUMNS (a <ddl>,b <ddl>)", with no space after the comma.
     */
    private String buildAddColumnSql(String tableName, String format,
                                     List<ImmutablePair<String, DataType>> pairList)
            throws SensorsAnalyticsException {
        String sql = null;
        if (pairList.isEmpty()) {
            return sql;
        }

        List<String> fieldDdlList = buildColumnDefinitions(format, pairList);
        if (fieldDdlList.isEmpty()) {
            return sql;
        }

        String fieldDeclarationString = Joiner.on(",").join(fieldDdlList);

        sql = String.format("ALTER TABLE %s ADD COLUMNS (%s)", tableName, fieldDeclarationString);
        return sql;
    }

    /**
     * @return kudu/parquet 列定义列表, 每项形如 "列名 类型"
     */
    private List<String> buildColumnDefinitions(String format,
                                                List<ImmutablePair<String, DataType>> pairList)
            throws SensorsAnalyticsException {
        List<String> fieldDeclarationList = new ArrayList<>();
        // The format comparison is case sensitive. Any other name reaches the error branch and
        // yields an empty list, and the caller then issues no ALTER.
        if (format.equals("KUDU")) {
            for (ImmutablePair<String, DataType> pair : pairList) {
                String fmt = String.format("%s %s",
                        pair.getLeft(),
                        BatchLoaderSchemaManager
                                .sensorsTypeToKuduDdl(pair.getRight()));
                fieldDeclarationList.add(fmt);
            }

        } else if (format.equals("PARQUET")) {
            for (ImmutablePair<String, DataType> pair : pairList) {
                String fmt = String.format("%s %s",
                        pair.getLeft(),
                        BatchLoaderSchemaManager
                                .sensorsTypeToParquetDdl(pair.getRight()));
                fieldDeclarationList.add(fmt);
            }
        } else {
            // 为什么不抛出异常: 因为前面已经做过check了.
            logger.error("should not go into this branch, already checked before.");
        }
        return fieldDeclarationList;
    }


    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR_STRLIST_STRPAIRLIST;
    }

    @Override
    public String getFunctionName() {
        return "impala_add_column_self_check";
    }
}
