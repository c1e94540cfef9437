/*
 * Maps distinct IDs to customer names through an in-process HashMap placed in front of Redis, with
 * Redis keys built per project. exchangeDistinctId uses that lookup to rewrite an event node so
 * its distinct_id becomes the MD5 hex of the customer name. The class also holds a shared Jackson
 * mapper and a lazily created ZooKeeper client used for listing child paths. Further helpers
 * locate and empty the importer and exporter working directories under the runtime directory.
 */
package com.sensorsdata.analytics.common.utils;

import com.sensorsdata.analytics.common.client.RedisClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;
import shaded.com.fasterxml.jackson.databind.node.ArrayNode;
import shaded.com.fasterxml.jackson.databind.node.ObjectNode;

public class CsmConstantUtils {
  private CsmConstantUtils() {
  }

  private static final Logger logger = LoggerFactory.getLogger(CsmConstantUtils.class);

  private static final String DISTINCT_ID = "distinct_id";
  /**
   * The first %s is the project name and the second is the distinct id, e.g. project "default" and
   * id "abc" give "CSM_dsid2csnm_pdefault#_abc".
   */
  private static final String REDIS_TEMPLATE_KEY = "CSM_dsid2csnm_p%s#_%s";
  private static final int MAX_MAP_CAPACITY = 10000;
  private static RedisClient csmRedisClient = new RedisClient(3);
  /**
   * Only getCustomerName trims this map, so puts from setDistinctKey can push it past the cap
   * until the next lookup.
   */
  private static Map<String, String> dsidToCsnm = new HashMap<>();
  private static ObjectMapper jsonMapper = new ObjectMapper();
  private static ZookeeperClient zkClient = null;

  public static void setDistinctKey(String distinctId, String customerName,
      String projectName) throws Exception {
    // Nothing is written when the name is already mapped, whether from the cache or loaded from
    // Redis. customerName must be non-null because equals is called on it.
    if (customerName.equals(getCustomerName(distinctId, projectName))) {
      return;
    }
    // 放入 Map 中
    dsidToCsnm.put(distinctId, customerName);
    // 放入 Redis 中
    String key = String.format(REDIS_TEMPLATE_KEY, projectName, distinctId);
    // The map is updated before Redis, so if this set throws, the map already holds the new name.
    csmRedisClient.set(key, customerName);
  }

  public static String getCustomerName(String distinctId, String projectName) {
    // A cache hit never goes to Redis, so later changes made directly in Redis are not seen for
    // this id.
    String cached = dsidToCsnm.get(distinctId);
    if (cached != null) {
      return cached;
    }
    String customerId = null;
    String key = String.format(REDIS_TEMPLATE_KEY, projectName, distinctId);
    try {
      customerId = csmRedisClient.get(key);
    } catch (Exception e) {
      logger.warn("access redis get customer id failed.", e);
      // The failure is not cached, so the next call tries Redis again.
      return null;
    }
    // A null result is cached as well, but get returns null for it, so the next lookup for that id
    // still goes to Redis.
    dsidToCsnm.put(distinctId, customerId);
    // Random keys are evicted until at most 10000 remain. At 10001 entries one random entry goes,
    // and it may be the one just added.
    while (dsidToCsnm.size() > MAX_MAP_CAPACITY) {
      String[] distinctIdArray = dsidToCsnm.keySet().toArray(new String[0]);
      int removeIndex = RandomUtils.nextInt(0, distinctIdArray.length);
      dsidToCsnm.remove(distinctIdArray[removeIndex]);
    }
    return customerId;
  }

  public static String createCustomerId(String distinctId, String projectName) {
    String customerName = getCustomerName(distinctId, projectName);
    return getCustomerId(customerName);
  }

  public static String getCustomerId(String customerName) {
    if (StringUtils.isBlank(customerName)) {
      return null;
    }
    // The same name always yields the same 32-character hex id.
    return DigestUtils.md5Hex(customerName).toLowerCase();
  }

  /**
   * Returns null on success, otherwise a reason to drop the event. dataNode is changed in place,
   * and $original_distinct_id is added and $is_login_id removed before the customer lookup, so a
   * node rejected for having no customer id is already partly modified.
   */
  public static String exchangeDistinctId(ObjectNode dataNode, String projectName,
      String remoteProject) {
    // 若没有 distinct id 则抛弃该数据
    if (!dataNode.hasNonNull(DISTINCT_ID)) {
      return "No distinct id.";
    }
    // 若没有类型或类型为 track_signup 则抛弃
    String type = dataNode.get("type") == null ? null : dataNode.get("type").asText();
    if (type == null || "track_signup".equals(type)) {
      return "Discard track signup data.";
    }
    String originalDistinctId = dataNode.get(DISTINCT_ID).asText();
    // Throws ClassCastException if properties is present but is not a JSON object.
    ObjectNode properties = (ObjectNode) dataNode.get("properties");
    if (properties == null) {
      return "No properties.";
    }
    if (dataNode.hasNonNull("type") && !dataNode.get("type").asText().startsWith("profile")) {
      properties.put("$original_distinct_id", originalDistinctId);
    }
    // 删除 $is_login_id 属性
    if (properties.hasNonNull("$is_login_id")) {
      properties.remove("$is_login_id");
    }
    String newDistinctId = createCustomerId(originalDistinctId, projectName);
    if (newDistinctId == null) {
      return "No corresponding customer id.";
    }
    // This normally hits the map entry that createCustomerId just loaded.
    dataNode.put("$customer_id", getCustomerName(originalDistinctId, projectName));
    dataNode.put(DISTINCT_ID, newDistinctId);
    dataNode.put("project", remoteProject);
    return null;
  }

  public static JsonNode readTree(String dataLine) throws IOException {
    return jsonMapper.readTree(dataLine);
  }

  public static ArrayNode createArrayNode() {
    return jsonMapper.createArrayNode();
  }

  public static ObjectNode createObjectNode() {
    return jsonMapper.createObjectNode();
  }

  public static List<String> lsPath(String path) throws Exception {

    // The client is created on the first call and reused after that.
    if (zkClient == null) {
      zkClient = new ZookeeperClient();
    }
    return zkClient.lsPath(path);
  }

  public static File getImporterDir() {
    Properties saProperties = null;
    try {
      saProperties = SensorsAnalyticsUtils.getSAProperties();
    } catch (IOException e) {
      // Callers get null when the properties cannot be read and must check for it.
      return null;
    }
    // If the runtime_dir property is absent, the parent is null and the result is the relative
    // path "csm_importer".
    return new File(saProperties.getProperty("sensors_analytics.runtime_dir"),
        "csm_importer");
  }

  public static File getExporterDir() {
    Properties saProperties = null;
    try {
      saProperties = SensorsAnalyticsUtils.getSAProperties();
    } catch (IOException e) {
      return null;
    }
    return new File(saProperties.getProperty("sensors_analytics.runtime_dir"), "csm_exporter");
  }

  /**
   * Deletes only direct children. A non-empty subdirectory makes Files.delete fail, and that
   * failure is ignored. A missing directory is created instead.
   */
  public static void cleanDir(File dir) {
    if (dir.exists()) {
      File[] files = dir.listFiles();
      if (files == null) {
        return;
      }
      for (File file : files) {
        try {
          Files.delete(file.toPath());
        } catch (IOException ignore) {
          // ignore
        }
      }
    } else {
      dir.mkdirs();
    }
  }

  public static void close() {
    if (zkClient != null) {
      try {
        zkClient.close();
      } catch (Exception ignore) {

      }
    }
  }
}
