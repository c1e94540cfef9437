/*
 * Maps each listed profile file to a partition id taken from its name, then builds the splits from
 * that map. Each file in a split is read line by line by its own ProfileRecordReader, which
 * CombineFileRecordReader creates for every file index in turn.
 */
package com.sensorsdata.analytics.batchloader.profileprocessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one split per Kafka partition. Each split holds whichever of the files for partition i and
 * partition i + partitionCount are present.
 */
public class ProfileProcessorCombineInputFormat extends CombineFileInputFormat<LongWritable, Text> {

    private static final Logger logger = LoggerFactory.getLogger(ProfileProcessorInputFormat.class);

    /**
     * The TreeMap holds one file per id, so a later file with the same id replaces an earlier one.
     * Files with badly formed names map to id 0 and can displace partition 0's file.
     */
    private Map<Integer, FileStatus> groupFilesByPartition(List<FileStatus> fileStatusList) {
        Map<Integer, FileStatus> partitionFileMap = new TreeMap<>();

        for (FileStatus file : fileStatusList) {
            Integer partitionId = parsePartitionId(file.getPath().toString());
            partitionFileMap.put(partitionId, file);
        }

        return partitionFileMap;
    }

    /**
     * A name must split on "-" into exactly four parts, and the third part is the id; for example,
     * "a-b-12-c" gives 12. Other shapes return 0 with a warning, and a non-numeric third part
     * throws NumberFormatException.
     */
    private Integer parsePartitionId(String pathStr) {
        String[] pathParts = pathStr.split("/");
        if (pathParts.length <= 0) return 0;

        String fileName = pathParts[pathParts.length - 1];
        String[] fileNameParts = fileName.split("-");
        if (fileNameParts.length != 4) {
            logger.warn("File name is not correct format. [file={}]", fileName);
            return 0;
        }

        return Integer.parseInt(fileNameParts[2]);
    }

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException {
        Configuration configuration = job.getConfiguration();

        // With the default of 0, the loop below builds no splits.
        int partitionCount = configuration.getInt("kafka.partitions.count", 0);
        List<FileStatus> fileStatusList = listStatus(job);
        List<InputSplit> inputSplits = new ArrayList<>();
        Map<Integer, FileStatus> partitionFileMap = groupFilesByPartition(fileStatusList);

        // Partitions where neither file exists are skipped. With partitionCount 4, ids 0 to 3 start splits and
        // ids 4 to 7 join them as the second file. Files with other ids are in no split.
        for (int i = 0; i < partitionCount; i++) {
            FileStatus fstFileStatus = partitionFileMap.get(i);
            FileStatus secFileStatus = partitionFileMap.get(i + partitionCount);
            // When only file i + partitionCount exists, it moves to the first slot and the split
            // holds one path.
            if (fstFileStatus == null) {
                fstFileStatus = secFileStatus;
                secFileStatus = null;
            }
            if (fstFileStatus == null) continue;

            Path[] paths;
            long[] startOffsets;
            if (secFileStatus != null) {
                paths = new Path[2];
                startOffsets = new long[2];
            } else {
                paths = new Path[1];
                startOffsets = new long[1];
            }

            paths[0] = fstFileStatus.getPath();
            // The two-argument CombineFileSplit constructor takes file lengths and starts every
            // file at offset 0, so each whole file is read.
            startOffsets[0] = fstFileStatus.getLen();
            if (secFileStatus != null) {
                paths[1] = secFileStatus.getPath();
                startOffsets[1] = secFileStatus.getLen();
            }

            CombineFileSplit inputSplit = new CombineFileSplit(paths, startOffsets);
            inputSplits.add(inputSplit);
            logger.info("ProfileProcessInputSplit: [partition={}, splits={}]", i, inputSplit.toString());
        }
        // Counts every listed file, including any whose id put it in no split.
        configuration.setLong("mapreduce.input.fileinputformat.numinputfiles", fileStatusList.size());
        return inputSplits;
    }

    @Override
    public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {
        // CombineFileRecordReader builds the per-file reader through the (CombineFileSplit,
        // TaskAttemptContext, Integer) constructor, so ProfileRecordReader must keep that
        // signature.
        return new CombineFileRecordReader<>((CombineFileSplit) split, context, ProfileRecordReader.class);
    }

    /**
     * Reads one file of a combined split, chosen by index, and delegates every call to a
     * LineRecordReader; keys are byte offsets within that file and values are lines.
     */
    public static class ProfileRecordReader extends RecordReader<LongWritable, Text> {
        private Integer index;
        private LineRecordReader reader;

        public ProfileRecordReader(CombineFileSplit split, TaskAttemptContext context, Integer index) {
            this.index = index;
            reader = new LineRecordReader();
        }

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
            CombineFileSplit combineSplit = (CombineFileSplit) split;
            // Uses the offset and length stored for this index, with the location hints of the
            // whole combined split.
            FileSplit fileSplit = new FileSplit(combineSplit.getPath(index), combineSplit.getOffset(index),
                    combineSplit.getLength(index), combineSplit.getLocations());
            reader.initialize(fileSplit, context);
        }

        @Override
        public boolean nextKeyValue() throws IOException {
            return reader.nextKeyValue();
        }

        @Override
        public LongWritable getCurrentKey() {
            return reader.getCurrentKey();
        }

        @Override
        public Text getCurrentValue() {
            return reader.getCurrentValue();
        }

        @Override
        public float getProgress() throws IOException {
            return reader.getProgress();
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }
    }
}
