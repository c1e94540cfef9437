/*
 * getSplits hands the copy saved by setConf to the parent, which plans the splits. Each reader
 * opens its own KuduClient from the master addresses and timeout in the task configuration, turns
 * the split's token into a scanner, and steps through the batches from nextRows until the scanner
 * has no more rows. close shuts the scanner, then the client even if that fails.
 */
package org.apache.kudu.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduScanToken;
import org.apache.kudu.client.KuduScanner;
import org.apache.kudu.client.RowResult;
import org.apache.kudu.client.RowResultIterator;

/**
 * Stands in for the record reader of a kudu-mapreduce built against the kudu-client in use (1.18); only 1.9.0 is
 * published. The 1.9.0 splits (scan tokens) work with client 1.18, its reader does not: it calls
 * RowResultIterator.next() returning RowResult, which 1.18 no longer declares (NoSuchMethodError on the first row).
 * Splits are planned by KuduTableInputFormat; each split's scan token is read here with client 1.18.
 * The Kudu client of KuduTableInputFormat is opened only for planning the splits (getSplits closes it).
 */
public class KuduTableInputFormatCompat extends KuduTableInputFormat {
    private Configuration conf;

    @Override
    public void setConf(Configuration conf) {
        this.conf = new Configuration(conf);
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public List<InputSplit> getSplits(JobContext jobContext) throws IOException, InterruptedException {
        super.setConf(conf);
        return super.getSplits(jobContext);
    }

    @Override
    public RecordReader<NullWritable, RowResult> createRecordReader(InputSplit split, TaskAttemptContext context) {
        return new TokenRecordReader();
    }

    private static class TokenRecordReader extends RecordReader<NullWritable, RowResult> {
        private KuduClient client;
        private KuduScanner scanner;
        private RowResultIterator rows;
        private RowResult current;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
            Configuration conf = context.getConfiguration();
            client = new KuduClient.KuduClientBuilder(conf.get(MASTER_ADDRESSES_KEY))
                    .defaultOperationTimeoutMs(conf.getLong(OPERATION_TIMEOUT_MS_KEY, 30000L))
                    .build();
            scanner = KuduScanToken.deserializeIntoScanner(((TableSplit) split).getScanToken(), client);
        }

        @Override
        public boolean nextKeyValue() throws IOException {
            while (rows == null || !rows.hasNext()) {
                if (!scanner.hasMoreRows()) {
                    return false;
                }
                rows = scanner.nextRows();
            }
            current = rows.next();
            return true;
        }

        @Override
        public NullWritable getCurrentKey() {
            return NullWritable.get();
        }

        @Override
        public RowResult getCurrentValue() {
            return current;
        }

        @Override
        public float getProgress() {
            return scanner.hasMoreRows() ? 0 : 1;
        }

        @Override
        public void close() throws IOException {
            try {
                if (scanner != null) {
                    scanner.close();
                }
            } finally {
                if (client != null) {
                    client.shutdown();
                }
            }
        }
    }
}
