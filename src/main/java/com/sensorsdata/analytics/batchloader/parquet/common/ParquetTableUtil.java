/*
 * Turns an Impala table's or view's describe output into a Parquet MessageType. The client's
 * descTable result goes to SchemaDescParser. Each method logs and returns null instead of throwing
 * when the describe result is null, so callers must check for null.
 */
package com.sensorsdata.analytics.batchloader.parquet.common;

import com.sensorsdata.analytics.batchloader.utils.SchemaDescParser;
import com.sensorsdata.analytics.batchloader.utils.TableUtil;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;

import java.util.List;

import org.apache.parquet.schema.MessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetTableUtil {

    private static final Logger logger = LoggerFactory.getLogger(ParquetTableUtil.class);

    private ParquetTableUtil() {

    }

    /**
     * Returns null, after logging, when descTable yields null; otherwise the raw row list is
     * parsed together with the table name.
     */
    public static MessageType getParquetSchemaFromImpalaTable(LoaderImpalaClient impalaClient,
            String database, String tableName) throws Exception {
        List descResult = impalaClient.descTable(database, tableName);
        if (descResult != null) {
            return SchemaDescParser.getParquetSchemaFromImpalaDescResult(tableName, descResult);
        } else {
            logger.error("got null result of describe table {}", tableName);
        }
        return null;
    }

    public static MessageType getParquetSchemaFromImpalaView(LoaderImpalaClient impalaClient,
            String database, String viewName) throws Exception {
        // Anything that is not a view returns null before any describe call is made.
        if(TableUtil.getTableType(impalaClient, database, viewName) != TableUtil.TableType.VIEW) {
            logger.error("The Table is not view. [table = {}]", viewName);
            return null;
        }
        List descResult = impalaClient.descTable(database, viewName);
        if (descResult != null) {
            return SchemaDescParser.getParquetSchemaFromImpalaDescResult(viewName, descResult);
        } else {
            logger.error("got null result of describe table. [table = {}]", viewName);
        }
        return null;
    }
}
