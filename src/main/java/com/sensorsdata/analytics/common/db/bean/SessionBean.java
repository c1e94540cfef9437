/*
 * Mutable bean for one session_define row, filled through setters and printed by toString. The
 * rule and the event list stay raw strings, so any parsing or validation of them happens outside
 * this class, and a malformed value is carried here without complaint.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of session_define; sessionRule and eventList hold JSON text.
 */
public class SessionBean {

    private int id;
    private String name;
    private String cname;
    /**
     * Stored and returned unchanged; an invalid value only shows up when something parses it.
     */
    private String sessionRule;
    private String eventList;
    private int projectId;
    private String comment;
    /**
     * Integer so a NULL column stays null; unboxing it into an int throws NullPointerException in
     * that case.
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

    public String getSessionRule() {
        return sessionRule;
    }

    public void setSessionRule(String sessionRule) {
        this.sessionRule = sessionRule;
    }

    public String getEventList() {
        return eventList;
    }

    public void setEventList(String eventList) {
        this.eventList = eventList;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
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

    /**
     * The JSON strings are written inside single quotes without escaping, so quotes inside them
     * appear as they are.
     */
    @Override
    public String toString() {
        return "SessionBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", cname='" + cname + '\'' +
                ", sessionRule='" + sessionRule + '\'' +
                ", eventList='" + eventList + '\'' +
                ", projectId=" + projectId +
                ", comment='" + comment + '\'' +
                ", userId=" + userId +
                '}';
    }
}
