/*
 * Mutable holder that Jackson binds from the ZooKeeper "global" node, whose keys match the
 * camelCase property names, e.g. simplifiedCluster and hdfsRoot; keys the node lacks leave the
 * field at its initial value.
 */
package com.sensorsdata.analytics.common.config;

/**
 * Cluster-wide settings, read as JSON from ZooKeeper. hdfsRoot and hdfsProxySuperUser start null;
 * a null hdfsRoot keeps the default root "/sa".
 */
public class GlobalConfigInfo {
    /**
     * False unless the node sets it; the getter uses a get prefix, which Jackson accepts for
     * booleans too.
     */
    private boolean simplifiedCluster;
    /**
     * Kept as given text; nothing here checks that it names a valid zone.
     */
    private String defaultTimeZoneId;
    private String hdfsRoot;
    private String hdfsProxySuperUser;

    public boolean getSimplifiedCluster() {
        return simplifiedCluster;
    }

    public void setSimplifiedCluster(boolean simplifiedCluster) {
        this.simplifiedCluster = simplifiedCluster;
    }

    public String getDefaultTimeZoneId() {
        return defaultTimeZoneId;
    }

    public void setDefaultTimeZoneId(String defaultTimeZoneId) {
        this.defaultTimeZoneId = defaultTimeZoneId;
    }

    public String getHdfsRoot() {
        return hdfsRoot;
    }

    public void setHdfsRoot(String hdfsRoot) {
        this.hdfsRoot = hdfsRoot;
    }

    public String getHdfsProxySuperUser() {
        return hdfsProxySuperUser;
    }

    public void setHdfsProxySuperUser(String hdfsProxySuperUser) {
        this.hdfsProxySuperUser = hdfsProxySuperUser;
    }

    @Override
    public String toString() {
        // Prints every field, with unset strings shown as 'null'.
        return "GlobalConfigInfo{" +
                "simplifiedCluster=" + simplifiedCluster +
                ", defaultTimeZoneId='" + defaultTimeZoneId + '\'' +
                ", hdfsRoot='" + hdfsRoot + '\'' +
                ", hdfsProxySuperUser='" + hdfsProxySuperUser + '\'' +
                '}';
    }
}
