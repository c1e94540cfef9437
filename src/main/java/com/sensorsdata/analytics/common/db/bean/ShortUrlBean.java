/*
 * Mutable bean for one short_url row plus a flag that lives only in memory. The id is an Integer
 * so a bean describing a row not yet stored can leave it null, and the flag lets a caller tell a
 * reused row from a freshly created one.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of short_url. oldUrl is no column: it marks a bean that was answered with an existing
 * row instead of a new one.
 */
public class ShortUrlBean {

    /**
     * Integer so it can stay null until the row has an id.
     */
    private Integer id;
    private String shortUrl;
    private String targetUrl;
    private String project;
    private String properties;
    /**
     * A boolean field starts as false, so a bean reports a new row unless setOldUrl(true) is
     * called.
     */
    private boolean oldUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public boolean isOldUrl() {
        return oldUrl;
    }

    public void setOldUrl(boolean oldUrl) {
        this.oldUrl = oldUrl;
    }

    @Override
    public String toString() {
        return "ShortUrlBean{" +
                "id=" + id +
                ", shortUrl='" + shortUrl + '\'' +
                ", targetUrl='" + targetUrl + '\'' +
                ", project='" + project + '\'' +
                ", properties='" + properties + '\'' +
                ", oldUrl=" + oldUrl +
                '}';
    }
}
