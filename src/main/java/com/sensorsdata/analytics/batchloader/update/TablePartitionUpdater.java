/*
 * Standalone job that recounts rows per (day, event_bucket) partition in Impala and stores the
 * counts in the meta store. run reads Impala connection details from ZooKeeper, builds the Impala
 * client and a MetaClient, then calls updatePartitionRowCounts, which depends on the impala field
 * having been set first. That method walks every distinct table id found in table_partition, skips
 * ids without table meta or whose type is not 0, runs a grouped COUNT in the table's database, and
 * writes the per-partition counts with status OPENING.
 */
package com.sensorsdata.analytics.batchloader.update;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.common.client.MetaClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.config.PartitionStatus;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.db.dao.TableDao;
import com.sensorsdata.analytics.common.db.dao.TablePartitionDao;
import com.sensorsdata.analytics.common.utils.PartitionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TablePartitionUpdater {
  private static final Logger logger = LoggerFactory.getLogger(TablePartitionUpdater.class);
  private ZookeeperClient zookeeperClient;
  private LoaderImpalaClient impala;
  private MetaClient metaClient;

  public static void main(String[] args) throws Exception {
    TablePartitionUpdater updater = new TablePartitionUpdater();
    updater.run();
  }

  public void run() throws Exception {
    zookeeperClient = new ZookeeperClient();
    zookeeperClient.getImpalaInfo();
    HiveConfigInfo impalaInfo = zookeeperClient.getImpalaInfoAsHiveConfig();
    impala = new LoaderImpalaClient(impalaInfo.getHiveUrlList(), impalaInfo.getHiveUser(), impalaInfo.getHivePassword());

    metaClient = new MetaClient();
    updatePartitionRowCounts();
    metaClient.close();
  }

  private void updatePartitionRowCounts() throws Exception {
    TablePartitionDao tablePartitionDao = new TablePartitionDao();
    List<Integer> tableIds = tablePartitionDao.getDistinctTableId();
    // With no table ids there is nothing to count; the debug message is emitted only when the
    // daemon's verbose flag is on.
    if (tableIds.isEmpty()) {
      if (LoaderDaemon.verboseLogOn) {
        logger.debug("no table id found in table_partition");
      }
      return;
    }

    TableDao tableDao = new TableDao();
    MetaClient metaClient = new MetaClient();
    for (Integer tableId : tableIds) {
      TableBean tableBean = tableDao.getById(tableId);
      if (null == tableBean) {
        logger.warn("no table meta for tableId={}", tableId);
        continue;
      }
      // Only tables of type 0 are recounted; every other type is logged and skipped.
      if (tableBean.getType() != 0) {
        logger.debug("ingore table: {}", tableBean.toString());
        continue;
      }

      // select partition row count from impala
      List<String> sqlList = new ArrayList<>();
      // USE and SELECT go as one list so the SELECT runs in the table's own database; only the
      // rows of the last statement are returned.
      sqlList.add("USE " + tableBean.getDb());
      sqlList.add("SELECT COUNT(*) AS c, day AS d, event_bucket AS eb FROM " + tableBean.getTableName() + " GROUP BY day, event_bucket");
      List<Map<String, Object>> dbRows = impala.loaderExecuteSqlListGetLastResult(sqlList, false);

      // prepare partition meta information
      Map<String, Long> inRows = new HashMap<>();
      for (Map<String, Object> dbRow : dbRows) {
        // The lookups depend on the aliases c, d and eb in the query above; COUNT(*) is read as
        // Long and day and event_bucket as Integer, so a column type the driver maps differently
        // throws ClassCastException.
        long c = (Long) dbRow.get("c");
        String partition = PartitionUtil.getStatementByPartition(((Integer) dbRow.get("d")), ((Integer) dbRow.get("eb")));
        // GROUP BY yields one row per (day, event_bucket) pair, so each partition key is put once.
        inRows.put(partition, c);
      }

      // update meta
      metaClient.setPartitionsRowCount(tableBean.getId(), 0, inRows, PartitionStatus.OPENING);
    }
  }
}
