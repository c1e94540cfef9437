/*
 * Uses the same delegation to MoveoutImpl as the resetter variant but extends plain WorkBase;
 * launch and finish checks pass straight through to the impl created for this project and global
 * config.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;
import com.sensorsdata.analytics.batchloader.daemon.works.impl.MoveoutImpl;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 不使用resetter执行一次就退出
 * 
 */
public class MoveoutTxnWorkNonResetter extends WorkBase {

    private static final Logger logger = LoggerFactory.getLogger(MoveoutTxnWorkNonResetter.class);

    private MoveoutImpl impl;

    public MoveoutTxnWorkNonResetter(int projectId, GlobalConfigInfo globalConfig) throws IOException {
        super(projectId);
        // One MoveoutImpl per work object, created once here; the constructor declares
        // IOException, so creation can fail before any launch.
        impl = new MoveoutImpl(projectId, globalConfig);
    }

    @Override
    public void doLaunch() {
        impl.doLaunch();
    }

    @Override
    public boolean doCheckFinish() {
        return impl.doCheckFinish();
    }
}
