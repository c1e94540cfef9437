package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;

import java.util.List;

/**
 * Takes the ARG_LIST_STR arguments and ignores them. exec has no side effects, whether or not
 * forceExec is set.
 */
public class Comments extends OpFunction {
    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        // nothing to do
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR;
    }

    @Override
    public String getFunctionName() {
        return "comments";
    }
}
