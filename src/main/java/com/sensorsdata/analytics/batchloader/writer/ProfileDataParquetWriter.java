/*
 * Writes ProfileData records to a Parquet file through ProfileDataWriteSupport; its write, close
 * and getDataSize come from ParquetWriter and flush does nothing.
 */
package com.sensorsdata.analytics.batchloader.writer;

import com.sensorsdata.analytics.batchloader.parquet.common.WriterContext;
import com.sensorsdata.analytics.batchloader.parquet.write.ProfileDataWriteSupport;
import com.sensorsdata.analytics.common.data.ProfileData;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.ParquetWriter;

public class ProfileDataParquetWriter extends ParquetWriter<ProfileData> implements Writer<ProfileData> {
	private WriterContext context = null;

	public ProfileDataParquetWriter(Path file, ProfileDataWriteSupport writeSupport) throws IOException {
		// Passes the ParquetWriter block size and page size, with the default compression codec.
		super(file, writeSupport, DEFAULT_COMPRESSION_CODEC_NAME, Integer.MAX_VALUE, 1048576);
	}

	public ProfileDataParquetWriter(Path file, WriterContext context) throws IOException {
		// This constructor builds the write support from the given context and keeps that context.
		super(file, new ProfileDataWriteSupport(context), DEFAULT_COMPRESSION_CODEC_NAME,
				2013265920, 1048576);
		this.context = context;
	}

	@Override
	public void flush() throws IOException {

	}

}
