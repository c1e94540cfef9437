/*
 * Decides whether an Impala table is external by reading its CREATE statement. check fetches that
 * statement for the named table in EnvConfig.IMPALA_DB_NAME through the context's
 * LoaderImpalaClient, splits it into words and looks for EXTERNAL in all-upper or all-lower case
 * near the start.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.ChkFunction;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FuncName;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/************************************************
 * desc: 给定 impala 表名，表类型是否是 external
 ************************************************/
public class ImpalaTableExternal extends ChkFunction {
    @Override
    public boolean check(FunctionContext context, List<String> args) throws Exception {
        ArgParser argParser = new ArgParser(getArgDefinitionBaseList(), args);
        String tableName = argParser.getAsString(0);

        LoaderImpalaClient impala = context.getImpala();

        String createSql = impala.loaderShowCreateTable(EnvConfig.IMPALA_DB_NAME, tableName);

        // StringUtils.split treats runs of whitespace, newlines included, as one separator, so
        // word positions do not depend on formatting.
        String[] splits = StringUtils.split(createSql);

        // indexOf gives the first match or -1; for "CREATE EXTERNAL TABLE t (...)" the word sits
        // at index 1 and passes the range test below, while -1 and index 0 never do.
        int extIndex = Arrays.asList(splits).indexOf("EXTERNAL");
        int extIndex2 = Arrays.asList(splits).indexOf("external");

        // 必须在前五个词中就找到 external , 以保证这是一个表级别的 external, 而不是列级别的 external
        return (extIndex > 0 && extIndex < 5) || (extIndex2 > 0 && extIndex2 < 5);
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR;
    }

    @Override
    public String getFunctionName() {
        return FuncName.IMPALA_TABLE_EXTERNAL;
    }
}
