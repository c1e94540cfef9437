/*
 * Turns each EventData into one Parquet message. It writes the fixed event columns through the
 * inherited set helper and then the properties through writeProperties, all between startMessage
 * and endMessage on the shared consumer. Each helper reports whether its field or fields went in,
 * and these flags are combined so that one incomplete row bumps a counter once while the row
 * itself is still written.
 */
package com.sensorsdata.analytics.batchloader.parquet.write;

import com.sensorsdata.analytics.batchloader.BatchLoaderError;
import com.sensorsdata.analytics.batchloader.error.BatchLoaderException;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.timestamp.NanoTimeUtils;
import com.sensorsdata.analytics.common.DataVersion;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.utils.DateTimeUtil;

import java.sql.Timestamp;

import org.joda.time.LocalDateTime;

/**
 * Writes one EventData as a row of the event table: the fixed columns, then the properties.
 * ParquetTableRowModel.mapToEventData reads the row back. The day and bucket are partition
 * directories and are not written.
 */
public class EventDataWriteSupport extends WriteSupportBase<EventData> {

    public EventDataWriteSupport(WriterContext writerContext) {
        super(writerContext);
    }

    @Override
    public void write(EventData event) {
        long realTimestamp = event.getRealTimestamp();
        // The joda LocalDateTime built from millis uses the JVM default zone, so month_id and
        // week_id follow the same local calendar that getNanoTimeUsingLocalCalendar gives the time
        // column.
        LocalDateTime localDateTime = new LocalDateTime(realTimestamp);

        // Every set and writeProperties call must fall between this call and endMessage, because
        // they add fields to the message opened here.
        consumer.startMessage();
        // An event name unknown to the metadata leaves event_id unwritten and the row not fully
        // written.
        boolean writtenFully = set("event_id", FieldSetter.INT32_SETTER,
                getWriterContext().getMetaFacade().mapToEventId(event.getEvent()), false);
        // &= does not short-circuit, so every later column is still written after one fails. Once
        // false, writtenFully stays false.
        writtenFully &= set("month_id", FieldSetter.INT32_SETTER, DateTimeUtil.calcMonthId(localDateTime), true);
        writtenFully &= set("week_id", FieldSetter.INT32_SETTER, DateTimeUtil.calcWeekId(localDateTime), true);
        writtenFully &= set("user_id", FieldSetter.INT64_SETTER, event.getUserId(), true);
        writtenFully &= set("distinct_id", FieldSetter.STRING_SETTER, event.getDistinctId(), true);
        writtenFully &= set("time", FieldSetter.NANO_TIME_SETTER,
                NanoTimeUtils.getNanoTimeUsingLocalCalendar(new Timestamp(realTimestamp)), true);
        writtenFully &= set("_offset", FieldSetter.INT64_SETTER, event.getOffset(), true);
        // With no properties map, the row carries only the fixed columns and still counts as fully
        // written if those went in.
        if (event.getProperties() != null) {
            try {
                // Table type 0 is the one KuduTableConverter also uses for event property columns.
                // The event's dtk set and data version are passed along for typing the property
                // columns.
                writtenFully &= writeProperties(event.getProperties(), 0, true, event.getDtk(),
                        DataVersion.fromInt(event.getVer()));
            } catch (BatchLoaderException e) {
                // write declares no checked exception, so the failure is rethrown unchecked and
                // stops the task rather than being counted like a partial row.
                throw new RuntimeException("failed to write event properties", e);
            }
        }
        consumer.endMessage();

        // A partial row is kept in the file and only counted under MSG_NOT_FULLY_WRITTEN.
        if (!writtenFully) {
            getCounter(BatchLoaderError.MSG_NOT_FULLY_WRITTEN).increment(1);
        }
    }
}
