/*
 * Map task of the profile export: each Kudu row is converted to ProfileData with the project's
 * metadata and handed to a writer wrapper that produces Parquet files capped by the configured
 * size. setup reads the project id, time zone and shared properties from the job configuration and
 * performs the Kerberos login. It then builds the meta facade, converter and writer wrapper that
 * map relies on. cleanup closes the wrapper when the split is done.
 */
package com.sensorsdata.analytics.batchloader.profiletoparquet;

import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.multiplewriter.MultipleWriterWrapper;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.reader.KuduTableConverter;
import com.sensorsdata.analytics.batchloader.writer.ProfileDataParquetWriter;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.data.ProfileData;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.kudu.client.RowResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileToParquetMapper extends Mapper<NullWritable, RowResult, Void, ProfileData> {
    private static final Logger logger = LoggerFactory.getLogger(ProfileToParquetMapper.class);
    /**
     * Size limit from parquet.file.max.size, or -1 when the key is absent; it is passed on every
     * write.
     */
    private Long maxFileSize;
    protected int projectId;
    protected MetaFacade metaFacade;
    private KuduTableConverter converter;
    private MultipleWriterWrapper<ProfileData> writerWrapper;

    /**
     * Configuration key whose JSON value is read in setup into a Properties object.
     */
    static final String CONF_SA_PROPERTIES = "sa.properties";

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        logger.debug("begin setup");
        Configuration conf = context.getConfiguration();
        maxFileSize = conf.getLong("parquet.file.max.size", -1L);
        // -1 marks a missing CURRENT_PROJECT_ID, and the task fails with an IOException before any
        // row is read.
        projectId = conf.getInt("CURRENT_PROJECT_ID", -1);
        if (projectId == -1) {
            logger.error("failed to get project id.");
            throw new IOException("failed to get project id.");
        }

        String timeZoneId = conf.get("DEFAULT_TIME_ZONE_ID");
        try {
            // A failure here, and in the Kerberos step below, ends the task JVM with status 1
            // instead of throwing.
            DateTimeUtil.setDefaultTimeZoneInMapReduce(timeZoneId);
        } catch (Exception e) {
            logger.error("fail to set default timezone id.");
            System.exit(1);
        }

        try {
            SensorsAnalyticsUtils.setProperties(
                    Constants.DEFAULT_OBJECT_MAPPER
                            .readValue(context.getConfiguration().get(CONF_SA_PROPERTIES), Properties.class)
            );
            KerberosUtils.autoLogin();
        } catch (Exception e) {
            logger.error("fail to init kerberos.", e);
            System.exit(1);
        }

        MetaFacadeManager.getInstance().initFromConf(conf);
        // Without a facade for the project, there is no schema to convert rows or write files, so
        // the task fails.
        metaFacade = MetaFacadeManager.getInstance().get(projectId);
        if (metaFacade == null) {
            logger.error("Meta facade not exist by project {}", projectId);
            throw new IOException("Meta facade not exist by project: " + projectId);
        }

        converter = new KuduTableConverter(metaFacade, projectId);
        writerWrapper = new MultipleWriterWrapper<>(context, "profile", null);
        // The creator builds one ProfileDataParquetWriter per output path, each with the profile
        // table schema, the task context and the same meta facade.
        writerWrapper.setMultipleWriterCreator((outputPath, taskContext) -> {
            WriterContext writerContext = new WriterContext();
            writerContext.setTableSchema(metaFacade.getProfileTableSchema());
            writerContext.setMapReduceContext(taskContext);
            writerContext.setMetaFacade(metaFacade);
            return new ProfileDataParquetWriter(new Path(outputPath), writerContext);
        });
    }

    @Override
    public void map(NullWritable key, RowResult value, Context context) throws IOException, InterruptedException {
        ProfileData profileData;
        try {
            // A conversion error is wrapped in an IOException, which fails the map task.
            profileData = converter.convertToProfileData(value);
        } catch (BatchLoaderException e) {
            throw new IOException("convert kudu row value to event data failed.", e);
        }
        // Every record goes under the empty name with maxFileSize as its limit.
        writerWrapper.write("", profileData, maxFileSize);
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        writerWrapper.close();
    }
}
