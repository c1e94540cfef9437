/*
 * Asks a local debug service whether a tracking record is valid, without storing it.
 * initDebugService lazily creates a shared HTTP client. Unless a URI was set with
 * setDebugServiceUri, it also builds the service URI from the port in the "extractor" module
 * config read from ZooKeeper. getRecordBadReason then PUTs the record with a Dry-Run header and
 * maps the reply to a reason string. All state is static and shared by every caller.
 */
package com.sensorsdata.analytics.common.client;

import com.sensorsdata.analytics.common.Constants;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpPut;
import shaded.org.apache.http.entity.StringEntity;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.util.EntityUtils;

public class RecordCheckClient {
    private static final Logger logger = LoggerFactory.getLogger(RecordCheckClient.class);
    private static CloseableHttpClient httpClient = null;
    private static String debugServiceUri = null;

    /**
     * Each field is created only while it is still null, so a URI set through setDebugServiceUri
     * skips the ZooKeeper lookup. A config without "port" makes jsonNode.get return null, and the
     * call then throws.
     */
    private static void initDebugService() throws Exception {
        if (httpClient == null) {
            httpClient = HttpClients.createDefault();
        }
        if (debugServiceUri == null) {
            try (ZookeeperClient client = new ZookeeperClient()) {
                String extractorConfig = client.getServerModuleConfig("extractor");
                JsonNode jsonNode = Constants.DEFAULT_OBJECT_MAPPER.readTree(extractorConfig);
                int port = jsonNode.get("port").asInt();
                debugServiceUri = "http://localhost:" + port + "/debug";
            }
        }
    }

    /**
     * 获取错误信息
     *
     * @param projectName project 名称.
     * @param record      数据.
     * @return 正常数据返回空字符串，异常数据返回具体错误原因
     */
    synchronized public static String getRecordBadReason(String projectName, String record) throws Exception {
        // This call sits outside the try, so a failed lookup propagates to the caller instead of
        // becoming "internal server error".
        initDebugService();
        HttpPut httpPut = new HttpPut(String.format("%s?project=%s", debugServiceUri, projectName));
        httpPut.setHeader("Dry-Run", "true");
        httpPut.setEntity(new StringEntity(record, "UTF-8"));
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpPut);
            if (response.getStatusLine().getStatusCode() == 200) {
                // The body is consumed even on success, so the pooled connection can be reused.
                EntityUtils.consume(response.getEntity());
                return "";
            }

            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            logger.warn("Call DebugService[{}], request: {}, content: {}",
                    response.getStatusLine().getStatusCode(), record, result);
            String reason = "unknown";
            // A JSON body without "reason" gives "unknown"; a body that is not JSON makes readTree
            // throw, and the catch returns "internal server error".
            JsonNode tempNode = Constants.DEFAULT_OBJECT_MAPPER.readTree(result).get("reason");
            if (tempNode != null) {
                reason = tempNode.asText();
            }
            return reason;
        } catch (Exception ex) {
            logger.error("Call DebugService failed, record: " + record, ex);
            return "internal server error";
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.error("Close response with exception", e);
                }
            }
        }
    }

    public static String getDebugServiceUri() {
        return debugServiceUri;
    }

    public static void setDebugServiceUri(String uri) {
        debugServiceUri = uri;
    }
}
