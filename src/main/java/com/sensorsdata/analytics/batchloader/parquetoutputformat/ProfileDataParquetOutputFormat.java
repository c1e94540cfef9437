/*
 * Parquet output format for ProfileData. After the parent builds a record writer, it stores the
 * task context on a WriterContext, so the context is set only once a writer exists.
 */
package com.sensorsdata.analytics.batchloader.parquetoutputformat;

import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.common.data.ProfileData;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.parquet.hadoop.ParquetOutputFormat;
import org.apache.parquet.hadoop.api.WriteSupport;

public class ProfileDataParquetOutputFormat extends ParquetOutputFormat<ProfileData> {
    private WriterContext writerContext;

    @Override
    public WriteSupport<ProfileData> getWriteSupport(final Configuration configuration) {
        // Any call to this method fails with "not implemented."
        throw new RuntimeException("not implemented.");
    }

    @Override
    public RecordWriter<Void, ProfileData> getRecordWriter(TaskAttemptContext context) throws IOException, InterruptedException {
        RecordWriter<Void, ProfileData> recordWriter = super.getRecordWriter(context);
        writerContext.setMapReduceContext(context);
        return recordWriter;
    }
}
