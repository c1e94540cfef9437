/*
 * Maps numeric short-URL ids to strings and back with a custom digit alphabet, and writes nginx
 * files under the product home's nginx/conf directory. The first file holds the default redirect
 * URL. The second is a dictionary file of "short target" lines, built from the newest short_url
 * rows. A short_url.version file records the path of the last dictionary written. Each deploy
 * compares the id in that path with the database's max id and rebuilds only when the database is
 * ahead.
 */
package com.sensorsdata.analytics.common.utils;

import com.sensorsdata.analytics.common.db.MetaConnectionPool;
import com.sensorsdata.analytics.common.db.dao.ShortUrlDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.http.client.utils.URIBuilder;

public class ShortUrlUtils {
  private static final Logger logger = LoggerFactory.getLogger(com.sensorsdata.analytics.common.utils.ShortUrlUtils.class);

  // short_url_dict 文件每行按 13 字节估算最大行数
  private static final long MIN_BYTES = 13;
  /**
   * Share of the buffer size that the dictionary's written bytes may fill.
   */
  private static final double SHORT_URL_PERCENTAGE = 0.8;
  /**
   * -1 marks both limits as not yet set; the first deploy call fills them and later calls keep
   * those values.
   */
  private static long maxFileSize = -1;
  private static int maxLines = -1;
  private static String charSeq =
    "xasoABFX2KUzE7vwdhRHcktQrNSV48ugmPfJeMG5bYL31jW9yiCZqnDT6p";

  public static String generateShortUrlString(long id) {
    if (id < 1) {
      return "error";
    }
    // Encodes in base charSeq.length(), least significant digit first: for id = base + 2 the
    // output is charSeq[2] then charSeq[1].
    int base = charSeq.length();
    StringBuilder stringBuilder = new StringBuilder();
    while (id > 0) {
      long residual = id % base;
      stringBuilder.append(charSeq.charAt((int) residual));
      id = id / base;
    }
    return stringBuilder.toString();
  }

  // 如果 charSeq 字符数量过大，这个函数可能会出现碰撞
  public static int reverseStringToId(String shortUrl) {
    // Inverts generateShortUrlString by reading the first character as the lowest digit. A
    // character missing from charSeq counts as index 0, and a code above 122 is outside
    // charIndexes and throws.
    char[] charSeqArray = charSeq.toCharArray();
    int[] charIndexes = new int[123]; // 122 是 'z' 的 ASCII
    for (int idx = 0; idx < charSeq.length(); ++idx) {
      charIndexes[charSeqArray[idx]] = idx;
    }

    long result = 0;
    long resultDevider = 1;
    for (int idx = 0; idx < shortUrl.length(); ++idx) {
      result += charIndexes[shortUrl.charAt(idx)] * resultDevider;
      // The multiplier grows by a factor of base per character, so long strings can overflow long
      // before the final modulo.
      resultDevider *= charSeq.length();
    }

    // int max
    return (int) (result % 2147483647);
  }

  public static boolean deployDefaultRedirectUrl(String redirectUrl) {
    if (redirectUrl == null) {
      return false;
    }

    try {
      // A URL counts as usable only if it parses and has a scheme; a relative path such as "/home"
      // is rejected.
      URIBuilder uriBuilder = new URIBuilder(redirectUrl);
      if (uriBuilder.getScheme() == null) {
        logger.error("The url '{}' is not legal.", redirectUrl);
        return false;
      }
    } catch (URISyntaxException e) {
      logger.error("The url '{}' is not legal.", redirectUrl);
      return false;
    }

    Path nginxConfPath = Paths.get(SensorsAnalyticsUtils.getSAHome(), "nginx/conf");
    File file = new File(nginxConfPath.toString(), "short_url_redirect.default");
    try {
      // Overwrites any earlier default; true is returned only after the write succeeds.
      FileUtils.writeStringToFile(file, redirectUrl);
      return true;
    } catch (IOException e) {
      logger.error("IOException :", e);
    }
    return false;
  }

  public static void deployLocalNginxDict(long bufferSize) {
    // Limits come from the first bufferSize seen. For example, 1,300,000 gives maxFileSize
    // 1,040,000 and maxLines 100,000.
    if ((com.sensorsdata.analytics.common.utils.ShortUrlUtils.maxLines == -1) || (com.sensorsdata.analytics.common.utils.ShortUrlUtils.maxFileSize == -1)) {
      com.sensorsdata.analytics.common.utils.ShortUrlUtils.maxFileSize = (long) (bufferSize * SHORT_URL_PERCENTAGE);
      com.sensorsdata.analytics.common.utils.ShortUrlUtils.maxLines = (int) (bufferSize / com.sensorsdata.analytics.common.utils.ShortUrlUtils.MIN_BYTES);
    }

    Path confPath = Paths.get(SensorsAnalyticsUtils.getSAHome(), "nginx/conf");
    Path versionFilePath = Paths.get(confPath.toString(), "short_url.version");

    long maxIdFile;
    try {
      String version = FileUtils.readFileToString(versionFilePath.toFile()).trim();
      // The version file holds a dictionary path such as ".../short_url_dict.0000042", so the
      // digits after the last dot parse to 42. A missing or unparsable file gives -1, which forces
      // a rebuild.
      maxIdFile = Integer.parseInt(version.substring(version.lastIndexOf('.') + 1));
    } catch (Exception e) {
      maxIdFile = -1;
    }

    ShortUrlDao shortUrlDao = new ShortUrlDao();
    long maxIdMysql;
    try {
      maxIdMysql = shortUrlDao.getMaxId();
    } catch (SQLException e) {
      logger.warn("Get short url meta version failed", e);
      return;
    }

    // The dictionary already covers the newest id, so nothing is rewritten.
    if (maxIdMysql <= maxIdFile) {
      return;
    }
    logger.warn("Deploy short url dict, old: {}, meta: {}", maxIdFile, maxIdMysql);

    String oldFileName = String.format("short_url_dict.%07d", maxIdFile);
    String newFileName = String.format("short_url_dict.%07d", maxIdMysql);
    File[] fileArray = confPath.toFile().listFiles();
    if (fileArray != null) {
      List<String> fileArray1 = new ArrayList<>();
      for (File file : fileArray) {
        // Deletes every other dictionary file but keeps the current one, which may still be in
        // use, and the one about to be written.
        if (file.getName().startsWith("short_url_dict") && !oldFileName
            .equals(file.getName()) && !newFileName.equals(file.getName())) {
          boolean result = file.delete();
          if (result) {
            fileArray1.add(file.getName());
          }
        }
      }
      logger.info("these files has been deleted: {}", fileArray1);
    }

    Path newFilePath = Paths.get(confPath.toString(), newFileName);
    PrintWriter printWriter;
    try {
      printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(newFilePath.toFile())));
    } catch (FileNotFoundException e) {
      logger.warn("Open new dict file failed, path: " + newFilePath, e);
      return;
    }

    Connection connection = null;
    ResultSet resultSet = null;
    PreparedStatement preparedStatement = null;
    int count = 0;
    try {
      connection = MetaConnectionPool.getConnection();
      preparedStatement = connection.prepareStatement(
        "SELECT short_url, target_url FROM short_url ORDER BY id DESC LIMIT " + maxLines);
      resultSet = preparedStatement.executeQuery();
      long writeSize = 0;
      while (resultSet.next()) {
        String shortUrl = resultSet.getString(1);
        String targetUrl = resultSet.getString(2);
        if (shortUrl == null || targetUrl == null) {
          logger.info("Empty entry, short url: {}, target url: {}", shortUrl, targetUrl);
          continue;
        }
        String line = shortUrl + " " + targetUrl + '\n';
        // The byte total uses the platform default charset. The line that would pass maxFileSize
        // is not written, and the loop stops there.
        writeSize += line.getBytes().length;
        if (writeSize > maxFileSize) {
          break;
        }
        printWriter.print(line);
        ++count;
      }
      printWriter.close();
      // PrintWriter hides IO errors, so checkError is the only sign the write failed. The version
      // file is then left alone, and the next call retries.
      if (printWriter.checkError()) {
        logger.warn("Write new short url dict failed, path: " + newFilePath);
        return;
      }
    } catch (Exception e) {
      logger.warn("Write new short url dict failed", e);
      return;
    } finally {
      DbUtils.closeQuietly(resultSet);
      DbUtils.closeQuietly(preparedStatement);
      DbUtils.closeQuietly(connection);
      // Also closes the writer on early failures; a second close has no effect.
      printWriter.close();
    }
    logger.info("Write new short url dict: {}, count: {}", newFilePath, count);

    try {
      // Written last so the version points only at a finished dictionary.
      FileUtils.writeStringToFile(versionFilePath.toFile(), newFilePath.toString());
    } catch (IOException e) {
      logger.warn("Write version file failed", e);
    }
  }
}
