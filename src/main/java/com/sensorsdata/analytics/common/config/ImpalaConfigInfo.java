/*
 * Bound by Jackson from the ZooKeeper "impala" node through the keys jdbcUrlList, user and
 * password; keys that are missing stay null.
 */
package com.sensorsdata.analytics.common.config;

import java.util.List;

/**
 * Impala JDBC settings. Each URL looks like jdbc:hive2://host:port/db;options.
 */
public class ImpalaConfigInfo {
    /**
     * Handed on unchanged as the Hive URL list; only its first entry is used to open the OLAP
     * pool.
     */
    private List<String> jdbcUrlList;
    private String user;
    private String password;

    public List<String> getJdbcUrlList() {
        return jdbcUrlList;
    }

    public void setJdbcUrlList(List<String> jdbcUrlList) {
        this.jdbcUrlList = jdbcUrlList;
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
        return "ImpalaConfigInfo{" +
                "jdbcUrlList=" + jdbcUrlList +
                ", user='" + user + '\'' +
                '}';
    }
}
