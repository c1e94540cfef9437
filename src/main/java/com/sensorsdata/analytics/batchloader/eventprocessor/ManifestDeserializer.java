/*
 * Reads fields out of manifest JSON files on HDFS. Each public deserialize method reads and parses
 * the whole file again through readManifestNode, looks for one top-level key and converts that
 * subtree with the shared object mapper. When the file is empty or the key is absent, it logs a
 * warning and returns null. parseRecordDetail accepts two layouts of record_detail, and
 * getManifestPath works out where the manifest lives for each output type.
 */
package com.sensorsdata.analytics.batchloader.eventprocessor;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.db.bean.DataSourceCountBean;
import com.sensorsdata.analytics.common.metadata.SimplePair;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.JsonParseException;
import shaded.com.fasterxml.jackson.core.type.TypeReference;
import shaded.com.fasterxml.jackson.databind.JsonMappingException;
import shaded.com.fasterxml.jackson.databind.JsonNode;

/**
 * 反序列化manifest文件
 */
public class ManifestDeserializer {
    private static final Logger logger = LoggerFactory.getLogger(ManifestDeserializer.class);
    private final static String RECORD_COUNT_MAP = "record_count_map";
    private final static String RECORD_DETAIL = "record_detail";
    private final static String TABLE_PARTITION_INFO = "table_partition_info";
    /**
     * Returns null for empty or null content, so callers treat it like a missing key; malformed
     * JSON throws IOException from the mapper.
     */
    private static JsonNode readManifestNode(String manifestPath, HDFSClient client) throws IOException{
        String manifestContent =  client.readWholeFile(manifestPath);
        if (manifestContent == null || manifestContent.isEmpty()) {
            return null;
        }
        JsonNode manifestNode = Constants.DEFAULT_OBJECT_MAPPER.readTree(manifestContent);
        return manifestNode;
    }

    public static Map<Integer,DataSourceCountBean.CountEntry> deserializeRecordCount(String manifestPath, HDFSClient client) throws IOException {
        JsonNode manifestNode = readManifestNode(manifestPath, client);
        if (manifestNode != null && manifestNode.has(RECORD_COUNT_MAP)) {
            JsonNode recordCountMapNode = manifestNode.get(RECORD_COUNT_MAP);
            // The subtree is turned back into text and read with a TypeReference, which gives
            // Integer keys and CountEntry values.
            return Constants.DEFAULT_OBJECT_MAPPER.readValue(recordCountMapNode.toString(),
                    new TypeReference<Map<Integer, DataSourceCountBean.CountEntry>>(){});
        }
        // Also reached when the file is empty, not only when the key is missing.
        logger.warn("{}don't exist in manifest", RECORD_COUNT_MAP);
        return null;
    }

    public static SimplePair<Long,Map<Integer, List<DataSourceCountBean.CountEntry>>> deserializeRecordDetail(String manifestPath, HDFSClient client) throws IOException {
        JsonNode manifestNode = readManifestNode(manifestPath, client);
        if (manifestNode != null && manifestNode.has(RECORD_DETAIL)) {
            JsonNode recordDetailNode = manifestNode.get(RECORD_DETAIL);
            return parseRecordDetail(recordDetailNode.toString());
        }
        logger.warn("{}don't exist in manifest", RECORD_DETAIL);
        return null;
    }


    // 解析manifest文件中的"record_detail", 兼容旧版manifest的格式
    private static SimplePair<Long,Map<Integer, List<DataSourceCountBean.CountEntry>>> parseRecordDetail(String recordDetailStr)
            throws IOException {
        SimplePair<Long,Map<Integer, List<DataSourceCountBean.CountEntry>>> recordDetailV1_11 = null;
        try {
            // Tries the current layout first: a Long paired with a map from bucket to a list of
            // count entries.
            recordDetailV1_11 = Constants.DEFAULT_OBJECT_MAPPER.readValue(recordDetailStr,
                    new TypeReference<SimplePair<Long,Map<Integer, List<DataSourceCountBean.CountEntry>>>>(){});
        } catch (JsonParseException | JsonMappingException e) {
            // Parse or mapping errors fall back to the older layout; other IOExceptions propagate.
            logger.warn("Found record_detail which earlier v1.11. Try to parse it with v1.10");
            try{
                // In the older layout, each bucket maps names to lists of count entries.
                SimplePair<Long,Map<Integer, Map<String, List<DataSourceCountBean.CountEntry>>>> recordDetailV1_10 =
                        Constants.DEFAULT_OBJECT_MAPPER.readValue(recordDetailStr,
                                new TypeReference<SimplePair<Long,Map<Integer, Map<String, List<DataSourceCountBean.CountEntry>>>>>(){});
                Map<Integer, List<DataSourceCountBean.CountEntry>> eventBucketDetailMap = new HashMap<>();
                recordDetailV1_10.getRight().entrySet().forEach(eventBucket -> {
                    // Only the "src" list of each bucket is kept, e.g. a bucket holding "src" and
                    // another name keeps just the "src" list; a bucket without "src" maps to null.
                    List<DataSourceCountBean.CountEntry> countEntryList = eventBucketDetailMap.put(eventBucket.getKey(), eventBucket.getValue().get("src"));
                });
                // The Long from the older pair is carried over unchanged.
                recordDetailV1_11 = new SimplePair<>(recordDetailV1_10.getLeft(),eventBucketDetailMap);
            }catch (JsonParseException | JsonMappingException ex){
                logger.error("Failed to load record_detail of v1.10 from manifest file, then skip saving record_detail, record_detail: {}", recordDetailStr);
                // When both layouts fail, the second error is rethrown to the caller.
                throw ex;
            }
        }
        return recordDetailV1_11;
    }

    public static List<Map<String,Long>> deserializeTablePartition(String manifestPath, HDFSClient client) throws IOException {
        JsonNode manifestNode = readManifestNode(manifestPath, client);
        if (manifestNode != null && manifestNode.has(TABLE_PARTITION_INFO)) {
            JsonNode tablePartitionInfoNode = manifestNode.get(TABLE_PARTITION_INFO);
            return Constants.DEFAULT_OBJECT_MAPPER.readValue(tablePartitionInfoNode.toString(),
                    new TypeReference<List<Map<String,Long>>>(){});
        }
        logger.warn("{}don't exist in manifest", TABLE_PARTITION_INFO);
        return null;
    }

    /**
     * Matched case-insensitively. For KafkaConsumerEventOutput "/out" gives "/out/event_manifest",
     * and for KafkaConsumerProfileOutput it gives "/out/profile_manifest". For HDFSImporter the
     * manifest sits two levels up, e.g. "/a/b/c" gives "/a/manifest". Any other type returns null.
     */
    public static String getManifestPath(String outputDir, String outputType){
        if(outputType.equalsIgnoreCase("KafkaConsumerEventOutput")){
            return Paths.get(outputDir, "event_manifest").toString();
        }else if(outputType.equalsIgnoreCase("HDFSImporter")){
            // outputDir needs at least two parent levels; otherwise getParent returns null and
            // this throws NullPointerException.
            return Paths.get(Paths.get(outputDir).getParent().getParent().toString(), "manifest").toString();
        }else if(outputType.equalsIgnoreCase("KafkaConsumerProfileOutput")){
            return Paths.get(outputDir, "profile_manifest").toString();
        }else {
            return null;
        }
    }
}
