package com.sensorsdata.analytics.batchloader.daemon.txn.function;

import java.util.List;

/************************************************
 * desc: 操作函数，接受一组参数并执行操作
 ************************************************/
public abstract class OpFunction implements FunctionBase {

    /**
     * Runs the operation; args are raw strings the function parses itself, and forceExec is handed
     * through unchanged to each implementation.
     */
    public abstract void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception;

}
