/*
 * Adds columns to a set of Kudu tables in one batch. The first argument lists pairs of column name
 * and DataType, and the second lists the table names. Each DataType is mapped to a Kudu type and
 * registered on a KuduColumnAdder, which builds the alter-table options and fires them. A false
 * result becomes a SensorsAnalyticsException, and the adder is closed whatever the outcome.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.metadata.KuduColumnAdder;
import com.sensorsdata.analytics.batchloader.daemon.metadata.TableSchemaUpdater;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.kudu.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// TODO: not dry-run
public class KuduAddCol extends OpFunction {
    private static final Logger logger = LoggerFactory.getLogger(KuduAddCol.class);

    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        ArgParser parser = new ArgParser(getArgDefinitionBaseList(), args);
        List<ImmutablePair<String, DataType>> colList = parser.getAsKuduColPair(0);
        List<String> tableList = parser.getAsStringList(1);

        KuduColumnAdder adder = new KuduColumnAdder();

        // The adder is driven in one order: connect with the master address, name the target
        // tables, register every column, build the alter options, then fire them.
        try {
            adder.init(context.getKuduConfigInfo().getMasterAddress());
            adder.setTargetTableNames(tableList);
            for (ImmutablePair<String, DataType> pair : colList) {
                String fieldName = pair.getLeft();
                DataType sensorsType = pair.getRight();
                Type kuduType = TableSchemaUpdater.sensorsTypeToKuduType(sensorsType);

                adder.addNewColumn(fieldName, kuduType);
            }
            adder.genAddColAlterTableOptions();

            logger.debug("will add kudu columns, desc=[{}]", adder.getOperationDescription());
            boolean succ = adder.fireAlterTableOperation();

            // A false return is turned into an exception so the step fails instead of finishing
            // quietly. The warning and the exception message both carry the adder's description of
            // the operation.
            if (!succ) {
                logger.warn("fail to add execute column adding, succ=false, desc=[{}]",
                        adder.getOperationDescription());
                throw new SensorsAnalyticsException("fail to execute column adding, "
                        + "not all succ. desc=[" + adder.getOperationDescription() + "]");
            }
        } finally {
            // This runs on success and on any exception, including one thrown by init before any
            // table is set.
            adder.close();
        }
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_KUDU_STRLIST;
    }

    @Override
    public String getFunctionName() {
        return "kudu_add_col";
    }

}
