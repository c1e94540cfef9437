/*
 * Command-line reader that decodes one local patch file with Thrift's compact protocol and logs
 * its contents. main takes the path from the third argument, decodes the file into a
 * RowGroupDataPatch and logs its toString form. The static block can point log4j at another
 * properties file before anything is logged.
 */
package com.sensorsdata.analytics.maintenance.utils;

import com.sensorsdata.analytics.batchloader.parquet.index.RowGroupDataPatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.PropertyConfigurator;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPatchFileReaderUtil {

  private static final Logger logger = LoggerFactory.getLogger(DataPatchFileReaderUtil.class);


  static {
    // 如果设置了环境变量 LOG4J_PROPERTIES_FILE，则使用该 log4j 配置
    String logFile = System.getenv("LOG4J_PROPERTIES_FILE");
    if (logFile != null) {
      PropertyConfigurator.configure(logFile);
    }
  }

  private RowGroupDataPatch readPatchFile(String path) throws IOException {
    RowGroupDataPatch rowGroupDataPatch = new RowGroupDataPatch();
    try {
      File file = new File(path);
      // The file is read through java.io from the local file system, not through Hadoop, so path
      // must be a local path; a missing file raises FileNotFoundException.
      FileInputStream inputStream = new FileInputStream(file);      // using compact protocol read the patch file
      rowGroupDataPatch.read(new TCompactProtocol(new TIOStreamTransport(inputStream)));
    } catch (TException e) {
      logger.error("read row group data patch failed.", e);
      throw new IOException("fail to read data patch file", e);
    }
    return rowGroupDataPatch;
  }

  /**
   * 读取 args[2] 指定的 patch 文件，在日志中查看 patch 文件打印的内容
   */
  public static void main(String[] args) throws Exception {
    logger.info("args len = {}", args.length);
    // Only the third argument is used; with fewer than three arguments this throws
    // ArrayIndexOutOfBoundsException.
    String path = args[2];
    logger.info("read patch file from path: {}", path);
    DataPatchFileReaderUtil reader = new DataPatchFileReaderUtil();
    RowGroupDataPatch rowGroupDataPatch = reader.readPatchFile(path);
    logger.info("RowGroupData: {}", rowGroupDataPatch.toString());
  }
}
