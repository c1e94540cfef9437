/*
 * Reports true when an Impala table is not external, negating the same test the external check
 * uses. check reads the table name from the first string argument, fetches its CREATE statement
 * from EnvConfig.IMPALA_DB_NAME via the context's LoaderImpalaClient, splits it on whitespace and
 * searches for EXTERNAL or external.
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
 * desc: 给定 impala 表名，表类型是否不是 external
 ************************************************/
public class ImpalaTableNotExternal extends ChkFunction {
    @Override
    public boolean check(FunctionContext context, List<String> args) throws Exception {
        ArgParser argParser = new ArgParser(getArgDefinitionBaseList(), args);
        String tableName = argParser.getAsString(0);

        LoaderImpalaClient impala = context.getImpala();

        String createSql = impala.loaderShowCreateTable(EnvConfig.IMPALA_DB_NAME, tableName);

        // Words keep any punctuation attached to them, so a token such as "EXTERNAL," equals
        // neither search word.
        String[] splits = StringUtils.split(createSql);

        // With "CREATE TABLE t (...)" both indexes are -1, the inner test is false and check
        // returns true; with "CREATE EXTERNAL TABLE t" index 1 makes check return false.
        int extIndex = Arrays.asList(splits).indexOf("EXTERNAL");
        int extIndex2 = Arrays.asList(splits).indexOf("external");

        // 必须在前五个词中就找到 external , 以保证这是一个表级别的 external, 而不是列级别的 external
        return !((extIndex > 0 && extIndex < 5) || (extIndex2 > 0 && extIndex2 < 5));
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR;
    }

    @Override
    public String getFunctionName() {
        return FuncName.IMPALA_TABLE_NOT_EXTERNAL;
    }
}
