/*
 * Turns HDFS snapshot permission on or off for a directory, either through a remote HTTP service
 * or locally through DFSAdmin, depending on a batch-loader config flag. In service mode,
 * operateSnapshot builds a signed JSON body and hands it to postHttp, which retries through
 * WithRetry. When several URLs are configured, the shared GOOD_URL_INDEX records which one last
 * worked so the next call starts there. In local mode the command runs as a proxy user.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.scopecall.WithRetry;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hdfs.tools.DFSAdmin;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.collect.Iterables;
import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpPost;
import shaded.org.apache.http.entity.StringEntity;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.util.EntityUtils;

/**
 * 通过 http 服务或本地 hdfs 设置目录是否允许快照
 */
public class AllowSnapshotUtil {
    private static final Logger log = LoggerFactory.getLogger(AllowSnapshotUtil.class);
    private static final String URL_LIST_SEPERATOR = ";";

    private static final String METHOD_ALLOW = "allow";
    private static final String METHOD_DISALLOW = "disallow";
    /**
     * Process-wide position in the URL list of the service URL that last answered. It is read at
     * the start and written at the end of each multi-URL call.
     */
    private static final AtomicInteger GOOD_URL_INDEX = new AtomicInteger(0);

    /**
     * Shared by every call, since digest() resets it after each hash. If SHA-256 is unavailable it
     * stays null and the failure is only logged.
     */
    private static MessageDigest sha256Hash;
    static {
        try {
            sha256Hash = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            log.error("fail to init sha-256 msg digest object.", e);
        }
    }

    private AllowSnapshotUtil() {
    }

    /**
     * Each request gets a fresh random salt, so the same token yields a different secret every
     * time.
     */
    private static String generateSalt() {
        String uuid = UUID.randomUUID().toString();
        return "u" + uuid;
    }

    /**
     * Returns lower-case hex, two characters per byte. Masking with 0xff turns a negative byte
     * such as -16 into 240 ("f0"), and single-digit values such as 10 get a leading zero ("0a"),
     * so a SHA-256 digest gives 64 characters.
     */
    private static String sha256Hex(String msg) {
        StringBuilder sb = new StringBuilder();
        byte[] digest = sha256Hash.digest(msg.getBytes());
        for (int i = 0; i < digest.length; i++) {
            int unsigned = 0xff & digest[i];
            String hex = Integer.toHexString(unsigned);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static void allowSnapshot(GlobalConfigInfo globalConfigInfo, BatchLoaderConfigInfo batchLoaderConfigInfo, String path)
            throws Exception {
        operateSnapshot(globalConfigInfo, batchLoaderConfigInfo, METHOD_ALLOW, path);
    }

    public static void disallowSnapshot(GlobalConfigInfo globalConfigInfo, BatchLoaderConfigInfo batchLoaderConfigInfo, String path)
            throws Exception {
        operateSnapshot(globalConfigInfo, batchLoaderConfigInfo, METHOD_DISALLOW, path);
    }

    /**
     * The same request object is sent on each attempt, and one HTTP client serves all attempts and
     * is closed afterwards.
     */
    public static void postHttp(String url, StringEntity entity, int maxTries, long tryIntervalMS, String logDesc)
            throws Exception {
        HttpPost request = new HttpPost(url);
        request.setEntity(entity);
        // add request headers
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            WithRetry.call(maxTries, tryIntervalMS, logDesc, () -> {
                CloseableHttpResponse response = httpClient.execute(request);
                int httpStatus = response.getStatusLine().getStatusCode();
                // Only status 200 counts as success. Any other status logs the response body and
                // throws, which marks the attempt as failed for WithRetry.
                if (httpStatus == 200) {
                    log.info("post request succeed. [desc = {}]", logDesc);
                } else {
                    String responseString = response.getEntity() == null ? ""
                            : EntityUtils.toString(response.getEntity(), "UTF-8");
                    log.info("post request failed. [desc = {}, httpStatus = {}, body = [{}]]",
                            logDesc, httpStatus, responseString);
                    throw new IOException(String.format("post request failed, desc = [%s], httpStatus = %d, see log for detail.",
                            logDesc, httpStatus));
                }
            });
        }
    }

    public static void operateSnapshot(GlobalConfigInfo globalConfigInfo, BatchLoaderConfigInfo batchLoaderConfigInfo, String method, String path) throws Exception {
        if (batchLoaderConfigInfo.getAllowSnapshotUseService()) {
            /*
                向服务发送一个json对象
                method: allow 允许快照，disallow 不允许快照
                path：要设置的目录
                secret: sha256(token+salt) 的十六进制串
                salt: "u" 加一个uuid
            */
            String token = batchLoaderConfigInfo.getAllowSnapshotServiceToken();
            String salt = generateSalt();
            String secret = sha256Hex(token + salt);

            // A TreeMap keeps the keys sorted, so the JSON fields come out in a fixed order:
            // method, path, salt, secret.
            Map<String, Object> params = new TreeMap<>();
            params.put("method", method);
            params.put("path", path);
            params.put("secret", secret);
            params.put("salt", salt);

            String content = Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(params);
            StringEntity entity = new StringEntity(content);

            // A non-empty semicolon-separated list takes precedence over the single URL setting.
            String urlList = batchLoaderConfigInfo.getAllowSnapshotServiceUrlList();
            String[] urls;
            if (StringUtils.isNotEmpty(urlList)) {
                urls = urlList.split(URL_LIST_SEPERATOR);
            } else {
                urls = new String[]{batchLoaderConfigInfo.getAllowSnapshotServiceUrl()};
            }
            // Fails before any request when no URL is configured. It also fails when the list
            // starts with ";", because split then gives an empty first entry.
            if (StringUtils.isEmpty(urls[0])) {
                throw new IOException("No valid allowSnapshotServiceUrl.");
            }
            // A single URL gets three tries one second apart. In the list case, each URL gets one
            // try with a 500 ms interval.
            if (urls.length == 1) {
                postHttp(urls[0], entity, 3, 1000, String.format("operate snapshottable %s", path));
            } else {
                // The cyclic iterator is advanced past goodUrlIndex entries so that the first URL
                // tried is the one that last succeeded.
                Iterator<String> iterator = Iterables.cycle(urls).iterator();
                int goodUrlIndex = GOOD_URL_INDEX.get();
                for (int i = 0; i < goodUrlIndex; i++) {
                    iterator.next();
                }

                // 从上次成功的地址开始，依次尝试每个地址，直到有一个成功
                boolean firstTry = true;
                // firstTry is true whenever the previous attempt failed, which keeps the loop
                // going while goodUrlIndex moves one step per failure. Example with three URLs and
                // a stored index of 1: urls[1] fails, the index becomes 2, urls[2] succeeds, the
                // loop stops and 2 is stored. If all three fail, the index wraps back to 1.
                for (int i = 0; i < urls.length && firstTry; i++) {
                    firstTry = false;
                    try {
                        postHttp(iterator.next(), entity, 1, 500,
                                String.format("operate snapshottable %s", path));
                    } catch (Exception e) {
                        goodUrlIndex = (goodUrlIndex + 1) % urls.length;
                        firstTry = true;
                    }
                }
                GOOD_URL_INDEX.set(goodUrlIndex);
                // Still true here only if the last URL tried failed, which means every URL failed.
                if (firstTry) {
                    throw new IOException(String.format("operate snapshottable %s failed on every allowSnapshotServiceUrl.", path));
                }
            }
        } else {
            log.info("operate snapshottable locally, path={}", path);
            // Local mode acts as the "hdfs" user unless the global config names another HDFS proxy
            // super user. A null globalConfigInfo is accepted.
            String superUser = "hdfs";

            if (globalConfigInfo != null && globalConfigInfo.getHdfsProxySuperUser() != null) {
                superUser = globalConfigInfo.getHdfsProxySuperUser();
            }
            // The login user impersonates the super user, so Hadoop must allow the login user to
            // proxy it.
            UserGroupInformation ugi = UserGroupInformation.createProxyUser(superUser, UserGroupInformation.getLoginUser());

            ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
                DFSAdmin dfsAdmin = new DFSAdmin();
                // DFSAdmin takes the command name as the first argument, as on the command line.
                // Any method other than allow or disallow throws inside doAs.
                if (method.equals(METHOD_ALLOW)) {
                    dfsAdmin.allowSnapshot(new String[]{"-allowSnapshot", path});
                } else if (method.equals(METHOD_DISALLOW)) {
                    dfsAdmin.disallowSnapshot(new String[]{"-disallowSnapshot", path});
                } else {
                    throw new Exception(String.format("snapshot operation not supported, method=[%s]", method));
                }
                dfsAdmin.close();
                return null;
            });
        }
    }

}
