/*
 * Drops named columns from the Kudu tables the parent class opens, using the parent's client,
 * table list, options map, fireAlterTableOperation and close. Names are queued first, then
 * genDelColAlterTableOperations builds one drop set per table before the parent sends the alters.
 */
package com.sensorsdata.analytics.batchloader.daemon.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.client.AlterTableOptions;
import org.apache.kudu.client.KuduTable;

import shaded.com.google.common.base.Joiner;

public class KuduColumnDeleter extends KuduColumnAdder {

  private List<String> columnsToDelete = new ArrayList<>();

  public KuduColumnDeleter() {
  }

  public void addToDeleteColumnName(String name) {
    columnsToDelete.add(name);
  }

  public void genDelColAlterTableOperations() {
    for (KuduTable table : kuduTables) {
      Set<String> columnNameSet = table.getSchema().getColumns().stream()
          .map(ColumnSchema::getName).collect(Collectors.toSet());
      AlterTableOptions atblops = new AlterTableOptions();
      // Only names present in this table's schema are dropped, and absent names are skipped
      // without a log, so one list can be applied to tables with different columns.
      columnsToDelete.stream().filter(columnNameSet::contains).forEach(atblops::dropColumn);
      alterTableOptions.put(table.getName(), atblops);
    }
  }

  @Override
  public String getOperationDescription() {
    String log1 = "affectedTables=[" + Joiner.on(",")
        .join(kuduTables.stream().map(KuduTable::getName).collect(Collectors.toList())) + "]";
    String log2 = "toDelCols=[" + Joiner.on(",")
        .join(columnsToDelete) + "]";
    return log1 + '\n' + log2;
  }
}
