/*
 * Holds a job's stored parameters and state as a mutable object. Both stay raw text, and nothing
 * here parses or checks them.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;

/**
 * One row of job_extend_state: the JSON parameters and state text a job keeps between runs.
 * finished is read from the is_finished column.
 */
public class JobExtendStateBean {

    private int id;
    /**
     * Plain Strings with no parsing, so malformed JSON is only found by whatever reads the text
     * later.
     */
    private String param;
    private String state;
    /**
     * Defaults to false, so a fresh instance reads as not finished until setFinished(true) is
     * called.
     */
    private boolean finished;
    private Date updateTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // param and state print in full inside quotes, so large stored text makes the log line
        // equally large.
        return "JobExtendStateBean{" +
                "id=" + id +
                ", param='" + param + '\'' +
                ", state='" + state + '\'' +
                ", finished=" + finished +
                ", updateTime=" + updateTime +
                '}';
    }
}
