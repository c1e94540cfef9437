/*
 * Bound by Jackson from the ZooKeeper "mysql" node; MetaConnectionPool opens its pool on the URL
 * this selects, with the user and password as given.
 */
package com.sensorsdata.analytics.common.config;

import java.util.List;

/**
 * MySQL metadata DB settings. The master is jdbcUrlList.get(masterIndex).
 */
public class MetaConfigInfo {
    private List<String> jdbcUrlList;
    /**
     * Defaults to the first URL when the node omits it; with two URLs and masterIndex 1 the second
     * is the master, and an index past the end of the list fails when the pool is opened.
     */
    private int masterIndex = 0;
    private String user;
    private String password;

    public List<String> getJdbcUrlList() {
        return jdbcUrlList;
    }

    public void setJdbcUrlList(List<String> jdbcUrlList) {
        this.jdbcUrlList = jdbcUrlList;
    }

    public int getMasterIndex() {
        return masterIndex;
    }

    public void setMasterIndex(int masterIndex) {
        this.masterIndex = masterIndex;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Leaves out the password.
     */
    @Override
    public String toString() {
        return "MetaConfigInfo{" +
                "jdbcUrlList=" + jdbcUrlList +
                ", masterIndex=" + masterIndex +
                ", user='" + user + '\'' +
                '}';
    }
}
