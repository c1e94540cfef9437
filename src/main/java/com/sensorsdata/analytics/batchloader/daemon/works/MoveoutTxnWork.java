/*
 * Delegates both launch and finish checking to a MoveoutImpl built for the same project and global
 * config, while running under ReSetterWorkBase instead of plain WorkBase.
 */
package com.sensorsdata.analytics.batchloader.daemon.works;

import com.sensorsdata.analytics.batchloader.daemon.execute.ReSetterWorkBase;
import com.sensorsdata.analytics.batchloader.daemon.works.impl.MoveoutImpl;
import com.sensorsdata.analytics.common.config.GlobalConfigInfo;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用resetter 一直循环去劈活
 * 
 */
public class MoveoutTxnWork extends ReSetterWorkBase {

    private static final Logger logger = LoggerFactory.getLogger(MoveoutTxnWork.class);

    private MoveoutImpl impl;

    public MoveoutTxnWork(int projectId, GlobalConfigInfo globalConfig) throws IOException {
        super(projectId);
        // Built once in the constructor, so the same MoveoutImpl instance, with any state it
        // holds, serves every launch and check of this object.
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
