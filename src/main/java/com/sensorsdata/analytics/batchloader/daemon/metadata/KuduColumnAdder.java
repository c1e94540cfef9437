/*
 * Adds nullable columns to a set of Kudu tables in one batch, skipping any column a table already
 * has. The call order matters: init creates the client, setTargetTableBeans or setTargetTableNames
 * open tables through it, addNewColumn queues name and type pairs, genAddColAlterTableOptions
 * builds one AlterTableOptions per table name, and fireAlterTableOperation sends them and reports
 * whether every alter is done. The subclass that drops columns shares the table list, the options
 * map and the client, and reuses the sending and closing steps.
 */
package com.sensorsdata.analytics.batchloader.daemon.metadata;

import com.sensorsdata.analytics.common.db.bean.PhysicalTableBean;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Type;
import org.apache.kudu.client.AlterTableOptions;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.SessionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

/**
 * 该工具类用来往项目对应的事件表和用户表中添加列。
 *
 * 该工具类拆分成以下几步：
 * 1. 当给用户设置新的宽表列名和类型时，应该检查该列名是否已经存在在对应的表中，如果不存在则添加
 * 2. 调用添加函数，将所有新增列均添加到对应的事件表和用户表即 kudu 表中
 *
 */
public class KuduColumnAdder {

  private static final Logger logger = LoggerFactory.getLogger(KuduColumnAdder.class);
  /**
   * Created by init and set to null again by close.
   */
  protected KuduClient client;
  protected KuduSession session;
  private List<ImmutablePair<String, Type>> newColumnPairs = new ArrayList<>();
  /**
   * Package-visible so the column-dropping subclass can build its own options over the same opened
   * tables.
   */
  List<KuduTable> kuduTables = new ArrayList<>();
  /**
   * Keyed by table name, so a table opened twice ends up with one entry, holding the options that
   * were built last.
   */
  HashMap<String, AlterTableOptions> alterTableOptions = new HashMap<>();

  protected boolean closed = false;

  public KuduColumnAdder() {
  }

  /**
   * Requires init first, because each table is opened through the client.
   */
  public void setTargetTableBeans(List<PhysicalTableBean> pbeans) throws Exception {
    for (PhysicalTableBean bean : pbeans) {
      kuduTables.add(client.openTable(bean.getKuduTableName()));
    }
  }

  public void setTargetTableNames(List<String> kuduTableNames) throws Exception {
    for (String name : kuduTableNames) {
      kuduTables.add(client.openTable(name));
    }
  }

  /**
   * The closed flag makes repeated calls do nothing; the client is closed in finally, so it is
   * released even when closing the session throws.
   */
  public void close() throws Exception {
    if (closed) {
      return;
    }
    try {
      if (session != null && !session.isClosed()) {
        session.close();
        session = null;
      }
    } finally {
      closed = true;
      if (client != null) {
        client.close();
        client = null;
      }
    }
  }

  public void init(String kuduMaster) throws Exception {
    client = KerberosUtils.initKuduClientFromBuilder(
        new KuduClient.KuduClientBuilder(kuduMaster));
    session = client.newSession();
    // AUTO_FLUSH_SYNC makes each applied operation flush before apply returns.
    session.setFlushMode(SessionConfiguration.FlushMode.AUTO_FLUSH_SYNC);
    // Clearing the flag lets an instance that was closed be used again after a fresh init.
    closed = false;
  }

  public void addNewColumn(String colName, Type type) {
    newColumnPairs.add(new ImmutablePair<>(colName, type));
  }

  public void genAddColAlterTableOptions() {
    for (KuduTable table : kuduTables) {
      // Existing names are read once per table, so each queued column is checked against that
      // table's own schema; if t1 already has column a and t2 does not, queuing a adds it to t2
      // only.
      Set<String> columnNameSet = table.getSchema().getColumns().stream()
          .map(ColumnSchema::getName).collect(Collectors.toSet());
      AlterTableOptions atblops = new AlterTableOptions();
      for (ImmutablePair<String, Type> pair : newColumnPairs) {
        if (!columnNameSet.contains(pair.getLeft())) {
          // Columns are added as nullable, so rows already stored need no default value and read
          // as null.
          atblops.addNullableColumn(pair.getLeft(), pair.getRight());
        } else {
          ColumnSchema existCol = table.getSchema().getColumn(pair.getLeft());
          if (null != existCol) {
            logger.warn("column name already exists, tableName={}, exist=[{},{}], target=[{}, {}]",
                table.getName(), existCol.getName(), existCol.getType(), pair.getLeft(),
                pair.getRight());
          } else {
            logger
                .warn("column name already exists, tableName={}, exist=[{}], target=[{}, {}]",
                    table.getName(),
                    null, pair.getLeft(), pair.getRight());
          }
        }
      }
      // An entry is stored even when every queued column already existed, so
      // fireAlterTableOperation still sends an alter for that table.
      alterTableOptions.put(table.getName(), atblops);
    }
  }

  public String getOperationDescription() {
    String log1 = "affectedTables=[" + Joiner.on(",")
        .join(kuduTables.stream().map(KuduTable::getName).collect(Collectors.toList())) + "]";
    String log2 = "newColumnPairs=[" + Joiner.on(",")
        .join(newColumnPairs.stream().map(Pair::toString).collect(Collectors.toList())) + "]";
    // The two parts are joined by a newline, the tables first and the queued pairs second.
    return log1 + '\n' + log2;
  }

  public boolean fireAlterTableOperation() throws Exception {
    List<String> affectedTables = new ArrayList<>();
    // Every alter command is sent before any is checked; an exception from one table ends the
    // loop, and the tables after it get no command.
    for (Map.Entry<String, AlterTableOptions> e : alterTableOptions.entrySet()) {
      client.alterTable(e.getKey(), e.getValue());
      affectedTables.add(e.getKey());
      logger.debug("send alter table cmd for tableName={} done", e.getKey());
    }

    // Starts true, so an empty options map reports success; a single table that isAlterTableDone
    // reports as not done makes the whole result false.
    boolean success = true;
    for (String k : affectedTables) {
      boolean alterTableDone = client.isAlterTableDone(k);
      logger.debug("finish wait alter table cmd for tableName={}, success={}", k, alterTableDone);
      success &= alterTableDone;
    }
    return success;
  }
}
