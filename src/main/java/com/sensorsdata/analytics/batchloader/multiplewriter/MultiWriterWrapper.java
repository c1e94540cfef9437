/*
 * Routes records to several output writers kept open at the same time, each picked by an integer
 * result file id or, when the id is -1, by a name. Each write looks up the writer and, on a miss,
 * asks the MultipleWriterCreator to build one under the task's work output path. Every created
 * writer is also kept in one list, which flush and close walk. File names come from the task id
 * plus a static sequence, so two writers created under the same name in one JVM get different
 * files.
 */
package com.sensorsdata.analytics.batchloader.multiplewriter;

import com.sensorsdata.analytics.batchloader.writer.Writer;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.mapreduce.TaskID;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiWriterWrapper<T> {
    private static final Logger logger = LoggerFactory.getLogger(MultiWriterWrapper.class);
    /**
     * Grouping is switched off in the static block, so task ids and sequence numbers print as
     * plain digits, for example 12345 rather than "12,345".
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance();

    static {
        numberFormat.setGroupingUsed(false);
    }

    /**
     * Used for lookup only when write is called with id -1; a later writer created under the same
     * name replaces the entry here.
     */
    private Map<String, Writer<T>> writersByName;
    /**
     * Filled only for ids other than -1, so the -1 "no id" value never becomes a key.
     */
    private Map<Integer, Writer<T>> writersById;
    /**
     * Holds every created writer, including ones whose map entries were later replaced, so flush
     * and close still reach them.
     */
    private final List<Writer<T>> allWriters = new ArrayList<>();

    /**
     * Static, so it is shared by every instance in the JVM and rises with each unique name built,
     * whichever wrapper built it.
     */
    private static long nameSequence = 0;
    private String outputParentPath;
    private MultipleWriterCreator<T> writerCreator;
    private final TaskInputOutputContext context;

    private final String fileNamePrefix;

    public MultiWriterWrapper(TaskInputOutputContext context, String fileNamePrefix,
            MultipleWriterCreator<T> creator) {
        this.context = context;
        this.fileNamePrefix = fileNamePrefix;
        this.writerCreator = creator;
        writersByName = new HashMap<>();
        writersById = new HashMap<>();
    }

    /**
     * Produces "<prefix>-<task type char>-<task id>-<sequence>", for example prefix "part", map
     * task 3 and sequence 0 give "part-m-3-0", and the next call gives "part-m-3-1".
     */
    private static String buildUniqueFileName(TaskInputOutputContext context, String namePrefix) {
        TaskID taskID = context.getTaskAttemptID().getTaskID();
        Integer taskId = taskID.getId();
        StringBuilder builder = new StringBuilder();
        builder.append(namePrefix).append('-')
                .append(TaskID.getRepresentingCharacter(taskID.getTaskType()))
                .append('-')
                .append(numberFormat.format(taskId.intValue()))
                .append('-')
                .append(numberFormat.format(nameSequence));
        nameSequence++;
        return builder.toString();
    }

    /**
     * Resolved once from the task's work output path and cached, unless setOutputParentPath stored
     * a value first.
     */
    private String getOutputParentPath() throws IOException, InterruptedException {
        if (outputParentPath == null) {
            outputParentPath = FileOutputFormat.getWorkOutputPath(context).toString();
        }
        return outputParentPath;
    }

    /**
     * Only writers created after this call use the new path; existing writers keep their files.
     */
    public void setOutputParentPath(String outputParentPath) {
        this.outputParentPath = outputParentPath;
    }

    private Writer<T> createWriter(String name, Boolean appendTaskInfo,
            Integer resultFileId) throws IOException, InterruptedException {
        String tempWriterName;
        // With task info the name becomes a directory holding a unique file, such as
        // "<parent>/events/part-m-3-0"; without it "<parent>/events" is itself the writer's path.
        if (appendTaskInfo) {
            tempWriterName = getOutputParentPath() + "/" + name + "/" + buildUniqueFileName(context,
                    fileNamePrefix);
        } else {
            tempWriterName = getOutputParentPath() + "/" + name;
        }

        Writer<T> tempWriter = writerCreator
                .create(tempWriterName, context);

        writersByName.put(name, tempWriter);
        allWriters.add(tempWriter);
        if (resultFileId != -1) {
            writersById.put(resultFileId, tempWriter);
        }
        logger.info("create new writer: {}", tempWriterName);
        return tempWriter;
    }

    public void write(String name, T value) throws IOException, InterruptedException {
        write(name, true, -1, value);
    }

    public void write(String name, Integer resultFileId, T value)
            throws IOException, InterruptedException {
        write(name, true, resultFileId, value);
    }

    public void write(String name, Boolean appendTaskInfo, T value)
            throws IOException, InterruptedException {
        write(name, appendTaskInfo, -1, value);
    }

    /**
     * An id other than -1 selects by id alone, so write("a", 5, v) followed by write("b", 5, v)
     * both go to the writer created under "a". With id -1 the name is the key, and a miss in
     * either map creates a writer.
     */
    public void write(String name, Boolean appendTaskInfo, Integer resultFileId, T value)
            throws IOException, InterruptedException {
        Writer<T> tempWriter;
        if (resultFileId != -1) {
            if (writersById.containsKey(resultFileId)) {
                tempWriter = writersById.get(resultFileId);
            } else {
                tempWriter = createWriter(name, appendTaskInfo, resultFileId);
            }
        } else {
            if (writersByName.containsKey(name)) {
                tempWriter = writersByName.get(name);
            } else {
                tempWriter = createWriter(name, appendTaskInfo, resultFileId);
            }
        }
        tempWriter.write(value);
    }

    /**
     * Every writer created by this wrapper is closed. Null entries are skipped.
     */
    public void close() throws IOException {
        for (Writer<T> writer : allWriters) {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public void flush() throws IOException {
        for (Writer<T> writer : allWriters) {
            if (writer != null) {
                writer.flush();
            }
        }
    }

    public void setMultipleWriterCreator(
            MultipleWriterCreator<T> multipleWriterCreator) {
        this.writerCreator = multipleWriterCreator;
    }
}
