/*
 * Mutable JDBC settings holder whose values come straight from ImpalaConfigInfo: URL list, user
 * and password are copied over one by one, with no checks.
 */
package com.sensorsdata.analytics.common.config;

import java.util.List;

/**
 * The URL list, user and password of a LoaderImpalaClient. Built from the Impala settings by
 * ZookeeperClient.getImpalaInfoAsHiveConfig.
 */
public class HiveConfigInfo {
    /**
     * OLAPEngineConnectionPool uses only the first element.
     */
    private List<String> hiveUrlList;
    private String hiveUser;
    private String hivePassword;

    public List<String> getHiveUrlList() {
        return hiveUrlList;
    }

    /**
     * Stores the given list itself, so after getImpalaInfoAsHiveConfig it is the same object the
     * Impala settings hold.
     */
    public void setHiveUrlList(List<String> hiveUrlList) {
        this.hiveUrlList = hiveUrlList;
    }

    public String getHiveUser() {
        return hiveUser;
    }

    public void setHiveUser(String hiveUser) {
        this.hiveUser = hiveUser;
    }

    public String getHivePassword() {
        return hivePassword;
    }

    public void setHivePassword(String hivePassword) {
        this.hivePassword = hivePassword;
    }

    /**
     * Leaves out the password.
     */
    @Override
    public String toString() {
        return "HiveConfigInfo{" +
                "hiveUrlList=" + hiveUrlList +
                ", hiveUser='" + hiveUser + '\'' +
                '}';
    }
}
