/*
 * Maps the analytics data types to column definitions for Parquet-backed tables, to column
 * definitions for Kudu, and to Parquet primitive types. It also holds a schema manager that is
 * built at construction. All three mappings agree: STRING and LIST become strings or binary, and
 * NUMBER, BOOL, DATETIME and DATE become 64-bit integers. Any other type throws
 * SensorsAnalyticsException.
 */
package com.sensorsdata.analytics.batchloader.metadata;

import com.sensorsdata.analytics.batchloader.daemon.metadata.SchemaManager;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;

import org.apache.parquet.schema.PrimitiveType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchLoaderSchemaManager {
    private static final Logger logger = LoggerFactory.getLogger(BatchLoaderSchemaManager.class);

    private final SchemaManager commonSchemaManager;

    public BatchLoaderSchemaManager() throws Exception {
        // Built once per instance, so constructing this object fails with whatever the
        // SchemaManager constructor throws.
        this.commonSchemaManager = new SchemaManager(true);
    }

    public SchemaManager getCommonSchemaManager() {
        return commonSchemaManager;
    }

    /**
     * A new DataType needs a case here as well as in the Kudu and Parquet-type mappings; otherwise
     * adding a column of that type throws.
     */
    public static String sensorsTypeToParquetDdl(DataType type) throws SensorsAnalyticsException {
        String ddl;
        switch (type) {
            case STRING:
            case LIST:
                ddl = "STRING";
                break;
            case NUMBER:
            case BOOL:
            case DATETIME:
            case DATE:
                ddl = "BIGINT";
                break;
            default:
                throw new SensorsAnalyticsException("can not adding column for unknown type.");
        }
        return ddl;
    }

    /**
     * Same grouping as the Parquet DDL, plus Kudu column encodings: dictionary encoding for string
     * columns and bit-shuffle for integer columns.
     */
    public static String sensorsTypeToKuduDdl(DataType type) throws SensorsAnalyticsException {
        String kuduTypeDDL;
        switch (type) {
            case STRING:
            case LIST:
                kuduTypeDDL = "STRING ENCODING DICT_ENCODING";
                break;
            case NUMBER:
            case BOOL:
            case DATETIME:
            case DATE:
                kuduTypeDDL = "BIGINT ENCODING BIT_SHUFFLE";
                break;
            default:
                throw new SensorsAnalyticsException("can not adding column for unknown type.");
        }
        return kuduTypeDDL;
    }

    /**
     * Physical-type counterpart of the DDL mappings: BINARY matches STRING and INT64 matches
     * BIGINT, so booleans and dates are stored as 64-bit numbers.
     */
    protected PrimitiveType.PrimitiveTypeName sensorsTypeToParquetType(DataType type) throws SensorsAnalyticsException {
        PrimitiveType.PrimitiveTypeName parquetType;
        switch (type) {
            case STRING:
            case LIST:
                parquetType = PrimitiveType.PrimitiveTypeName.BINARY;
                break;
            case NUMBER:
            case BOOL:
            case DATETIME:
            case DATE:
                parquetType = PrimitiveType.PrimitiveTypeName.INT64;
                break;
            default:
                throw new SensorsAnalyticsException("can not map type for unknown type.");
        }
        return parquetType;
    }
}
