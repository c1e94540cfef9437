/*
 * A check function that always reports failure, registered under the name "false"; it reads
 * neither the context nor the arguments, so it works as a fixed negative condition.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.ChkFunction;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FuncName;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;

import java.util.List;

/************************************************
 * desc: 一个固定返回值的 check 函数，参照 SQL 中的 false
 ************************************************/
public class False extends ChkFunction {
    /**
     * check does not parse args at all, so nothing here rejects extra arguments handed to this
     * function.
     */
    @Override
    public boolean check(FunctionContext context, List<String> args) {
        return false;
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_EMPTY;
    }

    @Override
    public String getFunctionName() {
        return FuncName.FALSE;
    }
}
