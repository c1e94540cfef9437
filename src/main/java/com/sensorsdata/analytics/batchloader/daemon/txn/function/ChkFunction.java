/*
 * Base type for check functions, where check returns a yes-or-no verdict from the context and the
 * raw string arguments.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.function;

import java.util.List;

/************************************************
 * desc: check 函数，检查依赖是否满足要求
 ************************************************/
public abstract class ChkFunction implements FunctionBase {

    public abstract boolean check(FunctionContext context, List<String> args) throws Exception;
}
