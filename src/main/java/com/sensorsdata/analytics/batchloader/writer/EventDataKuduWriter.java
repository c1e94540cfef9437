/*
 * Buffers incoming events and resolves each property's metadata and storage column through the
 * meta client, caching both in the base class maps. Later, applyKuduOperations turns every
 * buffered event into one Kudu insert and applies it. The insert carries the fixed columns, the
 * event id, month and week ids, a nanosecond time and the properties written by setProperties.
 * Metadata lookups in write happen per event as it arrives, while inserts are built only when
 * applyKuduOperations runs. The pending list is emptied only after the whole batch has been
 * applied.
 */
package com.sensorsdata.analytics.batchloader.writer;

import com.sensorsdata.analytics.batchloader.BatchLoaderError;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.kafkaconsumer.DuplicateErrorHandler;
import com.sensorsdata.analytics.batchloader.parquet.timestamp.NanoTimeUtils;
import com.sensorsdata.analytics.batchloader.utils.DataTypeJudge;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.DataVersion;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.db.bean.PropertyBean;
import com.sensorsdata.analytics.common.db.bean.PropertyColumnBean;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.PartialRow;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDataKuduWriter extends KuduWriterBase<EventData> {
    private static final Logger logger = LoggerFactory.getLogger(EventDataKuduWriter.class);


    /**
     * Events accepted by write and not yet turned into inserts; applyKuduOperations drains it.
     */
    private List<EventData> pendingEvents;
    private DuplicateErrorHandler duplicateErrorHandler;

    EventDataKuduWriter(boolean ignoreAllDuplicateRows) {
        super(ignoreAllDuplicateRows);
        duplicateErrorHandler = new DuplicateErrorHandler();
    }

    /**
     * Registers the duplicate handler on the client, so write errors reported by the client go
     * through it.
     */
    public EventDataKuduWriter(KuduWriterConfig kuduWriterConfig) throws IOException {
        super(kuduWriterConfig);

        pendingEvents = new ArrayList<>();
        duplicateErrorHandler = new DuplicateErrorHandler();

        kuduDBClient.setWriteErrorHandler(duplicateErrorHandler);
    }

    @Override
    public void write(EventData event) throws IOException {
        // The event is queued before any lookup, so it stays pending even when a lookup below
        // throws.
        pendingEvents.add(event);

        for (Map.Entry<String, Object> entry : event.getProperties().entrySet()) {
            String directPropName = entry.getKey();

            // event_duration 代之以 $event_duration
            if (directPropName.equals("event_duration")) {
                directPropName = "$event_duration";
            }

            // Cache miss goes to the meta store. A SQL failure becomes a RuntimeException. An
            // unknown property is counted under NO_PROPERTY_META and skipped without failing the
            // event. A found property is cached under the possibly renamed key.
            PropertyBean propertyBean = propertyBeanMap.get(directPropName);
            if (propertyBean == null) {
                try {
                    propertyBean = getMetaClient().getPropertyBeanFromMySql(0, directPropName, projectId);
                } catch (SQLException throwables) {
                    logger.error("get property define from meta error, propName {}", directPropName);
                    throw new RuntimeException("Meta data error", throwables);
                }

                if (null == propertyBean) {
                    logger.error("get no event property define for name: {}, ignore it", directPropName);
                    incCounter(BatchLoaderError.NO_PROPERTY_META);
                    continue;
                } else {
                    propertyBeanMap.put(directPropName, propertyBean);
                }
            }

            DataType judgeDataType;
            // Version 2 and later data judge the type from the raw key (for example
            // event_duration, not the renamed $event_duration), the value and the event's dtk.
            // Older data use the type stored with the property definition.
            if (event.getVer() >= DataVersion.VERSION2.getIndex()) {
                judgeDataType = DataTypeJudge.judgeDataType(entry.getKey(), entry.getValue(), event.getDtk());
            } else {
                judgeDataType = DataType.fromInt(propertyBean.getDataType());
            }
            // Unlike a missing property, an undecidable type aborts the whole write with an
            // IOException.
            if (DataType.UNKNOWN.equals(judgeDataType)) {
                logger.warn("judge property type failed, ignore it.key={}, value={}, className={}",
                        directPropName,
                        entry.getValue(),
                        entry.getValue().getClass().getName());
                throw new IOException("judge property type failed: " + directPropName);
            }

            // Columns are cached per (property id, judged type), so one property seen with two
            // types resolves to two column entries. A missing column definition fails the write
            // instead of skipping the property.
            ImmutablePair<Integer, DataType> pair = ImmutablePair.of(propertyBean.getId(), judgeDataType);

            PropertyColumnBean propertyColumnBean = propertyColumnBeanMap.get(pair);
            if (null == propertyColumnBean) {
                try {
                    propertyColumnBean = getMetaClient().getPropertyColumnBeanFromMySql(propertyBean.getId(), judgeDataType.getIndex());
                } catch (SQLException throwables) {
                    logger.error("get property columnBean from meta error, propName {}", directPropName);
                    throw new IOException("get property columnBean from meta error", throwables);
                }

                if (null == propertyColumnBean) {
                    logger.error("get no property columnBean failed.property bean: {}, judged type: {},event data: {}",
                            propertyBean, judgeDataType.toString(), event.toJsonString());
                    throw new IOException("get property columnBean failed: " + propertyBean);
                } else {
                    logger.info("put to propertyColumnBeanMap, key={},{}, v={}",
                            pair.getLeft(), pair.getRight().toString(), propertyColumnBean.toString());
                    propertyColumnBeanMap.put(pair, propertyColumnBean);
                }
            }
        }
    }



    @Override
    protected void applyKuduOperations() throws IOException {
        // Each pending event becomes exactly one Insert on the current table.
        for (EventData event : pendingEvents) {
            boolean isWrittenFully = true;

            Insert insert = kuduDBClient.getTable().newInsert();
            PartialRow row = insert.getRow();

            // sampling_group is filled only when the table's primary key includes it, derived from
            // the user id.
            if (primaryKeys.contains("sampling_group")) {
                row.addInt("sampling_group", SamplingGroupUtil.calcSamplingGroup(event.getUserId()));
            }

            row.addLong("user_id", event.getUserId());
            row.addLong("_offset", event.getOffset());

            try {
                // The event id is fetched from the meta client for every event. A SQL error here
                // ends the batch with a RuntimeException.
                row.addInt("event_id", getMetaClient().getEventIdOfEventName(event.getEvent(), projectId));
            } catch (SQLException throwables) {
                logger.error("get event id by event name error", throwables);
                throw new RuntimeException(throwables);
            }

            // Month and week ids come from the real timestamp converted to a local date time in
            // the JVM's default zone.
            DateTime dateTime = new DateTime(event.getRealTimestamp());
            int monthId = DateTimeUtil.calcMonthId(dateTime.toLocalDateTime());
            int weekId = DateTimeUtil.calcWeekId(dateTime.toLocalDateTime());

            row.addInt("month_id", monthId);
            row.addInt("week_id", weekId);

            row.addString("distinct_id", event.getDistinctId());
            row.addInt("event_bucket", event.getBucketId());
            row.addInt("day", event.getDayId());

            long dateTimeNano = convertToNanoTime(event.getRealTimestamp());
            row.addLong("time", dateTimeNano);

            DataVersion dataVersion = DataVersion.fromInt(event.getVer());

            try {
                // A false result means some properties were not written. The row is still applied
                // and only counted afterwards as MSG_NOT_FULLY_WRITTEN.
                if (!setProperties(event.getProperties(), row, event.getDtk(), dataVersion)) {
                    isWrittenFully = false;
                }
            } catch (BatchLoaderException throwables) {
                throw new RuntimeException(throwables);
            }

            try {
                // Any apply failure is rethrown unchecked. Events earlier in the loop have already
                // been applied by then.
                kuduDBClient.apply(insert);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            if (!isWrittenFully) {
                incCounter(BatchLoaderError.MSG_NOT_FULLY_WRITTEN);
            }
        }

        // Reached only after every event was applied. An exception above leaves the whole list,
        // including already-applied events, pending.
        pendingEvents.clear();
    }

    /**
     * Wraps the epoch milliseconds in a SQL Timestamp and encodes it with the local calendar into
     * the long nano-time form stored in the time column.
     */
    private long convertToNanoTime(long realTimestamp) {
        Timestamp timeStamp = new Timestamp(realTimestamp);

        return NanoTimeUtils.getNanoTimeUsingLocalCalendar(timeStamp).toLong();
    }


}
