/*
 * Runs a profile load for the project through a ProfileProcessor created on each launch. doLaunch
 * calls loadProfile, and doCheckFinish reports the processor's isFinished. A launch is refused
 * while an earlier processor is unfinished or while no LoaderDaemon instance exists. A failure in
 * loadProfile is only logged and does not start shutdown.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.ReSetterWorkBase;
import com.sensorsdata.analytics.batchloader.daemon.main.LoaderDaemon;
import com.sensorsdata.analytics.batchloader.profileprocessor.ProfileProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsProfileLoadWork extends ReSetterWorkBase {
    private static final Logger logger = LoggerFactory.getLogger(HdfsProfileLoadWork.class);
    /**
     * Null until the first successful launch, and doCheckFinish reports not finished while it is
     * null.
     */
    private ProfileProcessor profileProcessor = null;

    public HdfsProfileLoadWork(int projectId) {
        super(projectId);
    }

    @Override
    public void doLaunch() {
        // This guard keeps a second processor from replacing one that is still running, since only
        // the latest instance is tracked.
        if (profileProcessor != null && !profileProcessor.isFinished()) {
            logger.error("Another profile processor instance already launched.");
            return;
        }

        LoaderDaemon loaderDaemon = LoaderDaemon.instance;
        if (loaderDaemon == null) {
            logger.error("Loader daemon instance do not launch yet.");
            return;
        }

        profileProcessor = new ProfileProcessor(getProjectId(), loaderDaemon);
        try {
            profileProcessor.loadProfile();
        } catch (Exception e) {
            logger.error("Load profile failed.", e);
        }
    }

    @Override
    public boolean doCheckFinish() {
        if (profileProcessor == null) {
            logger.error("Profile processor instance do not launch yet.");
            return false;
        }
        return profileProcessor.isFinished();
    }
}
