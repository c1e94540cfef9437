/*
 * Carries the two parts of a batch alter command, a view alteration and a list of partition
 * set-location statements, which BatchAlterSqlGenerator serializes to JSON through these getters
 * as alter_view and set_locations.
 */
package com.sensorsdata.analytics.batchloader.daemon.sql;

import java.util.List;

public class BatchAlterCmd {
    private String alterView;
    private List<String> setLocations;

    public BatchAlterCmd(String alterView, List<String> setLocations) {
        this.alterView = alterView;
        this.setLocations = setLocations;
    }

    public String getAlterView() {
        return alterView;
    }

    public void setAlterView(String alterView) {
        this.alterView = alterView;
    }

    public List<String> getSetLocations() {
        return setLocations;
    }

    public void setSetLocations(List<String> setLocations) {
        this.setLocations = setLocations;
    }
}
