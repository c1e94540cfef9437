/*
 * Checks that a named table is present in the Impala database configured as
 * EnvConfig.IMPALA_DB_NAME. check takes the table name from the first string argument, fetches the
 * full set of table names from the LoaderImpalaClient held by the FunctionContext, and tests
 * membership. A name must match the form in which the client lists it.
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

import java.util.List;
import java.util.Set;

/************************************************
 * desc: 给定 impala 表名，看表是否存在
 ************************************************/
public class ImpalaTableExist extends ChkFunction {
    @Override
    public boolean check(FunctionContext context, List<String> args) throws Exception {
        ArgParser argParser = new ArgParser(getArgDefinitionBaseList(), args);
        String tableName = argParser.getAsString(0);

        LoaderImpalaClient impala = context.getImpala();

        // The whole name set is fetched again on every call; nothing is cached between checks.
        Set<String> allTables = impala.loaderGetAllTableNames(EnvConfig.IMPALA_DB_NAME);
        return allTables.contains(tableName);
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR;
    }

    @Override
    public String getFunctionName() {
        return FuncName.IMPALA_TABLE_EXIST;
    }
}
