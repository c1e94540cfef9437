/*
 * Holds one process-wide Impala client that init builds from the Hive URL list, user and password,
 * and that getLoaderHiveClient hands out; before init it returns null.
 */
package com.sensorsdata.analytics.batchloader.daemon.main;

import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;

import java.sql.SQLException;

public class SharedImpalaClient {
    private static LoaderImpalaClient client;

    public static void init(HiveConfigInfo configInfo) throws SQLException, ClassNotFoundException {
        client = new LoaderImpalaClient(configInfo.getHiveUrlList(), configInfo.getHiveUser(), configInfo.getHivePassword());
    }

    public static synchronized  LoaderImpalaClient getLoaderHiveClient() {
        return client;
    }
}
