/*
 * Answers whether a path exists on HDFS: check reads the first argument as a string through
 * ArgParser, which is driven by the definition list this class returns, and asks the HDFSClient
 * carried in the FunctionContext. The client's exists answer is passed back unchanged, and any
 * exception from parsing or from the client propagates to the caller of check.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.ChkFunction;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FuncName;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.common.client.HDFSClient;

import java.util.List;

/************************************************
 * desc: hdfs 目录是否存在
 ************************************************/
public class HdfsDirExist extends ChkFunction {
    @Override
    public boolean check(FunctionContext context, List<String> args) throws Exception {
        ArgParser argParser = new ArgParser(getArgDefinitionBaseList(), args);
        String dirPath = argParser.getAsString(0);

        HDFSClient hdfsClient = context.getHdfsClient();

        return hdfsClient.exists(dirPath);
    }

    /**
     * The parser in check is built from this list, so changing it changes how position 0 is read.
     */
    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR;
    }

    @Override
    public String getFunctionName() {
        return FuncName.HDFS_DIR_EXIST;
    }
}
