/*
 * Returns true when the SQL given as the first string argument produces at least one row against
 * the MetaConnectionPool data source, the opposite of the no-result check. A new QueryRunner is
 * built on each call, and the query runs inside WithRetry with a label that includes the SQL text.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.chkfunc;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.ChkFunction;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FuncName;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.scopecall.WithRetry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;

/************************************************
 * desc: mysql 是否有查询结果
 ************************************************/
public class MySqlSqlHasResult extends ChkFunction {
    @Override
    public boolean check(FunctionContext context, List<String> args) throws Exception {
        ArgParser argParser = new ArgParser(getArgDefinitionBaseList(), args);
        String sql = argParser.getAsString(0);

        QueryRunner runner = new QueryRunner(MetaConnectionPool.getDataSource());

        // Held outside the lambda since lambdas may only capture effectively final locals; rows
        // are appended only once query has returned.
        List<Map<String, Object>> result = new ArrayList<>();
        // 查询失败时最多重试 3 次
        WithRetry.call(3, 3000L, String.format("MySQL,sql[%s]", sql),
                () -> result.addAll(runner.query(sql, new MapListHandler()))
        );

        // For example, a SELECT matching two rows gives size 2 and true, and an empty result gives
        // 0 and false.
        return result.size() > 0;
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STR;
    }

    @Override
    public String getFunctionName() {
        return FuncName.MYSQL_SQL_HAS_RESULT;
    }
}
