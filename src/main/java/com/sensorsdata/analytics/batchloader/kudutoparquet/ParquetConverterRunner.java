/*
 * Command-line entry point that runs this job through ToolRunner and exits with its return code.
 * run initializes the base job, then builds KuduToParquet from the metadata client, Kudu config,
 * job conf, batch-loader config and the HDFS and Impala clients, and runs it with the same
 * arguments.
 */
package com.sensorsdata.analytics.batchloader.kudutoparquet;

import com.sensorsdata.analytics.batchloader.BatchLoaderJob;

import lombok.extern.slf4j.Slf4j;
import org.apache.hadoop.util.ToolRunner;

@Slf4j
public class ParquetConverterRunner extends BatchLoaderJob {
  public static void main(String[] args) throws Exception {
    System.exit(
        ToolRunner.run(new ParquetConverterRunner(), args)
    );
  }

  @Override
  public int run(String[] args) throws Exception {
    try {
      init();

      // 消费 kudu 数据写入到 HDFS
      KuduToParquet kuduToParquet =
          new KuduToParquet(
              getMetaClient(),
              getKuduConfigInfo(),
              getJobConf(),
              getBatchLoaderConfigInfo(),
              hdfsClient,
              impalaClient
          );
      kuduToParquet.run(args);
      // Success returns 0. Any exception from init or the run is logged, finish is called only on
      // this path, and -2 is returned.
      return 0;
    } catch (Exception e) {
      log.error("parquet convert init/run fail", e);
      finish();
      return -2;
    }
  }
}
