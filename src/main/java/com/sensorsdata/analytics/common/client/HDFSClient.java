/*
 * Wraps common HDFS file and directory operations behind string paths, mostly by calling a Hadoop
 * FileSystem that each instance creates lazily from its Configuration. A static switch redirects
 * some operations (delete, chmod, exists, rename, mkdir, file listing, directory delete) to HTTP
 * REST calls against an HttpFS-style endpoint; the remaining methods always use the FileSystem.
 * The switch, base URL and user name are static, so every instance shares them and they must be
 * set before those operations run. Several methods make retries idempotent by treating a missing
 * source plus an existing destination as already done, and a few retry with a countdown sleep.
 */
package com.sensorsdata.analytics.common.client;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.scopecall.WithRetry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.databind.JsonNode;
import shaded.com.google.common.base.Joiner;
import shaded.com.google.common.base.Preconditions;
import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpDelete;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.client.methods.HttpPut;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.util.EntityUtils;

public class HDFSClient {
    private static final Logger logger;

    /**
     * Shared by all instances; when true, the methods that check isUseHttpFs() send REST requests
     * instead of going through the FileSystem.
     */
    private static boolean useHttpFs = false;

    /**
     * Concatenated directly in front of the HDFS path with no separator added, followed by
     * "?op=...", so the base and the path together must form the full resource path.
     */
    private static String httpFsBaseUrl = "";

    /**
     * Appended unencoded as the user.name query parameter on every REST request.
     */
    private static String httpFsUserName = "";

    /**
     * Created on the first getHttpClient() call and reused for every later REST request made by
     * this instance.
     */
    private CloseableHttpClient httpClientLazy = null;

    /**
     * Top-level key of the JSON error body that the REST endpoint returns on failure.
     */
    private static final String REMOTE_EXCEPTION = "RemoteException";


    public static String getHttpFsUserName() {
        return httpFsUserName;
    }

    public static void setHttpFsUserName(String httpFsUserName) {
        HDFSClient.httpFsUserName = httpFsUserName;
    }

    public static boolean isUseHttpFs() {
        return useHttpFs;
    }

    /**
     * These setters write plain static fields, so a change affects every existing and future
     * instance at once.
     */
    public static void setUseHttpFs(boolean useHttpFs) {
        HDFSClient.useHttpFs = useHttpFs;
    }

    public static String getHttpFsBaseUrl() {
        return httpFsBaseUrl;
    }

    public static void setHttpFsBaseUrl(String httpFsBaseUrl) {
        HDFSClient.httpFsBaseUrl = httpFsBaseUrl;
    }

    /**
     * Stays null until getFileSystem() first runs, unless the DistributedFileSystem constructor
     * supplies it.
     */
    private FileSystem fs = null;

    private Configuration conf;

    /**
     * Copies a local file into HDFS, overwriting any existing target because create(Path)
     * overwrites by default. Every failure, including a missing local file, becomes a
     * RuntimeException that carries both paths.
     */
    public void putLocalToHDFS(String localPath, String hdfsPath) {
        logger.debug("put local to hdfs, localPath={}, hdfsPath={}", localPath, hdfsPath);
        File localFile = new File(localPath);
        Path hdfsPath2 = new Path(hdfsPath);
        FSDataOutputStream out = null;
        try (
                InputStream in = new BufferedInputStream(new FileInputStream(localFile))
        ) {
            out = this.getFileSystem().create(hdfsPath2);
            // Passing true makes copyBytes close both streams after copying, so the later closes
            // in try-with-resources and finally act on streams that are already closed.
            IOUtils.copyBytes(in, out, 4096, true);
        } catch (Exception ex) {
            logger.warn("put local file to HDFS failed!", ex);
            throw new RuntimeException("put local file to HDFS failed, localPath=" + localPath + ", hdfsPath=" + hdfsPath, ex);
        } finally {
            if (out != null) {
                IOUtils.closeStream(out);
            }
        }
    }

    public Configuration getConf() {
        return conf;
    }

    /**
     * Uses a Configuration loaded from the default Hadoop resources on the classpath.
     */
    public HDFSClient() {
        this.conf = new Configuration();
        this.fs = null;
    }

    public HDFSClient(Configuration conf) {
        this.conf = conf;
        this.fs = null;
    }

    /**
     * Synchronized so that concurrent first callers share one FileSystem; every FileSystem-based
     * method goes through here.
     */
    private synchronized FileSystem getFileSystem() throws IOException {
        if (this.fs == null) {
            this.fs = FileSystem.get(this.conf);
        }
        return this.fs;
    }

    private synchronized CloseableHttpClient getHttpClient() {
        if (this.httpClientLazy == null) {
            this.httpClientLazy = HttpClients.createDefault();
        }
        return this.httpClientLazy;
    }

    /**
     * Wraps an existing FileSystem and takes its Configuration, so getFileSystem() never has to
     * create one.
     */
    public HDFSClient(DistributedFileSystem fs) {
        this.conf = fs.getConf();
        this.fs = fs;
    }

    /**
     * Returns true without renaming when src is gone but dst exists, so repeating an
     * already-finished rename succeeds. The missing parent of dst is created first. An existing
     * dst is left in place, so the outcome is whatever FileSystem.rename does with it.
     */
    public boolean checkAndRename(String srcPath, String dstPath) throws IOException {
        Path src = new Path(srcPath);
        Path dst = new Path(dstPath);
        if (!this.getFileSystem().exists(src) && this.getFileSystem().exists(dst)) {
            return true;
        }
        Path folder = dst.getParent();
        if (!this.getFileSystem().exists(folder)) {
            this.getFileSystem().mkdirs(folder);
        }
        boolean result = this.getFileSystem().rename(new Path(srcPath), new Path(dstPath));

        return result;
    }

    public boolean isDirectory(String hdfsPath) throws IOException {

        return this.getFileSystem().isDirectory(new Path(hdfsPath));
    }

    /**
     * In HttpFS mode this sends a non-recursive DELETE that throws on any non-200 status and
     * otherwise returns true. In FileSystem mode a missing path returns true and an existing one
     * is deleted recursively, returning delete's result.
     */
    public boolean deleteFile(String hdfsPath) throws IOException {
        logger.debug("hdfs deleteFile, path={}", hdfsPath);

        if (isUseHttpFs()) {
            httpFsDeleteFile(hdfsPath);
        } else {
            Path p = new Path(hdfsPath);
            if (this.getFileSystem().exists(p)) {
                return this.getFileSystem().delete(p, true);
            }
        }
        return true;

    }

    /**
     * The boolean from rename is dropped, so a failed rename that does not throw goes unnoticed
     * here.
     */
    public void move(String srcPath, String dstPath) throws IOException {
        this.getFileSystem().rename(new Path(srcPath), new Path(dstPath));
    }

    public void chmod777(String hdfsPath) throws IOException {

        if (isUseHttpFs()) {
            httpFsSetPermission777(hdfsPath);
        } else {
            // Grants read, write and execute to owner, group and others, without the sticky bit;
            // it is applied to the single path, not recursively.
            FsPermission fsPermission = new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL, false);
            this.getFileSystem().setPermission(new Path(hdfsPath), fsPermission);
        }
    }

    /**
     * Like checkAndRename, but an existing dst is deleted recursively first, so src replaces it
     * instead of being moved inside a dst directory or failing against a dst file.
     */
    public boolean moveFile(String srcPath, String dstPath) throws IOException {
        logger.debug("moveFile, src=[{}], dst=[{}]", srcPath, dstPath);
        Path src = new Path(srcPath);
        Path dst = new Path(dstPath);
        if (!this.getFileSystem().exists(src) && this.getFileSystem().exists(dst)) {
            logger.debug("src is nonexistent and dest is already exist.", srcPath, dstPath);
            return true;
        }

        Path folder = dst.getParent();
        if (!this.getFileSystem().exists(folder)) {
            this.getFileSystem().mkdirs(folder);
        }
        if (this.getFileSystem().exists(dst)) {
            logger.debug("target file already exist, remove it first: {}", dstPath);
            this.getFileSystem().delete(dst, true);
        }
        return this.getFileSystem().rename(src, dst);
    }

    /**
     * Does nothing; the FileSystem and HTTP client held by this instance stay open.
     */
    public void close() {
    }

    public String readWholeFile(String hdfsPath) throws IOException {
        try (FSDataInputStream is = this.getFileSystem().open(new Path(hdfsPath))) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token, decoded with the platform default charset; an empty file yields
            // "".
            Scanner s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }

    public OutputStream create(String hdfsPath, boolean overwrite) throws IOException {

        return this.getFileSystem().create(new Path(hdfsPath), overwrite);
    }


    public boolean exists(String hdfsPath) throws IOException {
        if (isUseHttpFs()) {
            return httpFsExists(hdfsPath);
        }
        return this.getFileSystem().exists(new Path(hdfsPath));

    }

    /**
     * Probes with OPEN of length 0 and noredirect, so a readable file answers 200 or 302 and
     * returns true. A JSON error naming FileNotFoundException leads to a LISTSTATUS fallback; any
     * other error throws IOException with the response body.
     */
    public boolean httpFsExists(String hdfsPath) throws IOException {

        HttpGet httpGet = new HttpGet(
                httpFsBaseUrl + hdfsPath + "?op=OPEN&offset=0&length=0&buffersize=0" + "&noredirect=true" + "&user.name=" + httpFsUserName);
        boolean success = false;
        boolean fileNotFound = false;
        String errorMessage = "fail to tell if file exists";
        try (CloseableHttpResponse rep = getHttpClient().execute(httpGet)) {
            int code = rep.getStatusLine().getStatusCode();
            if (code == 200 || code == 302) {
                success = true;
            } else {
                // The body is read only on failure, and readTree rejects a body that is not JSON
                // by throwing.
                errorMessage = EntityUtils.toString(rep.getEntity());
                JsonNode jsonNode = Constants.DEFAULT_OBJECT_MAPPER.readTree(errorMessage);
                // Each key is checked with has() before get(), so an error body lacking
                // RemoteException or exception just leaves fileNotFound false.
                if (jsonNode.has(REMOTE_EXCEPTION) && jsonNode.get(REMOTE_EXCEPTION).has("exception")
                        && jsonNode.get(REMOTE_EXCEPTION).get("exception").asText().equals("FileNotFoundException")) {
                    fileNotFound = true;
                }
            }
        }

        if (success) {
            return true;
        }

        if (!fileNotFound) {
            throw new IOException(errorMessage);
        }

        // OPEN reports FileNotFoundException for directories too, so check with LISTSTATUS
        HttpGet httpGetList = new HttpGet(
                httpFsBaseUrl + hdfsPath + "?op=LISTSTATUS" + "&user.name=" + httpFsUserName);
        try (
                CloseableHttpResponse rep = getHttpClient().execute(httpGetList)) {
            // Any status other than 200 returns false rather than throwing, so the fallback
            // reports a missing path without an error.
            boolean ok = rep.getStatusLine().getStatusCode() == 200;
            return ok;
        }

    }

    public void httpFsSetPermission777(String hdfsPath) throws IOException {
        HttpPut httpPut = new HttpPut(
                httpFsBaseUrl + hdfsPath + "?op=SETPERMISSION&permission=777" + "&user.name=" + httpFsUserName);
        try (CloseableHttpResponse rep = getHttpClient().execute(httpPut);) {
            int code = rep.getStatusLine().getStatusCode();
            if (code != 200) {
                throw new IOException(EntityUtils.toString(rep.getEntity()));
            }
        }
    }

    public void httpFsDeleteFile(String hdfsPath) throws IOException {
        HttpDelete httpDelete = new HttpDelete(
                httpFsBaseUrl + hdfsPath + "?op=DELETE&recursive=false" + "&user.name=" + httpFsUserName);
        try (CloseableHttpResponse rep = getHttpClient().execute(httpDelete);) {
            int code = rep.getStatusLine().getStatusCode();
            if (code != 200) {
                throw new IOException(EntityUtils.toString(rep.getEntity()));
            }
        }
    }

    public void httpFsDeleteDirectoryForce(String hdfsPath) throws IOException {
        HttpDelete httpDelete = new HttpDelete(
                httpFsBaseUrl + hdfsPath + "?op=DELETE&recursive=true" + "&user.name=" + httpFsUserName);
        try (CloseableHttpResponse rep = getHttpClient().execute(httpDelete);) {
            int code = rep.getStatusLine().getStatusCode();
            if (code != 200) {
                throw new IOException(EntityUtils.toString(rep.getEntity()));
            }
        }
    }

    /**
     * Reads FileStatuses.FileStatus from the LISTSTATUS JSON and keeps only entries typed FILE,
     * returning their pathSuffix, which is the name relative to the listed directory. Unlike the
     * FileSystem branch of listFileNamesInPath, the result keeps the server's order and is not
     * sorted.
     */
    public List<String> httpFsListFileNamesInPath(String hdfsPath) throws IOException {
        HttpGet httpGet = new HttpGet(
                httpFsBaseUrl + hdfsPath + "?op=LISTSTATUS" + "&user.name=" + httpFsUserName);
        try (CloseableHttpResponse rep = getHttpClient().execute(httpGet);) {
            int code = rep.getStatusLine().getStatusCode();
            if (code != 200) {
                throw new IOException(EntityUtils.toString(rep.getEntity()));
            }

            String body = EntityUtils.toString(rep.getEntity());
            JsonNode list = Constants.DEFAULT_OBJECT_MAPPER.readTree(body).get("FileStatuses").get("FileStatus");
            List<String> res = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                JsonNode fileStatsJson = list.get(i);
                if (fileStatsJson.get("type").asText().equals("FILE")) {
                    res.add(fileStatsJson.get("pathSuffix").asText());
                }
            }
            return res;
        }
    }

    public void httpFsMkdirIfNotExists(String hdfsPath) throws IOException {
        HttpPut httpPut = new HttpPut(
                httpFsBaseUrl + hdfsPath + "?op=MKDIRS" + "&user.name=" + httpFsUserName);
        try (CloseableHttpResponse rep = getHttpClient().execute(httpPut);) {
            int code = rep.getStatusLine().getStatusCode();
            if (code != 200) {
                throw new IOException(EntityUtils.toString(rep.getEntity()));
            }
        }

    }

    public void httpFsRename(String srcPath, String dstPath) throws IOException {
        HttpPut httpPut = new HttpPut(
                httpFsBaseUrl + srcPath + "?op=RENAME" + "&user.name=" + httpFsUserName + "&destination=" + URLEncoder.encode(dstPath, "UTF-8"));
        try (CloseableHttpResponse rep = getHttpClient().execute(httpPut);) {
            int code = rep.getStatusLine().getStatusCode();
            if (code != 200) {
                throw new IOException(EntityUtils.toString(rep.getEntity()));
            }
        }
    }

    /**
     * Makes retry + 1 attempts and bypasses the HttpFS switch. After each failure retry is
     * decremented before sleeping, so retry=3 gives attempts with sleeps of 2s, 1s, 0s and 0s,
     * then rethrows the last IOException. A negative retry makes no attempt and throws an empty
     * IOException.
     */
    public boolean exists(String hdfsPath, int retry) throws IOException {

        IOException finalException = new IOException();
        while (retry >= 0) {
            try {
                return this.getFileSystem().exists(new Path(hdfsPath));
            } catch (IOException e) {
                finalException = e;
                retry--;
                try {
                    Thread.sleep(Math.max(retry, 0) * 1000L);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag; later sleeps then throw at once, so any
                    // remaining attempts run without waiting.
                    Thread.currentThread().interrupt();
                }
            }
        }
        throw finalException;
    }

    /**
     * In HttpFS mode the parent is not created and any 200 reply counts as success. In FileSystem
     * mode the parent of dst is created first, which needs dst to have a parent.
     */
    public boolean rename(String srcPath, String dstPath) throws IOException {
        if (isUseHttpFs()) {
            httpFsRename(srcPath, dstPath);
            return true;
        }

        String newDirStr = new Path(dstPath).getParent().toString();
        this.mkdirIfNotExist(newDirStr);
        return this.getFileSystem().rename(new Path(srcPath), new Path(dstPath));
    }

    /**
     * Same countdown backoff as exists(String, int). A rename that returns false is returned
     * as-is, not retried; only IOExceptions trigger another attempt.
     */
    public boolean rename(String srcPath, String dstPath, int retry) throws IOException {
        IOException finalException = new IOException();
        while (retry >= 0) {
            try {
                String newDirStr = new Path(dstPath).getParent().toString();
                this.mkdirIfNotExist(newDirStr);
                return this.getFileSystem().rename(new Path(srcPath), new Path(dstPath));
            } catch (IOException e) {
                finalException = e;
                retry--;
                try {
                    Thread.sleep(Math.max(retry, 0) * 1000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        throw finalException;
    }


    /**
     * The caller owns the returned stream and must close it.
     */
    public FSDataInputStream open(String hdfsPath) throws IOException {
        return this.getFileSystem().open(new Path(hdfsPath));
    }

    /**
     * In FileSystem mode mkdirs also creates missing ancestors; in HttpFS mode MKDIRS is sent
     * without an existence check and throws on any non-200 status.
     */
    public void mkdirIfNotExist(String hdfsPath) throws IOException {
        if (isUseHttpFs()) {
            httpFsMkdirIfNotExists(hdfsPath);
        } else {
            Path p = new Path(hdfsPath);
            if (!this.getFileSystem().exists(p)) {

                this.getFileSystem().mkdirs(p);
            }
        }
    }


    /**
     * Treats the directory as snapshottable when its ".snapshot" child is visible. Paths.get joins
     * with the local path separator, so hdfsPath is expected to be a plain path without a scheme.
     */
    public boolean isSnapshottable(String hdfsPath) throws IOException {
        return this.getFileSystem().exists(new Path(Paths.get(hdfsPath, ".snapshot").toString()));
    }

    /**
     * Returns only the last name of each entry under ".snapshot", in sorted order. Because
     * listDirectoriesInPath hides names, snapshots named like hidden files (for example "_s1" or
     * "s1.tmp") are left out. A directory that is not snapshottable yields an empty list.
     */
    public List<String> listSnapshots(String hdfsPath) throws IOException {
        if (!isSnapshottable(hdfsPath)) {
            return new ArrayList<>();
        }

        return listDirectoriesInPath(Paths.get(hdfsPath, ".snapshot").toString())
                .stream().map(p -> Paths.get(p).getFileName().toString()).collect(Collectors.toList());
    }

    public void createSnapshot(String hdfsPath, String snapshotName) throws IOException {
        logger.debug("createSnapshot, path={}, name={}", hdfsPath, snapshotName);
        this.getFileSystem().createSnapshot(new Path(hdfsPath), snapshotName);
    }

    public void deleteSnapshot(String hdfsPath, String snapshotName) throws IOException {
        logger.debug("deleteSnapshot, path={}, snapshotName={}", hdfsPath, snapshotName);
        this.getFileSystem().deleteSnapshot(new Path(hdfsPath), snapshotName);
    }

    /**
     * Only the FileSystem branch goes through WithRetry with a 500 ms argument; the HttpFS branch
     * sends a single MKDIRS request.
     */
    public void mkdirIfNotExist(String hdfsPath, int retry) throws Exception {
        if (isUseHttpFs()) {
            httpFsMkdirIfNotExists(hdfsPath);
        } else {
            WithRetry.call(retry, 500L, String.format("mkdir if not exists, path=%s", hdfsPath), () -> {
                Path p = new Path(hdfsPath);
                if (!this.getFileSystem().exists(p)) {
                    this.getFileSystem().mkdirs(p);
                }
            });
        }

    }

    /**
     * Keeps plain files only and sorts them by FileStatus's natural order, which compares paths.
     * The null check lets a null listing yield an empty list.
     */
    public List<FileStatus> listFile(String hdfsPath) throws IOException {
        List<FileStatus> retList = new ArrayList<>();
        FileStatus[] statusArray = listStatus(new Path(hdfsPath));
        if (statusArray != null) {
            for (FileStatus fStatus : statusArray) {
                if (fStatus.isFile()) {
                    retList.add(fStatus);
                }
            }
        }
        Collections.sort(retList);
        return retList;
    }

    public FileStatus[] listStatus(Path p) throws IOException {
        return this.getFileSystem().listStatus(p);
    }

    /**
     * Unlike the other listing helpers this one does not check for null and does not sort, so
     * entries keep the FileSystem's order.
     */
    public List<FileStatus> listStatusAsList(String hdfsPath) throws IOException {
        FileStatus[] statusArray = listStatus(new Path(hdfsPath));

        List<FileStatus> retList = new ArrayList<>();
        for (int i = 0; i < statusArray.length; ++i) {
            retList.add(statusArray[i]);
        }

        return retList;
    }

    /**
     * Returns the full path string of every entry, files, directories and hidden names alike, in
     * lexicographic order.
     */
    public List<String> listPath(String hdfsPath) throws IOException {
        List<String> retList = new ArrayList<>();
        FileStatus[] statusArray = listStatus(new Path(hdfsPath));
        if (statusArray != null) {
            for (FileStatus fStatus : statusArray) {
                retList.add(fStatus.getPath().toString());
            }
        }
        Collections.sort(retList);
        return retList;
    }


    public List<String> listDirectoriesInPath(String hdfsPath, boolean withHidden) throws IOException {
        List<String> dirList = new ArrayList<>();
        FileStatus[] fileStatus = listStatus(new Path(hdfsPath));
        if (fileStatus != null) {
            for (FileStatus fStatus : fileStatus) {
                if (fStatus.isDirectory()) {
                    if (!isHiddenFile(fStatus.getPath().getName())) {
                        dirList.add(URI.create(fStatus.getPath().toString()).getPath());
                    } else {
                        if (withHidden) {
                            dirList.add(URI.create(fStatus.getPath().toString()).getPath());
                        }
                    }
                }
            }
        }
        Collections.sort(dirList);
        return dirList;
    }

    public List<String> listDirectoriesInPath(String hdfsPath) throws IOException {
        return listDirectoriesInPath(hdfsPath, false);
    }


    /**
     * Returns bare file names, without directories; the FileSystem branch includes hidden files
     * and sorts the names.
     */
    public List<String> listFileNamesInPath(String hdfsPath) throws IOException {
        if (isUseHttpFs()) {
            return httpFsListFileNamesInPath(hdfsPath);
        } else {
            List<String> dirList = new ArrayList<>();
            FileStatus[] fileStatus = listStatus(new Path(hdfsPath));
            if (fileStatus != null) {
                for (FileStatus fStatus : fileStatus) {
                    if (fStatus.isFile()) {
                        dirList.add(fStatus.getPath().getName());
                    }
                }
            }
            Collections.sort(dirList);
            return dirList;
        }

    }

    public void touchEmptyFile(String hdfsPath) throws IOException {
        // createNewFile returns false when the file already exists; that result is ignored, so an
        // existing file is not an error.
        this.getFileSystem().createNewFile(new Path(hdfsPath));
    }

    /**
     * Makes retry + 1 attempts but sleeps before decrementing, unlike exists(String, int): with
     * retry=2 the failures sleep 2s, 1s and 0s, then the last IOException is thrown.
     */
    public void touchEmptyFile(String hdfsPath, int retry) throws IOException {
        IOException finalException = new IOException();
        while (retry >= 0) {
            try {
                this.getFileSystem().createNewFile(new Path(hdfsPath));
                return;
            } catch (IOException e) {
                logger.warn("Touch empty file failed.", e);
                finalException = e;
                try {
                    Thread.sleep(retry * 1000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                retry--;
            }
        }
        throw finalException;
    }

    public void touchEmptyFileIfNotExists(String hdfsPath, int retry) throws IOException {
        try {
            WithRetry.call(retry, 500L, "touchEmptyFileIfNotExists, path={}",
                    () -> {
                        // exists() follows the HttpFS switch, so the check may go over REST while
                        // creation always goes through the FileSystem.
                        if (!exists(hdfsPath)) {
                            this.getFileSystem().createNewFile(new Path(hdfsPath));
                        }
                    }
            );
        } catch (Exception e) {
            final IOException exception = new IOException("failed to touchEmptyFileIfNotExists, path=" + hdfsPath);
            exception.initCause(e);
            throw exception;
        }

    }

    public void copyFromLocalFile(boolean delSrc, boolean overwrite, String srcPath, String dstPath) throws IOException {
        Path src = new Path(srcPath);
        Path dst = new Path(dstPath);
        this.getFileSystem().copyFromLocalFile(delSrc, overwrite, src, dst);
    }


    /**
     * Deletes only plain files directly under the directory; subdirectories and their contents are
     * left. Each delete is tried up to 5 times with no pause: five false results bring retry to 0
     * and throw, while success on the fifth try leaves retry at 1.
     */
    public void clearFilesOnlyInDirectory(String hdfsPath) throws IOException {
        List<String> files = this.listPath(hdfsPath);
        if (files.isEmpty()) {
            return;
        }
        for (String file : files) {
            if (this.getFileSystem().isFile(new Path(file))) {
                int retry = 5;
                while (retry > 0 && !this.getFileSystem().delete(new Path(file), true)) {
                    retry--;
                }
                if (retry <= 0) {
                    throw new IOException("delete file failed : " + file);
                }
            }
        }
    }


    /**
     * Counts every entry, so a directory holding only hidden files or subdirectories is not empty.
     */
    public boolean isDirectoryEmpty(String hdfsPath) throws IOException {
        List<String> files = this.listPath(hdfsPath);
        logger.debug("[tell empty], list dir: [{}], has file: [{}]", hdfsPath, Joiner.on(",").join(files));
        return files.isEmpty();
    }


    /**
     * The non-recursive delete runs only when the listing is empty.
     */
    public void deleteDirectoryIfEmpty(String hdfsPath) throws IOException {
        List<String> files = this.listPath(hdfsPath);
        if (files.isEmpty()) {
            this.getFileSystem().delete(new Path(hdfsPath), false);
        }
    }

    /**
     * ContentSummary.getLength is the total bytes of all files under the path, counted
     * recursively.
     */
    public long getContentSize(String hdfsPath) throws IOException {
        return this.getFileSystem().getContentSummary(new Path(hdfsPath)).getLength();
    }

    /**
     * For a directory, the lines of every child in sorted path order are appended into one local
     * file at dstPath; each line is rewritten with "\n", so CRLF endings become LF and a final
     * newline is added, and both sides use the default charset. A single file goes through
     * copyToLocalFile instead.
     */
    public void copyToLocalFile(String srcPath, String dstPath) throws IOException {
        Path src = new Path(srcPath);
        Path dst = new Path(dstPath);
        if (this.getFileSystem().getFileStatus(src).isDirectory()) {
            try (FileWriter out = new FileWriter(dstPath);) {
                List<String> paths = this.listPath(srcPath);
                for (String path : new ArrayList<>(paths)) {
                    Path path2 = new Path(path);
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.getFileSystem().open(path2)))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            out.write(line + "\n");
                        }
                        out.flush();
                    }
                }
            }
        } else {
            this.getFileSystem().copyToLocalFile(src, dst);
        }
    }

    /**
     * Copies each child of a directory, or the single file, into dstDir under its own name and
     * returns the local paths.
     */
    public List<String> copyToLocalDir(String srcPath, String dstDir) throws IOException {
        List<String> retList = new ArrayList<>();
        Path src = new Path(srcPath);
        Path dst = new Path(dstDir);
        if (this.getFileSystem().getFileStatus(src).isDirectory()) {
            List<String> paths = this.listPath(srcPath);
            for (String path : new ArrayList<>(paths)) {
                Path path2 = new Path(path);
                String targetName = path2.getName();
                this.getFileSystem().copyToLocalFile(path2, new Path(dst + "/" + targetName));
                retList.add(dst + "/" + targetName);
            }
        } else {
            String targetName = src.getName();
            this.getFileSystem().copyToLocalFile(src, new Path(dst + "/" + targetName));
            retList.add(dst + "/" + targetName);
        }
        for (String file : retList) {
            File localFile = new File(file);
            // Removes the ".name.crc" checksum file that Hadoop's local filesystem writes beside
            // each copy; Files.delete throws NoSuchFileException if that file is absent.
            File crcFile = new File(localFile.getParent() + "/." + localFile.getName() + ".crc");
            Files.delete(crcFile.toPath());
        }
        return retList;
    }

    public long getModifyTime(String hdfsFile) throws IOException {
        Path path = new Path(hdfsFile);
        FileStatus fileStatus = this.getFileSystem().getFileStatus(path);
        // Milliseconds since the epoch, as kept by the NameNode.
        return fileStatus.getModificationTime();
    }


    public FileStatus getFileStatus(String hdfsPath) throws IOException {
        return this.getFileSystem().getFileStatus(new Path(hdfsPath));
    }


    /**
     * In HttpFS mode the whole tree is removed recursively. Otherwise files go first and the
     * directory is removed only when nothing is left, so a subdirectory keeps it in place without
     * any error.
     */
    public void deleteDirectory(String hdfsPath) throws IOException {
        logger.debug("hdfs deleteDirectory, dir={}", hdfsPath);
        if (isUseHttpFs()) {
            httpFsDeleteDirectoryForce(hdfsPath);
            return;
        }
        // remove the files first, then the directory only if nothing else is left in it
        clearFilesOnlyInDirectory(hdfsPath);
        deleteDirectoryIfEmpty(hdfsPath);
    }

    public void deleteDirectoryForce(String hdfsPath) throws IOException {
        logger.debug("hdfs deleteDirectoryForce, dir={}", hdfsPath);
        // Recursive; the result is ignored, so a missing path passes silently.
        this.getFileSystem().delete(new Path(hdfsPath), true);
    }

    public long getPathModifyTime(String hdfsPath) throws IOException {
        return this.getFileSystem().getFileStatus(new Path(hdfsPath)).getModificationTime();
    }


    public void setPermission(String hdfsPath, FsPermission perm) throws IOException {
        this.getFileSystem().setPermission(new Path(hdfsPath), perm);
    }


    /**
     * Throws IllegalStateException unless dir is a directory. Counts direct children that are
     * files and not hidden, and logs every other entry, including subdirectories.
     */
    public int getTotalNumVisibleFiles(Path dir) throws IOException {
        Preconditions.checkState(this.getFileSystem().getFileStatus(dir).isDirectory());
        int visibleSize = 0;
        FileStatus[] fileStatus = listStatus(dir);
        for (FileStatus fStatus : fileStatus) {
            if (fStatus.isFile() && !isHiddenFile(fStatus.getPath().getName())) {
                visibleSize++;
            } else {
                logger.debug("directory={}, has invisible file, fStatus.getPath.getName={}, fStatus={}, isFile={}, isHidden={}", dir,
                        fStatus.getPath().getName(), fStatus, fStatus.isFile(), isHiddenFile(fStatus.getPath().getName()));
            }
        }

        logger.debug("directory={} has listStatus size={}, visibleSize={}", dir, fileStatus.length, visibleSize);

        return visibleSize;
    }


    /**
     * Matches case-insensitively: "_SUCCESS", ".part", "x.TMP" and "data.COPYING" count as hidden,
     * while "part-0" does not; an empty name is not hidden.
     */
    public static boolean isHiddenFile(String fileName) {
        String fileNameLower = fileName.toLowerCase();
        return fileNameLower.startsWith(".")
                || fileNameLower.startsWith("_")
                || fileNameLower.endsWith(".copying")
                || fileNameLower.endsWith(".tmp")
                ;
    }


    /**
     * Fails unless the file exists and the FileSystem supports append; the caller must close the
     * returned stream.
     */
    public OutputStream append(String hdfsFile) throws IOException {
        return this.getFileSystem().append(new Path(hdfsFile));
    }


    static {
        // Initialized here because logger is declared final without an initializer.
        logger = LoggerFactory.getLogger(HDFSClient.class);
    }
}
