/*
 * Copies the latest SDK configuration for Web, iOS and Android, read through VtrackConfigDao, into
 * a directory under SENSORS_ANALYTICS_HOME. For each platform it writes a JSON file named after
 * that platform, holding a 'v' version key and the parsed configs. It rewrites the file only when
 * the stored version differs from the record id or cannot be read. Each sync also makes sure two
 * empty marker files named from the version exist and returns their names. Then every file not in
 * those names or the fixed keep-list is deleted, and so is every subdirectory.
 */
package com.sensorsdata.analytics.common.utils;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.db.bean.VtrackConfigBean;
import com.sensorsdata.analytics.common.db.dao.VtrackConfigDao;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 可视化全埋点配置 sdk configure 更新工具
 *
 */
public class SdkConfigUtil {
    private static final Logger logger = LoggerFactory.getLogger(SdkConfigUtil.class);
    /**
     * 配置文件在 nginx 中存放的位置，相对于 SENSORS_ANALYTICS_HOME
     */
    public static final String NGINX_CONFIG_DIR = "nginx/sdk_debug";
    public static final String VERSION_NAME = "v";
    public static final String CONFIGS_NAME = "configs";

    public static final ObjectMapper mapper = Constants.DEFAULT_OBJECT_MAPPER;

    private static final String WEB_JSON = "Web.json";

    private SdkConfigUtil() {
    }

    public static void updateConfigFile(){
        // If the variable is unset, getenv returns null and the directory resolves against the
        // working directory.
        File targetDir = new File(System.getenv("SENSORS_ANALYTICS_HOME"), NGINX_CONFIG_DIR);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        } else if (targetDir.isFile()) {
            logger.error("Error occur. There already has file with the same name of 'sdk_debug'.");
            return;
        }
        //此集合中记录的是所有的配置文件及配置文件的版本文件
        Set<String> extraFiles = new HashSet<>();
        // If any platform fails, the run stops before cleanup, so a failed sync never deletes
        // files.
        try {
            extraFiles.addAll(syncConfigFiles(targetDir, "Web"));
            extraFiles.addAll(syncConfigFiles(targetDir, "iOS"));
            extraFiles.addAll(syncConfigFiles(targetDir, "Android"));
        } catch (Exception e) {
            logger.error("Error occur when check sdk debug file.", e);
            return;
        }
        File[] files = targetDir.listFiles();
        // listFiles returns null when the directory cannot be read.
        if (files == null) {
            return;
        }
        extraFiles.add("iOS");
        extraFiles.add("Android");
        extraFiles.add("Web");
        extraFiles.add("Web.json");
        for (File di : files) {
            String fileName = di.getName();
            // Directories are deleted even when their name is in the list; Files.delete fails on a
            // non-empty one, and that failure is only logged.
            if (di.isDirectory() || !extraFiles.contains(fileName)) {
                deleteFile(di);
            }
        }
    }

    /**
     * 同步配置文件
     * @param targetDir
     * @param type
     * @return
     * @throws SQLException
     * @throws IOException
     */
    private static List<String> syncConfigFiles(File targetDir, String type) throws SQLException, IOException {
        // The latest record for the platform drives both the config file and the marker names.
        VtrackConfigDao configDao = new VtrackConfigDao();
        //将数据库的最新配置取出来
        VtrackConfigBean newConfig = configDao.getLatestConfig(type);
        //获取某平台的配置文件（如Android）
        File config = new File(targetDir, type);
        //如果配置文件还没生成于是生成
        if (!config.exists()) {
            writeConfigFile(newConfig, targetDir, type);
            return prepareVersionFiles(newConfig, targetDir, type);
        }
        //读取当前 version，来判断是否要重写
        String currentVInJson;
        try {
            JsonNode tree = mapper.readTree(config);
            // A missing 'v' key makes get return null, so asText throws and the file counts as
            // unreadable.
            currentVInJson = tree.get(VERSION_NAME).asText();
        } catch (Exception ignore) {
            //读取当前版本失败
            writeConfigFile(newConfig, targetDir, type);
            return prepareVersionFiles(newConfig, targetDir, type);
        }
        //比较与最新的版本是否一致，不一致就写入
        if (!(VERSION_NAME + newConfig.getId()).equals(currentVInJson)) {
            writeConfigFile(newConfig, targetDir, type);
        }
        //将版本文件写入
        return prepareVersionFiles(newConfig, targetDir, type);
    }

    /**
     * 配置文件写入
     * @param newConfig
     * @param targetDir
     * @param type
     */
    private static void writeConfigFile(VtrackConfigBean newConfig, File targetDir, String type) {
        String version = VERSION_NAME + newConfig.getId();
        File configFile = new File(targetDir, type);
        logger.info("Create sdk config file: {}", configFile);
        // FileOutputStream truncates any old content, and the writer uses the platform's default
        // charset. Errors, including invalid JSON in the stored config, are logged and swallowed,
        // so the caller still goes on to create marker files.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configFile)))) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(VERSION_NAME, version);
            // The text is parsed into a tree, so it is embedded as JSON and not as a quoted
            // string.
            map.put(CONFIGS_NAME, mapper.readTree(newConfig.getConfig()));
            writer.write(mapper.writeValueAsString(map));
        } catch (IOException e) {
            logger.error("Error occur wen create config file.", e);
        }
    }

    /**
     * 版本文件生成
     * @param newConfig
     * @param targetDir
     * @param type
     * @return
     * @throws IOException
     */
    private static List<String> prepareVersionFiles(VtrackConfigBean newConfig, File targetDir, String type) throws IOException {
        String version = VERSION_NAME + newConfig.getId();
        String runVersion = VERSION_NAME + VERSION_NAME + newConfig.getId();
        // For example, Android with id 42 gives 'Android_v42' and 'Android_vv42'.
        File versionFile = new File(targetDir, String.format("%s_%s", type, version));
        File runVersionFile = new File(targetDir, String.format("%s_%s", type, runVersion));
        //确保版本文件存在
        ensureVersionFile(versionFile);
        ensureVersionFile(runVersionFile);
        //将已存在的版本文件名称写入
        List<String> files = new ArrayList<>();
        files.add(versionFile.getName());
        files.add(runVersionFile.getName());
        return files;
    }

    /**
     * 重置版本文件
     * @param file
     * @throws IOException
     */
    private static void ensureVersionFile(File file) throws IOException {
        //版本文件为文件夹时，先删除再重建为文件
        if (file.exists() && file.isDirectory()) {
            deleteFile(file);
        }
        // If deleting a directory failed, it still exists and is left as it is.
        if (file.exists()) {
            return;
        }
        // createNewFile returns false if the file appeared in the meantime; that is only logged.
        if (file.createNewFile()) {
            logger.info("Create sdk version file: {}", file);
        } else {
            logger.warn("Create file failed: {}", file);
        }
    }

    private static void deleteFile(File file) {
        logger.info("Delete sdk config file: {}", file);
        try {
            // Throws on a missing file or a non-empty directory; both are logged and ignored.
            Files.delete(file.toPath());
        } catch (IOException e) {
            logger.warn("Delete file failed", e);
        }
    }
}
