/*
 * Runs one SQL statement against the metadata MySQL connection pool, as the op function
 * "mysql_sql". The single string argument is executed as given, wrapped in WithRetry with the
 * settings 3 and 3000. The query result is not kept, so the op only suits statements run for their
 * effect.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;
import com.sensorsdata.analytics.batchloader.daemon.utils.LoaderQueryRunner;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.scopecall.WithRetry;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlSql extends OpFunction{
    private static final Logger logger = LoggerFactory.getLogger(MySqlSql.class);

    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        ArgParser parser = new ArgParser(getArgDefinitionBaseList(), args);
        // The argument is the complete SQL text. Nothing is bound or escaped here.
        String sql = parser.getAsString(0);
        LoaderQueryRunner queryRunner = new LoaderQueryRunner(MetaConnectionPool.getDataSource());
        List<List<Object>> result = new ArrayList<>();
        // The label handed to WithRetry embeds the full SQL text, so the statement identifies the
        // call in its retry handling.
        WithRetry.call(3, 3000, String.format("MySQL,sql[%s]", sql),
                () -> queryRunner.execute(sql));
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR;
    }

    @Override
    public String getFunctionName() {
        return "mysql_sql";
    }
}
