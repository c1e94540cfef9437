/*
 * Holds a project's id, name and signup flag as a mutable object.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of project. Purged projects keep their row under a name starting with ".".
 */
public class ProjectBean {

    /**
     * Integer rather than int, so a project without an id has null here instead of 0.
     */
    private Integer id;
    private String name;
    /**
     * Defaults to false on a new instance.
     */
    private boolean usingOldSignup;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUsingOldSignup() {
        return usingOldSignup;
    }

    public void setUsingOldSignup(boolean usingOldSignup) {
        this.usingOldSignup = usingOldSignup;
    }

    @Override
    public String toString() {
        // The name prints in quotes, so a null name shows as 'null'.
        return "ProjectBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", usingOldSignup=" + usingOldSignup +
                '}';
    }
}
