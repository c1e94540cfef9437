/*
 * Command-line tool that adds or drops one column on a Kudu table. main takes the operation,
 * table, column and type from its last four arguments, logs in with Kerberos, and gets the Kudu
 * master address from ZooKeeper. It then calls operateKuduColumn, which opens a client, builds
 * AlterTableOptions, issues alterTable, logs whether the alter has finished, and closes the
 * client.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.error.SensorsAnalyticsException;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.kudu.Type;
import org.apache.kudu.client.AlterTableOptions;
import org.apache.kudu.client.AlterTableResponse;
import org.apache.kudu.client.KuduClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduOperateColumnTool {
    private static final Logger logger = LoggerFactory.getLogger(KuduOperateColumnTool.class);

    /**
     * Assigned anew on each operateKuduColumn call and closed at the end of that call.
     */
    private KuduClient client;

    /**
     * LIST and STRING map to STRING; NUMBER, BOOL, DATE and DATETIME map to INT64, so booleans and
     * dates are stored as 64-bit integers; any other DataType throws.
     */
    private Type toKuduType(DataType sensorsType) throws SensorsAnalyticsException {
        Type kuduType = null;

        switch (sensorsType) {
            case LIST:
            case STRING:
                kuduType = Type.STRING;
                break;
            case NUMBER:
            case BOOL:
            case DATE:
            case DATETIME:
                kuduType = Type.INT64;
                break;
            default:
                throw new SensorsAnalyticsException("can not map type for unknown type.");
        }

        return kuduType;
    }

    /**
     * ALTER kudu table, operate column, support add & delete op
     * @param masterAddress
     * @param op
     * @param table
     * @param columnName
     * @param sensorsType
     * @throws Exception
     */
    public void operateKuduColumn(String masterAddress, String op, String table, String columnName,
                                  DataType sensorsType) throws Exception {
        // Kerberos settings are applied to the builder before the client is built.
        client = KerberosUtils.initKuduClientFromBuilder(new KuduClient.KuduClientBuilder(masterAddress));

        AlterTableOptions alterTableOptions = new AlterTableOptions();
        logger.info("alter table begin, masterAdd={}, table={}, column={}, sensorsType={}, kuduType={}",
                masterAddress, table, columnName, sensorsType);

        // The match ignores case, so "ADD" or "Delete" work too. An added column is nullable, so
        // existing rows need no value; for delete, sensorsType is only logged.
        if (op.equalsIgnoreCase("add")) {
            Type type = toKuduType(sensorsType);
            logger.info("sensors to kudu type, sensorsType={}, kuduType={}", sensorsType.toString(), type.toString());
            alterTableOptions.addNullableColumn(columnName, type);
        } else if (op.equalsIgnoreCase("delete")) {
            alterTableOptions.dropColumn(columnName);
        } else {
            throw new Exception(String.format("op not supported, op=[%s]", op));
        }
        AlterTableResponse response = client.alterTable(table, alterTableOptions);

        // isAlterTableDone reports the state at this moment; the result is only logged and nothing
        // waits for completion.
        boolean finished = client.isAlterTableDone(table);
        logger.info("result={}, response={}", finished, response);

        client.close();
    }

    public static void main(String[] args) throws Exception {

        // Example: arguments "x add t c number" give op add, table t, column c and type NUMBER;
        // any arguments before the last four are ignored.
        String argOp = args[args.length - 4];
        String argTableName = args[args.length - 3];
        String argColumnName = args[args.length - 2];
        // Upper-casing lets a lowercase type name match DataType.
        String argSensorsType = StringUtils.upperCase(args[args.length - 1]);
        DataType sensorsType = DataType.fromString(argSensorsType);

        ZookeeperClient zookeeper = new ZookeeperClient();
        KerberosUtils.autoLogin();

        KuduConfigInfo kuduConfigInfo = zookeeper.getKuduInfo();
        KuduOperateColumnTool tool = new KuduOperateColumnTool();
        tool.operateKuduColumn(kuduConfigInfo.getMasterAddress(), argOp,
                argTableName, argColumnName, sensorsType);
        zookeeper.close();
    }
}
