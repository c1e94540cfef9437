/*
 * Map task that writes the ProfileData records of one project's files into that project's Kudu
 * profile_wos table. setup restores the properties from the job configuration, logs in to
 * Kerberos, sets the time zone, works out the project id from the split path, and then builds a
 * KuduDataWriter from a MetaFacade and a Kudu client. map passes each record to that writer, and
 * cleanup flushes it. Setup failures end the JVM through System.exit, with code 1 for login or
 * time zone and 2 for the Kudu client, instead of throwing; the task never emits output records.
 */
package com.sensorsdata.analytics.batchloader.profiletokudu;

import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.parquet.read.ProjectId;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.client.KuduDBClient;
import com.sensorsdata.analytics.common.data.ProfileData;
import com.sensorsdata.analytics.common.db.sql.TableInitializer;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.parquet.hadoop.ParquetInputSplit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.type.TypeReference;
import shaded.com.google.common.base.Joiner;

public class ProfileToKuduMapper extends Mapper<Object, ProfileData, NullWritable, NullWritable> {
    private static final Logger logger = LoggerFactory.getLogger(ProfileToKuduMapper.class);
    /**
     * Both are set in setup and used by map and cleanup.
     */
    private KuduDBClient kuduDBClient;
    private KuduDataWriter kuduDataWriter;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        logger.info("start to setup");
        Configuration conf = context.getConfiguration();
        // Restores what ProfileToKudu stored with setPropertiesToHadoopJobConf, so it runs before
        // the rest of setup.
        SensorsAnalyticsUtils.getPropertiesFromHadoopJobConf(conf);

        try {
            KerberosUtils.autoLogin();
        } catch (Exception e) {
            logger.warn("failed to login kerberos, ", e);
            System.exit(1);
        }

        String timeZone = conf.get("DEFAULT_TIME_ZONE_ID");
        try {
            DateTimeUtil.setDefaultTimeZoneInMapReduce(timeZone);
        } catch (Exception e) {
            logger.error("fail to set default timezone id.", e);
            System.exit(1);
        }

        // The project id has to be known before the MetaFacade lookup and the table name below.
        int projectId = this.getProjectId(context);
        logger.info("tell project id: {}", projectId);
        ProjectId.setProjectId(projectId);

        // init MetaFacadeManager
        MetaFacadeManager.getInstance().initFromConf(conf);
        MetaFacade metaFacade = MetaFacadeManager.getInstance().get(projectId);

        // Same call ProfileToKudu uses for the physical table it registers, so the mapper writes
        // into the table that gets recorded in the metadata.
        String kuduTableName = TableInitializer.decideTableName("profile_wos", projectId, new HashSet<>());
        String kuduMasterAddress = conf.get(ProfileToKudu.KUDU_MASTER_ADDR);
        try {
            initKuduClient(kuduTableName, kuduMasterAddress);
        } catch (Exception e) {
            logger.error("failed to initialize kudu db client.", e);
            System.exit(2);
        }

        kuduDataWriter = new KuduDataWriter(this.kuduDBClient, metaFacade);

        logger.info("setup succeed.");
    }

    /**
     * Writes are buffered and flushed in the background; the buffer size is stored as an Integer,
     * not a String, in the Properties.
     */
    private void initKuduClient(String tableName, String kuduMasterAddress) throws Exception {
        kuduDBClient = new KuduDBClient();
        Properties properties = new Properties();
        properties.put("table_name", tableName);
        properties.put("kudu_master", kuduMasterAddress);
        properties.put("flush_mode", "auto_flush_background");
        properties.put("mutation_buffer_size", 1000);
        kuduDBClient.init(false, properties);
    }

    /**
     * Extracts the file path from the split; only exactly FileSplit, exactly ParquetInputSplit or
     * a TaggedInputSplit are accepted, and any other class, subclasses included, throws.
     */
    private String getSplitPath(Mapper.Context context) throws IOException {
        InputSplit inputSplit = context.getInputSplit();
        if (null == inputSplit) {
            throw new RuntimeException(String.format("could not get split object for context=%s", context.toString()));
        }

        String inputSplitPath;
        Class<?> inputSplitClass = inputSplit.getClass();
        if (inputSplitClass.equals(FileSplit.class)) {
            FileSplit fileSplit = (FileSplit) inputSplit;
            inputSplitPath = fileSplit.getPath().toString();
        } else if (inputSplitClass.equals(ParquetInputSplit.class)) {
            // The cast works because ParquetInputSplit extends FileSplit.
            FileSplit fileSplit = (FileSplit) inputSplit;
            inputSplitPath = fileSplit.getPath().toString();
        } else if (inputSplitClass.getName().equals("org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
            try {
                Method getInputSplitMethod = inputSplitClass.getDeclaredMethod("getInputSplit");
                getInputSplitMethod.setAccessible(true);
                // Assumes the wrapped split is a FileSplit; a ClassCastException here is wrapped
                // in the IOException below.
                FileSplit fileSplit = (FileSplit) getInputSplitMethod.invoke(inputSplit);
                inputSplitPath = fileSplit.getPath().toString();
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            throw new RuntimeException("input split class not support, class=" + inputSplitClass.getCanonicalName());
        }

        return inputSplitPath;
    }

    /**
     * Compares only the URI path part of the split, without scheme or authority, against each
     * location as a directory prefix. Exactly one must match. For example, location /w/p1 does not
     * match /w/p10/a.parq, only /w/p10 does.
     */
    private int getProjectId(Mapper.Context context) throws IOException {
        String inputSplitPath = getSplitPath(context);
        // Reads the JSON map that ProfileToKudu stored under this same key.
        HashMap<String, Integer> inputPathToProjectId = Constants.DEFAULT_OBJECT_MAPPER.readValue(
                context.getConfiguration().get("INPUT_PATH_TO_PROJECT_ID"),
                new TypeReference<HashMap<String, Integer>>() {
                });

        Set<String> resultPaths = inputPathToProjectId.keySet().stream()
                .filter(dir -> StringUtils.equals(URI.create(inputSplitPath).getPath(), dir)
                        || StringUtils.startsWith(URI.create(inputSplitPath).getPath(), StringUtils.appendIfMissing(dir, "/")))
                .collect(Collectors.toSet());
        // Nested locations cause a failure too: /w/p and /w/p/sub both match /w/p/sub/a.parq,
        // giving 2 and an exception that fails setup.
        if (resultPaths.size() != 1) {
            throw new RuntimeException(String.format("%d directories match input path, logic error. dirs=[%s], path=[%s]",
                    resultPaths.size(), Joiner.on(",").join(resultPaths), inputSplitPath));
        }

        return inputPathToProjectId.get(resultPaths.iterator().next());
    }

    /**
     * Any writer error becomes an IOException, which fails this task attempt.
     */
    @Override
    protected void map(Object key, ProfileData value, Context context) throws IOException, InterruptedException {
        try {
            this.kuduDataWriter.writeProfileData(value);
        } catch (Exception e) {
            logger.error("write profile data to kudu failed.", e);
            throw new IOException("failed to write profile data to kudu", e);
        }
    }

    /**
     * The writer is flushed before super.cleanup; a flush failure fails the task instead of
     * letting it finish normally.
     */
    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        try {
            this.kuduDataWriter.cleanup();
        } catch (Exception e) {
            logger.error("flush profile data failed.", e);
            throw new IOException("flush and cleanup kudu client failed.", e);
        }

        super.cleanup(context);
    }
}
