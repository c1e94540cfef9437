/*
 * Drops the given columns from the given Kudu tables, as the transaction op function named
 * "kudu_delete_col". exec reads two string lists from its arguments (columns, then tables) and
 * feeds them to a KuduColumnDeleter bound to the context's Kudu master. It then builds the
 * alter-table operations, fires them, and throws if firing reports failure. The deleter is closed
 * in a finally block on every path.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.metadata.KuduColumnDeleter;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduDeleteCol extends OpFunction {
    private static final Logger logger = LoggerFactory.getLogger(KuduDeleteCol.class);
    @Override
    public void exec(FunctionContext context, List<String> argValueList, boolean forceExec) throws Exception {
        // Argument 0 is the list of column names and argument 1 the list of target table names, in
        // the layout fixed by ARG_LIST_STRLIST_STRLIST.
        ArgParser argParser = new ArgParser(getArgDefinitionBaseList(), argValueList);
        List<String> delColumnList = argParser.getAsStringList(0);
        List<String> targetTableName = argParser.getAsStringList(1);
        KuduColumnDeleter deleter = new KuduColumnDeleter();
        try {
            deleter.init(context.getKuduConfigInfo().getMasterAddress());
            deleter.setTargetTableNames(targetTableName);
            for (String column : delColumnList) {
                deleter.addToDeleteColumnName(column);
            }
            // Operations are built from the tables and columns registered above, so this call has
            // to come after them and before fireAlterTableOperation.
            deleter.genDelColAlterTableOperations();
            logger.debug("will delete kudu columns, desc=[{}]", deleter.getOperationDescription());
            // A false result becomes an exception, so the calling transaction sees the failure
            // instead of carrying on as if the columns were gone.
            if (!deleter.fireAlterTableOperation()) {
                logger.warn("fail to add execute column deleting, succ=false, desc=[{}]",
                    deleter.getOperationDescription());
                throw new SensorsAnalyticsException(String.format("fail to execute column deleting, not all succ. " +
                    "desc=[%s]", deleter.getOperationDescription()));
            }
        } finally {
            // Runs even when init, generation or firing throws, so the deleter's connection is
            // released on every path.
            deleter.close();
        }
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STRLIST_STRLIST;
    }

    @Override
    public String getFunctionName() {
        return "kudu_delete_col";
    }
}
