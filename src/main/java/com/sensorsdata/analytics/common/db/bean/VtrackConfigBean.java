/*
 * Mutable bean pairing a vtrack_config row id with its config text, which is kept as an unparsed
 * string and printed whole by toString.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of vtrack_config; config holds JSON object text.
 */
public class VtrackConfigBean {

    private int id;
    private String config;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    public String toString() {
        return "VtrackConfigBean{" +
                "id=" + id +
                ", config='" + config + '\'' +
                '}';
    }
}
