/*
 * Names, writes and reads patch files that hold one RowGroupDataPatch each on a Hadoop file
 * system. Patches are encoded with Thrift's compact protocol, so readFromFile can decode only
 * files written with that same protocol, such as those from writeToFile. Both I/O methods wrap
 * Thrift errors in IOException and close their stream in the finally block whether or not decoding
 * succeeded.
 */
package com.sensorsdata.analytics.maintenance.patch_file;

import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskID;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPatchFileUtil {

  private static final Logger logger = LoggerFactory.getLogger(DataPatchFileUtil.class);

  /**
   * Counter appended to every generated name, shared by all callers in this JVM and increased by
   * one per call.
   */
  private static long uniqueFileSuffix = 0L;

  /**
   * Example: the first call from map task 3 returns "<uuid>-m-3-0", and a later call in that JVM
   * ends in 1, 2 and so on. Numbers go through the default-locale NumberFormat, so large values
   * may contain grouping separators.
   */
  public static String getUniqueFileName(Mapper.Context context) {
    TaskAttemptID taskAttemptID = context.getTaskAttemptID();
    TaskID taskId = taskAttemptID.getTaskID();
    int partition = taskId.getId();
    // 返回一个唯一的文件名称：随机 UUID、任务类型、任务编号和自增后缀
    return String.format("%s-%s-%s-%s",
            UUID.randomUUID().toString(),
            TaskID.getRepresentingCharacter(taskId.getTaskType()),
            NumberFormat.getInstance().format(partition), NumberFormat.getInstance().format(uniqueFileSuffix++));
  }

  public static void writeToFile(Path path, RowGroupDataPatch rowGroupDataPatch, Configuration configuration) throws IOException {
    logger.info("create patch file. [path={}]", path.toString());
    FSDataOutputStream outputStream = null;
    try {
      // FileSystem.create(Path) overwrites any existing file at this path.
      outputStream = path.getFileSystem(configuration).create(path);
      // using compact protocol write the patch file
      rowGroupDataPatch.write(new TCompactProtocol(new TIOStreamTransport(outputStream)));
    } catch (TException e) {
      logger.error("write row group data patch failed.", e);
      throw new IOException("fail to write data patch file", e);
    } finally {
      // Closing in finally releases the stream even when the Thrift write fails.
      if (outputStream != null) {
        outputStream.close();
      }
    }
  }

  public static RowGroupDataPatch readFromFile(Path path, Configuration configuration) throws IOException {
    logger.info("read patch file from path: {}", path.toString());
    FSDataInputStream inputStream = null;
    // read fills this object in place, and the same instance is returned once decoding completes.
    RowGroupDataPatch rowGroupDataPatch = new RowGroupDataPatch();
    try {
      inputStream = path.getFileSystem(configuration).open(path);
      // using compact protocol read the patch file
      rowGroupDataPatch.read(new TCompactProtocol(new TIOStreamTransport(inputStream)));
    } catch (TException e) {
      logger.error("read row group data patch failed.", e);
      throw new IOException("fail to read data patch file", e);
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
    return rowGroupDataPatch;
  }
}
