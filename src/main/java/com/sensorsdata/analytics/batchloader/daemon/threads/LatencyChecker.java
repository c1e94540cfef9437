/*
 * Checks how far the batch loader runs behind and raises alarms through Alarmer. `checkAndAlarm`
 * compares Kafka offsets with loader offsets, partition by partition, and warns when lag is high.
 * `run` loops until shutdown begins and scans for slow queries every thirty minutes. `init` must
 * be called first, because both paths read the two config fields it sets.
 */
package com.sensorsdata.analytics.batchloader.daemon.threads;

import com.sensorsdata.analytics.batchloader.config.BatchLoaderConfigInfo;
import com.sensorsdata.analytics.batchloader.daemon.utils.Terminator;
import com.sensorsdata.analytics.common.client.Alarmer;
import com.sensorsdata.analytics.common.client.impala.QueryBlockingDetector;
import com.sensorsdata.analytics.common.config.KafkaConfigInfo;
import com.sensorsdata.analytics.common.load.LoaderOffsetUtil;
import com.sensorsdata.analytics.common.utils.Timer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LatencyChecker implements Runnable {
    private KafkaConfigInfo kafkaConfigInfo;
    private BatchLoaderConfigInfo batchLoaderConfigInfo;

    /**
     * Only stores the two configs; calling `checkAndAlarm` or `run` before this fails on the null
     * fields.
     */
    public void init(KafkaConfigInfo kafkaConfigInfo, BatchLoaderConfigInfo batchLoaderConfigInfo) throws Exception {
        this.kafkaConfigInfo = kafkaConfigInfo;
        this.batchLoaderConfigInfo = batchLoaderConfigInfo;
    }

    /**
     * 检查并输出Latency
     * 出现以下情况时会报警: 延时超过latencyWatermarkAll或者延时超过watermarkPerPartition
     * 
     * @throws Exception
     */
    public void checkAndAlarm() throws Exception {
        // Both maps are keyed by partition id. The loop below looks up ids 0 to partitionsCount-1
        // in each.
        Map<Integer, Long> kafkaOffsets = LoaderOffsetUtil.getKafkaOffsets(kafkaConfigInfo);
        Map<Integer, Long> loaderOffsets = LoaderOffsetUtil.getBatchLoaderOffsets();

        // When either side reports fewer partitions than configured, the method logs and returns
        // without alarming, so a partial view never produces a lag figure.
        if (kafkaOffsets.size() < kafkaConfigInfo.getPartitionsCount()
                || loaderOffsets.size() < kafkaConfigInfo.getPartitionsCount()) {
            logger.error(
                    "fail to report latency, for offset info not complete, kafkaOffsets.size={}, loaderOffsets.size={}",
                    kafkaOffsets.size(), loaderOffsets.size());
            return;
        }

        long latency = 0L;
        long kafkaSum = 0L;
        long loaderSum = 0L;
        List<Integer> abnormalPartitions = new ArrayList<>();
        for (int i = 0; i < kafkaConfigInfo.getPartitionsCount(); i++) {
            long kafkaVal = kafkaOffsets.get(i);
            long loaderVal = loaderOffsets.get(i);
            // Per-partition lag is the Kafka offset minus the loader offset. For example, with
            // Kafka at 1500, the loader at 1000 and a watermark of 400, the lag is 500, so the
            // partition is flagged.
            if (kafkaVal - loaderVal > batchLoaderConfigInfo.getLatecyWatermarkPerPartition()) {
                abnormalPartitions.add(i);
            }
            loaderSum += loaderVal;
            kafkaSum += kafkaVal;
        }
        // The total lag is the sum of the Kafka offsets minus the sum of the loader offsets, which
        // equals the sum of the per-partition lags.
        latency = kafkaSum - loaderSum;
        logger.debug("latency check, kafkaSum={}, loaderSum={}, lag={}", kafkaSum, loaderSum, latency);

        // Either condition triggers the same warning, and the message carries only the total lag,
        // not the flagged partition ids.
        if (abnormalPartitions.size() > 0 || latency > batchLoaderConfigInfo.getLatecyWatermarkAll()) {
            // A failure to send the alarm is logged and swallowed, so the caller never sees it.
            try {
                Alarmer.warn("loader latency high", String.format("lag = %d", latency));
            } catch (Exception e) {
                logger.error(String.format("fail to report high latency, lag = %d", latency), e);
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(LatencyChecker.class);

    @Override
    public void run() {
        // 1800 seconds, compared below as 1,800,000 ms.
        long intervalSeconds = 30 * 60;
        // The start time is backdated by one interval plus 10 ms, so the first check runs after
        // the first 1-second sleep: now - last ≈ 1,800,000 + 10 + 1000 > 1,800,000.
        long lastSlowQueryCheckTimeStamp = System.currentTimeMillis() - intervalSeconds * 1000 - 10;
        logger.debug("begin checker");
        while (!Terminator.isShutdownBegan()) {
            // Sleeping in 1-second steps lets the loop notice shutdown within about a second,
            // instead of after a full interval.
            Timer.sleepSec(1);
            long nowTimeStamp = System.currentTimeMillis();
            if (nowTimeStamp - lastSlowQueryCheckTimeStamp > intervalSeconds * 1000) {
                // The timestamp is updated before the check, so a failing check is not retried
                // until the next interval.
                lastSlowQueryCheckTimeStamp = nowTimeStamp;
                {
                    try {
                        checkSlowQueries();
                    } catch (Exception e) {
                        logger.error("fail to detect slow query", e);
                    }
                }
            }
        }
        logger.debug("finish checker");
    }

    private void checkSlowQueries() throws Exception {
        // The threshold is in milliseconds. The alarm fires when at least one query has run longer
        // than it, and samples only the first tracker's SQL, cut to 100 characters.
        long threshold = batchLoaderConfigInfo.getSlowQueryWaterMarkMs();
        List<QueryBlockingDetector.QueryTracker> trackers = QueryBlockingDetector.getSlowQueries(threshold);
        if (trackers.size() > 0) {
            Alarmer.warn("LOADER QUERY SLOW", String.format("%d queries running over %d ms. sample: [%s ...]",
                    trackers.size(), threshold, StringUtils.left(trackers.get(0).getSql(), 100)));
        }
    }
}
