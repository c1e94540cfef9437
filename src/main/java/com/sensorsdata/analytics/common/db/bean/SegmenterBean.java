/*
 * Mutable bean for one segmenter row, filled through its setters when rows are mapped to beans and
 * printed field by field by toString for logs. Only userId is a wrapper type, so it alone can
 * carry a SQL NULL; the int fields come back as 0 for a NULL column under dbutils bean mapping.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of segmenter. running is stored as 0 or 1.
 */
public class SegmenterBean {

    private int id;
    private String name;
    private String cname;
    private String type;
    /**
     * Kept as int so it maps straight to the stored value; nothing here rejects values other than
     * 0 or 1.
     */
    private int running;
    private int projectId;
    private int cronId;
    private int contentId;
    private String defaultValue;
    /**
     * Integer rather than int so a NULL column stays null instead of becoming 0; unboxing it into
     * an int throws NullPointerException when it is null.
     */
    private Integer userId;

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

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getRunning() {
        return running;
    }

    public void setRunning(int running) {
        this.running = running;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getCronId() {
        return cronId;
    }

    public void setCronId(int cronId) {
        this.cronId = cronId;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * Strings are quoted and numbers are not, so a bean with no name prints name='null' while an
     * unset id prints id=0.
     */
    @Override
    public String toString() {
        return "SegmenterBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", cname='" + cname + '\'' +
                ", type='" + type + '\'' +
                ", running=" + running +
                ", projectId=" + projectId +
                ", cronId=" + cronId +
                ", contentId=" + contentId +
                ", defaultValue='" + defaultValue + '\'' +
                ", userId=" + userId +
                '}';
    }
}
