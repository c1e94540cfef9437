/*
 * Holds per-profile query decisions: three flags that start false and a set of column names that
 * starts empty. getColumnNames hands out the live HashSet, so callers fill it directly and
 * duplicate names collapse into one entry.
 */
package com.sensorsdata.analytics.batchloader.data;

import java.util.HashSet;
import java.util.Set;

public class QueryProfileInfo {
    private boolean queryFromKudu;
    private boolean profileSetOnce;
    private boolean noNeedToUpdate;
    /**
     * Never null after construction; there is no setter, so it changes only through the set that
     * the getter returns.
     */
    private Set<String> columnNames;

    public QueryProfileInfo() {
        queryFromKudu = false;
        profileSetOnce = false;
        noNeedToUpdate = false;
        columnNames = new HashSet<>();
    }

    public boolean isQueryFromKudu() {
        return queryFromKudu;
    }

    public void setQueryFromKudu(boolean queryFromKudu) {
        this.queryFromKudu = queryFromKudu;
    }

    public boolean isProfileSetOnce() {
        return profileSetOnce;
    }

    public void setProfileSetOnce(boolean profileSetOnce) {
        this.profileSetOnce = profileSetOnce;
    }

    public boolean isNoNeedToUpdate() {
        return noNeedToUpdate;
    }

    public void setNoNeedToUpdate(boolean noNeedToUpdate) {
        this.noNeedToUpdate = noNeedToUpdate;
    }

    public Set<String> getColumnNames() {
        return columnNames;
    }
}
