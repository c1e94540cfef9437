/*
 * Package-private holder for settings shared across one event load: the HiveConfigInfo held as
 * impalaConfigInfo, a base time string, the scheduler job record id, event partition info per
 * project and a table bean per project. It only stores and returns values, with no checks. The
 * references stay null and the id stays 0 until their setters are called.
 */
package com.sensorsdata.analytics.batchloader.eventprocessor;

import com.sensorsdata.analytics.common.config.HiveConfigInfo;
import com.sensorsdata.analytics.common.db.bean.TableBean;
import com.sensorsdata.analytics.common.project.utils.ProjectContainer;
import com.sensorsdata.analytics.common.project.utils.ProjectMapContainer;

class EventLoadContext {
    private HiveConfigInfo impalaConfigInfo;
    private String baseTimeStr;
    /**
     * Zero until set; nothing here tells an unset id apart from a real zero.
     */
    private int schedulerJobRecordId;

    private ProjectContainer<EventPartitionInfo> eventPartitionInfos;
    private ProjectMapContainer<Integer, TableBean> projectToTable;

    public ProjectContainer<EventPartitionInfo> getEventPartitionInfos() {
        return eventPartitionInfos;
    }

    public void setEventPartitionInfos(ProjectContainer<EventPartitionInfo> eventPartitionInfos) {
        this.eventPartitionInfos = eventPartitionInfos;
    }

    public String getBaseTimeStr() {
        return baseTimeStr;
    }

    public void setBaseTimeStr(String baseTimeStr) {
        this.baseTimeStr = baseTimeStr;
    }

    public HiveConfigInfo getImpalaConfigInfo() {
        return impalaConfigInfo;
    }

    public void setImpalaConfigInfo(HiveConfigInfo impalaConfigInfo) {
        this.impalaConfigInfo = impalaConfigInfo;
    }


    public int getSchedulerJobRecordId() {
        return schedulerJobRecordId;
    }

    public void setSchedulerJobRecordId(int schedulerJobRecordId) {
        this.schedulerJobRecordId = schedulerJobRecordId;
    }

    public ProjectMapContainer<Integer, TableBean> getProjectToTable() {
        return projectToTable;
    }

    public void setProjectToTable(ProjectMapContainer<Integer, TableBean> projectToTable) {
        this.projectToTable = projectToTable;
    }
}
