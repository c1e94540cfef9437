/*
 * Builds short Impala statement lists and hands them to the given LoaderImpalaClient. Each list
 * starts with a USE of the database and then lists tables, lists partitions, reads or changes a
 * table or partition location, or adds a partition. The read helpers take the result as a list of
 * column-name-to-value maps and pick fixed column keys from it, while the write helpers only
 * execute. Names, partition specs and paths are spliced into the SQL text as given, so callers
 * must pass them as well-formed SQL fragments.
 */
package com.sensorsdata.analytics.batchloader.daemon.client;

import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlSnippet {
  private static final Logger logger = LoggerFactory.getLogger(SqlSnippet.class);

  /**
   * Collects the "name" column of every row into a Set, so duplicate names collapse to one entry.
   */
  public static Set<String> getAllTableNames(
      final LoaderImpalaClient impalaClient, final String databaseName) throws Exception {
    List<String> statements = new ArrayList<>();
    // SHOW TABLES lists the current database, so the USE must run first in the same list.
    statements.add(String.format("use %s", databaseName));
    statements.add(String.format("show tables"));
    List<Map<String, String>> res = (List) impalaClient.loaderExecuteSqlListGetLastResult(statements);

    return res.stream().map((map) -> map.get("name")).collect(Collectors.toSet());
  }

  /**
   * Turns each SHOW PARTITIONS row into a PartitionManifest built from the day, event_bucket and
   * Location columns.
   */
  public static List<PartitionManifest> getAllPartitions(
      final LoaderImpalaClient impalaClient, final String databaseName, final String tableName)
      throws Exception {
    logger.debug("get table partitions, database={}, table={}", databaseName, tableName);
    List<String> statements = new ArrayList<>();
    statements.add(String.format("USE %s;", databaseName));
    statements.add(String.format("SHOW PARTITIONS %s;", tableName));
    List<Map<String, String>> res = (List) impalaClient.loaderExecuteSqlListGetLastResult(statements);
    List<PartitionManifest> partitionList = new ArrayList<>();
    for (Map<String, String> partitionDetail : res) {
      String day = partitionDetail.get("day");
      String bucket = partitionDetail.get("event_bucket");
      String location = partitionDetail.get("Location");
      // Skips the summary row whose day is "Total", rows with an empty bucket and rows without a
      // location. Kept values must parse as integers, or NumberFormatException propagates to the
      // caller. For example, day "20190426" and bucket "3" become PartitionManifest(20190426, 3,
      // location).
      if (!day.equals("Total") && !bucket.isEmpty() && location != null) {
        Integer dayInt = Integer.parseInt(day);
        Integer bucketInt = Integer.parseInt(bucket);
        partitionList.add(new PartitionManifest(dayInt, bucketInt, location));
      } else {
        logger.info(
            "skip partition: day={}, event_bucket={}, location={}",
            partitionDetail.get("day"),
            partitionDetail.get("event_bucket"),
            partitionDetail.get("Location"));
      }
    }
    return partitionList;
  }

  /**
   * Scans the DESCRIBE FORMATTED rows for a location entry and returns only its path, or null when
   * no row matches.
   */
  public static String getTableLocation(
      final LoaderImpalaClient impalaClient, final String databaseName, final String tableName)
      throws Exception {
    logger.debug("get table location, database={}, table={}", databaseName, tableName);
    List<String> statements = new ArrayList<>();
    statements.add(String.format("USE %s;", databaseName));
    statements.add(String.format("DESCRIBE FORMATTED %s;", tableName));
    List<Map<String, String>> res = (List) impalaClient.loaderExecuteSqlListGetLastResult(statements);
    String locationUrlStr = null;
    for (Map<String, String> map : res) {
      String name = map.get("name");
      // Matches any label that begins with "Location", and the first such row wins; its value is
      // read from the "type" column.
      if (null != name && name.startsWith("Location")) {
        locationUrlStr = map.get("type");
        break;
      }
    }
    if (null != locationUrlStr) {
      // keep only the path part of the location URI
      URI locationUri = URI.create(locationUrlStr);
      return locationUri.getPath();
    } else {
      return null;
    }
  }

  /**
   * 根据指定的数据库、表名、路径并提交给impala,执行alter set location, 修改表的数据路径
   *
   * @param impalaClient 执行该命令的 impala 客户端
   * @param databaseName 数据库
   * @param tableName 表名
   * @param location 要修改的路径
   * @throws Exception 异常
   */
  public static void setTableLocation(
      final LoaderImpalaClient impalaClient,
      final String databaseName,
      final String tableName,
      final String location)
      throws Exception {
    logger.debug(
        "set table location, database={}, table={}, location={}",
        databaseName,
        tableName,
        location);
    // The USE comes first so the unqualified table name resolves inside databaseName.
    List<String> statements = new ArrayList<>();
    statements.add("USE " + databaseName);
    statements.add(String.format("ALTER TABLE %s SET LOCATION '%s'", tableName, location));
    // 执行
    impalaClient.loaderExecuteSqlList(statements);
  }

  /**
   * 根据指定的数据库、表名、分区信息、路径 并提交给impala, 执行alter set location, 修改指定的数据路径
   *
   * @param impalaClient 执行该命令的 impala 客户端
   * @param databaseName 数据库
   * @param tableName 表名
   * @param partitionStatement 分区信息
   * @param location 要修改的路径
   * @throws Exception 异常
   */
  public static void setTablePartitionLocation(
      final LoaderImpalaClient impalaClient,
      final String databaseName,
      final String tableName,
      final String partitionStatement,
      final String location)
      throws Exception {
    logger.debug(
        "set table location, database={}, table={}, partition={}, location={}",
        databaseName,
        tableName,
        partitionStatement,
        location);
    List<String> statements = new ArrayList<>();
    statements.add("USE " + databaseName);
    // partitionStatement goes inside PARTITION(...) verbatim. For example,
    // "day=20190426,event_bucket='2_1'" with location "/p" gives ALTER TABLE t PARTITION
    // (day=20190426,event_bucket='2_1') SET LOCATION '/p'.
    statements.add(
        String.format(
            "ALTER TABLE %s PARTITION (%s) SET LOCATION '%s'",
            tableName, partitionStatement, location));
    impalaClient.loaderExecuteSqlList(statements);
  }

  /**
   * 根据指定的数据库、表名、分区信息、路径 并提交给impala, 执行alter table ... add if not exists...
   *
   * @param impalaClient 执行该命令的 impala 客户端
   * @param databaseName 数据库
   * @param tableName 表名
   * @param partitionStatement 分区信息
   * @param location 分区路径
   * @throws Exception 异常
   */
  public static void addPartitionWithLocation(
      final LoaderImpalaClient impalaClient,
      final String databaseName,
      final String tableName,
      final String partitionStatement,
      final String location)
      throws Exception {
    logger.info(
        "try to addPartitionWithLocation database={}, table={}, statement={}, location={}",
        databaseName,
        tableName,
        partitionStatement,
        location);

    List<String> statements = new ArrayList<>();
    statements.add("USE " + databaseName);
    // alter table {tName} add if not exists partition(day=20190426,event_bucket='2_1')
    // location '{hdfsPath}'
    statements.add(
        String.format(
            "ALTER TABLE %s ADD IF NOT EXISTS PARTITION(%s) LOCATION '%s'",
            tableName, partitionStatement, location));
    // Because of IF NOT EXISTS, calling this for a partition that already exists leaves that
    // partition and its current location unchanged.
    impalaClient.loaderExecuteSqlList(statements);
  }
}
