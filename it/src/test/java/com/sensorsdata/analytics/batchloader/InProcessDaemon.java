/*
 * Builds one LoaderDaemon per test JVM from a throwaway BatchLoaderJob's init and publishes it as
 * LoaderDaemon.instance. It then starts the shared Impala client, the long-job runner and the
 * transaction functions that works and transaction replay rely on. Every call to get re-publishes
 * the cached daemon and re-initialises the metadata pool, so tests that ran and finished a full
 * daemon in between still find a working one. meta gives a QueryRunner over that pool.
 */
package com.sensorsdata.analytics.batchloader;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.main.SharedImpalaClient;
import com.sensorsdata.analytics.batchloader.daemon.threads.LongJobRunner;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionRegister;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.it.TestEnv;

import org.apache.commons.dbutils.QueryRunner;

/**
 * The parts of the daemon its plan works and transaction runner use, built in the test JVM as LoaderDaemon.init
 * builds them, on the {@link TestEnv} environment: the config from ZooKeeper (LoaderDaemon.instance), the shared
 * Impala client, the long-job runner and the registered transaction functions. No lock, HTTP service or licence
 * check: tests drive the works themselves, where the daemon's plan loops would wait behind the licence gate.
 */
public final class InProcessDaemon {
    /**
     * Null until the first get; read and written only inside the synchronized get.
     */
    private static LoaderDaemon daemon;

    private InProcessDaemon() {
    }

    public static synchronized LoaderDaemon get() throws Exception {
        if (daemon == null) {
            TestEnv.get();
            // The anonymous subclass exists so that init can load the config and clients; this
            // code never calls run.
            BatchLoaderJob config = new BatchLoaderJob() {
                @Override
                public int run(String[] args) {
                    return 0;
                }
            };
            config.init();
            LoaderDaemon d = new LoaderDaemon();
            d.globalConfigInfo = config.globalConfigInfo;
            d.batchLoaderConfigInfo = config.batchLoaderConfigInfo;
            d.kuduConfigInfo = config.kuduConfigInfo;
            d.metaClient = config.metaClient;
            d.impalaClient = config.impalaClient;
            d.hdfsClient = config.hdfsClient;
            d.kafkaConfigInfo = config.kafkaConfigInfo;
            LoaderDaemon.instance = d;
            // SharedImpalaClient, LongJobRunner and FunctionRegister are started only inside the
            // null check, so a later get does not start them a second time.
            SharedImpalaClient.init(config.getImpalaConfigInfo());
            LongJobRunner.init();
            FunctionRegister.initAll();
            daemon = d;
        }
        // A test that ran the whole daemon in this JVM (LoaderDaemon.init, finish) replaced the instance and closed the pool.
        LoaderDaemon.instance = daemon;
        // Runs on every call, not only the first, because a daemon that finished in this JVM
        // leaves the pool closed.
        MetaConnectionPool.init();
        return daemon;
    }

    /** The metadata DB, through the loader's pool. */
    public static QueryRunner meta() throws Exception {
        get();
        // A new QueryRunner on each call; the get above makes sure the pool exists first.
        return new QueryRunner(MetaConnectionPool.getDataSource());
    }
}
