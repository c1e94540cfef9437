package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the single SQL string in argument 0 through loaderExecuteSqlList, wrapped as a one-element
 * list. The text is passed as is, and forceExec is not consulted.
 */
public class ImpalaSql extends OpFunction {
    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        ArgParser parser = new ArgParser(getArgDefinitionBaseList(), args);
        String sql = parser.getAsString(0);

        List<String> sqlList = new ArrayList<String>();
        sqlList.add(sql);
        context.getImpala().loaderExecuteSqlList(sqlList);
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR;
    }

    @Override
    public String getFunctionName() {
        return "impala_sql";
    }
}
