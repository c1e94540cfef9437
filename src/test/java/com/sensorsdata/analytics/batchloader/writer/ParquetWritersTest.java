/*
 * setUp writes the metadata as JSON strings under META_ keys of a Hadoop Configuration and loads
 * it through MetaFacadeManager. It then builds a map context whose stub reporter feeds a shared
 * Counters. Every writer, reader and converter here takes that facade and context, so setUp must
 * run before each test. The write tests put files in a temporary folder and read them back with
 * readAll, then compare field by field. The event test also decodes the row-group index file that
 * IndexUtil writes.
 */
package com.sensorsdata.analytics.batchloader.writer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sensorsdata.analytics.batchloader.BatchLoaderError;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacade;
import com.sensorsdata.analytics.batchloader.metadata.MetaFacadeManager;
import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.index.ColumnIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.DataPageIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.UserIdRangeIndex;
import com.sensorsdata.analytics.batchloader.parquet.timestamp.NanoTimeUtils;
import com.sensorsdata.analytics.batchloader.parquetinputformat.EventDataParquetInputFormat;
import com.sensorsdata.analytics.batchloader.parquetinputformat.ProfileDataParquetInputFormat;
import com.sensorsdata.analytics.batchloader.reader.KuduTableConverter;
import com.sensorsdata.analytics.batchloader.utils.IndexUtil;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.DataType;
import com.sensorsdata.analytics.common.data.EventData;
import com.sensorsdata.analytics.common.data.ProfileData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.StatusReporter;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.MapContextImpl;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Events written with EventDataParquetWriter (and its index file) and profiles written with
 * ProfileDataParquetWriter come back unchanged through the project's input formats.
 */
public class ParquetWritersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared with the stub reporter, so the test can check counters the writer bumped, such as
     * MSG_NOT_FULLY_WRITTEN.
     */
    private final Counters counters = new Counters();
    private MapContextImpl<Object, Object, Object, Object> context;
    private MetaFacade metaFacade;

    @Before
    public void setUp() throws Exception {
        Configuration conf = new Configuration();
        conf.set("META_PROJECT_ID_LIST", "1");
        conf.set("CURRENT_PROJECT_ID", "1");
        // One visible event, id 1 in bucket 0; its schema is fetched later with
        // getEventSchemaByBucketId(0).
        conf.set("META_EVENT_DEFINE", json(row("id", 1, "project_id", 1, "name", "ViewProduct", "visible", 1,
                "virtual", 0, "bucket_id", 0)));
        // Properties 1 to 5 have table_type 0 and are event properties; 6 and 7 have table_type 1
        // and are profile properties.
        conf.set("META_PROPERTY_DEFINE", json(property(1, 0, "price", DataType.NUMBER),
                property(2, 0, "name", DataType.STRING), property(3, 0, "tags", DataType.LIST),
                property(4, 0, "vip", DataType.BOOL), property(5, 0, "seen_at", DataType.DATETIME),
                property(6, 1, "age", DataType.NUMBER), property(7, 1, "city", DataType.STRING)));
        // Each column row uses the property id as both its own id and property_define_id, mapping
        // that property to its p_ column name.
        conf.set("META_PROPERTY_COLUMN", json(column(1, DataType.NUMBER, "p_price"), column(2, DataType.STRING, "p_name"),
                column(3, DataType.LIST, "p_tags"), column(4, DataType.BOOL, "p_vip"),
                column(5, DataType.DATETIME, "p_seen_at"), column(6, DataType.NUMBER, "p_age"),
                column(7, DataType.STRING, "p_city")));
        List<Map<String, Object>> relations = new ArrayList<>();
        // Only the five event properties are related to event 1; the profile properties 6 and 7
        // get no relation rows.
        for (int propertyId = 1; propertyId <= 5; propertyId++) {
            relations.add(row("id", propertyId, "event_id", 1, "property_id", propertyId));
        }
        conf.set("META_EVENT_PROPERTY_RELATION", json(relations.toArray(new Map[0])));
        // Table 1 (type 0) is the event table and table 2 (type 1) is the profile table; their ids
        // key the Parquet schemas below.
        conf.set("META_TABLE_DEFINE", json(row("id", 1, "project_id", 1, "type", 0), row("id", 2, "project_id", 1, "type", 1)));
        conf.set("META_PHYSICAL_TABLE_DEFINE", "[]");
        Map<Integer, String> schemas = new HashMap<>();
        // NUMBER, BOOL and DATETIME columns are int64, STRING and LIST are binary, and time is
        // int96, the type NanoTimeUtils values use.
        schemas.put(1, "message event { optional int32 event_id; optional int32 month_id; optional int32 week_id;"
                + " optional int64 user_id; optional int64 _offset; optional binary distinct_id; optional int96 time;"
                + " optional int64 p_price; optional binary p_name; optional binary p_tags; optional int64 p_vip;"
                + " optional int64 p_seen_at; }");
        schemas.put(2, "message profile { optional int64 id; optional binary first_id; optional binary second_id;"
                + " optional int64 _offset; optional int64 p_age; optional binary p_city; }");
        conf.set("META_TABLE_ID_TO_PARQUET_SCHEMA", Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(schemas));

        MetaFacadeManager.getInstance().initFromConf(conf);
        metaFacade = MetaFacadeManager.getInstance().get(1);
        // Counter lookups go into the shared Counters. Progress and status calls do nothing.
        StatusReporter reporter = new StatusReporter() {
            public Counter getCounter(Enum<?> name) {
                return counters.findCounter(name);
            }

            public Counter getCounter(String group, String name) {
                return counters.findCounter(group, name);
            }

            public void progress() {
            }

            public float getProgress() {
                return 0;
            }

            public void setStatus(String status) {
            }
        };
        // Only conf, the task attempt id and the reporter are set. The reader, writer, committer
        // and split slots are null.
        context = new MapContextImpl<>(conf, new TaskAttemptID(), null, null, null, reporter, null);
    }

    @Test
    public void eventsAndIndexReadBack() throws Exception {
        WriterContext writerContext = writerContext(metaFacade.getEventSchemaByBucketId(0));
        Path file = new Path(new File(tmp.getRoot(), "events.parquet").toURI());
        EventDataParquetWriter writer = new EventDataParquetWriter(file, writerContext);
        UserIdRangeIndex userIdRangeIndex = new UserIdRangeIndex();
        Map<String, RowGroupIndex> rowGroupIndexes = new HashMap<>();
        // Runs when the writer closes and builds its row-group index from the user ids collected
        // below. The index is stored under the file path string, the key that createIndexFiles
        // receives. null is returned only to satisfy the callback's return type.
        writer.setOnClose(() -> {
            rowGroupIndexes.put(file.toString(), writer.createRowGroupIndex(userIdRangeIndex));
            return null;
        });

        // Sorted by sampling group (user id % 64), so the writer starts a page at users 64, 1 and 2.
        List<EventData> events = new ArrayList<>();
        long offset = 100;
        // The groups are 64 and 128 (group 0), then 1 and 65 (group 1), then 2 and 66 (group 2).
        // With two events per user, each page holds 4 rows.
        for (long userId : new long[] {64, 128, 1, 65, 2, 66}) {
            for (int i = 0; i < 2; i++) {
                EventData event = new EventData(1, userId, "d" + userId, "track", "ViewProduct",
                        1715000000123L + userId * 1000 + i, 0);
                event.setOffset(offset++);
                Map<String, Object> properties = new HashMap<>();
                properties.put("price", userId + 0.5);
                properties.put("name", "n" + i);
                properties.put("tags", Arrays.asList("b", "a"));
                properties.put("vip", userId % 2 == 0);
                properties.put("seen_at", "2024-05-06 07:08:09.123");
                event.setProperties(properties);
                // Marks seen_at in the dtk set; the read-back check below expects the same set
                // back.
                event.setDtk(Collections.singleton("seen_at"));
                events.add(event);
                writer.write(event);
                // Every written user id is recorded here, and the index built in onClose uses it.
                userIdRangeIndex.addUserId(userId);
            }
        }
        writer.close();
        // Must follow close, because rowGroupIndexes is filled only by the onClose callback.
        IndexUtil.createIndexFiles(rowGroupIndexes, context);

        List<EventData> read = readAll(new EventDataParquetInputFormat(), file);
        assertEquals(events.size(), read.size());
        for (int i = 0; i < events.size(); i++) {
            EventData expected = events.get(i);
            EventData actual = read.get(i);
            assertEquals(expected.getEvent(), actual.getEvent());
            assertEquals(expected.getUserId(), actual.getUserId());
            assertEquals(expected.getDistinctId(), actual.getDistinctId());
            assertEquals(expected.getRealTimestamp(), actual.getRealTimestamp());
            assertEquals(expected.getOffset(), actual.getOffset());
            Map<String, Object> properties = new HashMap<>(actual.getProperties());
            // LIST values come back as String[] rather than a List, so tags is compared apart as
            // an array. The order b, a is kept, not sorted.
            assertArrayEquals(new String[] {"b", "a"}, (String[]) properties.remove("tags"));
            Map<String, Object> expectedProperties = new HashMap<>(expected.getProperties());
            expectedProperties.remove("tags");
            assertEquals(expectedProperties, properties);
            assertEquals(expected.getDtk(), actual.getDtk());
        }
        // Zero means the writer never counted a message as only partly written.
        assertEquals(0, counters.findCounter(BatchLoaderError.MSG_NOT_FULLY_WRITTEN).getValue());

        RowGroupIndex index = new RowGroupIndex();
        // The index file sits next to the data file, named ".index." plus the data file name, and
        // is Thrift compact-encoded.
        try (InputStream in = new FileInputStream(new File(tmp.getRoot(), ".index.events.parquet"))) {
            index.read(new TCompactProtocol(new TIOStreamTransport(in)));
        }
        assertEquals(rowGroupIndexes.get(file.toString()), index);
        // One column index per column of the event schema.
        assertEquals(writerContext.getTableSchema().getColumns().size(), index.getColumn_indexSize());
        for (ColumnIndex columnIndex : index.getColumn_index()) {
            List<Long> firstUserIds = new ArrayList<>();
            List<Long> valueCounts = new ArrayList<>();
            for (DataPageIndex page : columnIndex.getPage_index()) {
                firstUserIds.add(page.getFirst_user_id());
                valueCounts.add(page.getValues_count());
            }
            // Every column splits into the same three pages, starting at users 64, 1 and 2. Each
            // page holds 4 values (2 users × 2 events).
            assertEquals(columnIndex.getName(), Arrays.asList(64L, 1L, 2L), firstUserIds);
            assertEquals(columnIndex.getName(), Arrays.asList(4L, 4L, 4L), valueCounts);
        }
    }

    @Test
    public void profilesReadBack() throws Exception {
        Path file = new Path(new File(tmp.getRoot(), "profiles.parquet").toURI());
        // Uses the profile table schema from metadata rather than the event bucket schema.
        ProfileDataParquetWriter writer = new ProfileDataParquetWriter(file, writerContext(metaFacade.getProfileTableSchema()));
        List<ProfileData> profiles = new ArrayList<>();
        for (long userId = 1; userId <= 3; userId++) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("age", 20L + userId);
            properties.put("city", "c" + userId);
            // Only user 2 has a second id; the others use an empty string, which must also read
            // back as it was written.
            ProfileData profile = new ProfileData(1, userId, "f" + userId, userId == 2 ? "s2" : "", 0, properties);
            profiles.add(profile);
            writer.write(profile);
        }
        writer.close();

        List<ProfileData> read = readAll(new ProfileDataParquetInputFormat(), file);
        assertEquals(profiles.size(), read.size());
        for (int i = 0; i < profiles.size(); i++) {
            assertEquals(profiles.get(i).getUserId(), read.get(i).getUserId());
            assertEquals(profiles.get(i).getFirstId(), read.get(i).getFirstId());
            assertEquals(profiles.get(i).getSecondId(), read.get(i).getSecondId());
            assertEquals(profiles.get(i).getProfiles(), read.get(i).getProfiles());
        }
    }

    @Test
    public void kuduRowConvertsBackToTheWrittenEvent() throws Exception {
        // The row as the Kudu writers store it: time is the NanoTime long, NUMBER x1000, BOOL 0/1.
        long realTimestamp = 1715000000123L;
        // From the comment's rules: p_price 7500 reads as 7.5 and p_vip 0 as false. The
        // newline-joined p_tags "a\nb" reads as the array a, b. The time long must convert back to
        // the exact millisecond timestamp.
        Map<String, Object> row = row("event_id", 1, "user_id", 7L, "distinct_id", "d7", "_offset", 5L, "day", 19850,
                "event_bucket", 0, "month_id", 652, "p_price", 7500L, "p_vip", 0L, "p_tags", "a\nb",
                "time", NanoTimeUtils.getNanoTimeUsingLocalCalendar(new Timestamp(realTimestamp)).toLong());
        EventData event = new KuduTableConverter(metaFacade, 1).convertToEventData(row);
        assertEquals("ViewProduct", event.getEvent());
        assertEquals(realTimestamp, event.getRealTimestamp());
        assertEquals(19850, event.getDayId());
        assertEquals(Long.valueOf(5), event.getOffset());
        assertEquals(7.5, event.getProperties().get("price"));
        assertEquals(false, event.getProperties().get("vip"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) event.getProperties().get("tags"));
    }

    private WriterContext writerContext(org.apache.parquet.schema.MessageType schema) {
        WriterContext writerContext = new WriterContext();
        writerContext.setTableSchema(schema);
        writerContext.setMapReduceContext(context);
        writerContext.setMetaFacade(metaFacade);
        return writerContext;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> List<T> readAll(org.apache.parquet.hadoop.ParquetInputFormat inputFormat, Path file) throws Exception {
        // One split covering the whole file from offset 0, so a single reader returns every row in
        // written order.
        FileSplit split = new FileSplit(file, 0, new File(file.toUri()).length(), null);
        List<T> records = new ArrayList<>();
        // initialize must be called after createRecordReader, before nextKeyValue. Values are cast
        // unchecked to the caller's T.
        try (RecordReader reader = inputFormat.createRecordReader(split, context)) {
            reader.initialize(split, context);
            while (reader.nextKeyValue()) {
                records.add((T) reader.getCurrentValue());
            }
        }
        return records;
    }

    private static Map<String, Object> property(int id, int tableType, String name, DataType type) {
        return row("id", id, "project_id", 1, "table_type", tableType, "name", name, "data_type", type.getIndex());
    }

    private static Map<String, Object> column(int id, DataType type, String columnName) {
        return row("id", id, "property_define_id", id, "data_type", type.getIndex(), "column_name", columnName);
    }

    /**
     * Reads arguments as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    @SafeVarargs
    private static String json(Map<String, Object>... rows) throws Exception {
        // Serializes the rows as one JSON array of objects, the shape every META_ key above holds.
        return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(Arrays.asList(rows));
    }
}
