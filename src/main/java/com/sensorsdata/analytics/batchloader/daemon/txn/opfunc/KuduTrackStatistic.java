/*
 * Records per-source row counts from written manifests (the Javadoc ties them to merged Kudu
 * writes). For each input path it resolves a manifest directory under the project data root. Every
 * file directly in that directory is deserialized into a timestamp plus lists of count entries
 * keyed by integer. Each result is first sent through a TrackStatisticClient pointed at the
 * track-statistic Kudu master and table from the daemon config. If the client returns false, the
 * counts are reshaped and written through DataSourceDao instead. Errors while saving are logged
 * and swallowed, so one bad file does not stop the rest.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn.opfunc;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDef;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;
import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgParser;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.FunctionContext;
import com.sensorsdata.analytics.batchloader.daemon.txn.function.OpFunction;
import com.sensorsdata.analytics.batchloader.eventprocessor.ManifestDeserializer;
import com.sensorsdata.analytics.common.client.HDFSClient;
import com.sensorsdata.analytics.common.client.TrackStatisticClient;
import com.sensorsdata.analytics.common.config.KuduConfigInfo;
import com.sensorsdata.analytics.common.db.bean.DataSourceCountBean;
import com.sensorsdata.analytics.common.db.dao.DataSourceDao;
import com.sensorsdata.analytics.common.metadata.SimplePair;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将合并 kudu 写入时产生的数据量，经 TrackStatistic 收集
 */
public class KuduTrackStatistic extends OpFunction {
    private static final Logger logger = LoggerFactory.getLogger(KuduTrackStatistic.class);

    @Override
    public void exec(FunctionContext context, List<String> args, boolean forceExec) throws Exception {
        // Argument 0 is the list of data paths and argument 1 the project data root used to locate
        // each path's manifest directory.
        ArgParser parser = new ArgParser(getArgDefinitionBaseList(), args);
        List<String> filePathList = parser.getAsStringList(0);
        String projectDataRootPath = parser.getAsString(1);
        processManifestPaths(filePathList, projectDataRootPath, context.getHdfsClient());
    }

    @Override
    public List<ArgDefinitionBase> getArgDefinitionBaseList() {
        return ArgDef.ARG_LIST_STRLIST_STR;
    }

    @Override
    public String getFunctionName() {
        return "kudu_track_statistic";
    }

    private void processManifestPaths(List<String> pathList, String projectDataRootPath,
                                             HDFSClient hdfsClient) throws IOException {
        // One DAO is shared by every manifest file of this call and is only used on the fallback
        // path.
        DataSourceDao dao = new DataSourceDao();
        for (String path : pathList) {
            String manifestPath = ManifestDeserializer.getManifestPath(path, projectDataRootPath);
            // A null manifest path and a missing directory are both logged and skipped rather than
            // failing the op.
            if (manifestPath != null && hdfsClient.exists(manifestPath)) {
                List<String> fileNames = hdfsClient.listFileNamesInPath(manifestPath);
                for (String fileName : fileNames) {
                    String filePath = Paths.get(manifestPath, fileName).toString();
                    SimplePair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> pair =
                        ManifestDeserializer.deserializeRecordDetail(filePath, hdfsClient);
                    // Files whose deserialization yields null are skipped without a log line.
                    if (null != pair) {
                        logger.debug("get record detail by manifest path. [path='{}']", filePath);
                        saveSourceCounts(dao, pair);
                    }
                }
            } else {
                logger.warn("manifest path not exists, path={}", manifestPath);
            }
        }
    }

    private static void saveSourceCounts(DataSourceDao dao,
        SimplePair<Long, Map<Integer, List<DataSourceCountBean.CountEntry>>> pair) {
        if (pair == null) {
            return;
        }

        // The left element is the timestamp. It becomes the record date for the DAO fallback.
        long now = pair.getLeft();
        // Config comes from the LoaderDaemon singleton rather than the function context. This runs
        // outside the try, so a failure here propagates out of exec.
        KuduConfigInfo kuduConfigInfo = LoaderDaemon.instance.getKuduConfigInfo();
        String trackStatisticKuduMasterAddress = kuduConfigInfo.getTrackStatisticKuduMasterAddress();
        String trackStatisticKuduTableName = kuduConfigInfo.getTrackStatisticKuduTableName();
        try {
            TrackStatisticClient client = new TrackStatisticClient();
            client.init(trackStatisticKuduMasterAddress, trackStatisticKuduTableName);

            String component = "HDFSImporter";
            boolean clientSucc = client.saveDataSourceCount(Pair.of(pair.getLeft(), pair.getRight()), component);
            // Only a false return falls back to the DAO. An exception from the client skips the
            // fallback and lands in the catch below.
            if (!clientSucc) {
                // 替换 map key，以复用已有的 dao 中的方法
                Map<Integer, Map<String, List<DataSourceCountBean.CountEntry>>> maps = new HashMap<>();
                // For example {5: [a, b], 9: [c]} becomes {5: {"src": [a, b]}, 9: {"src": [c]}}.
                // Source keys are unique, so each inner map gets exactly one entry.
                for (Map.Entry<Integer, List<DataSourceCountBean.CountEntry>> entry : pair.getRight().entrySet()) {
                    Map<String, List<DataSourceCountBean.CountEntry>> map = maps.get(entry.getKey());
                    if (map == null) {
                        map = new HashMap<>();
                        maps.put(entry.getKey(), map);
                    }
                    // 不传递 class type 的时候都使用 "src" 的字段名
                    map.put("src", entry.getValue());
                }

                logger.debug("srcMap = {}", maps);
                dao.saveDataSourceCount(component, new Date(now), maps);
            }
        } catch (Exception e) {
            // Any failure in either save path ends here. It is logged with the pair contents and
            // not rethrown, so exec still completes.
            logger.warn("save data source count failed, content: {}", pair);
        }
    }
}
