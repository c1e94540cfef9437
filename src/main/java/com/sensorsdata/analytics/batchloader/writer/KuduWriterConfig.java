/*
 * Holds the settings a Kudu writer is built from: table name, type and project, master address,
 * wait timing, meta client and some behaviour flags. The main constructor fills the connection and
 * wait settings and defaults the rest, while table name, type and project stay null until their
 * setters are called.
 */
package com.sensorsdata.analytics.batchloader.writer;

import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;

/**
 * 用来初始化writer的通用配置
 */
public class KuduWriterConfig {
    private String kuduTableName; // 大数据这边kudu表名
    /**
     * KuduWriterBase unboxes type and project id into int fields, so both must be set before a
     * writer is built from this config.
     */
    private Integer kuduTableType; // 表类型
    private Integer projectId; // 项目id
    private String kuduMasterAddress; // kudu地址
    /**
     * KuduWriterBase's wait loop sleeps by the interval below and stops once the summed sleeps
     * exceed this timeout.
     */
    private Integer tableCompleteTimeout; //超时时间
    private Integer sleepTimeInterval; //等待查询时间间隔

    private BatchLoaderMetaClient metaClient; // meta数据客户端
    private Integer profileLRUCacheSize; // 最大profile数量
    private Boolean ignoreAllDuplicateRows;
    private Boolean skipNotExistProperty = false;

    /**
     * Defaults profileLRUCacheSize to 10000 and ignoreAllDuplicateRows to true;
     * skipNotExistProperty keeps its false initialiser.
     */
    public KuduWriterConfig(String kuduMasterAddress,
                            int tableCompleteTimeout,
                            int sleepTimeInterval,
                            BatchLoaderMetaClient metaClient
    ) {
        this.kuduMasterAddress = kuduMasterAddress;
        this.tableCompleteTimeout = tableCompleteTimeout;
        this.sleepTimeInterval = sleepTimeInterval;
        this.metaClient = metaClient;
        this.profileLRUCacheSize = 10000;
        this.ignoreAllDuplicateRows = true;
    }

    //复制一份已有配置
    public KuduWriterConfig(KuduWriterConfig config){
        // Every field is carried over except ignoreAllDuplicateRows, which is reset to true
        // whatever the source holds. The meta client reference is shared with the source config.
        this(config.getKuduMasterAddress(),
                config.getTableCompleteTimeout(),
                config.getSleepTimeInterval(),
                config.getMetaClient());
        this.kuduTableName = config.getKuduTableName();
        this.kuduTableType = config.getKuduTableType();
        this.projectId = config.getProjectId();
        this.profileLRUCacheSize = config.getProfileLRUCacheSize();
        this.ignoreAllDuplicateRows = true;
        this.skipNotExistProperty = config.getSkipNotExistProperty();
    }

    public String getKuduTableName() {
        return kuduTableName;
    }

    public void setKuduTableName(String kuduTableName) {
        this.kuduTableName = kuduTableName;
    }

    public Integer getKuduTableType() {
        return kuduTableType;
    }

    public void setKuduTableType(Integer kuduTableType) {
        this.kuduTableType = kuduTableType;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public String getKuduMasterAddress() {
        return kuduMasterAddress;
    }

    public void setKuduMasterAddress(String kuduMasterAddress) {
        this.kuduMasterAddress = kuduMasterAddress;
    }

    public Integer getTableCompleteTimeout() {
        return tableCompleteTimeout;
    }

    public void setTableCompleteTimeout(Integer tableCompleteTimeout) {
        this.tableCompleteTimeout = tableCompleteTimeout;
    }

    public Integer getSleepTimeInterval() {
        return sleepTimeInterval;
    }

    public void setSleepTimeInterval(Integer sleepTimeInterval) {
        this.sleepTimeInterval = sleepTimeInterval;
    }

    public BatchLoaderMetaClient getMetaClient() {
        return metaClient;
    }

    public void setMetaClient(BatchLoaderMetaClient metaClient) {
        this.metaClient = metaClient;
    }

    public Integer getProfileLRUCacheSize() {
        return profileLRUCacheSize;
    }

    public void setProfileLRUCacheSize(Integer profileLRUCacheSize) {
        this.profileLRUCacheSize = profileLRUCacheSize;
    }

    public Boolean getIgnoreAllDuplicateRows() {
        return ignoreAllDuplicateRows;
    }

    public void setIgnoreAllDuplicateRows(Boolean ignoreAllDuplicateRows) {
        this.ignoreAllDuplicateRows = ignoreAllDuplicateRows;
    }

    public Boolean getSkipNotExistProperty() {
        return skipNotExistProperty;
    }

    public void setSkipNotExistProperty(Boolean skipNotExistProperty) {
        this.skipNotExistProperty = skipNotExistProperty;
    }
}
