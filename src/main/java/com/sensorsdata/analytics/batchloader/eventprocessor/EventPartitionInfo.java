/*
 * Reads the partition listing of an event table through Impala SHOW PARTITIONS and keeps its (day,
 * event_bucket) pairs. getPartitionInfo builds an instance whose set answers isPartitionExists,
 * and getPartitionLocationMap maps each pair to the path part of its storage location. Both parse
 * rows the same way: rows missing either key are logged, the summary row with "total" in either
 * column is ignored, and non-numeric values are skipped. Only digit-only day and bucket values
 * therefore become entries.
 */
package com.sensorsdata.analytics.batchloader.eventprocessor;

import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.metadata.PartitionManifest;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventPartitionInfo extends PartitionInfo {
    private static final Logger logger = LoggerFactory.getLogger(EventPartitionInfo.class);

    private String db;
    private String tableName;
    /**
     * A TreeSet, so contains in isPartitionExists matches by PartitionManifest's compareTo rather
     * than equals.
     */
    private TreeSet<PartitionManifest> existingPartitions;


    public EventPartitionInfo(String db, String tableName) {
        this.db = db;
        this.tableName = tableName;
        existingPartitions = new TreeSet<>();
    }

    @Override
    public void initFromImpalaQueryResult(List<Map<String, Object>> queryResult) {
        for (Map<String, Object> singlePartInfo : queryResult) {
            // Cast to String; a non-string value under these keys throws ClassCastException.
            String partitionDay = (String)singlePartInfo.get("day");
            String partitionBucket = (String)singlePartInfo.get("event_bucket");
            if (null == partitionDay || null == partitionBucket) {
                logger.warn("partition entry has bad field value, day={}, event_bucket={}", partitionDay, partitionBucket);
            } else if (StringUtils.lowerCase(partitionDay).equals("total") || StringUtils.lowerCase(partitionBucket).equals("total")) {
                logger.debug("ignore total fields. day={}, event_bucket={}", partitionDay, partitionBucket);
            } else if (!StringUtils.isNumeric(partitionDay) || !StringUtils.isNumeric(partitionBucket)) {
                logger.warn("partition entry has bad field value, day={}, event_bucket={}", partitionDay, partitionBucket);
            } else {
                // Built without a row-count delta, e.g. day "17000" and bucket "3" give
                // PartitionManifest(17000, 3).
                existingPartitions.add(new PartitionManifest(Integer.valueOf(partitionDay), Integer.valueOf(partitionBucket)));
            }
        }
    }

    /**
     * A manifest whose day and bucket do not appear in the listing returns false.
     */
    public boolean isPartitionExists(PartitionManifest manifest) {
        return existingPartitions.contains(manifest);
    }

    public static EventPartitionInfo getPartitionInfo(LoaderImpalaClient impalaClient, String db,
                                                      String tableName) throws Exception {
        List<String> sqlList = new ArrayList<>();
        // Only the last statement's rows come back, so the use statement just selects the database
        // for show partitions.
        sqlList.add(String.format("use %s", db));
        sqlList.add(String.format("show partitions %s", tableName));
        List<Map<String, Object>> queryResult = impalaClient.loaderExecuteSqlListGetLastResult(sqlList);
        EventPartitionInfo info = new EventPartitionInfo(db, tableName);
        info.initFromImpalaQueryResult(queryResult);
        return info;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDb() {
        return db;
    }

    public static HashMap<ImmutablePair<Integer, Integer>, String>
    getPartitionLocationMap(LoaderImpalaClient impalaClient, String db, String tableName) throws Exception {
        List<String> sqlList = new ArrayList<>();
        sqlList.add(String.format("USE %s", db));
        sqlList.add(String.format("SHOW PARTITIONS %s", tableName));
        List<Map<String, Object>> queryResult = impalaClient.loaderExecuteSqlListGetLastResult(sqlList);
        HashMap<ImmutablePair<Integer, Integer>, String> partitionLocationMap = new HashMap<>();

        for (Map<String, Object> singlePartInfo : queryResult) {
            String partitionDay = (String)singlePartInfo.get("day");
            String partitionBucket = (String)singlePartInfo.get("event_bucket");
            // Read as a full URI string from the Location column.
            String partitionFullLocation = (String)singlePartInfo.get("Location");
            if (null == partitionDay || null == partitionBucket) {
                logger.warn("partition entry has bad field value, day={}, event_bucket={}", partitionDay, partitionBucket);
            } else if (StringUtils.lowerCase(partitionDay).equals("total") || StringUtils.lowerCase(partitionBucket).equals("total")) {
                logger.debug("ignore total fields. day={}, event_bucket={}", partitionDay, partitionBucket);
            } else if (!StringUtils.isNumeric(partitionDay) || !StringUtils.isNumeric(partitionBucket)) {
                logger.warn("partition entry has bad field value, day={}, event_bucket={}", partitionDay, partitionBucket);
            } else {
                String partitionUriPath = URI.create(partitionFullLocation).getPath();
                // A later row with the same day and bucket overwrites the earlier location.
                partitionLocationMap.put(new ImmutablePair<>(Integer.valueOf(partitionDay), Integer.valueOf(partitionBucket)), partitionUriPath);
            }
        }
        return partitionLocationMap;
    }

}
