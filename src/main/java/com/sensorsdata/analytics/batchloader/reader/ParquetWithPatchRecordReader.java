/*
 * Wraps a reader of plain EventData and turns each event into RemappingEventData by passing the
 * event and its 0-based row number to a RemappingEventDataConverter that holds the data patches.
 * The wrapped reader drives everything: initialize, progress and close go straight to it, and each
 * successful nextKeyValue advances the row counter once.
 */
package com.sensorsdata.analytics.batchloader.reader;

import com.sensorsdata.analytics.batchloader.data.RemappingEventData;
import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;
import com.sensorsdata.analytics.batchloader.utils.RemappingEventDataConverter;
import com.sensorsdata.analytics.common.data.EventData;

import java.io.IOException;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Reads the events of one Parquet file and applies the row group data patches to them: each event
 * comes back as RemappingEventData carrying its user remapping and skip range. Rows are counted
 * from 0 across the file, so the split must cover the whole file.
 */
public class ParquetWithPatchRecordReader<T> extends RecordReader<Void, RemappingEventData> {

    private final RecordReader<Void, EventData> reader;
    private final RemappingEventDataConverter converter;
    /**
     * Starts at -1 so that the increment in nextKeyValue gives the first row index 0.
     */
    private long rowIndex = -1;
    private RemappingEventData currentValue = null;

    /**
     * The wrapped reader belongs to this one, which initializes and closes it, and the converter
     * starts with the given patch.
     */
    public ParquetWithPatchRecordReader(RecordReader<Void, EventData> reader, RowGroupDataPatch dataPatch) {
        this.reader = reader;
        this.converter = new RemappingEventDataConverter(dataPatch);
    }

    /**
     * Adds a further patch; for a user in both, the later patch wins.
     */
    public void addRowGroupDataPatch(RowGroupDataPatch dataPatch) {
        // Goes to the converter built in the constructor, which holds all the patches.
        converter.addRowGroupDataPatch(dataPatch);
    }

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        reader.initialize(split, context);
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // At the end of input the current value is cleared, so getCurrentValue returns null after
        // nextKeyValue has returned false.
        if (!reader.nextKeyValue()) {
            currentValue = null;
            return false;
        }
        // The index advances only for rows actually returned, so it stays the row's position in
        // the file as long as the split starts at the file's first row.
        rowIndex++;
        currentValue = converter.genRemappingEventData(reader.getCurrentValue(), rowIndex);
        return true;
    }

    @Override
    public Void getCurrentKey() {
        // The key type is Void, so there is never a key.
        return null;
    }

    @Override
    public RemappingEventData getCurrentValue() {
        return currentValue;
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        // Progress is the wrapped reader's, since this reader yields exactly one value per wrapped
        // row.
        return reader.getProgress();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
