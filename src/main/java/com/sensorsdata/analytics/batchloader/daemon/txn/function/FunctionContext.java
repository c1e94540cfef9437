/*
 * Bundles the HDFS client, the Impala client and the Kudu configuration that functions receive in
 * their calls; all three are set once in the constructor and have no setters. newInstance builds
 * one from a new HDFSClient, the client from SharedImpalaClient and, when LoaderDaemon.instance is
 * set, its Kudu configuration.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.function;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;

import java.io.IOException;

/************************************************
 * desc: 函数共用的上下文,当做一个传递参数的容器
 ************************************************/
public class FunctionContext {
    private LoaderImpalaClient impala;
    private HDFSClient hdfsClient;
    private KuduConfigInfo kuduConfigInfo;

    public FunctionContext(HDFSClient hdfsClient, LoaderImpalaClient impala, KuduConfigInfo kuduConfigInfo) {
        this.hdfsClient = hdfsClient;
        this.impala = impala;
        this.kuduConfigInfo = kuduConfigInfo;
    }

    public HDFSClient getHdfsClient() {
        return hdfsClient;
    }

    public LoaderImpalaClient getImpala() {
        return impala;
    }

    public KuduConfigInfo getKuduConfigInfo() {
        return kuduConfigInfo;
    }

    public static FunctionContext newInstance() throws IOException {
        // Stays null when LoaderDaemon.instance is null, so getKuduConfigInfo can return null and
        // callers must handle that.
        KuduConfigInfo kuduConfigInfo =  null;
        if (null != LoaderDaemon.instance) {
            kuduConfigInfo = LoaderDaemon.instance.getKuduConfigInfo();
        }
        return new FunctionContext(new HDFSClient(), SharedImpalaClient.getLoaderHiveClient(), kuduConfigInfo);
    }
}
