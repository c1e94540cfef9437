/*
 * Command-line tool that drops one Kudu table named by the last argument. main logs in through
 * Kerberos and reads the Kudu master address from ZooKeeper. It then calls deleteOneKuduTable,
 * which lists the cluster's tables first and deletes the target only if the list contains it. The
 * client is closed at the end of the call.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.util.List;

import org.apache.kudu.client.DeleteTableResponse;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.ListTablesResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public class DeleteSingleKuduTable {

    private static final Logger logger = LoggerFactory.getLogger(HdfsUtil.class);
    private KuduClient client;

    public void deleteOneKuduTable(String kuduMasterAddress, String tableName) throws Exception {
        KuduClient.KuduClientBuilder builder = new KuduClient.KuduClientBuilder(kuduMasterAddress);
        client = KerberosUtils.initKuduClientFromBuilder(builder);
        ListTablesResponse response = client.getTablesList();
        List<String> tableNameList = response.getTablesList();
        // The name must match a listed table exactly. If none matches, nothing is deleted, and the
        // warning lists every table name to make the mismatch visible.
        if (tableNameList.contains(tableName)) {
            logger.info("will delete table={}", tableName);
            DeleteTableResponse deleteResp = client.deleteTable(tableName);
            logger.info("deleted table={}, elapsedTimeMs={}", tableName, deleteResp.getElapsedMillis());
        } else {
            logger.warn("can not find target table. tableNameList=[{}], target={}",
                    Joiner.on(",").join(tableNameList), tableName);
        }
        client.close();
    }

    public static void main(String[] args) throws Exception {
        // Only the last argument is used, so earlier arguments are ignored; with no arguments this
        // throws ArrayIndexOutOfBoundsException before any connection is made.
        String tableName = args[args.length - 1];
        ZookeeperClient zookeeperClient = new ZookeeperClient();
        KerberosUtils.autoLogin();
        KuduConfigInfo configInfo = zookeeperClient.getKuduInfo();

        logger.info("will delete kudu table, name={}", tableName);

        DeleteSingleKuduTable deleteSingleKuduTable = new DeleteSingleKuduTable();
        deleteSingleKuduTable.deleteOneKuduTable(configInfo.getMasterAddress(), tableName);
        zookeeperClient.close();
    }

}
