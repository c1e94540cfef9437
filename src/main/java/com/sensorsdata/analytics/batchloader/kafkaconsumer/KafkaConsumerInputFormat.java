/*
 * Turns job settings into one map task per Kafka partition without reading any data. Each split
 * holds a partition number and a start offset taken from the configuration, and its reader yields
 * that pair as the task's only record. The partition count comes from "kafka.partitions.count" and
 * each offset from "kafka.partitions.<id>.offset"; both default to 0.
 */
package com.sensorsdata.analytics.batchloader.kafkaconsumer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class KafkaConsumerInputFormat extends InputFormat<IntWritable, LongWritable>
{
    public static class KafkaInputSplit extends InputSplit implements Writable
    {
        /**
         * These defaults are overwritten by getSplits or readFields.
         */
        private int partition = 0;

        private long startOffset = -1L;

        public int getPartition()
        {
            return partition;
        }

        public long getStartOffset()
        {
            return startOffset;
        }

        /**
         * A length of 0 and no locations give the scheduler no size or locality to use.
         */
        @Override
        public long getLength()
        {
            return 0L;
        }

        @Override
        public String[] getLocations()
        {
            return new String[0];
        }

        @Override
        public void write(DataOutput dataOutput) throws IOException
        {
            // Must write in the order readFields reads: partition int, then offset long.
            dataOutput.writeInt(partition);
            dataOutput.writeLong(startOffset);
        }

        @Override
        public void readFields(DataInput dataInput) throws IOException
        {
            this.partition = dataInput.readInt();
            this.startOffset = dataInput.readLong();
        }
    }

    @Override
    public List<InputSplit> getSplits(JobContext context)
    {
        Configuration conf = context.getConfiguration();
        int partitionCount = conf.getInt("kafka.partitions.count", 0);
        List<InputSplit> inputSplits = new ArrayList<>();
        // With a count of 0 the job gets no splits and so no map tasks.
        for (int partitionId = 0; partitionId < partitionCount; partitionId++) {
            KafkaInputSplit inputSplit = new KafkaInputSplit();
            inputSplit.partition = partitionId;
            inputSplit.startOffset = conf.getLong(String.format("kafka.partitions.%d.offset", partitionId), 0L);
            inputSplits.add(inputSplit);
        }
        return inputSplits;
    }

    public class KafkaRecordReader extends RecordReader<IntWritable, LongWritable>
    {
        private KafkaInputSplit kafkaInputSplit;

        private boolean hasNext = true;

        public KafkaRecordReader(InputSplit inputSplit)
        {
            this.kafkaInputSplit = (KafkaInputSplit) inputSplit;
        }

        @Override
        public void initialize(InputSplit inputSplit, TaskAttemptContext context)
        {
        }

        /**
         * Returns true exactly once, so each map task sees one (partition, start offset) record.
         */
        @Override
        public boolean nextKeyValue()
        {
            if (hasNext) {
                hasNext = false;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public IntWritable getCurrentKey()
        {
            return new IntWritable(kafkaInputSplit.getPartition());
        }

        @Override
        public LongWritable getCurrentValue()
        {
            return new LongWritable(kafkaInputSplit.getStartOffset());
        }

        @Override
        public float getProgress()
        {
            // Progress stays 0 because the single record carries no measurable work.
            return 0;
        }

        @Override
        public void close()
        {
        }
    }

    @Override
    public RecordReader<IntWritable, LongWritable> createRecordReader(InputSplit inputSplit, TaskAttemptContext taskAttemptContext)
    {
        return new KafkaRecordReader(inputSplit);
    }
}
