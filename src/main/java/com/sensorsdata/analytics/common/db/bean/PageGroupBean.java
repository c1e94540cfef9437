/*
 * Holds a page group as a mutable object: an id, a name, an optional user, a project and config
 * text. It adds nothing beyond getters, setters and a debugging string.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of page_group; config holds JSON text.
 */
public class PageGroupBean {

    private int id;
    private String name;
    /**
     * Integer, unlike projectId, so it can be null. Unboxing a null value throws
     * NullPointerException.
     */
    private Integer userId;
    private int projectId;
    /**
     * Stored as unparsed text. The bean neither reads nor checks its structure.
     */
    private String config;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    public String toString() {
        // The config text prints in full inside quotes.
        return "PageGroupBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", userId=" + userId +
                ", projectId=" + projectId +
                ", config='" + config + '\'' +
                '}';
    }
}
