/*
 * Mutable bean for one push configuration row, with a getter and setter per column and no checks;
 * the int fields start at 0 and the strings at null until set. Nothing ties the fields together:
 * each setter overwrites one value, and the bean neither copies nor trims text.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of app_push_config: the push service settings of a project.
 */
public class AppPushConfigBean {

    private int id;
    private int projectId;
    private String cname;
    private String pushService;
    private String appKey;
    private String appSecretKey;
    private String profileOfPushId;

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

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getPushService() {
        return pushService;
    }

    public void setPushService(String pushService) {
        this.pushService = pushService;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecretKey() {
        return appSecretKey;
    }

    public void setAppSecretKey(String appSecretKey) {
        this.appSecretKey = appSecretKey;
    }

    public String getProfileOfPushId() {
        return profileOfPushId;
    }

    public void setProfileOfPushId(String profileOfPushId) {
        this.profileOfPushId = profileOfPushId;
    }

    /**
     * Lists all seven fields and quotes the strings, so an unset one shows as 'null'.
     */
    @Override
    public String toString() {
        return "AppPushConfigBean{" +
                "id=" + id +
                ", projectId=" + projectId +
                ", cname='" + cname + '\'' +
                ", pushService='" + pushService + '\'' +
                ", appKey='" + appKey + '\'' +
                ", appSecretKey='" + appSecretKey + '\'' +
                ", profileOfPushId='" + profileOfPushId + '\'' +
                '}';
    }
}
