/*
 * Command-line tool that drops every table in the Kudu cluster whose master address ZooKeeper
 * reports. main logs in through Kerberos, reads the Kudu settings, and calls
 * deleteAllKuduStorageTables. That method builds a Kerberos-aware client, lists all tables,
 * deletes them one at a time in list order, and then closes the client.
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

public class DeleteAllKuduTablesUtil {

    private static final Logger logger = LoggerFactory.getLogger(DeleteAllKuduTablesUtil.class);

    /**
     * Set on each call of deleteAllKuduStorageTables, which also closes it at the end.
     */
    private KuduClient client;

    public void deleteAllKuduStorageTables(String kuduMasterAddress) throws Exception {
        KuduClient.KuduClientBuilder builder = new KuduClient.KuduClientBuilder(kuduMasterAddress);
        client = KerberosUtils.initKuduClientFromBuilder(builder);
        ListTablesResponse response = client.getTablesList();
        List<String> tableNameList = response.getTablesList();

        logger.info("all kudu tables = [{}]", Joiner.on(",").join(tableNameList));
        // Deletion is sequential with no per-table handling, so an exception from deleteTable ends
        // the loop, leaves the remaining tables in place, and propagates before client.close() is
        // reached.
        for (String name : tableNameList) {
            logger.debug("delete table, name={}", name);
            DeleteTableResponse deleteResp = client.deleteTable(name);
            logger.debug("deleted table, name={}, elapsedTimeMs={}", name, deleteResp.getElapsedMillis());
        }
        client.close();
    }

    /**
     * The arguments are not read; the cluster address comes only from ZooKeeper.
     */
    public static void main(String[] args) throws Exception {
        ZookeeperClient zookeeperClient = new ZookeeperClient();
        KerberosUtils.autoLogin();
        KuduConfigInfo configInfo = zookeeperClient.getKuduInfo();
        DeleteAllKuduTablesUtil deleteAllKuduTablesUtil = new DeleteAllKuduTablesUtil();
        deleteAllKuduTablesUtil.deleteAllKuduStorageTables(configInfo.getMasterAddress());
        zookeeperClient.close();
    }
}
