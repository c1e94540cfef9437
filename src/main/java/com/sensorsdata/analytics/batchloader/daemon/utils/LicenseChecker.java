/*
 * Gates data importing on a license status fetched over HTTP from a monitor on a local port.
 * checkLicense runs the internal check at most once per interval. That check updates the static
 * allowImporting flag shared by every instance, and worker threads read it through
 * isAllowImporting, allowOrBlock or the delayed timer. A response is accepted only when its hash
 * over a salted date string matches, the date is no more than three days old, and no bad keys are
 * listed. Bad keys block importing at once, while failed requests or rejected responses block only
 * after they persist past a grace period.
 */
package com.sensorsdata.analytics.batchloader.daemon.utils;

import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.common.Constants;
import com.sensorsdata.analytics.common.utils.HashUtil;
import com.sensorsdata.analytics.common.utils.Timer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.type.TypeReference;
import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.util.EntityUtils;

public class LicenseChecker {
    private static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

    /**
     * Static, so one license state holds for the whole JVM; it starts as true, so importing runs
     * before the first check.
     */
    private static boolean allowImporting = true;
    /**
     * -1 means no failure streak is in progress; a successful check with no bad keys sets it back
     * to -1.
     */
    private long lastFailedTime = 0;
    private long LICENSE_MAX_FAILED_TIME = 15 * 60 * 1000; // 15mins
    private int monitorPort;
    private long checkIntervalMs = 60 * 1000; // 60s
    private long lastCheck = 0; // last check
    private static final DateTimeFormatter simpleDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");

    public static boolean isAllowImporting() {
        return allowImporting;
    }

    /**
     * Debounces the shared flag: check() returns true only after the flag has held targetStatus
     * continuously for longer than duration milliseconds.
     */
    public static class AllowImportingDelayedTimer {
        private boolean targetStatus;
        private long firstEnterTime = -1;
        private long duration;

        public long getDuration() {
            return duration;
        }

        public long getFirstEnterTime() {
            return firstEnterTime;
        }

        public AllowImportingDelayedTimer(boolean targetStatus, long duration_millisecond) {
            this.targetStatus = targetStatus;
            this.duration = duration_millisecond;
        }

        protected boolean getAllowImportingStatus() {
            return LicenseChecker.allowImporting;
        }

        // 当持续超过一段时间处于某一个状态的时候, 返回true
        public boolean check() {
            // Example: targetStatus false and duration 5000. The flag is first seen false at t=0,
            // so the call returns false; at t=6000 it is still false, so the call returns true.
            // Any call that sees true in between restarts the count.
            if (getAllowImportingStatus() == targetStatus) {
                long now = System.currentTimeMillis();
                if (firstEnterTime == -1) {
                    firstEnterTime = now;
                }
                // now - firstEnterTime > duration
                return now - firstEnterTime > duration;
            } else {
                firstEnterTime = -1;
                return false;
            }
        }

        public void reset() {
            firstEnterTime = -1;
        }
    }

    private static void logVerbose(String s) {
        if (LoaderDaemon.verboseLogOn) {
            logger.debug(s);
        }
    }

    /**
     * Returns at once when importing is allowed. Otherwise it polls every
     * blockIntervalMilliSeconds until the flag turns true or shutdown begins, with no other
     * timeout.
     */
    public static void allowOrBlock(long blockIntervalMilliSeconds) {
        if (allowImporting) {
            return;
        } else {
            logVerbose("pause importing");
            while (true) {
                if (Terminator.isShutdownBegan()) {
                    logVerbose("shutdown begin. no longer wait for allow importing.");
                    return;
                } else if (allowImporting) {
                    logger.debug("resume importing.");
                    return;
                }

                Timer.sleepMillisecond(blockIntervalMilliSeconds);
            }
        }
    }

    public static void allowOrBlock() {
        allowOrBlock(300);
    }

    public LicenseChecker(int monitorPort) {
        this.monitorPort = monitorPort;
    }

    /**
     * A non-200 status and any exception thrown during the check, including a hash or date
     * rejection, are handled the same way: as part of a failure streak.
     */
    protected void checkLicenseStatusInternal() {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(String.format("http://localhost:%d/license?module=batch_loader&cache=true",
                monitorPort));

        CloseableHttpResponse response = null;
        try {
            response = httpclient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != 200) {
                // The first failure records its time. Later failures block importing only once
                // more than 15 minutes have passed since that first failure.
                if (lastFailedTime == -1) {
                    lastFailedTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - lastFailedTime > LICENSE_MAX_FAILED_TIME) {
                        allowImporting = false;
                    }
                }
            } else {
                // The body is parsed as a JSON object; the code reads its "now", "hash" and
                // "bad_keys" entries.
                Map<String, Object> obj = Constants.DEFAULT_OBJECT_MAPPER.readValue(EntityUtils.toByteArray(response.getEntity()),
                        new TypeReference<Map<String, Object>>() {
                        });

                // salt prepended to the "now" value before hashing
                String p = "LICENSE_HASH_SALT_PLACEHOLDER";
                // The hash is recomputed with bkdrhash over the salt followed by the "now" string.
                // A mismatch throws into the catch below, so it counts toward the failure streak
                // instead of blocking at once.
                long hash = HashUtil.bkdrhash(String.format("%s%s", p, (String) obj.get("now")));
                if (hash != (long) obj.get("hash")) {
                    throw new Exception("failed to check license: invalid hash");
                }
                // "now" is parsed as yyyy-MM-dd, that is, midnight of that date. A date four days
                // back gives 4 standard days and is rejected, while three days back still passes.
                DateTime ts = DateTime.parse((String) obj.get("now"), simpleDateFormat);
                Duration duration = new Duration(ts, new DateTime());
                if (duration.getStandardDays() > 3) {
                    throw new Exception("failed to check license: invalid time");
                }

                // An empty list allows importing and ends the failure streak; a non-empty list
                // blocks at once and leaves lastFailedTime as it is.
                List<String> badKeys = (List<String>) obj.get("bad_keys");
                if (badKeys.isEmpty()) {
                    allowImporting = true;
                    lastFailedTime = -1;
                } else {
                    logger.info("bad keys: {}", badKeys);
                    allowImporting = false;
                }
            }
        } catch (Exception e) {
            logger.warn("failed to check license, ", e);
            if (lastFailedTime == -1) {
                lastFailedTime = System.currentTimeMillis();
            } else {
                if (System.currentTimeMillis() - lastFailedTime > LICENSE_MAX_FAILED_TIME) {
                    allowImporting = false;
                }
            }
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.warn("failed to close response, ", e);
                }
            }
        }
    }

    /**
     * Throttles checks to one per checkIntervalMs; it is meant to be called repeatedly by its
     * owner.
     */
    public void checkLicense() {
        if (System.currentTimeMillis() - lastCheck > checkIntervalMs) {
            try {
                boolean preStatus = allowImporting;
                checkLicenseStatusInternal();
                if (allowImporting != preStatus) {
                    logger.info("allowImporting turn to {}", allowImporting);
                }
            } finally {
                // lastCheck is set in finally, so the interval restarts even when the check
                // throws.
                lastCheck = System.currentTimeMillis();
            }

        }
    }

}
