/*
 * Writes events to a Parquet file whose compression codec comes from the job configuration.
 * Whenever the sampling group of consecutive events changes, the writer first forces a page
 * boundary, so pages do not mix sampling groups. After writing, createRowGroupIndex walks the
 * per-column page info to record each page's start offset, value count and first user id, plus a
 * user bloom filter. close finishes the file, runs an optional callback and then requests garbage
 * collection.
 */
package com.sensorsdata.analytics.batchloader.writer;

import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.index.ColumnIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.DataPageIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;
import com.sensorsdata.analytics.batchloader.parquet.index.UserIdRangeIndex;
import com.sensorsdata.analytics.batchloader.parquet.write.EventDataWriteSupport;
import com.sensorsdata.analytics.batchloader.utils.SamplingGroupUtil;
import com.sensorsdata.analytics.common.data.EventData;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDataParquetWriter extends ParquetWriter<EventData> implements Writer<EventData> {
    private static final Logger logger = LoggerFactory.getLogger(EventDataParquetWriter.class);

    private WriterContext writerContext;


    /**
     * Stays null until the first write, so the first event never forces a page.
     */
    private Integer lastSamplingGroup = null;

    public void setOnClose(Callable<Void> callback) { this.onCloseCallback=callback;}
    /**
     * Optional hook run after the underlying file is closed; a failure in it surfaces as an
     * IOException from close.
     */
    private Callable<Void> onCloseCallback = null;

    public EventDataParquetWriter(Path path, WriterContext writerContext) throws IOException {

        // The last two positional arguments are the row-group block size (1920 MiB) and the page
        // size (1 MiB).
        super(path, new EventDataWriteSupport(writerContext) {}, getCompressionCodec(writerContext.getMapReduceContext().getConfiguration()), 2013265920, 1048576);
        this.writerContext = writerContext;
    }

    private static CompressionCodecName getCompressionCodec(Configuration configuration) {
        return CompressionCodecName.fromConf(configuration.get("EVENT_DATA_COMPRESSION_CODEC_NAME"));
    }

    @Override
    public void close() throws IOException {
        super.close();
        if(onCloseCallback!=null){
            try {
                onCloseCallback.call();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        logger.info("try to gc DirectMemory start");
        // System.gc is called after close to release direct memory the writer used.
        System.gc();
    }

    @Override
    public void write(EventData event) throws IOException {
        // 检测是否跨过sampling group
        int samplingGroup = SamplingGroupUtil.calcSamplingGroup(event.getUserId());
        // Example: user ids in sampling groups 3, 3, 5 force one page break, just before the third
        // event.
        if (lastSamplingGroup != null && lastSamplingGroup != samplingGroup) {
            try {
                super.forceWritePage();
            } catch (InterruptedException e) {
                logger.error("failed to force write page.", e);
                throw new IOException("failed to write page", e);
            }
        }

        super.write(event);

        lastSamplingGroup = samplingGroup;
    }


    /**
     * flush does nothing here, so buffered rows are not pushed out by it.
     */
    @Override
    public void flush() throws IOException {

    }


    public RowGroupIndex createRowGroupIndex(UserIdRangeIndex userIdRangeIndex) {
        // Each long[] describes one page as {start offset, value count}, one list per column in
        // schema order.
        final List<List<long[]>> pagesIndexInfoPerColumn = getPagesIndexInfoPerColumn();

        RowGroupIndex rowGroupIndex = new RowGroupIndex();

        List<ColumnDescriptor> columns = writerContext.getTableSchema().getColumns();

        if (pagesIndexInfoPerColumn != null) {
            int i = 0;
            for (List<long[]> pagesIndex : pagesIndexInfoPerColumn) {
                // Columns are matched to page lists purely by position, so the page info order
                // must equal the schema column order.
                ColumnDescriptor descriptor = columns.get(i);
                ColumnIndex columnIndex = new ColumnIndex();
                columnIndex.setName(descriptor.getPath()[0]);

                // The count restarts for every column and turns value counts into row positions.
                // For pages {0,100} and {4096,50}, the second page's first user id is looked up at
                // row 100.
                long rowCount = 0;
                for (long[] pageIndex : pagesIndex) {
                    DataPageIndex dataPageIndex = new DataPageIndex();
                    dataPageIndex.setStart_offset(pageIndex[0]);
                    Long userId = userIdRangeIndex.findUserIdByRow(rowCount);
                    // A row with no known user id dumps this column's page info and the range
                    // index, then fails the whole index build.
                    if (userId == null) {
                        for (long[] pi: pagesIndex) {
                            logger.info("pagesIndex={},{}", pi[0], pi[1]);
                        }
                        logger.info("userIdRangeIndex={}", userIdRangeIndex);
                        throw new RuntimeException("create user_id index error");
                    }
                    dataPageIndex.setFirst_user_id(userId);
                    dataPageIndex.setValues_count(pageIndex[1]);
                    rowCount += pageIndex[1];

                    columnIndex.addToPage_index(dataPageIndex);
                }

                i++;

                rowGroupIndex.addToColumn_index(columnIndex);
            }
        }

        // The bloom filter is set even when no page info exists, in which case the index has no
        // column entries.
        rowGroupIndex.setUser_bloom_filter(userIdRangeIndex.createBloomFilter());
        rowGroupIndex.setCreated_by("SA version 1.11 2018-03-05");
        rowGroupIndex.setCreated_byIsSet(true);

        return rowGroupIndex;
    }
}
