/*
 * Batches JSON events and posts them to extractor hosts listed under a ZooKeeper path, on port
 * 8106. Each host has its own buffer and HttpPost at matching array indexes. A counter advanced on
 * each accepted send picks the buffer round-robin. Batches go out as one Base64 string of the
 * gzipped JSON array in a form field. One singleton is built, for a given project through
 * setProjectName or for "default" through getInstance, and flush() must be called at the end so
 * partly filled buffers are sent.
 */
package com.sensorsdata.analytics.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.node.ArrayNode;
import shaded.org.apache.http.Consts;
import shaded.org.apache.http.NameValuePair;
import shaded.org.apache.http.client.config.RequestConfig;
import shaded.org.apache.http.client.entity.UrlEncodedFormEntity;
import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpPost;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.message.BasicNameValuePair;
import shaded.org.apache.http.util.EntityUtils;

public class DataSenderUtils {

  private static final int SOCKET_TIMEOUT = 20000;
  private static final String CSM_AGENT_NAME = "CSM Importer";
  private static final Logger logger = LoggerFactory.getLogger(DataSenderUtils.class);
  private static DataSenderUtils instance;
  private static final int BUFFER_MAX_SIZE = 150;
  private CloseableHttpClient httpClient;
  private HttpPost[] postTargetArray;
  private ArrayNode[] buffers;
  /**
   * Both the buffer and the post target are chosen as clientCount modulo the host count.
   */
  private int clientCount = 0;
  /**
   * Scratch stream shared by every gzip call. flush resets it each time.
   */
  private ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();

  private DataSenderUtils() {

  }

  /**
   * Returns null when host listing fails, and the next call tries again.
   */
  public static DataSenderUtils getInstance() {
    if (instance == null) {
      synchronized (DataSenderUtils.class) {
        instance = new DataSenderUtils();
        if (!instance.initClients("default")) {
          instance = null;
        }
      }
    }
    return instance;
  }

  private static void initInstance(String projectName) {
    if (instance == null) {
      synchronized (DataSenderUtils.class) {
        instance = new DataSenderUtils();
        if (!instance.initClients(projectName)) {
          instance = null;
        }
      }
    }
  }

  /**
   * This only takes effect while no instance exists. Once getInstance has built the "default"
   * instance, the project name is ignored.
   */
  public static void setProjectName(String projectName) {
    initInstance(projectName);
  }

  private boolean initClients(String projectName) {
    List<String> paths = null;
    try {
      paths = CsmConstantUtils.lsPath("/sensors_analytics/deploy/extractor/extractor");
    } catch (Exception e) {
      logger.warn("get path failed", e);
      return false;
    }
    int counter = 0;
    // With no hosts listed the arrays are empty, and the modulo in getCurrentBuffer throws
    // ArithmeticException on the first send.
    buffers = new ArrayNode[paths.size()];
    postTargetArray = new HttpPost[paths.size()];
    httpClient = HttpClients.custom().useSystemProperties().setUserAgent(CSM_AGENT_NAME).build();
    RequestConfig timeoutRequestConfig = RequestConfig.custom().setSocketTimeout(SOCKET_TIMEOUT).
        setConnectTimeout(SOCKET_TIMEOUT)
        .build();
    for (String ip : paths) {
      String uri = "http://" + ip + ":8106/sa?project=" + projectName;
      HttpPost tmpPost = new HttpPost(uri);
      tmpPost.setConfig(timeoutRequestConfig);
      buffers[counter] = CsmConstantUtils.createArrayNode();
      postTargetArray[counter] = tmpPost;
      counter++;
    }
    return true;
  }

  public boolean send(JsonNode node) {
    ArrayNode buffer = getCurrentBuffer();
    buffer.add(node);
    if (buffer.size() >= BUFFER_MAX_SIZE) {
      // flush
      if (!flush(buffer)) {
        logger.info("Flush buffer failed, please check target.");
        // clientCount is not advanced and the buffer keeps its items, so the next send adds to the
        // same buffer and retries the flush.
        return false;
      }
    }
    // With 3 hosts, clientCount values 0, 1, 2, 3 pick buffers 0, 1, 2, 0, so each buffer reaches
    // 150 after about 450 sends.
    clientCount++;
    return true;
  }

  private HttpPost getCurrentPostTarget() {
    return postTargetArray[clientCount % postTargetArray.length];
  }

  private ArrayNode getCurrentBuffer() {
    return buffers[clientCount % buffers.length];
  }

  public boolean flush(ArrayNode buffer) {
    if (buffer.size() == 0) {
      return true;
    }
    // The buffer's JSON array text is gzipped into the scratch stream, then Base64-encoded.
    byte[] messagesGzipped = Base64.getEncoder().encode(
        GzipUtils.compressGzip(buffer.toString().getBytes(StandardCharsets.UTF_8),
            byteArrayBuffer));
    byteArrayBuffer.reset();
    if (messagesGzipped == null) {
      return false;
    }
    List<NameValuePair> pairs = new ArrayList<>();
    pairs.add(new BasicNameValuePair("data_list", new String(messagesGzipped)));
    pairs.add(new BasicNameValuePair("gzip", "1"));
    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs, Consts.UTF_8);
    // The target is picked from clientCount, not from the buffer passed in. When called from send,
    // the two share one index.
    HttpPost post = getCurrentPostTarget();
    post.setEntity(formEntity);
    CloseableHttpResponse response = null;
    try {
      response = httpClient.execute(post);
      // On a non-200 response the buffer is not cleared, so its events stay for a later flush.
      if (response.getStatusLine().getStatusCode() != 200) {
        String responseText = EntityUtils.toString(response.getEntity());
        logger.warn("response is not correct. status code is {}, response body is {}",
            response.getStatusLine().getStatusCode(), responseText);
        return false;
      }
      // Consuming the entity lets the client reuse the connection.
      EntityUtils.consume(response.getEntity());
      logger.info("Sending to {}. Messages: {}", post.getURI(), buffer.size());
      // Buffers are cleared only after a 200 response.
      buffer.removeAll();
    } catch (Exception e) {
      logger.warn("Flush failed.", e);
      return false;
    } finally {
      if (response != null) {
        try {
          response.close();
        } catch (IOException e) {
          logger.error("Close response with exception", e);
        }
      }
    }
    return true;
  }

  /**
   * Stops at the first buffer that fails, and later buffers are not tried.
   */
  public boolean flush() {
    for (ArrayNode buffer : buffers) {
      if (!flush(buffer)) {
        return false;
      }
    }
    return true;
  }
}
