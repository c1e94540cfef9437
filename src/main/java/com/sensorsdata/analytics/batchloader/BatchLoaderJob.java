/*
 * Abstract Hadoop Tool base for batch loader jobs: it loads cluster settings from ZooKeeper,
 * builds the shared metadata, Impala and HDFS clients, and hands subclasses ready-made MapReduce
 * Configurations. The expected order is init(), then getJobConf or getJobConf(projectId) for each
 * job, then finish(). init() fills the protected fields and the getters simply return them, so
 * before init most return null and getKafkaPartitionCount returns 0. Each getJobConf call copies
 * the Tool's base Configuration, adds time zone, classpath and UTF-8 options and stores metadata
 * through MetaFacadeManager; setJobMemory then appends heap and direct-memory flags to that copy.
 * A static block configures log4j before any instance exists.
 */
package com.sensorsdata.analytics.batchloader;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.constants.BatchLoaderConstants;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.ZookeeperClient;
import com.sensorsdata.analytics.common.client.impala.LoaderImpalaClient;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;
import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.config.KafkaConfigInfo;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;
import org.apache.log4j.PropertyConfigurator;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Joiner;

public abstract class BatchLoaderJob extends Configured implements Tool {
    private static final Logger logger = LoggerFactory.getLogger(BatchLoaderJob.class);

    /**
     * Hadoop keys whose JVM option strings are replaced by the job settings methods and extended
     * by setJobMemory.
     */
    private static final String MAP_JAVA_OPTS = "mapreduce.map.java.opts";
    private static final String REDUCE_JAVA_OPTS = "mapreduce.reduce.java.opts";
    /**
     * Set as the whole map and reduce JVM option string in each job Configuration, so task JVMs
     * use UTF-8 as their default charset whatever the node default is.
     */
    private static final String FILE_ENC_OPT = "-Dfile.encoding=UTF-8";

    /**
     * Filled by loadConfigAndClients from ZooKeeper's Impala entry in Hive config form; its URL
     * list, user and password build impalaClient.
     */
    private HiveConfigInfo impalaConfigInfo;

    static {
        // When LOG4J_PROPERTIES_FILE is set, log4j is configured from that file once at class
        // load; otherwise the logging setup is left unchanged.
        String logConfigFile = System.getenv("LOG4J_PROPERTIES_FILE");
        if (logConfigFile != null) {
            PropertyConfigurator.configure(logConfigFile);
        }
    }

    public KafkaConfigInfo getKafkaConfigInfo() {
        return this.kafkaConfigInfo;
    }

    public HiveConfigInfo getImpalaConfigInfo() {
        return this.impalaConfigInfo;
    }


    /**
     * Shorthand that applies the default heap and direct-memory ratios; a null memory size leaves
     * that side's settings untouched.
     */
    public static void setJobMemory(Configuration conf, Integer mapMemoryMB, Integer reduceMemoryMB) {
        BatchLoaderJob.setJobMemory(conf, mapMemoryMB, null, null, reduceMemoryMB, null, null);
    }

    /**
     * mapreduce job 需要设置内存变量
     *
     * @param conf             Job配置
     * @param mapMemoryMB      map占用内存
     * @param mapHeapRatio     map堆内存的比例(-Xmx), 默认是0.75
     * @param mapNIORatio     map非堆内存的比例(-XX:MaxDirectMemorySize), 默认是0.5
     * @param reduceMemoryMB   reduce占用内存
     * @param reduceHeapRatio  reduce堆内存的比例(-Xmx), 默认是0.75
     * @param reduceNIORatio   reduce非堆内存的比例(-XX:MaxDirectMemorySize), 默认是0.2
     */
    public static void setJobMemory(Configuration conf, Integer mapMemoryMB, Double mapHeapRatio, Double mapNIORatio, Integer reduceMemoryMB, Double reduceHeapRatio,  Double reduceNIORatio) {
        String option;

        // Each side is handled only when its memory size is non-null. Example with default ratios:
        // 4096 MB gives -Xmx3072m and -XX:MaxDirectMemorySize=2048m; the (int) casts truncate, so
        // 1001 MB at 0.75 gives 750.
        if (null != mapMemoryMB) {
            mapHeapRatio   = (mapHeapRatio   == null)   ? 0.75 : mapHeapRatio;
            mapNIORatio   = (mapNIORatio   == null)   ? 0.5  : mapNIORatio;
            /* set mapper heap memory */
            int mapHeapMemory = (int)(mapMemoryMB * mapHeapRatio);
            conf.set("mapreduce.map.memory.mb", String.valueOf(mapMemoryMB));
            // Existing options, such as the UTF-8 flag set by getJobConf, are kept and the heap
            // flag is appended after them, so this must run after getJobConf or its flags are
            // overwritten; calling it twice appends a second set.
            option = conf.get(MAP_JAVA_OPTS);
            if (option != null) {
                option += " -Xmx" + mapHeapMemory + "m";
            } else {
                option = "-Xmx" + mapHeapMemory + "m";
            }

            /* set mapper NIO memory */
            int mapNIOMemory = (int)(mapMemoryMB * mapNIORatio);
            // GC detail and timestamp logging flags are always appended along with the
            // direct-memory cap.
            option += " -XX:MaxDirectMemorySize=" + mapNIOMemory + "m -XX:+PrintGCTimeStamps -XX:+PrintGCDetails";
            conf.set(MAP_JAVA_OPTS, option);
        }

        // Reduce defaults differ on direct memory: 4096 MB gives -Xmx3072m and
        // -XX:MaxDirectMemorySize=819m, since 4096 * 0.2 = 819.2 is truncated.
        if (null != reduceMemoryMB) {
            reduceHeapRatio   = (reduceHeapRatio   == null)   ? 0.75 : reduceHeapRatio;
            reduceNIORatio    = (reduceNIORatio    == null)   ? 0.2  : reduceNIORatio;

            conf.set("mapreduce.reduce.memory.mb", String.valueOf(reduceMemoryMB));

            /* reducer heap memory */
            int reduceHeapMemory = (int)(reduceMemoryMB * reduceHeapRatio);

            // Same append rule as the map side: earlier options stay in front of the new flags.
            option = conf.get(REDUCE_JAVA_OPTS);
            if (option != null) {
                option += " -Xmx" + reduceHeapMemory + "m";
            } else {
                option = "-Xmx" + reduceHeapMemory + "m";
            }

            /* reducer NIO memory */
            int reduceNIOMemory = (int)(reduceMemoryMB * reduceNIORatio);
            option += " -XX:MaxDirectMemorySize=" + reduceNIOMemory + "m -XX:+PrintGCTimeStamps -XX:+PrintGCDetails";
            conf.set(REDUCE_JAVA_OPTS, option);
        }
    }

    protected GlobalConfigInfo globalConfigInfo;
    protected BatchLoaderMetaClient metaClient;
    protected BatchLoaderConfigInfo batchLoaderConfigInfo;
    protected KuduConfigInfo kuduConfigInfo;
    protected String kafkaBrokerList;
    protected String kafkaTopicName;
    protected int kafkaPartitionCount;
    protected LoaderImpalaClient impalaClient;
    protected HDFSClient hdfsClient;
    protected KafkaConfigInfo kafkaConfigInfo;

    public void setGlobalConfigInfo(GlobalConfigInfo globalConfigInfo) {
        this.globalConfigInfo = globalConfigInfo;
    }

    /**
     * Reads all settings in one ZooKeeper session, closed by try-with-resources, then builds
     * clients from them. Only ZooKeeper, interrupt and IO failures are logged here before
     * rethrowing; other exceptions propagate without this log line, and on any failure the fields
     * set later stay unset.
     */
    private void loadConfigAndClients() throws Exception {
        KafkaConfigInfo kafkaConfigInfo;
        try (ZookeeperClient zookeeperClient = new ZookeeperClient()) {
            this.globalConfigInfo = zookeeperClient.getGlobalConfigInfo();
            this.batchLoaderConfigInfo = zookeeperClient.getBatchLoaderConfigInfo(BatchLoaderConfigInfo.class);
            this.kuduConfigInfo = zookeeperClient.getKuduInfo();
            kafkaConfigInfo = zookeeperClient.getKafkaInfo();
            DateTimeUtil.setDefaultTimeZone(globalConfigInfo);
            this.impalaConfigInfo = zookeeperClient.getImpalaInfoAsHiveConfig();
            // Kerberos login happens before the Impala and HDFS clients below are created.
            KerberosUtils.autoLogin();
        } catch (KeeperException | InterruptedException | IOException e) {
            logger.error("read from zookeeper fail", e);
            throw e;
        }

        // Created only after the ZooKeeper block succeeds; finish() treats a non-null metaClient
        // as the sign that the meta connection pool must be destroyed.
        this.metaClient = new BatchLoaderMetaClient();
        this.impalaClient = new LoaderImpalaClient(impalaConfigInfo.getHiveUrlList(),
                impalaConfigInfo.getHiveUser(),
                impalaConfigInfo.getHivePassword());
        this.hdfsClient = new HDFSClient();
        // Broker entries are comma-joined, for example [b1:9092, b2:9092] becomes
        // "b1:9092,b2:9092".
        this.kafkaBrokerList = Joiner.on(',').join(kafkaConfigInfo.getBrokerList());
        this.kafkaTopicName = kafkaConfigInfo.getTopicName();
        this.kafkaPartitionCount = kafkaConfigInfo.getPartitionsCount();
        // The local Kafka config is published to the field only at the end, so getKafkaConfigInfo
        // stays null if any earlier step throws.
        this.kafkaConfigInfo = kafkaConfigInfo;
    }

    public void init() throws Exception {
        loadConfigAndClients();
    }

    /**
     * Can be called after a failed init: the pool is destroyed only when metaClient was created,
     * and any exception from destroying it is logged as a warning and swallowed.
     */
    public void finish() {
        try {
            if (metaClient != null ) {
                //closing only when metaClient is not null
                MetaConnectionPool.destroy();
            }
        } catch (Exception ignored) {
            logger.warn("fail to close meta client");
        }
    }

    // 线程安全
    public synchronized Configuration getJobConf() throws Exception {
        // Synchronized so concurrent callers build their copies one at a time; each call copies
        // getConf(), so job-specific changes do not alter the Tool's own Configuration. Requires
        // init() first, since globalConfigInfo and the clients are read.
        return applyJobSettings(new Configuration(getConf()));
    }

    //返回指定projectId的Configuration  线程安全
    public synchronized Configuration getJobConf(int projectId) throws Exception {
        // Same as getJobConf() but scoped to one project: the id is written into the job
        // Configuration and passed on to MetaFacadeManager.
        return applyProjectJobSettings(new Configuration(getConf()), projectId);
    }

    /**
     * Replaces any inherited map and reduce JVM options with the UTF-8 flag alone;
     * mapreduce.job.user.classpath.first makes task JVMs load the job's own jars ahead of the
     * cluster's.
     */
    private Configuration applyJobSettings(Configuration conf) throws Exception {
        conf.set("DEFAULT_TIME_ZONE_ID", globalConfigInfo.getDefaultTimeZoneId());

        /* job配置 */
        conf.setBoolean("mapreduce.job.user.classpath.first", true);
        conf.set(MAP_JAVA_OPTS, FILE_ENC_OPT);
        conf.set(REDUCE_JAVA_OPTS, FILE_ENC_OPT);

        // Stores metadata into this Configuration through the meta and Impala clients, both of
        // which exist only after init() has run.
        MetaFacadeManager.getInstance().storeInConf(conf, metaClient, impalaClient);

        return conf;
    }

    /**
     * Differs from applyJobSettings only by recording projectId under CURRENT_PROJECT_ID and
     * handing it to MetaFacadeManager.
     */
    private Configuration applyProjectJobSettings(Configuration conf, int projectId) throws Exception {
        conf.set("DEFAULT_TIME_ZONE_ID", globalConfigInfo.getDefaultTimeZoneId());

        /* job配置 */
        conf.setBoolean("mapreduce.job.user.classpath.first", true);
        conf.set(MAP_JAVA_OPTS, FILE_ENC_OPT);
        conf.set(REDUCE_JAVA_OPTS, FILE_ENC_OPT);
        //当前正在处理的ProjectId
        conf.setInt(BatchLoaderConstants.CURRENT_PROJECT_ID, projectId);
        MetaFacadeManager.getInstance().storeInConf(conf, metaClient, impalaClient, projectId);

        return conf;
    }

    public BatchLoaderMetaClient getMetaClient() {
        return this.metaClient;
    }

    public BatchLoaderConfigInfo getBatchLoaderConfigInfo() {
        return this.batchLoaderConfigInfo;
    }

    public KuduConfigInfo getKuduConfigInfo() {
        return this.kuduConfigInfo;
    }

    public String getKafkaBrokerList() {
        return this.kafkaBrokerList;
    }

    public String getKafkaTopicName() {
        return this.kafkaTopicName;
    }

    public int getKafkaPartitionCount() {
        return this.kafkaPartitionCount;
    }

    public GlobalConfigInfo getGlobalConfigInfo() {
        return this.globalConfigInfo;
    }

    public LoaderImpalaClient getImpalaClient() {
        return this.impalaClient;
    }

    public HDFSClient getHdfsClient() {
        return hdfsClient;
    }
}
