/*
 * Loads environment settings once, when the class initialises, through ZookeeperClient: the HDFS
 * root and the Impala database name. Each public static field keeps its default unless the lookup
 * supplies a usable value.
 */
package com.sensorsdata.analytics.common;

import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 环境配置
 */
public class EnvConfig {

    private static final Logger logger = LoggerFactory.getLogger(EnvConfig.class);

    public static String IMPALA_DB_NAME = "rawdata";

    public static String SA_HDFS_ROOT = "/sa";

    private EnvConfig() {}

    static {
        // try-with-resources closes the client even when a lookup throws.
        try (ZookeeperClient client = new ZookeeperClient()) {
            GlobalConfigInfo globalConfigInfo = client.getGlobalConfigInfo();
            List<String> jdbcUrlList = client.getImpalaInfo().getJdbcUrlList();
            // A null root keeps the default "/sa".
            if (globalConfigInfo.getHdfsRoot() != null) {
                SA_HDFS_ROOT = globalConfigInfo.getHdfsRoot();
            }
            if (!CollectionUtils.isEmpty(jdbcUrlList)) {
                // Only the first JDBC URL is used to derive the database name.
                String jdbcUrl = jdbcUrlList.get(0);
                Matcher matcher = Pattern.compile("jdbc:hive2://.*?/(\\w+);.*?").matcher(jdbcUrl);
                // e.g. jdbc:hive2://<host>:<port>/<db>;use_jwt=1;retries=3

                if (matcher.matches()) {
                    IMPALA_DB_NAME = matcher.group(1);
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so class loading still succeeds and any field not
            // yet assigned keeps its default.
            logger.info("fail to init global env config", e);
        }
    }

}
