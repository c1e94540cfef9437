/*
 * Holds an event definition as a mutable object whose fields pass through their getters and
 * setters unchanged. Primitive fields always carry a value, while the boxed userId and bucketId
 * can also be null. The only derived output is the debugging text from toString.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;

/**
 * One row of event_define. visible and virtual are TINYINT flags in the table; bucketId is null
 * until the event gets a bucket.
 */
public class EventBean {

    private int id;
    private int projectId;
    private String name;
    private String cname;
    private String comment;
    /**
     * Integer, unlike the int ids, so a missing user stays null instead of collapsing to 0.
     * Unboxing it into an int while it is null throws NullPointerException.
     */
    private Integer userId;
    /**
     * Both flags default to false on a fresh instance. The bean does no conversion from the
     * table's TINYINT, so any mapping from 0/1 to false/true happens before the setter is called.
     */
    private boolean visible;
    private boolean virtual;
    private String virtualDefine;
    /**
     * A nullable Integer, so callers must null-check it before treating it as a number.
     */
    private Integer bucketId;
    /**
     * java.util.Date is mutable, and the getter and setter pass the same instance through without
     * copying. A caller that changes the returned Date changes this bean too.
     */
    private Date createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public String getVirtualDefine() {
        return virtualDefine;
    }

    public void setVirtualDefine(String virtualDefine) {
        this.virtualDefine = virtualDefine;
    }

    public Integer getBucketId() {
        return bucketId;
    }

    public void setBucketId(Integer bucketId) {
        this.bucketId = bucketId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // Boxed and Date fields print as null when unset. createTime uses Date.toString, which
        // formats in the JVM's default time zone.
        return "EventBean{" +
                "id=" + id +
                ", projectId=" + projectId +
                ", name='" + name + '\'' +
                ", cname='" + cname + '\'' +
                ", comment='" + comment + '\'' +
                ", userId=" + userId +
                ", visible=" + visible +
                ", virtual=" + virtual +
                ", virtualDefine='" + virtualDefine + '\'' +
                ", bucketId=" + bucketId +
                ", createTime=" + createTime +
                '}';
    }
}
