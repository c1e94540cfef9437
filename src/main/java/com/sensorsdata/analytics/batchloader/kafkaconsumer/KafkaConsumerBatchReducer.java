/*
 * Reduce side of the batch load. It reuses ParquetConverterReducer and adds only three things:
 * metadata access, the project a key belongs to, and where output goes. Setup registers metadata
 * and Impala clients; output paths are built from project, day and partition index; outside local
 * runs, cleanup destroys the metadata connection pool.
 */
package com.sensorsdata.analytics.batchloader.kafkaconsumer;

import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.parquetconvert.ParquetConverterKey;
import com.sensorsdata.analytics.batchloader.parquetconvert.ParquetConverterReducer;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class KafkaConsumerBatchReducer extends ParquetConverterReducer
{
    @Override
    protected void setup(Context context) throws IOException, InterruptedException
    {
        super.setup(context);

        ZookeeperClient client = null;
        // A new Configuration, not the job's, serves only to hand the clients to
        // MetaFacadeManager, which reads them back in initFromConf.
        Configuration conf = new Configuration();
        try {
            client = new ZookeeperClient();
            // Kerberos login happens before the Impala client is built from the connection info
            // read through ZooKeeper.
            KerberosUtils.autoLogin();
            HiveConfigInfo impalaInfo = client.getImpalaInfoAsHiveConfig();
            BatchLoaderMetaClient metaClient = new BatchLoaderMetaClient();
            LoaderImpalaClient impalaClient = new LoaderImpalaClient(impalaInfo.getHiveUrlList(), impalaInfo.getHiveUser(),
                    impalaInfo.getHivePassword());
            MetaFacadeManager.getInstance().storeInConf(conf, metaClient, impalaClient);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            // The ZooKeeper client is needed only to read connection info, so it is closed whether
            // setup succeeds or fails.
            if (client != null) {
                client.close();
            }
        }
        MetaFacadeManager.getInstance().initFromConf(conf);
    }

    @Override
    protected void refreshProjectId(ParquetConverterKey key)
    {
        this.projectId = key.getProjectId();
    }

    @Override
    protected String getOutputPath(int dayId, int partitionId)
    {
        // Example: project 3, day 100 and partition 1 give "data/3/event/100/1/".
        return String.format("data/%d/event/%d/%d/", projectId, dayId, partitionId);
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException
    {
        try {
            super.cleanup(context);
        }
        finally {
            // Runs even if the parent cleanup throws; the pool is kept only when both settings are
            // "local".
            Configuration configuration = context.getConfiguration();
            boolean isLocal = "local".equals(configuration.get("mapreduce.jobtracker.address")) &&
                "local".equals(configuration.get("mapreduce.framework.name"));
            if (!isLocal) {
                MetaConnectionPool.destroy();
            }
        }
    }
}
