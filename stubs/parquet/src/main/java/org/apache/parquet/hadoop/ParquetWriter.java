/*
 * Stands in for org.apache.parquet.hadoop.ParquetWriter of parquet-hadoop. The code was written against a
 * patched Parquet whose writer can also close the current pages on demand (forceWritePage) and report where
 * each page of each column lies (getPagesIndexInfoPerColumn). This replacement has the members the tree uses
 * plus those two. It has the library's class name, so it shadows the library class: the loader's own classes
 * come first on the classpath.
 */
package org.apache.parquet.hadoop;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ColumnWriteStore;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.column.impl.ColumnWriterPages;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.hadoop.util.HadoopOutputFile;
import org.apache.parquet.internal.column.columnindex.OffsetIndex;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;

public class ParquetWriter<T> implements Closeable {

    public static final CompressionCodecName DEFAULT_COMPRESSION_CODEC_NAME = CompressionCodecName.UNCOMPRESSED;

    /**
     * The buffered size is compared with the row group size every this many records.
     */
    private static final int SIZE_CHECK_INTERVAL = 100;

    private final Path file;
    private final Configuration conf = new Configuration();
    private final WriteSupport<T> writeSupport;
    private final MessageType schema;
    private final Map<String, String> extraMetaData;
    private final long blockSize;
    private final ParquetProperties props;
    private final CodecFactory codecFactory;
    private final CodecFactory.BytesCompressor compressor;
    private final ParquetFileWriter fileWriter;

    private ColumnChunkPageWriteStore pageStore;
    private ColumnWriteStore columnStore;
    private RecordConsumer recordConsumer;
    private long blockRecordCount = 0;
    private long lastBlockEnd;
    private boolean closed = false;
    private List<List<long[]>> pagesIndexInfoPerColumn = null;

    public ParquetWriter(Path file, WriteSupport<T> writeSupport, CompressionCodecName compressionCodecName,
            int blockSize, int pageSize) throws IOException {
        this.file = file;
        this.writeSupport = writeSupport;
        this.blockSize = blockSize;
        WriteSupport.WriteContext writeContext = writeSupport.init(conf);
        this.schema = writeContext.getSchema();
        this.extraMetaData = writeContext.getExtraMetaData();
        this.props = ParquetProperties.builder().withPageSize(pageSize).withDictionaryPageSize(pageSize).build();
        this.codecFactory = new CodecFactory(conf, pageSize);
        this.compressor = codecFactory.getCompressor(compressionCodecName);
        // Passes 0 as the maximum padding, so row groups are never padded out to the file system's
        // block boundaries; the library's constructor of this shape passes its default padding
        // size instead.
        this.fileWriter = new ParquetFileWriter(HadoopOutputFile.fromPath(file, conf), schema,
                ParquetFileWriter.Mode.CREATE, blockSize, 0);
        fileWriter.start();
        lastBlockEnd = fileWriter.getPos();
        startBlock();
    }

    private void startBlock() {
        pageStore = new ColumnChunkPageWriteStore(compressor, schema, props.getAllocator(),
                props.getColumnIndexTruncateLength());
        columnStore = props.newColumnWriteStore(schema, pageStore);
        recordConsumer = new ColumnIOFactory(false).getColumnIO(schema).getRecordWriter(columnStore);
        writeSupport.prepareForWrite(recordConsumer);
        blockRecordCount = 0;
    }

    private void flushBlock() throws IOException {
        recordConsumer.flush();
        fileWriter.startBlock(blockRecordCount);
        columnStore.flush();
        pageStore.flushToFileWriter(fileWriter);
        fileWriter.endBlock();
        columnStore.close();
        lastBlockEnd = fileWriter.getPos();
    }

    public void write(T object) throws IOException {
        writeSupport.write(object);
        blockRecordCount++;
        // Checks the buffered size at a fixed interval of 100 records and flushes once it reaches
        // blockSize. The library's record writer instead spaces its checks by the estimated record
        // size, between 100 and 10000 records, and flushes a little before the row group size is
        // reached.
        if (blockRecordCount % SIZE_CHECK_INTERVAL == 0 && columnStore.getBufferedSize() >= blockSize) {
            flushBlock();
            startBlock();
        }
    }

    /**
     * Ends the current page of every column, so that the next record starts new pages. InterruptedException is
     * declared because EventDataParquetWriter catches it.
     */
    public void forceWritePage() throws InterruptedException {
        recordConsumer.flush();
        ColumnWriterPages.writePages(columnStore, blockRecordCount);
    }

    /**
     * Per column, in schema order, the data pages of all row groups as {file offset of the page, row count}.
     * Known once the writer is closed; null before.
     */
    public List<List<long[]>> getPagesIndexInfoPerColumn() {
        return pagesIndexInfoPerColumn;
    }

    /**
     * The bytes written to the file so far plus the bytes buffered for the current row group.
     */
    public long getDataSize() {
        return lastBlockEnd + (closed ? 0 : columnStore.getBufferedSize());
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        if (blockRecordCount > 0) {
            flushBlock();
        }
        Map<String, String> finalMetaData = new HashMap<>(extraMetaData);
        finalMetaData.putAll(writeSupport.finalizeWrite().getExtraMetaData());
        fileWriter.end(finalMetaData);
        codecFactory.release();
        closed = true;
        pagesIndexInfoPerColumn = readPagesIndexInfo();
    }

    /**
     * Reads the page offsets back from the offset index the file writer stored with each column chunk.
     */
    private List<List<long[]>> readPagesIndexInfo() throws IOException {
        List<List<long[]>> perColumn = new ArrayList<>();
        try (ParquetFileReader reader = ParquetFileReader.open(HadoopInputFile.fromPath(file, conf))) {
            for (BlockMetaData block : reader.getRowGroups()) {
                List<ColumnChunkMetaData> columns = block.getColumns();
                for (int c = 0; c < columns.size(); c++) {
                    if (perColumn.size() == c) {
                        perColumn.add(new ArrayList<>());
                    }
                    OffsetIndex offsetIndex = reader.readOffsetIndex(columns.get(c));
                    int pageCount = offsetIndex.getPageCount();
                    for (int p = 0; p < pageCount; p++) {
                        long nextFirstRow = p + 1 < pageCount ? offsetIndex.getFirstRowIndex(p + 1) : block.getRowCount();
                        perColumn.get(c).add(new long[] {offsetIndex.getOffset(p),
                                nextFirstRow - offsetIndex.getFirstRowIndex(p)});
                    }
                }
            }
        }
        return perColumn;
    }
}
