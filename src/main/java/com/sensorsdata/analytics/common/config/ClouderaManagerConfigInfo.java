/*
 * Mutable holder for a cluster manager's API URL, user name, password, cluster name and ZooKeeper
 * deploy path; it does no validation, and every field stays null until it is set.
 */
package com.sensorsdata.analytics.common.config;

public class ClouderaManagerConfigInfo {
    private String clouderaManagerApiUrl;
    private String clouderaManagerUsername;
    private String clouderaManagerPassword;
    private String clusterName;
    private String zookeeperDeployPath;

    public String getClouderaManagerApiUrl() {
        return clouderaManagerApiUrl;
    }

    public void setClouderaManagerApiUrl(String clouderaManagerApiUrl) {
        this.clouderaManagerApiUrl = clouderaManagerApiUrl;
    }

    public String getClouderaManagerUsername() {
        return clouderaManagerUsername;
    }

    public void setClouderaManagerUsername(String clouderaManagerUsername) {
        this.clouderaManagerUsername = clouderaManagerUsername;
    }

    public String getClouderaManagerPassword() {
        return clouderaManagerPassword;
    }

    public void setClouderaManagerPassword(String clouderaManagerPassword) {
        this.clouderaManagerPassword = clouderaManagerPassword;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getZookeeperDeployPath() {
        return zookeeperDeployPath;
    }

    public void setZookeeperDeployPath(String zookeeperDeployPath) {
        this.zookeeperDeployPath = zookeeperDeployPath;
    }

    @Override
    public String toString() {
        // The password is never printed: a set value shows as "******", and an unset one shows as
        // null.
        return "ClouderaManagerConfigInfo{" +
                "clouderaManagerApiUrl='" + clouderaManagerApiUrl + '\'' +
                ", clouderaManagerUsername='" + clouderaManagerUsername + '\'' +
                ", clouderaManagerPassword='" + (clouderaManagerPassword == null ? null : "******") + '\'' +
                ", clusterName='" + clusterName + '\'' +
                ", zookeeperDeployPath='" + zookeeperDeployPath + '\'' +
                '}';
    }
}
