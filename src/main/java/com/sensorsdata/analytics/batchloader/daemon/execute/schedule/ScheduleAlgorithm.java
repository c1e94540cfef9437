/*
 * Contract for scheduling strategies: init receives the works once, then nextWork is asked which
 * work should run next, and didRun is told when a work starts.
 */
package com.sensorsdata.analytics.batchloader.daemon.execute.schedule;

import com.sensorsdata.analytics.batchloader.daemon.execute.WorkBase;

import java.util.List;

public abstract class ScheduleAlgorithm {
    /**
     * 设置用户自定义好的加载任务集合
     */
    public abstract void init(List<WorkBase> works);

    /**
     * 按照调度规则，返回下一次应该运行的任务
     *
     * @return 下一次应该运行的任务
     */
    public abstract WorkBase nextWork();

    /**
     * 告知调度算法某个任务开始运行
     */
    public abstract void didRun(WorkBase workBase);


}
