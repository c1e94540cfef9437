/*
 * Keeps named flag files under runtime/flag and transaction markers under runtime/txn in the HDFS
 * root. A transaction is a file written into open/ and later renamed into commit/ or rollback/.
 * Anything still in open/ is therefore a transaction that was started and never finished. Callers
 * pass bare file names, which are joined onto these fixed directories.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.EnvConfig;
import com.sensorsdata.analytics.common.client.HDFSClient;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.List;

/**
 * 管理在HDFS的flag和txn文件
 * 在 ${SA_HDFS_ROOT}/runtime/flag/ 这个文件夹中进行操作和查询特定名称的文件
 *
 * txn 文件有3个目录：open(初始写入)、commit(提交)和rollback(回滚)
 */
public class HdfsFlagFile {
    private final static String FLAG_FILE_ROOT_PATH = EnvConfig.SA_HDFS_ROOT + "/runtime/flag/";
    private final static String TXN_FILE_ROOT_PATH = EnvConfig.SA_HDFS_ROOT + "/runtime/txn/";
    private final static String TXN_OPEN_PATH = Paths.get(TXN_FILE_ROOT_PATH, "open").toString();
    private final static String TXN_COMMIT_PATH = Paths.get(TXN_FILE_ROOT_PATH, "commit").toString();
    private final static String TXN_ROLLBACK_PATH = Paths.get(TXN_FILE_ROOT_PATH, "rollback").toString();
    private HDFSClient hdfsClient;

    public HdfsFlagFile(HDFSClient hdfsClient) {
        this.hdfsClient = hdfsClient;
    }

    /**
     * Creates the flag directory and the open, commit and rollback txn directories if they are
     * missing.
     */
    public void initBasicDirs() throws Exception {
        this.hdfsClient.mkdirIfNotExist(FLAG_FILE_ROOT_PATH, 3);
        this.hdfsClient.mkdirIfNotExist(TXN_FILE_ROOT_PATH, 3);
        this.hdfsClient.mkdirIfNotExist(TXN_OPEN_PATH, 3);
        this.hdfsClient.mkdirIfNotExist(TXN_COMMIT_PATH, 3);
        this.hdfsClient.mkdirIfNotExist(TXN_ROLLBACK_PATH, 3);
    }


    public boolean flagExists(String flagName) throws IOException {
        return pathExists(FLAG_FILE_ROOT_PATH, flagName);
    }

    /**
     * Touching leaves an existing flag as it is. The content overload below overwrites any
     * existing file.
     */
    public void makeFlag(String flagName) throws IOException {
        touchFlag(FLAG_FILE_ROOT_PATH, flagName);
    }

    public void makeFlag(String flagName, String flagFileContent) throws IOException {
        writeFile(FLAG_FILE_ROOT_PATH, flagName, flagFileContent);
    }

    /**
     * jsonValue is handed to writeValueAsString as an Object, so the file holds the mapper's
     * serialization of that string rather than the raw text.
     */
    public void makeFlagJson(String flagName, String jsonValue) throws IOException {
        writeJson(FLAG_FILE_ROOT_PATH, flagName, jsonValue);
    }

    public void removeFlag(String flagName) throws IOException {
        deleteFlag(FLAG_FILE_ROOT_PATH, flagName);
    }

    // txn相关操作
    // 在开始某种txn前，必须先openTxn，然后进行相应txn，如commitTxn、rollbackTxn
    public void openTxn(String txnName, String txnContent) throws IOException {
        // Overwrites any open txn with the same name.
        writeFile(TXN_OPEN_PATH, txnName, txnContent);
    }

    public void commitTxn(String txnName) throws IOException {
        // The millisecond suffix keeps repeated commits of the same txn name from clashing in
        // commit/. rollbackTxn does the same in rollback/.
        hdfsClient.rename(Paths.get(TXN_OPEN_PATH, txnName).toString(),
                Paths.get(TXN_COMMIT_PATH, txnName + "_" + System.currentTimeMillis()).toString());
    }

    public void rollbackTxn(String txnName) throws IOException {
        hdfsClient.rename(Paths.get(TXN_OPEN_PATH, txnName).toString(),
                Paths.get(TXN_ROLLBACK_PATH, txnName + "_" + System.currentTimeMillis()).toString());
    }

    public boolean unCommitTxnExists() throws IOException {
        // True when any txn file is left in open/, meaning it was opened but neither committed nor
        // rolled back.
        return !hdfsClient.isDirectoryEmpty(TXN_OPEN_PATH);
    }

    public List<String> listUnCommitTxnFiles() throws IOException {
        return hdfsClient.listFileNamesInPath(TXN_OPEN_PATH);
    }


    // 注意！所有针对文件操作的"name"均为每个文件在HDFS某个特定目录下的名称，而不是完整路径！
    private boolean pathExists(String dirPath, String name) throws IOException {
        // Paths.get also absorbs the trailing slash in the root constants, so ".../flag/" joined
        // with "x" gives ".../flag/x".
        String hdfsPath = Paths.get(dirPath, name).toString();
        return hdfsClient.exists(hdfsPath, 3);
    }


    private void touchFlag(String dirPath, String name) throws IOException {
        String hdfsPath = Paths.get(dirPath, name).toString();
        hdfsClient.touchEmptyFileIfNotExists(hdfsPath, 3);
    }

    private void writeFile(String dirPath, String name, String flagFileContent) throws IOException {
        String hdfsPath = Paths.get(dirPath, name).toString();
        try (OutputStream out = hdfsClient.create(hdfsPath, true)) {
            // Content is encoded with the platform default charset.
            out.write(flagFileContent.getBytes());
        }
    }

    private void writeJson(String dirPath, String name, Object json) throws IOException {
        writeFile(dirPath, name, Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(json));
    }

    private void deleteFlag(String dirPath, String name) throws IOException {
        hdfsClient.deleteFile(Paths.get(dirPath, name).toString());
    }

}
