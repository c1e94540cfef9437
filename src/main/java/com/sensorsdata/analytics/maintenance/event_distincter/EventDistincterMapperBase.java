/*
 * Shared setup and filtering for the event distincter mappers. setup reads the job configuration
 * to load properties, log in with Kerberos, and fix the project id and default time zone. It also
 * builds the event-name, lib and hour deletion sets, the optional remapping patch and the
 * pre-processing processor. Subclasses must call setup before using these fields. isDelete applies
 * the deletion filters per event, and cleanup adds the skip, remap and input totals to job
 * counters.
 */
package com.sensorsdata.analytics.maintenance.event_distincter;

import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.parquet.read.ProjectId;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;
import com.sensorsdata.analytics.common.utils.KerberosUtils;
import com.sensorsdata.analytics.common.utils.SensorsAnalyticsUtils;
import com.sensorsdata.analytics.maintenance.event_distincter.processor.DefaultDistinctProcessor;
import com.sensorsdata.analytics.maintenance.event_distincter.processor.DistinctProcessor;
import com.sensorsdata.analytics.maintenance.patch_file.DataPatchFileUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.google.common.base.Splitter;

public class EventDistincterMapperBase<P, Q, U, V> extends Mapper<P, Q, U, V> {
    private static final Logger logger = LoggerFactory.getLogger(EventDistincterMapperBase.class);

    protected int projectId;
    /**
     * The three deletion sets are filled in setup; an empty set means no filter on that dimension.
     */
    protected Set<String> deleteEvents = null;
    protected Set<String> deleteLibs = null;
    protected Set<Integer> deleteHours = null;
    /**
     * Read from isEventDistinct and false when not configured.
     */
    protected Boolean isDistinct = null;
    protected Configuration conf = null;
    /**
     * Stays null unless DATA_PATCH_REMAPPING_FILE is set.
     */
    protected RowGroupDataPatch rowGroupDataPatch;
    protected DistinctProcessor preProcessingProcessor;
    protected int reducerTaskNum;
    protected FileSystem fileSystem;
    /**
     * -1 when parquet.file.max.size is not configured; it is passed to every write call.
     */
    protected long parquetFileMaxSize;

    /**
     * These totals add up across all map calls of the task and are added to job counters in
     * cleanup.
     */
    protected Long skippedCount = 0L;
    protected Long remappedCount = 0L;
    protected long totalInputCount = 0;

    protected void setup(Context context) throws IOException, InterruptedException {
        conf = context.getConfiguration();
        fileSystem = FileSystem.get(conf);
        Properties properties = Constants.DEFAULT_OBJECT_MAPPER.readValue(context.getConfiguration().get("sa.properties"), Properties.class);
        SensorsAnalyticsUtils.setProperties(properties);

        try {
            KerberosUtils.autoLogin();
        } catch (Exception e) {
            throw new IOException("fail to login kerberos.", e);
        }

        // -1 means CURRENT_PROJECT_ID was missing, and the check below then fails setup.
        projectId = conf.getInt("CURRENT_PROJECT_ID", -1);
        ProjectId.setProjectId(projectId);

        if (projectId < 0) {
            throw new IOException("fail to get project id in merger mapper.");
        }

        isDistinct = conf.getBoolean("isEventDistinct", false);
        String timeZoneId = conf.get("DEFAULT_TIME_ZONE_ID");
        try {
            // A time zone failure ends the JVM with status 1 instead of throwing.
            DateTimeUtil.setDefaultTimeZoneInMapReduce(timeZoneId);
        } catch (Exception e) {
            logger.error("fail to set default timezone id.", e);
            System.exit(1);
        }

        deleteEvents = new HashSet<>();
        String eventNames = conf.get("toBeDeleteEventNames");
        if (eventNames != null) {
            // Comma-separated names, for example "a,b" gives {a, b}; String.split drops trailing
            // empty parts.
            Collections.addAll(deleteEvents, eventNames.split(","));
        }

        deleteLibs = new HashSet<>();
        String libNames = conf.get("toBeDeleteLibNames");
        if (libNames != null) {
            Collections.addAll(deleteLibs, libNames.split(","));
        }

        deleteHours = new HashSet<>();
        String hours = conf.get("toBeDeleteEventHours");
        if (hours != null) {
            // Every comma-separated part must parse as an integer, for example "0,23" gives {0,
            // 23}; an empty or non-numeric part makes setup throw NumberFormatException.
            for (String hour : Splitter.on(",").split(hours)) {
                deleteHours.add(Integer.valueOf(hour));
            }
        }

        String patchFilePath = conf.get("DATA_PATCH_REMAPPING_FILE");
        if (patchFilePath != null) {
            rowGroupDataPatch = DataPatchFileUtil.readFromFile(new Path(patchFilePath), conf);
        }

        // A custom processor is loaded by class name through its no-argument constructor. Without
        // one, DefaultDistinctProcessor is used.
        String processorClassName = context.getConfiguration().get("customProcessorClassName");
        if (processorClassName != null) {
            try {
                logger.info("Create Pre-processing processor: {}", processorClassName);
                preProcessingProcessor = (DistinctProcessor)Class.forName(processorClassName).newInstance();
            }catch (Exception e) {
                logger.error("Create Pre-processing processor failed: '{}'", processorClassName, e);
                throw new IOException("Failed to create pre-processor: " + processorClassName, e);
            }
        }else {
            preProcessingProcessor = new DefaultDistinctProcessor();
        }

        reducerTaskNum = conf.getInt("reduceTaskNum", 1);
        parquetFileMaxSize = conf.getLong("parquet.file.max.size", -1L);
    }

    /**
     * An event is deleted only when it matches every non-empty filter. For example, with events
     * {A} and hours {3}, event A at hour 5 is kept and event A at hour 3 is deleted. When all
     * three sets are empty, nothing is deleted. Each deletion increments delete_event_count.
     */
    protected boolean isDelete(Context context, EventData eventData) {
        if (deleteEvents.isEmpty() && deleteLibs.isEmpty() && deleteHours.isEmpty()) {
            return false;
        }

        // delete event
        if (!deleteEvents.isEmpty() && !deleteEvents.contains(eventData.getEvent())) {
            return false;
        }

        // delete lib
        if (!deleteLibs.isEmpty() && !deleteLibs.contains(getLibName(eventData))) {
            return false;
        }

        // delete hours
        if (!deleteHours.isEmpty() && !deleteHours.contains(getEventHour(eventData))) {
            return false;
        }

        context.getCounter("EVENT_DISTINCTER", "delete_event_count").increment(1);
        return true;
    }

    private int getEventHour(EventData eventData) {
        // The hour comes from the real timestamp in Joda's default time zone.
        return new DateTime(eventData.getRealTimestamp()).hourOfDay().get();
    }

    private String getLibName(EventData eventData) {
        Object lib = eventData.getProperties().get("$lib");
        // An event without "$lib" is treated as lib "NULL", so listing "NULL" in
        // toBeDeleteLibNames matches those events.
        return lib == null ? "NULL" : (String) lib;
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        Counter skippedCountCounter = context.getCounter("EVENT_DISTINCTER", "skip_count");
        skippedCountCounter.increment(skippedCount);
        Counter remappedCountCounter = context.getCounter("EVENT_DISTINCTER", "remapping_count");
        remappedCountCounter.increment(remappedCount);
        Counter totalInputCountCounter = context.getCounter("EVENT_DISTINCTER", "total_input_count");
        totalInputCountCounter.increment(totalInputCount);
        super.cleanup(context);
    }
}
