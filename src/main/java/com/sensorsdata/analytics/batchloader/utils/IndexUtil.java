/*
 * Writes one row-group index file per data file for a MapReduce task. Each map key is a data file
 * path and its RowGroupIndex is serialized with the Thrift compact protocol into a hidden sibling
 * file, on whatever FileSystem the task's configuration resolves for that path.
 */
package com.sensorsdata.analytics.batchloader.utils;

import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupIndex;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexUtil {
    private static final Logger logger = LoggerFactory.getLogger(IndexUtil.class);

    public static void createIndexFiles(Map<String, RowGroupIndex> rowGroupIndexMap,
                                        TaskInputOutputContext taskInputOutputContext) throws IOException {
        for (Map.Entry<String, RowGroupIndex> entry: rowGroupIndexMap.entrySet()) {
            // 根据文件名生成索引文件名
            Path file = new Path(entry.getKey());
            // mergePaths appends the second path to the parent, so /a/b/part-0 becomes
            // /a/b/.index.part-0.
            Path indexFile = Path.mergePaths(file.getParent(), new Path("/.index." + file.getName()));
            logger.info("create index file. [path={}]", indexFile.toString());
            // 存储到hdfs上
            FSDataOutputStream fsDataOutputStream = null;
            try {
                FileSystem fs = indexFile.getFileSystem(taskInputOutputContext.getConfiguration());
                // FileSystem.create(Path) overwrites any existing file, so rerunning a task
                // replaces its index files.
                fsDataOutputStream = fs.create(indexFile);
                TCompactProtocol compactProtocol = new TCompactProtocol(new TIOStreamTransport(fsDataOutputStream));
                entry.getValue().write(compactProtocol);
            } catch (TException e) {
                // TException is wrapped so that callers only deal with IOException; any failure
                // stops the loop and leaves later entries without an index, while finally still
                // closes the stream opened for the failing entry.
                throw new IOException("fail to write row group index", e);
            } finally {
                if (null != fsDataOutputStream) {
                    fsDataOutputStream.close();
                }
            }
        }
    }
}
