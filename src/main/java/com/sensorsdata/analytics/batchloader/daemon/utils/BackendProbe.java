/*
 * Checks that Impala answers and, when Kafka consumption is enabled, that Kudu accepts a write.
 * doProbe runs both checks as one unit through WithRetry, so a Kudu failure also repeats the
 * Impala query. probeImpala runs "SELECT 1". probeKudu lists the tables, creates a one-column test
 * table if it is missing, and inserts one row.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.scopecall.WithRetry;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.OperationResponse;
import org.apache.kudu.client.SessionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

/**
 * 检查 impala、kudu 服务的连通性，失败时重试：
 * 1. 总是执行一条测试 SQL，检查 impala 的可用性
 * 2. kafka 消费开启时，还会连接到 kudu，必要时建测试表，并插入 1 条测试数据
 */
public class BackendProbe {
    private static final Logger log = LoggerFactory.getLogger(BackendProbe.class);
    public static final String SA_KUDU_HELTH_TEST_TABLE = "sa_kudu_helth_test_table";
    public static final String TEST_TABLE_COL_NAME = "a";

    public static void doProbe(BatchLoaderConfigInfo batchLoaderConfigInfo, HiveConfigInfo hiveConfigInfo, KuduConfigInfo kuduConfigInfo) throws Exception {
        // Three attempts, ten seconds apart, as passed to WithRetry.
        WithRetry.call(3, 10000L, "impala/kudu service check", () -> {
            probeImpala(batchLoaderConfigInfo, hiveConfigInfo);
            if (batchLoaderConfigInfo.getEnableKafkaConsumer()) {
                probeKudu(batchLoaderConfigInfo, kuduConfigInfo);
            }
        });
    }

    private static void probeKudu(BatchLoaderConfigInfo batchLoaderConfigInfo, KuduConfigInfo kuduConfigInfo) throws Exception {
        KuduClient.KuduClientBuilder builder = new KuduClient.KuduClientBuilder(kuduConfigInfo.getMasterAddress());
        KuduClient client = KerberosUtils.initKuduClientFromBuilder(builder);

        List<String> tablesList = client.getTablesList().getTablesList();
        log.info("all kudu tables = [{}]", Joiner.on(",").join(tablesList));
        // The table is created only on the first probe and reused afterwards. Its single column
        // "a" is a non-null string key and is also the range-partition column.
        if (!tablesList.contains(SA_KUDU_HELTH_TEST_TABLE)) {
            List<ColumnSchema> columns = new ArrayList<>();
            columns.add(new ColumnSchema.ColumnSchemaBuilder(TEST_TABLE_COL_NAME, Type.STRING).key(true).nullable(false).build());
            CreateTableOptions options = new CreateTableOptions();
            options.setRangePartitionColumns(Arrays.asList(TEST_TABLE_COL_NAME));
            KuduTable op = client.createTable(SA_KUDU_HELTH_TEST_TABLE, new Schema(columns), options);
            // Waiting on the returned table object acts as a timed pause of up to ten seconds
            // before the table is opened below.
            synchronized (op) {
                op.wait(10000);
            }
        }
        KuduTable table = client.openTable(SA_KUDU_HELTH_TEST_TABLE);
        Insert insert = table.newInsert();
        // The key is the current time in milliseconds, so each probe inserts a new row. Two probes
        // within the same millisecond would use the same key.
        insert.getRow().addString(TEST_TABLE_COL_NAME, String.format("%d", System.currentTimeMillis()));
        KuduSession session = client.newSession();
        // AUTO_FLUSH_SYNC sends each apply right away and returns its response. A row error is
        // only logged, not thrown, so a failed insert does not fail the probe.
        session.setFlushMode(SessionConfiguration.FlushMode.AUTO_FLUSH_SYNC);
        OperationResponse response = session.apply(insert);
        if (response.hasRowError()) {
            log.error("test kudu insert fail, error: {}", response.getRowError().toString());
        }
        // Flushes anything still buffered and logs its row errors in the same way.
        if (session.hasPendingOperations()) {
            List<OperationResponse> flushR = session.flush();
            for (OperationResponse res : flushR) {
                if (res.hasRowError()) {
                    log.error("test kudu insert maybe failed, error={}", res.getRowError().toString());
                }
            }
        }
        session.close();
        client.shutdown();
    }

    private static void probeImpala(BatchLoaderConfigInfo batchLoaderConfigInfo, HiveConfigInfo hiveConfigInfo) throws Exception {
        // Impala is reached through the Hive URL list and credentials.
        LoaderImpalaClient lc = new LoaderImpalaClient(hiveConfigInfo.getHiveUrlList(), hiveConfigInfo.getHiveUser(), hiveConfigInfo.getHivePassword());
        ArrayList<String> testCommands = new ArrayList<>();
        testCommands.add("SELECT 1");
        lc.loaderExecuteSqlList(testCommands);
    }
}
