/*
 * Writes one value per line to a Hadoop file, appending if the file exists and otherwise creating
 * it.
 */
package com.sensorsdata.analytics.batchloader.writer;

import com.sensorsdata.analytics.common.data.EventData;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;

public class TextWriter<T> implements Writer<T> {

	private static final String UTF8_ENCODING = "UTF-8";
	private static final byte[] NEWLINE_BYTES;

	static {
		try{
			NEWLINE_BYTES = "\n".getBytes(UTF8_ENCODING);
		}
		catch(UnsupportedEncodingException e){
			throw new IllegalArgumentException("can't find " + UTF8_ENCODING + " encoding");
		}
	}

	DataOutputStream out;

	public TextWriter(String outputPath, TaskInputOutputContext context) throws IOException{
		FileSystem fs = FileSystem.get(context.getConfiguration());
		Path path = new Path(outputPath);
		if(fs.exists(path)) {
			// create is called with overwrite false, so the existing-file case goes through
			// append.
			out = fs.append(path);
		}
		else{
			out = fs.create(path, false);
		}
	}

	private void writeValue(T value) throws IOException {
		// Text and BytesWritable reuse backing arrays longer than their content, so only getLength
		// bytes are written.
		if(value instanceof Text){
			Text text = (Text)value;
			out.write(text.getBytes(), 0, text.getLength());
		}
		else if(value instanceof BytesWritable){
			BytesWritable bytesWritable = (BytesWritable)value;
			out.write(bytesWritable.getBytes(), 0, bytesWritable.getLength());
		}
		else if(value instanceof EventData){
			EventData eventData = (EventData) value;
			// EventData is written as its JSON form and other values as toString, both encoded as
			// UTF-8.
			out.write(eventData.toJsonString().getBytes(UTF8_ENCODING));
		}
		else{
			out.write(value.toString().getBytes(UTF8_ENCODING));
		}
	}

	@Override
	public void write(T value) throws IOException {
		writeValue(value);
		this.out.write(NEWLINE_BYTES);
	}


	@Override
	public void close() throws IOException {
		this.out.close();
	}

	@Override
	public void flush() throws IOException {
		this.out.flush();
	}

	@Override
	public long getDataSize() {
		// Counts only bytes written through this stream, not any content the file held before an
		// append.
		return this.out.size();
	}
}
