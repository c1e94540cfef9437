/*
 * Builds a Writer for a given output path and task context; both wrappers call it whenever they
 * need a new file.
 */
package com.sensorsdata.analytics.batchloader.multiplewriter;

import com.sensorsdata.analytics.batchloader.writer.Writer;

import java.io.IOException;

import org.apache.hadoop.mapreduce.TaskInputOutputContext;

public interface MultipleWriterCreator<T> {

    Writer<T> create(String path, TaskInputOutputContext context) throws IOException;
}
