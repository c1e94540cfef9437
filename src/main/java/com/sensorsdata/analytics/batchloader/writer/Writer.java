package com.sensorsdata.analytics.batchloader.writer;

import java.io.IOException;

/**
 * Sink for values of type T.
 */
public interface Writer<T> {
	/**
	 * Writes a single value.
	 */
	void write(T value) throws IOException;

	void close() throws IOException;

	/**
	 * Flushes buffered data
	 *
	 * @throws IOException
	 */
	void flush() throws IOException;

	/**
	 * The size of the data written so far
	 *
	 * @return current data size
	 */
	long getDataSize();
}
