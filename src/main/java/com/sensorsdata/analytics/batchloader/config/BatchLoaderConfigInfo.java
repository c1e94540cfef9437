/*
 * Holds the batch loader's tunable settings as one mutable bean. Each setting is a private field
 * whose default is given at its declaration, and it is read and replaced through a plain getter
 * and setter pair. No method validates, clamps or derives anything, so whatever a setter receives,
 * including null for the boxed types, is exactly what the matching getter returns. Defaults are in
 * place as soon as construction finishes, so callers can read any getter before or without calling
 * a setter. The only composed output is toString, which renders a fixed subset of the fields
 * through ToStringBuilder.
 */
package com.sensorsdata.analytics.batchloader.config;

import com.sensorsdata.analytics.common.EnvConfig;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * There is no explicit constructor, so the implicit no-argument one runs the field initializers in
 * declaration order. Several settings pair a boxed field with primitive accessors, or the reverse,
 * so callers must match the accessor types rather than the field types.
 */
public class BatchLoaderConfigInfo {
    /**
     * Defaults to false. Because the field is a boxed Boolean, the setter accepts null and the
     * getter then returns null, and a caller that unboxes it in a condition gets a
     * NullPointerException; the same holds for every boxed field in this class.
     */
    private Boolean allowSnapshotUseService = false;
    /**
     * These three snapshot-service strings start empty rather than null, so they are null only if
     * a setter passes null.
     */
    private String allowSnapshotServiceUrl = "";
    private String allowSnapshotServiceUrlList = "";
    private String allowSnapshotServiceToken = "";

    /**
     * This accessor pair sits above the field it reads, which is declared further down; Java lets
     * methods refer to fields declared later, so the placement has no effect on behaviour.
     */
    public Boolean getPropertyFieldCastToDouble() {
        return propertyFieldCastToDouble;
    }

    public void setPropertyFieldCastToDouble(Boolean propertyFieldCastToDouble) {
        this.propertyFieldCastToDouble = propertyFieldCastToDouble;
    }

    /**
     * There is no initializer, so the value starts at the int default 0 until setJobTimeCycle
     * runs; it is the first value toString prints.
     */
    private int jobTimeCycle;
    /**
     * Primitive long with default 7, and its setter also takes a primitive, so this setting can
     * never hold null.
     */
    private long sessionExpiredTime = 7L;


    /**
     * Default 8111. The setter stores any Integer as given, including null and values outside the
     * 0..65535 port range.
     */
    private Integer loaderDaemonServicePort = 8111;
    /**
     * Declared as a boxed Long but exposed through a primitive long getter and setter. The getter
     * unboxes on every call and the setter autoboxes, so with only that setter writing it the
     * field cannot become null; the default is 10,000,000.
     */
    private Long wosTableMaxCount = 10000000L;

    // 当kudu表处于ingesting状态超过此时间，就认为该表由于某些错误进入了错误的状态，进行清理。默认为2小时
    private Long ingestingTableRetireAgeMs = 2*60*60*1000L;
    /**
     * Event-table layout defaults to 3 buckets and 3 replicas; both values are boxed and pass
     * through unchanged.
     */
    private Integer kuduTableBucketNumber = 3;
    private Integer kuduEventTableReplicaNum = 3;

    /**
     * Profile tablets default to 24 partitions, with 3 replicas on the next line.
     */
    private Integer profileTabletPartitionNumber = 24;
    private Integer kuduProfileTableReplicaNum = 3;

    /**
     * Memory limits in MB for profile processing default to 2048 for mappers and 3072 for
     * reducers, so the reducer default is 1.5 times the mapper's.
     */
    private Integer profileProcessorMapperMaxMemoryMb = 2048;
    private Integer profileProcessorReducerMaxMemoryMb = 3072;

    /**
     * 256 * 1024 * 1024 is evaluated in int arithmetic before the cast to long, giving
     * 268,435,456. That is below Integer.MAX_VALUE (2,147,483,647); a product past that bound
     * would wrap before the cast, so larger literals need a long operand such as 1024L.
     */
    private Long textFileSplitMaxSize = (long) (256 * 1024 * 1024);

    /**
     * Both output limits default to -1; the setters accept any Integer, negative values included,
     * and store it as is.
     */
    private Integer kafkaConsumerOutputLimitSize = -1;
    private Integer hdfsImporterOutputLimitSize = -1;

    /**
     * Defaults to -1 and is boxed, so the setter can also store null here.
     */
    private Integer maxSuffix = -1;
    /**
     * Primitive boolean defaulting to true. Its getter uses the isX form instead of getX, unlike
     * the boxed Boolean flags in this class.
     */
    private boolean trueList = true;

    /**
     * Starts false; it is read and written by the accessor pair declared near the top of the
     * class.
     */
    private Boolean propertyFieldCastToDouble = false;


    /**
     * The accessors for useFastRosLoad and enableDoubleMapperInBatch appear here, ahead of the
     * fields they touch further down.
     */
    public Boolean getUseFastRosLoad() {
        return useFastRosLoad;
    }

    public void setUseFastRosLoad(Boolean useFastRosLoad) {
        this.useFastRosLoad = useFastRosLoad;
    }

    public Boolean getEnableDoubleMapperInBatch() {
        return enableDoubleMapperInBatch;
    }

    public void setEnableDoubleMapperInBatch(Boolean enableDoubleMapperInBatch) {
        this.enableDoubleMapperInBatch = enableDoubleMapperInBatch;
    }
    //Merger Related

    //每隔多少天触发一次合并操作
    private Integer eventMergerRecentDays = 2;
    /**
     * The frequent cycle of 14 days is seven times the recent default of 2. mergerScanDays (30) is
     * a boxed Integer but is read and written only through primitive int accessors, so it stays
     * non-null.
     */
    private Integer eventMergerFrequentDays = 14;
    private Integer mergerScanDays = 30;

    //TourGuide统计需要多少个不合规的parquet才会触发一次
    private Integer parquetNotIdealSizeFilesCountWaterMark = 5;
    /**
     * The int product 16 * 1024 is widened by the 1024L operand, giving 16,777,216 bytes (16 MiB).
     * The frequent trigger on the next line works out the same way to 134,217,728 bytes (128 MiB),
     * eight times larger.
     */
    private Long eventMergerTriggerSizeRecent = 16 * 1024 * 1024L;
    private Long eventMergerTriggerFrequentSize = 128 * 1024 * 1024L;//每隔2星期的合并，此值应该大一些
    /**
     * The int product 255 * 1024 * 1024 = 267,386,880 is cast to long. That is 1,048,576 bytes (1
     * MiB) less than the 268,435,456-byte eventMergerMinSize default just below.
     */
    private Long eventMergerTriggerSize = (long)(255 * 1024 * 1024);//某两天的分区内，parquet文件大小总和少于mergerTriggerSize,会触发一次merger,此值如果大，则merger频繁一些，反之

    //用来计算某一天的哪些parquet需要merge
    private Long eventMergerMinSize = 256 * 1024 * 1024L;
    private Long eventMergerMaxSize = 512 * 1024 * 1024L;
    /**
     * 4 * 1024 gives a 4096 MB merger memory limit, with a default concurrency of 5 and at most 30
     * files per mapper on the following lines.
     */
    private Integer eventMergerMaxMemoryMb = 4 * 1024;
    private Integer eventMergerConcurrenceNum = 5;
    private Integer eventMergerMaxFileCountPerMapper = 30;

    /**
     * 2 * 3600L = 7200 seconds, the same span that ingestingTableRetireAgeMs holds as 7,200,000
     * milliseconds. The two fields use different units, so a value moved from one to the other
     * must be scaled by 1000.
     */
    private Long eventMergerMaxRunSecs = 2*3600L;

    /**
     * The codec name is kept as a plain String with default "SNAPPY" and returned exactly as
     * stored.
     */
    private String eventDataCompressionCodecName = "SNAPPY";

    /**
     * Both skip lists are single Strings that default to empty, not collections; this class does
     * no splitting of them.
     */
    private String eventMergerSkipProjectNameList = "";
    private String eventMergerSkipParquetFileNameList = "";

    //KuduToParquet and ParquetToKudu Related
    private Integer parquetConverterMapperMaxMemoryMb = 2048;
    private Integer parquetConverterReducerMaxMemoryMb = 4096;
    /**
     * The literal 5000_0 uses the underscore only as a digit separator and equals 50,000; where
     * the underscore sits has no effect on the value.
     */
    private Integer parquetConverterPartitionSplitSize = 5000_0;

    /**
     * 400_0000L equals 4,000,000 as a long, despite the unusual digit grouping.
     */
    private Long kuduToParquetSplitCountPerReduce = 400_0000L;
    /**
     * Defaults to 0, next to a stable-data percentage of 20 held as a primitive int that cannot be
     * null.
     */
    private Integer kuduToParquetLatencyDayForStability = 0;
    private int kuduToParquetStableDataPercentage = 20;

    /**
     * Boxed Double default 0.01, so unlike the primitive scan-days setting of 7 on the next line,
     * it can be set to null.
     */
    private Double bigEnoughPercentageOfCalcStable =0.01d;
    private int kuduToParquetStableDataScanDays = 7;

    /**
     * The queue name defaults to an empty string. toString prints it, so the output shows an empty
     * value rather than <null> unless a setter stored null.
     */
    private String batchLoaderJobQueueName = "";
    /**
     * Defaults to true, unlike the skip flags further down, which default to false.
     */
    private Boolean useKuduFaultTolerantScan = true;

    //KafkaConsumer Related
    private Boolean enableKafkaConsumer = true;
    /**
     * Every Kafka-side flag here is a boxed Boolean: the consumer and direct load default to true,
     * while the three skip flags and useFastRosLoad default to false.
     */
    private Boolean enableDirectRosLoad = true;
    private Boolean enableSkipKafkaBadRecord = false;
    private Boolean enableSkipBadJsonRecord = false;
    private Boolean enableSkipNotExistProperty = false;
    private Boolean useFastRosLoad = false;//默认关闭
    /**
     * Flush thresholds default to a count of 5000 and, two lines down, an interval of 30 seconds.
     * Mapper and reducer memory default to 1536 MB and 4096 MB.
     */
    private Long kafkaConsumerMaxFlushCount = 5000L;
    private Integer kafkaConsumerMapperMaxMemoryMb = 1536;
    private Integer kafkaConsumerReducerMaxMemoryMb = 4096;
    private Long kafkaConsumerMaxFlushIntervalSec = 30L;
    /**
     * Table timing defaults are in seconds. A completion timeout of 300 divided by the 5-second
     * interval gives 60 intervals; the lock timeout is 600 and the partition update time is 120.
     */
    private Integer tableCompletedTimeoutSec = 300;
    private Integer tableCompleteIntervalSec = 5;
    private Integer tableLockedTimeoutSec = 600;
    private Integer updatePartitionTimeSec = 120;

    /**
     * Seven days are kept as a boxed Long, beside a profile LRU cache size of 100,000 and 5
     * consumer retries.
     */
    private Long outdatedDataPreservedDay = 7L;
    private Integer profileLRUCacheSize = 100000;
    private Integer kafkaConsumerRetryTimes = 5;
    /**
     * This path is concatenated when each instance is constructed, as EnvConfig.SA_HDFS_ROOT
     * followed by "/runtime/script/kafka_consumer.js". A root ending in "/" therefore yields a
     * double slash in the result.
     */
    private String kafkaConsumerScriptHdfsPath = EnvConfig.SA_HDFS_ROOT + "/runtime/script/kafka_consumer.js";
    /**
     * 10 * 1024 * 1024 is int arithmetic equal to 10,485,760, which is then boxed to Integer.
     */
    private Integer kafkaRequestFetchSize = 10 * 1024 * 1024;
    /**
     * Wait times in seconds default to 10 for direct ROS loading and 60 for the table-full case on
     * the next line.
     */
    private Long directRosWaitTimeSec = 10L;
    private Long tableFullWaitTimeSec = 60L;

    /**
     * Moved-out tables keep 3 entries and 24 * 3600 * 1000L = 86,400,000 ms. The snapshot pair
     * below repeats the same 3 and 86,400,000 under hdfsSnapshotReservedMills.
     */
    private Integer movedOutTablesPreservedNum = 3;
    private Long movedOutTablesPreservedTimeMs = 24*3600*1000L;

    private Integer hdfsSnapshotReservedNum = 3;
    private Long hdfsSnapshotReservedMills =  24*3600*1000L;

    /**
     * Default "stream". The mode is a free-form String, so any other name passes through the
     * setter unchecked and is printed by toString.
     */
    private String loaderMode = "stream";
    /**
     * 500_0000 is 5,000,000 and 600_0000 is 6,000,000; the batch job period defaults to 1800.
     */
    private Integer kafkaConsumerBatchMapperMaxRecords = 500_0000;
    private Integer kafkaConsumerBatchSplitCountPerReduce = 600_0000;
    private Integer kafkaConsumerBatchJobPeriod = 1800;

    /**
     * Defaults to false; its accessors are declared near the top of the class, and toString prints
     * it.
     */
    private Boolean enableDoubleMapperInBatch = false;

    private Long hdfsProfileWaitTimeSec = 60L;

    /**
     * The f suffix makes 1.0f a float literal that is boxed to Float, so the setter can also store
     * null.
     */
    private Float kafkaConsumePartitionRatioForCatchingUp = 1.0f;

    /**
     * Defaults to 900. The reset strategy string "none" on the next line is stored verbatim and
     * returned unchanged.
     */
    private Integer waitDbColumnsCompletedTime = 900;
    private String kafkaAutoOffsetResetStrategy = "none";

    /**
     * Defaults to a count of 5 and a window of 1 * 3600 * 1000L = 3,600,000 ms. Both are
     * primitives, so neither can be null.
     */
    private int loadKafkaConsumerBatchDelayCount = 5;//Consumer队列N个任务后直接下个Interval不再头写入造成更多延迟
    private long loadKafkaConsumerBatchDelayTime = 1 * 3600 * 1000L;//Consumer 队列检测时间，现在是1小时

    /**
     * 500 * 10000L = 5,000,000 per partition and 50 * 10000L = 500,000 overall, so the
     * per-partition default is ten times the overall one.
     */
    private long latecyWatermarkPerPartition = 500 * 10000L;
    private long latecyWatermarkAll = 50 * 10000L;

    /**
     * 15 * 60 * 1000L = 900,000 ms. The getter and setter for this field are declared apart from
     * each other further down.
     */
    private long slowQueryWaterMarkMs = 15*60*1000L;

    /**
     * Defaults to a count of 10 and 30 * 60 * 1000L = 1,800,000 ms, half of the 3,600,000 ms Kafka
     * consumer window above.
     */
    private int loadHdfsImporterDelayCount = 10;//ingester队列N个任务后直接下个Interval不再头写入造成更多延迟
    private long loadHdfsImporterDelayTime = 30 * 60 * 1000L;//Ingester 队列检测时间，现在是半小时
    private int directRosLoadSourcePathNumPerBatch = 10;

    /**
     * Both default to primitive ints, 500 and 2, so they cannot be null.
     */
    private int maxAppendValueCount = 500;
    private int remappingTaskEventDays = 2;
    public int getDirectRosLoadSourcePathNumPerBatch() {
        return directRosLoadSourcePathNumPerBatch;
    }

    public void setDirectRosLoadSourcePathNumPerBatch(int directRosLoadSourcePathNumPerBatch) {
        this.directRosLoadSourcePathNumPerBatch = directRosLoadSourcePathNumPerBatch;
    }

    /**
     * 1024 * 1024 is computed as an int (1,048,576), and the L operand widens the last
     * multiplication, giving 1,073,741,824. Doubling that in pure int arithmetic would reach 2^31
     * and wrap negative.
     */
    private long eventDistincterMinPartitionSizeWithReducer = 1024*1024*1024L;

    public long getEventDistincterMinPartitionSizeWithReducer() {
        return eventDistincterMinPartitionSizeWithReducer;
    }

    public void setEventDistincterMinPartitionSizeWithReducer(long eventDistincterMinPartitionSizeWithReducer) {
        this.eventDistincterMinPartitionSizeWithReducer = eventDistincterMinPartitionSizeWithReducer;
    }

    /**
     * Both intervals are 10 * 60 * 1000 = 600,000 ms. The first is a boxed Long and the second a
     * primitive long, so only the first can be null; detail records per lib default to 200.
     */
    private Long dataSourceWriteIntervalMs = 10*60*1000L;
    private long dataSourceNginxTimeIntervalMs = 10 * 60 * 1000L;
    private Integer dataSourceDetailRecordPerLib = 200;
    private Boolean verboseLogOn = false;


    /**
     * Returns the stored token string as is; toString does not append this field, so it never
     * appears in that output.
     */
    public String getAllowSnapshotServiceToken() {
        return allowSnapshotServiceToken;
    }

    public void setAllowSnapshotServiceToken(String allowSnapshotServiceToken) {
        this.allowSnapshotServiceToken = allowSnapshotServiceToken;
    }

    public String getAllowSnapshotServiceUrl() {
        return allowSnapshotServiceUrl;
    }

    public void setAllowSnapshotServiceUrl(String allowSnapshotServiceUrl) {
        this.allowSnapshotServiceUrl = allowSnapshotServiceUrl;
    }

    public String getAllowSnapshotServiceUrlList() {
        return allowSnapshotServiceUrlList;
    }

    public void setAllowSnapshotServiceUrlList(String allowSnapshotServiceUrlList) {
        this.allowSnapshotServiceUrlList = allowSnapshotServiceUrlList;
    }

    public Boolean getAllowSnapshotUseService() {
        return allowSnapshotUseService;
    }

    public void setAllowSnapshotUseService(Boolean allowSnapshotUseService) {
        this.allowSnapshotUseService = allowSnapshotUseService;
    }

    public long getSessionExpiredTime() {
        return sessionExpiredTime;
    }

    public void setSessionExpiredTime(long sessionExpiredTime) {
        this.sessionExpiredTime = sessionExpiredTime;
    }

    public Integer getMaxSuffix() {
        return maxSuffix;
    }

    public void setMaxSuffix(Integer maxSuffix) {
        this.maxSuffix = maxSuffix;
    }

    /**
     * The setter comes before its isTrueList getter, and the pair follows the boolean bean naming
     * form.
     */
    public void setTrueList(boolean trueList) {
        this.trueList = trueList;
    }

    public boolean isTrueList() {
        return trueList;
    }

    public long getSlowQueryWaterMarkMs() {
        return slowQueryWaterMarkMs;
    }

    public Boolean getEnableDirectRosLoad() {
        return enableDirectRosLoad;
    }

    public void setEnableDirectRosLoad(Boolean enableDirectRosLoad) {
        this.enableDirectRosLoad = enableDirectRosLoad;
    }

    public Long getOutdatedDataPreservedDay() {
        return outdatedDataPreservedDay;
    }

    public void setOutdatedDataPreservedDay(Long outdatedDataPreservedDay) {
        this.outdatedDataPreservedDay = outdatedDataPreservedDay;
    }

    /**
     * Setter for the slow-query watermark; its getter is declared above with the same primitive
     * long type.
     */
    public void setSlowQueryWaterMarkMs(long slowQueryWaterMarkMs) {
        this.slowQueryWaterMarkMs = slowQueryWaterMarkMs;
    }

    public Long getDataSourceWriteIntervalMs() {
        return dataSourceWriteIntervalMs;
    }

    public void setDataSourceWriteIntervalMs(Long dataSourceWriteIntervalMs) {
        this.dataSourceWriteIntervalMs = dataSourceWriteIntervalMs;
    }



    public Boolean getEnableKafkaConsumer() {
        return enableKafkaConsumer;
    }

    public void setEnableKafkaConsumer(Boolean enableKafkaConsumer) {
        this.enableKafkaConsumer = enableKafkaConsumer;
    }

    public Integer getKuduTableBucketNumber() {
        return kuduTableBucketNumber;
    }

    public void setKuduTableBucketNumber(Integer kuduTableBucketNumber) {
        this.kuduTableBucketNumber = kuduTableBucketNumber;
    }



    public Integer getProfileTabletPartitionNumber() {
        return profileTabletPartitionNumber;
    }

    public void setProfileTabletPartitionNumber(Integer profileTabletPartitionNumber) {
        this.profileTabletPartitionNumber = profileTabletPartitionNumber;
    }

    public Boolean getEnableSkipBadJsonRecord() {
        return enableSkipBadJsonRecord;
    }

    public void setEnableSkipBadJsonRecord(Boolean enableSkipBadJsonRecord) {
        this.enableSkipBadJsonRecord = enableSkipBadJsonRecord;
    }

    public Boolean getEnableSkipNotExistProperty() {
        return enableSkipNotExistProperty;
    }

    public void setEnableSkipNotExistProperty(Boolean enableSkipNotExistProperty) {
        this.enableSkipNotExistProperty = enableSkipNotExistProperty;
    }

    /**
     * Unboxes the Long field on each call. It stays non-null here because the only writer is the
     * primitive setter below.
     */
    public long getWosTableMaxCount() {
        return wosTableMaxCount;
    }

    public void setWosTableMaxCount(long wosTableMaxCount) {
        this.wosTableMaxCount = wosTableMaxCount;
    }

    public Boolean getVerboseLogOn() {
        return verboseLogOn;
    }

    public void setVerboseLogOn(Boolean verboseLogOn) {
        this.verboseLogOn = verboseLogOn;
    }

    /**
     * Unboxes mergerScanDays. The setter takes an int, so this class never stores null there.
     */
    public int getMergerScanDays() {
        return mergerScanDays;
    }

    public void setMergerScanDays(int mergerScanDays) {
        this.mergerScanDays = mergerScanDays;
    }

    public Integer getKafkaConsumerMapperMaxMemoryMb() {
        return kafkaConsumerMapperMaxMemoryMb;
    }

    public void setKafkaConsumerMapperMaxMemoryMb(Integer kafkaConsumerMapperMaxMemoryMb) {
        this.kafkaConsumerMapperMaxMemoryMb = kafkaConsumerMapperMaxMemoryMb;
    }

    public Integer getKafkaConsumerReducerMaxMemoryMb() {
        return kafkaConsumerReducerMaxMemoryMb;
    }

    public void setKafkaConsumerReducerMaxMemoryMb(Integer kafkaConsumerReducerMaxMemoryMb) {
        this.kafkaConsumerReducerMaxMemoryMb = kafkaConsumerReducerMaxMemoryMb;
    }

    /**
     * Returns 0 until setJobTimeCycle has run, because the field has no initializer.
     */
    public int getJobTimeCycle() {
        return jobTimeCycle;
    }

    public void setJobTimeCycle(int jobTimeCycle) {
        this.jobTimeCycle = jobTimeCycle;
    }

    public Long getEventMergerMaxSize() {
        return eventMergerMaxSize;
    }

    public void setEventMergerMaxSize(Long eventMergerMaxSize) {
        this.eventMergerMaxSize = eventMergerMaxSize;
    }

    public Long getEventMergerMinSize() {
        return eventMergerMinSize;
    }

    public void setEventMergerMinSize(Long eventMergerMinSize) {
        this.eventMergerMinSize = eventMergerMinSize;
    }

    public Integer getParquetNotIdealSizeFilesCountWaterMark() {
        return parquetNotIdealSizeFilesCountWaterMark;
    }

    public void setParquetNotIdealSizeFilesCountWaterMark(Integer parquetNotIdealSizeFilesCountWaterMark) {
        this.parquetNotIdealSizeFilesCountWaterMark = parquetNotIdealSizeFilesCountWaterMark;
    }

    public Long getKafkaConsumerMaxFlushCount() {
        return kafkaConsumerMaxFlushCount;
    }

    public void setKafkaConsumerMaxFlushCount(Long kafkaConsumerMaxFlushCount) {
        this.kafkaConsumerMaxFlushCount = kafkaConsumerMaxFlushCount;
    }

    public Long getKafkaConsumerMaxFlushIntervalSec() {
        return kafkaConsumerMaxFlushIntervalSec;
    }

    public void setKafkaConsumerMaxFlushIntervalSec(Long kafkaConsumerMaxFlushIntervalSec) {
        this.kafkaConsumerMaxFlushIntervalSec = kafkaConsumerMaxFlushIntervalSec;
    }

    public Integer getTableCompletedTimeoutSec() {
        return tableCompletedTimeoutSec;
    }

    public void setTableCompletedTimeoutSec(Integer tableCompletedTimeoutSec) {
        this.tableCompletedTimeoutSec = tableCompletedTimeoutSec;
    }

    public Integer getTableCompleteIntervalSec() {
        return tableCompleteIntervalSec;
    }

    public void setTableCompleteIntervalSec(Integer tableCompleteIntervalSec) {
        this.tableCompleteIntervalSec = tableCompleteIntervalSec;
    }

    public Integer getTableLockedTimeoutSec() {
        return tableLockedTimeoutSec;
    }

    public void setTableLockedTimeoutSec(Integer tableLockedTimeoutSec) {
        this.tableLockedTimeoutSec = tableLockedTimeoutSec;
    }

    public Long getEventMergerTriggerSize() {
        return eventMergerTriggerSize;
    }

    public void setEventMergerTriggerSize(Long eventMergerTriggerSize) {
        this.eventMergerTriggerSize = eventMergerTriggerSize;
    }


    public Integer getLoaderDaemonServicePort() {
        return loaderDaemonServicePort;
    }

    public void setLoaderDaemonServicePort(Integer loaderDaemonServicePort) {
        this.loaderDaemonServicePort = loaderDaemonServicePort;
    }


    public Long getDirectRosWaitTimeSec() {
        return directRosWaitTimeSec;
    }

    public void setDirectRosWaitTimeSec(Long directRosWaitTimeSec) {
        this.directRosWaitTimeSec = directRosWaitTimeSec;
    }

    public Long getTableFullWaitTimeSec() {
        return tableFullWaitTimeSec;
    }

    public void setTableFullWaitTimeSec(Long tableFullWaitTimeSec) {
        this.tableFullWaitTimeSec = tableFullWaitTimeSec;
    }

    public String getBatchLoaderJobQueueName() {
        return batchLoaderJobQueueName;
    }

    public void setBatchLoaderJobQueueName(String batchLoaderJobQueueName) {
        this.batchLoaderJobQueueName = batchLoaderJobQueueName;
    }

    /**
     * Appends 29 fields in a fixed order, and any field not listed, such as the snapshot service
     * URL, URL list and token, never appears. On a fresh instance the output begins
     * jobTimeCycle=0,loaderDaemonServicePort=8111, and a null boxed field prints as <null> under
     * the default ToStringStyle.
     */
    @Override
    public String toString() {
        // Each append reads the field when toString runs, so the output reflects the latest setter
        // calls; a new setting shows up here only if another append is added.
        return new ToStringBuilder(this).append("jobTimeCycle", jobTimeCycle)
                .append("loaderDaemonServicePort", loaderDaemonServicePort)
                .append("parquetNotIdealSizeFilesCountWaterMark", parquetNotIdealSizeFilesCountWaterMark)
                .append("eventMergerMaxSize", eventMergerMaxSize)
                .append("sessionExpiredTime", sessionExpiredTime)
                .append("eventMergerMinSize", eventMergerMinSize)
                .append("eventMergerTriggerSize", eventMergerTriggerSize)
                .append("parquetConverterMapperMaxMemoryMb", parquetConverterMapperMaxMemoryMb)
                .append("parquetConverterReducerMaxMemoryMb", parquetConverterReducerMaxMemoryMb)
                .append("parquetConverterPartitionSplitSize", parquetConverterPartitionSplitSize)
                .append("kafkaConsumerMapperMaxMemoryMb", kafkaConsumerMapperMaxMemoryMb)
                .append("kafkaConsumerReducerMaxMemoryMb", kafkaConsumerReducerMaxMemoryMb)
                .append("kafkaConsumerMaxFlushCount", kafkaConsumerMaxFlushCount)
                .append("kafkaConsumerMaxFlushIntervalSec", kafkaConsumerMaxFlushIntervalSec)
                .append("tableCompletedTimeoutSec", tableCompletedTimeoutSec)
                .append("tableCompleteIntervalSec", tableCompleteIntervalSec)
                .append("tableLockedTimeoutSec", tableLockedTimeoutSec)
                .append("loaderMode",loaderMode)
                .append("enableDoubleMapperInBatch",enableDoubleMapperInBatch)
                .append("kafkaConsumerBatchMapperMaxRecords",kafkaConsumerBatchMapperMaxRecords)
                .append("kafkaConsumerBatchSplitCountPerReduce",kafkaConsumerBatchSplitCountPerReduce)
                .append("loadKafkaConsumerBatchDelayCount",loadKafkaConsumerBatchDelayCount)
                .append("loadKafkaConsumerBatchDelayTime",loadKafkaConsumerBatchDelayTime)
                .append("kafkaConsumerBatchJobPeriod",kafkaConsumerBatchJobPeriod)
                .append("hdfsProfileWaitTimeSec",hdfsProfileWaitTimeSec)
                .append("batchLoaderJobQueueName",batchLoaderJobQueueName)
                .append("kafkaConsumePartitionRatioForCatchingUp",kafkaConsumePartitionRatioForCatchingUp)
                .append("waitDbColumnsCompletedTime",waitDbColumnsCompletedTime)
                .append("mergerScanDays",mergerScanDays)
                .toString();
    }

    /**
     * Returns 50,000 unless replaced, and toString prints it among the parquet converter settings.
     */
    public Integer getParquetConverterPartitionSplitSize() {
        return parquetConverterPartitionSplitSize;
    }

    public void setParquetConverterPartitionSplitSize(Integer parquetConverterPartitionSplitSize) {
        this.parquetConverterPartitionSplitSize = parquetConverterPartitionSplitSize;
    }

    public Integer getParquetConverterMapperMaxMemoryMb() {
        return parquetConverterMapperMaxMemoryMb;
    }

    public void setParquetConverterMapperMaxMemoryMb(Integer parquetConverterMapperMaxMemoryMb) {
        this.parquetConverterMapperMaxMemoryMb = parquetConverterMapperMaxMemoryMb;
    }

    public Integer getParquetConverterReducerMaxMemoryMb() {
        return parquetConverterReducerMaxMemoryMb;
    }

    public void setParquetConverterReducerMaxMemoryMb(Integer parquetConverterReducerMaxMemoryMb) {
        this.parquetConverterReducerMaxMemoryMb = parquetConverterReducerMaxMemoryMb;
    }

    public Integer getUpdatePartitionTimeSec() {
        return updatePartitionTimeSec;
    }

    public void setUpdatePartitionTimeSec(Integer updatePartitionTimeSec) {
        this.updatePartitionTimeSec = updatePartitionTimeSec;
    }


    public Integer getProfileProcessorMapperMaxMemoryMb() {
        return profileProcessorMapperMaxMemoryMb;
    }

    public void setProfileProcessorMapperMaxMemoryMb(Integer profileProcessorMapperMaxMemoryMb) {
        this.profileProcessorMapperMaxMemoryMb = profileProcessorMapperMaxMemoryMb;
    }

    public Integer getProfileProcessorReducerMaxMemoryMb() {
        return profileProcessorReducerMaxMemoryMb;
    }

    public void setProfileProcessorReducerMaxMemoryMb(Integer profileProcessorReducerMaxMemoryMb) {
        this.profileProcessorReducerMaxMemoryMb = profileProcessorReducerMaxMemoryMb;
    }

    /**
     * Returns the 268,435,456 default unless a setter stored another Long or null.
     */
    public Long getTextFileSplitMaxSize() {
        return textFileSplitMaxSize;
    }

    public void setTextFileSplitMaxSize(Long textFileSplitMaxSize) {
        this.textFileSplitMaxSize = textFileSplitMaxSize;
    }

    public Integer getKafkaConsumerOutputLimitSize() {
        return kafkaConsumerOutputLimitSize;
    }

    public void setKafkaConsumerOutputLimitSize(Integer kafkaConsumerOutputLimitSize) {
        this.kafkaConsumerOutputLimitSize = kafkaConsumerOutputLimitSize;
    }

    public Integer getHdfsImporterOutputLimitSize() {
        return hdfsImporterOutputLimitSize;
    }

    public void setHdfsImporterOutputLimitSize(Integer hdfsImporterOutputLimitSize) {
        this.hdfsImporterOutputLimitSize = hdfsImporterOutputLimitSize;
    }

    /**
     * Returns 7,200,000 ms unless replaced; the related eventMergerMaxRunSecs is kept in seconds
     * instead.
     */
    public Long getIngestingTableRetireAgeMs() {
        return ingestingTableRetireAgeMs;
    }

    public void setIngestingTableRetireAgeMs(Long ingestingTableRetireAgeMs) {
        this.ingestingTableRetireAgeMs = ingestingTableRetireAgeMs;
    }

    public Long getEventMergerMaxRunSecs() {
        return eventMergerMaxRunSecs;
    }

    public void setEventMergerMaxRunSecs(Long eventMergerMaxRunSecs) {
        this.eventMergerMaxRunSecs = eventMergerMaxRunSecs;
    }

    public String getEventDataCompressionCodecName() {
        return eventDataCompressionCodecName;
    }

    public void setEventDataCompressionCodecName(String eventDataCompressionCodecName) {
        this.eventDataCompressionCodecName = eventDataCompressionCodecName;
    }

    /**
     * Primitive accessors, so the 5,000,000 default can be changed but never set to null.
     */
    public long getLatecyWatermarkPerPartition() {
        return latecyWatermarkPerPartition;
    }

    public void setLatecyWatermarkPerPartition(long latecyWatermarkPerPartition) {
        this.latecyWatermarkPerPartition = latecyWatermarkPerPartition;
    }

    public long getLatecyWatermarkAll() {
        return latecyWatermarkAll;
    }

    public void setLatecyWatermarkAll(long latecyWatermarkAll) {
        this.latecyWatermarkAll = latecyWatermarkAll;
    }

    public Integer getEventMergerRecentDays() {
        return eventMergerRecentDays;
    }

    public void setEventMergerRecentDays(Integer eventMergerRecentDays) {
        this.eventMergerRecentDays = eventMergerRecentDays;
    }

    public int getLoadHdfsImporterDelayCount() {
        return loadHdfsImporterDelayCount;
    }

    public void setLoadHdfsImporterDelayCount(int loadHdfsImporterDelayCount) {
        this.loadHdfsImporterDelayCount = loadHdfsImporterDelayCount;
    }

    public long getLoadHdfsImporterDelayTime() {
        return loadHdfsImporterDelayTime;
    }

    public void setLoadHdfsImporterDelayTime(long loadHdfsImporterDelayTime) {
        this.loadHdfsImporterDelayTime = loadHdfsImporterDelayTime;
    }

    public Long getEventMergerTriggerSizeRecent() {
        return eventMergerTriggerSizeRecent;
    }

    public void setEventMergerTriggerSizeRecent(Long eventMergerTriggerSizeRecent) {
        this.eventMergerTriggerSizeRecent = eventMergerTriggerSizeRecent;
    }


    public Integer getMovedOutTablesPreservedNum() {
        return movedOutTablesPreservedNum;
    }

    public void setMovedOutTablesPreservedNum(Integer movedOutTablesPreservedNum) {
        this.movedOutTablesPreservedNum = movedOutTablesPreservedNum;
    }

    public Integer getHdfsSnapshotReservedNum() {
        return hdfsSnapshotReservedNum;
    }

    public void setHdfsSnapshotReservedNum(Integer hdfsSnapshotReservedNum) {
        this.hdfsSnapshotReservedNum = hdfsSnapshotReservedNum;
    }

    public Long getHdfsSnapshotReservedMills() {
        return hdfsSnapshotReservedMills;
    }

    public void setHdfsSnapshotReservedMills(Long hdfsSnapshotReservedMills) {
        this.hdfsSnapshotReservedMills = hdfsSnapshotReservedMills;
    }

    /**
     * Returns the mode string exactly as stored, "stream" until a setter replaces it.
     */
    public String getLoaderMode() {
        return loaderMode;
    }

    public void setLoaderMode(String loaderMode) {
        this.loaderMode = loaderMode;
    }

    public Integer getKafkaConsumerBatchMapperMaxRecords() {
        return kafkaConsumerBatchMapperMaxRecords;
    }

    public void setKafkaConsumerBatchMapperMaxRecords(Integer kafkaConsumerBatchMapperMaxRecords) {
        this.kafkaConsumerBatchMapperMaxRecords = kafkaConsumerBatchMapperMaxRecords;
    }

    public Integer getKafkaConsumerBatchSplitCountPerReduce() {
        return kafkaConsumerBatchSplitCountPerReduce;
    }

    public void setKafkaConsumerBatchSplitCountPerReduce(Integer kafkaConsumerBatchSplitCountPerReduce) {
        this.kafkaConsumerBatchSplitCountPerReduce = kafkaConsumerBatchSplitCountPerReduce;
    }

    public int getLoadKafkaConsumerBatchDelayCount() {
        return loadKafkaConsumerBatchDelayCount;
    }

    public void setLoadKafkaConsumerBatchDelayCount(int loadKafkaConsumerBatchDelayCount) {
        this.loadKafkaConsumerBatchDelayCount = loadKafkaConsumerBatchDelayCount;
    }

    public long getLoadKafkaConsumerBatchDelayTime() {
        return loadKafkaConsumerBatchDelayTime;
    }

    public void setLoadKafkaConsumerBatchDelayTime(long loadKafkaConsumerBatchDelayTime) {
        this.loadKafkaConsumerBatchDelayTime = loadKafkaConsumerBatchDelayTime;
    }

    public Integer getKafkaConsumerBatchJobPeriod() {
        return kafkaConsumerBatchJobPeriod;
    }

    public void setKafkaConsumerBatchJobPeriod(Integer kafkaConsumerBatchJobPeriod) {
        this.kafkaConsumerBatchJobPeriod = kafkaConsumerBatchJobPeriod;
    }

    public Long getHdfsProfileWaitTimeSec() {
        return hdfsProfileWaitTimeSec;
    }

    public void setHdfsProfileWaitTimeSec(Long hdfsProfileWaitTimeSec) {
        this.hdfsProfileWaitTimeSec = hdfsProfileWaitTimeSec;
    }

    /**
     * Returns the boxed Float, which is 1.0f by default and null only if the setter was given
     * null.
     */
    public Float getKafkaConsumePartitionRatioForCatchingUp() {
        return kafkaConsumePartitionRatioForCatchingUp;
    }

    public void setKafkaConsumePartitionRatioForCatchingUp(Float kafkaConsumePartitionRatioForCatchingUp) {
        this.kafkaConsumePartitionRatioForCatchingUp = kafkaConsumePartitionRatioForCatchingUp;
    }

    public Integer getProfileLRUCacheSize() {
        return profileLRUCacheSize;
    }

    public void setProfileLRUCacheSize(Integer profileLRUCacheSize) {
        this.profileLRUCacheSize = profileLRUCacheSize;
    }

    public Integer getKuduEventTableReplicaNum() {
        return kuduEventTableReplicaNum;
    }

    public void setKuduEventTableReplicaNum(Integer kuduEventTableReplicaNum) {
        this.kuduEventTableReplicaNum = kuduEventTableReplicaNum;
    }

    public Integer getKuduProfileTableReplicaNum() {
        return kuduProfileTableReplicaNum;
    }

    public void setKuduProfileTableReplicaNum(Integer kuduProfileTableReplicaNum) {
        this.kuduProfileTableReplicaNum = kuduProfileTableReplicaNum;
    }

    public Integer getKafkaConsumerRetryTimes() {
        return kafkaConsumerRetryTimes;
    }

    public void setKafkaConsumerRetryTimes(Integer kafkaConsumerRetryTimes) {
        this.kafkaConsumerRetryTimes = kafkaConsumerRetryTimes;
    }

    public Boolean getEnableSkipKafkaBadRecord() {
        return enableSkipKafkaBadRecord;
    }

    public void setEnableSkipKafkaBadRecord(Boolean enableSkipKafkaBadRecord) {
        this.enableSkipKafkaBadRecord = enableSkipKafkaBadRecord;
    }

    public Integer getEventMergerMaxMemoryMb() {
        return eventMergerMaxMemoryMb;
    }

    public void setEventMergerMaxMemoryMb(Integer eventMergerMaxMemoryMb) {
        this.eventMergerMaxMemoryMb = eventMergerMaxMemoryMb;
    }

    public Integer getEventMergerConcurrenceNum() {
        return eventMergerConcurrenceNum;
    }

    public void setEventMergerConcurrenceNum(Integer eventMergerConcurrenceNum) {
        this.eventMergerConcurrenceNum = eventMergerConcurrenceNum;
    }

    /**
     * Returns the path built at construction. Setting it replaces the whole path, so
     * EnvConfig.SA_HDFS_ROOT no longer takes part in the value.
     */
    public String getKafkaConsumerScriptHdfsPath() {
        return kafkaConsumerScriptHdfsPath;
    }

    public void setKafkaConsumerScriptHdfsPath(String kafkaConsumerScriptHdfsPath) {
        this.kafkaConsumerScriptHdfsPath = kafkaConsumerScriptHdfsPath;
    }

    public Integer getEventMergerFrequentDays() {
        return eventMergerFrequentDays;
    }

    public void setEventMergerFrequentDays(Integer eventMergerFrequentDays) {
        this.eventMergerFrequentDays = eventMergerFrequentDays;
    }

    public Long getEventMergerTriggerFrequentSize() {
        return eventMergerTriggerFrequentSize;
    }

    public void setEventMergerTriggerFrequentSize(Long eventMergerTriggerFrequentSize) {
        this.eventMergerTriggerFrequentSize = eventMergerTriggerFrequentSize;
    }

    public Integer getKafkaRequestFetchSize() {
        return kafkaRequestFetchSize;
    }

    public void setKafkaRequestFetchSize(Integer kafkaRequestFetchSize) {
        this.kafkaRequestFetchSize = kafkaRequestFetchSize;
    }

    public Long getMovedOutTablesPreservedTimeMs() {
        return movedOutTablesPreservedTimeMs;
    }

    public void setMovedOutTablesPreservedTimeMs(Long movedOutTablesPreservedTimeMs) {
        this.movedOutTablesPreservedTimeMs = movedOutTablesPreservedTimeMs;
    }

    /**
     * Primitive accessor pair, so this 600,000 ms interval cannot be null.
     */
    public long getDataSourceNginxTimeIntervalMs() {
        return dataSourceNginxTimeIntervalMs;
    }

    public void setDataSourceNginxTimeIntervalMs(long dataSourceNginxTimeIntervalMs) {
        this.dataSourceNginxTimeIntervalMs = dataSourceNginxTimeIntervalMs;
    }

    public Long getKuduToParquetSplitCountPerReduce() {
        return kuduToParquetSplitCountPerReduce;
    }

    public void setKuduToParquetSplitCountPerReduce(Long kuduToParquetSplitCountPerReduce) {
        this.kuduToParquetSplitCountPerReduce = kuduToParquetSplitCountPerReduce;
    }

    public Integer getKuduToParquetLatencyDayForStability() {
        return kuduToParquetLatencyDayForStability;
    }

    public void setKuduToParquetLatencyDayForStability(Integer kuduToParquetLatencyDayForStability) {
        this.kuduToParquetLatencyDayForStability = kuduToParquetLatencyDayForStability;
    }

    public int getKuduToParquetStableDataPercentage() {
        return kuduToParquetStableDataPercentage;
    }

    public void setKuduToParquetStableDataPercentage(int kuduToParquetStableDataPercentage) {
        this.kuduToParquetStableDataPercentage = kuduToParquetStableDataPercentage;
    }

    public Double getBigEnoughPercentageOfCalcStable() {
        return bigEnoughPercentageOfCalcStable;
    }

    public void setBigEnoughPercentageOfCalcStable(Double bigEnoughPercentageOfCalcStable) {
        this.bigEnoughPercentageOfCalcStable = bigEnoughPercentageOfCalcStable;
    }

    public int getKuduToParquetStableDataScanDays() {
        return kuduToParquetStableDataScanDays;
    }

    public void setKuduToParquetStableDataScanDays(int kuduToParquetStableDataScanDays) {
        this.kuduToParquetStableDataScanDays = kuduToParquetStableDataScanDays;
    }

    public Boolean getUseKuduFaultTolerantScan() {
        return useKuduFaultTolerantScan;
    }

    public void setUseKuduFaultTolerantScan(Boolean useKuduFaultTolerantScan) {
        this.useKuduFaultTolerantScan = useKuduFaultTolerantScan;
    }

    public Integer getEventMergerMaxFileCountPerMapper() {
        return eventMergerMaxFileCountPerMapper;
    }

    public void setEventMergerMaxFileCountPerMapper(Integer eventMergerMaxFileCountPerMapper) {
        this.eventMergerMaxFileCountPerMapper = eventMergerMaxFileCountPerMapper;
    }

    public String getEventMergerSkipProjectNameList() {
        return eventMergerSkipProjectNameList;
    }

    public void setEventMergerSkipProjectNameList(String eventMergerSkipProjectNameList) {
        this.eventMergerSkipProjectNameList = eventMergerSkipProjectNameList;
    }

    public String getEventMergerSkipParquetFileNameList() {
        return eventMergerSkipParquetFileNameList;
    }

    public void setEventMergerSkipParquetFileNameList(String eventMergerSkipParquetFileNameList) {
        this.eventMergerSkipParquetFileNameList = eventMergerSkipParquetFileNameList;
    }

    /**
     * Returns the strategy string exactly as stored, "none" by default; nothing here checks it
     * against allowed values.
     */
    public String getKafkaAutoOffsetResetStrategy() {
        return kafkaAutoOffsetResetStrategy;
    }

    public void setKafkaAutoOffsetResetStrategy(String kafkaAutoOffsetResetStrategy) {
        this.kafkaAutoOffsetResetStrategy = kafkaAutoOffsetResetStrategy;
    }

    public Integer getWaitDbColumnsCompletedTime() {
        return waitDbColumnsCompletedTime;
    }

    public void setWaitDbColumnsCompletedTime(Integer waitDbColumnsCompletedTime) {
        this.waitDbColumnsCompletedTime = waitDbColumnsCompletedTime;
    }

    /**
     * Primitive int accessors for the 500 default, so the value cannot be null.
     */
    public int getMaxAppendValueCount() {
        return maxAppendValueCount;
    }

    public void setMaxAppendValueCount(int maxAppendValueCount) {
        this.maxAppendValueCount = maxAppendValueCount;
    }

    public int getRemappingTaskEventDays() {
        return remappingTaskEventDays;
    }

    public void setRemappingTaskEventDays(int remappingTaskEventDays) {
        this.remappingTaskEventDays = remappingTaskEventDays;
    }

    /**
     * Returns the Integer default of 200, or whatever the setter last stored, including null.
     */
    public Integer getDataSourceDetailRecordPerLib() {
        return dataSourceDetailRecordPerLib;
    }

    public void setDataSourceDetailRecordPerLib(Integer dataSourceDetailRecordPerLib) {
        this.dataSourceDetailRecordPerLib = dataSourceDetailRecordPerLib;
    }
}
