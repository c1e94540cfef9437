/*
 * Command-line tool that logs in with Kerberos, reads the Kudu master address from ZooKeeper and
 * prints every Kudu table's name, id and columns to standard output. showAllTableSchema opens its
 * own client, walks the table list one table at a time and closes the client when the loop ends.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class ShowAllKuduTables {


    private static final Logger logger = LoggerFactory.getLogger(ShowAllKuduTables.class);

    private KuduClient client;

    /**
     * Formats with String.format and writes one line to standard output rather than to the logger.
     */
    public void printOut(String s, Object ... args) {
        System.out.println(String.format(s, args));
    }

    public void showAllTableSchema(String masterAddress) throws Exception {
        KuduClient.KuduClientBuilder builder = new KuduClient.KuduClientBuilder(masterAddress);
        // The client is built through the Kerberos helper; main calls autoLogin before it reaches
        // this point.
        client = KerberosUtils.initKuduClientFromBuilder(builder);

        List<String> tablesList = client.getTablesList().getTablesList();
        logger.info("all kudu tables = [{}]", Joiner.on(",").join(tablesList));
        for (String table: tablesList) {

            // Each table is opened by name to read its id and column schema.
            KuduTable kuduTable = client.openTable(table);
            printOut("========================");
            printOut("table=%s, id=%s", kuduTable.getName(), kuduTable.getTableId());

            for (ColumnSchema columnSchema : kuduTable.getSchema().getColumns()) {
                printOut("col, name=[%s], type=[%s], defaultValue=[%s]",
                    columnSchema.getName(),
                    columnSchema.getType().getName(),
                    ObjectUtils.identityToString(columnSchema.getDefaultValue())

                );
            }

        }
        client.close();
    }

    public static void main(String[] args) throws Exception {
        ZookeeperClient zkClient = new ZookeeperClient();
        KerberosUtils.autoLogin();
        KuduConfigInfo kuduConfigInfo = zkClient.getKuduInfo();
        new ShowAllKuduTables().showAllTableSchema(
            kuduConfigInfo.getMasterAddress()
        );

        // The ZooKeeper client is closed only after the schema dump has finished.
        zkClient.close();

    }


}
