/*
 * Reads one JSON record per input line, turns it into a KafkaData object and hands it to a Kudu
 * profile writer. setup reads the job configuration, sets the default time zone, logs in to
 * Kerberos, opens the meta connection pool and meta client, and only then builds the writer, whose
 * config needs projectId and metaClient. map counts writes and flushes the writer once the count
 * passes the configured limit. cleanup flushes and closes the writer, then destroys the meta pool
 * unless the job runs locally.
 */
package com.sensorsdata.analytics.batchloader.profileprocessor;

import com.sensorsdata.analytics.batchloader.utils.BatchLoaderMetaClient;
import com.sensorsdata.analytics.batchloader.writer.KuduWriterConfig;
import com.sensorsdata.analytics.batchloader.writer.ProfileDataKuduWriter;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.data.KafkaData;
import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.sql.TableInitializer;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import java.io.IOException;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileProcessorMapper extends Mapper<LongWritable, Text, NullWritable, NullWritable> {
    private static final Logger logger = LoggerFactory.getLogger(ProfileProcessorMapper.class);
    private Integer projectId;
    private boolean isLocalJob = false;
    private ProfileDataKuduWriter profileWriter;
    private BatchLoaderMetaClient metaClient;
    private long maxFlushMessageCount;
    private long curMessageCount;
    private boolean enableSkipBadJsonRecord = false;

    @Override
    protected void setup(Context context) throws IOException {
        logger.info("start to profile loader mapper setup");
        // 从 Job 中获取配置
        Configuration conf = context.getConfiguration();

        // If the job does not set maxFlushMessageCount, 4096 writes may be buffered between the
        // flushes that map triggers.
        maxFlushMessageCount = conf.getLong("maxFlushMessageCount", 4096);
        curMessageCount = 0;

        SensorsAnalyticsUtils.getPropertiesFromHadoopJobConf(conf);

        String defaultTimeZoneId = conf.get("DEFAULT_TIME_ZONE_ID");
        // Each init step below ends the JVM with status 1 when it fails, and writer creation ends
        // it with status 2, so setup never returns with a partly built mapper.
        try {
            DateTimeUtil.setDefaultTimeZoneInMapReduce(defaultTimeZoneId);
        } catch (Exception e) {
            logger.error("fail to set default timezone id.", e);
            System.exit(1);
        }
        try {
            KerberosUtils.autoLogin();
        } catch (Exception e) {
            logger.error("fail to init kerberos.", e);
            System.exit(1);
        }
        // 初始化 metestore 连接池
        try {
            MetaConnectionPool.init();
        } catch (Exception e) {
            logger.error("fail to init meta connection pool.", e);
            System.exit(1);
        }
        try {
            metaClient = new BatchLoaderMetaClient();
        } catch (Exception e) {
            logger.error("Initialize meta client failed.", e);
            System.exit(1);
        }
        // This is -1 when CURRENT_PROJECT_ID is missing. It must be assigned before
        // buildWriterConfig, which uses it for both the table name and the writer config.
        projectId = conf.getInt("CURRENT_PROJECT_ID", -1);
        logger.info("current project id: {}", projectId);
        // A job counts as local only when both settings equal "local". cleanup reads this flag to
        // skip destroying the meta pool in local runs.
        isLocalJob = "local".equals(conf.get("mapreduce.jobtracker.address")) &&
                "local".equals(conf.get("mapreduce.framework.name"));

        // 初始化 writer
        KuduWriterConfig config = buildWriterConfig(conf);
        // The config passed in here was built from the projectId and metaClient fields, so both
        // assignments above must come first.
        try {
            profileWriter = new ProfileDataKuduWriter(config);
        } catch (Exception e) {
            logger.error("failed to initialize profile writer.", e);
            System.exit(2);
        }
        enableSkipBadJsonRecord = conf.getBoolean("enableSkipBadJsonRecord", false);
        logger.info("setup succeed.");
    }

    /**
     * Timeouts default to 60 and 5 when unset. The profile_wos table name is decided for
     * projectId, then combined with kudu.table.namespace (default empty), EnvConfig.IMPALA_DB_NAME
     * and the separators "::" and ".".
     */
    private KuduWriterConfig buildWriterConfig(Configuration conf) {
        String kuduMasterAddress = conf.get("kudu.master.address");
        int tableCompleteTimeout = conf.getInt("tableCompleteTimeout", 60);
        int sleepTimeInterval = conf.getInt("sleepTimeInterval", 5);

        String profileTableName = TableInitializer.decideTableName("profile_wos",
                projectId, new HashSet<>());
        String kuduTableName = TableInitializer.normalizeKuduTableName(
                conf.get("kudu.table.namespace", ""), "::",
                EnvConfig.IMPALA_DB_NAME, ".",
                profileTableName);
        KuduWriterConfig writerConfig = new KuduWriterConfig(
                kuduMasterAddress, tableCompleteTimeout, sleepTimeInterval, metaClient);
        writerConfig.setProfileLRUCacheSize(conf.getInt("profileLRUCacheSize", 10000));
        writerConfig.setKuduTableName(kuduTableName);
        writerConfig.setProjectId(projectId);
        writerConfig.setKuduTableType(1);
        writerConfig.setSkipNotExistProperty(conf.getBoolean("enableSkipNotExistProperty", false));
        return writerConfig;
    }

    @Override
    protected void map(LongWritable key, Text value, Context context) throws IOException {
        KafkaData profile;
        try {
            // Only the first getLength bytes are read because a reused Text can keep a backing
            // array longer than the current record.
            profile = KafkaData.deserializeFromJson(value.getBytes(), 0, value.getLength());
        } catch (IOException e) {
            logger.warn("Cannot deserialize json: {}", value);
            // Undecodable input is either dropped, when enableSkipBadJsonRecord is true, or
            // rethrown so the task fails.
            if (enableSkipBadJsonRecord) {
                return;
            } else {
                throw e;
            }
        }
        try {
            profileWriter.write(profile);
            curMessageCount++;
            // The flush happens once the count exceeds the limit rather than reaching it. With the
            // default of 4096, it runs after the 4097th write, and the count then restarts at 0.
            if (curMessageCount > maxFlushMessageCount) {
                profileWriter.flush();
                curMessageCount = 0;
            }
        } catch (IOException e) {
            logger.error("write profile failed.", e);
            throw e;
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        try {
            // Flushing before close writes the rows buffered since the last flush in map.
            profileWriter.flush();
            profileWriter.close();
        } catch (IOException e) {
            logger.error("flush and close profile writer failed.", e);
            throw e;
        }
        try {
            // The pool is destroyed only when setup got as far as creating metaClient and the job
            // is not local. Errors here are only logged, so the writer outcome above decides the
            // task result.
            if (metaClient != null) {
                if (!isLocalJob) {
                    MetaConnectionPool.destroy();
                }
            }
        } catch (Exception e) {
            logger.warn("fail to close meta client", e);
        }
        super.cleanup(context);
    }

}
