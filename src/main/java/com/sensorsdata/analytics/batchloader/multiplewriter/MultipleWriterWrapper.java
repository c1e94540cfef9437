/*
 * Writes records through a single open writer at a time, tracked together with the name it was
 * created for. A write under a different name closes the current writer and opens a new one. When
 * a split size is given, a writer whose data size has grown past it is also closed and replaced.
 * Records for the same name should therefore arrive together; interleaved names open a new file at
 * every switch.
 */
package com.sensorsdata.analytics.batchloader.multiplewriter;

import com.sensorsdata.analytics.batchloader.writer.Writer;

import java.io.IOException;
import java.text.NumberFormat;

import org.apache.hadoop.mapreduce.TaskID;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleWriterWrapper<T> {

    private static final Logger logger = LoggerFactory.getLogger(MultipleWriterWrapper.class);
    private static final NumberFormat numberFormat = NumberFormat.getInstance();

    static {
        numberFormat.setGroupingUsed(false);
    }

    /**
     * A separate static counter, shared by all instances of this class in the JVM, so each rotated
     * file gets a new suffix.
     */
    private static long nameSequence = 0;
    private final String namePrefix;
    private String outputParentPath;
    private TaskInputOutputContext context;
    /**
     * The only open writer. currentKey is the name it was created for and decides when a switch is
     * needed.
     */
    private Writer<T> currentWriter = null;
    private String currentKey = null;
    private MultipleWriterCreator<T> writerCreator;

    public MultipleWriterWrapper(TaskInputOutputContext context, String fileNamePrefix,
            MultipleWriterCreator<T> creator) {
        this.context = context;
        namePrefix = fileNamePrefix;
        writerCreator = creator;
    }

    /**
     * Same layout as the other wrapper, for example "part-r-0-7" for reduce task 0 at sequence 7.
     */
    private String buildFileName() {
        TaskID taskID = context.getTaskAttemptID().getTaskID();
        int taskId = taskID.getId();
        StringBuilder builder = new StringBuilder();
        builder.append(namePrefix).append('-')
                .append(TaskID.getRepresentingCharacter(taskID.getTaskType()))
                .append('-')
                .append(numberFormat.format(taskId))
                .append('-')
                .append(numberFormat.format(nameSequence));
        nameSequence++;
        return builder.toString();
    }

    private String getOutputParentPath() throws IOException, InterruptedException {
        if (outputParentPath == null) {
            outputParentPath = FileOutputFormat.getWorkOutputPath(context).toString();
        }
        return outputParentPath;
    }

    public void setOutputParentPath(String outputParentPath) {
        this.outputParentPath = outputParentPath;
    }

    /**
     * Replaces currentWriter without closing it, so writeWithRotation closes the old writer before
     * calling this.
     */
    private void createWriter(String name, boolean appendTaskInfo) throws IOException, InterruptedException {
        String tempWriterName = "";
        if (appendTaskInfo) {
            tempWriterName = getOutputParentPath() + "/" + name + "/" + buildFileName();
        } else {
            tempWriterName = getOutputParentPath() + "/" + name;
        }

        currentWriter = writerCreator.create(tempWriterName, context);
        currentKey = name;
        logger.info("create new writer: {}", tempWriterName);
    }

    public void write(String name, T value) throws IOException, InterruptedException {
        writeWithRotation(name, true, value, -1);
    }

    public void write(String name, boolean appendTaskInfo, T value)
            throws IOException, InterruptedException {
        writeWithRotation(name, appendTaskInfo, value, -1);
    }

    /**
     * splitSize is compared with getDataSize of the current writer; a value of zero or less turns
     * rotation off, as the other write methods pass -1.
     */
    public void write(String name, T value, long splitSize) throws IOException, InterruptedException {
        writeWithRotation(name, true, value, splitSize);
    }

    /**
     * Checks run in order: no writer yet, then a name change, then size. The size check runs
     * before the record is written, so with splitSize 100 a writer reporting 150 is closed and the
     * record goes to a new file. A writer reporting exactly 100 still takes the record, so files
     * can end up past the limit.
     */
    private void writeWithRotation(String name, boolean appendTaskInfo, T value, long splitSize)
            throws IOException, InterruptedException {
        if (currentWriter == null || currentKey == null) {
            createWriter(name, appendTaskInfo);
        } else if (!currentKey.equals(name)) {
            currentWriter.close();
            createWriter(name, appendTaskInfo);
        } else if (splitSize > 0 && currentWriter.getDataSize() > splitSize) {
            currentWriter.close();
            createWriter(name, appendTaskInfo);
        }
        currentWriter.write(value);
    }

    /**
     * Clearing currentWriter makes the next write create a new file; the stale currentKey is
     * ignored because the null check comes first.
     */
    public void close() throws IOException {
        if (currentWriter != null) {
            currentWriter.close();
        }
        currentWriter = null;
    }

    public void flush() throws IOException {
        if (currentWriter != null) {
            currentWriter.flush();
        }
    }

    public void setMultipleWriterCreator(
            MultipleWriterCreator<T> multipleWriterCreator) {
        this.writerCreator = multipleWriterCreator;
    }
}
