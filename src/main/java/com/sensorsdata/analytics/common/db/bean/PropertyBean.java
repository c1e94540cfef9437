/*
 * Holds a property definition as a mutable object: ids, type codes, names and eight boolean flags.
 * Most flags use the usual isX/setX pair. load and segmenter are written through setIsLoad and
 * setIsSegmenter instead, and hasDict is read through hasDict(). The code type values are plain
 * ints, and the unit, default value and comment are unvalidated strings.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of property_define. The is_* flag columns map to dimension, measure, inUse and truncated
 * (SqlUtil drops the is_ prefix); is_load, has_dict and is_segmenter map through setIsLoad, setHasDict
 * and setIsSegmenter.
 */
public class PropertyBean {

    /**
     * All int fields default to 0, so an unset type code or cardinality reads as 0.
     */
    private int id;
    private int projectId;
    private int tableType;
    private String name;
    private String cname;
    private int dataType;
    private String viewColumnName;
    private int cardinality;
    /**
     * All eight flags default to false on a new instance.
     */
    private boolean dimension;
    private boolean measure;
    private boolean inUse;
    private boolean load;
    private boolean hasDict;
    /**
     * typeFlexible uses the usual isTypeFlexible/setTypeFlexible pair, unlike load and segmenter.
     */
    private boolean typeFlexible;
    private boolean segmenter;
    private boolean truncated;
    private String unit;
    private String defaultValue;
    private String comment;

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

    public int getTableType() {
        return tableType;
    }

    public void setTableType(int tableType) {
        this.tableType = tableType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getViewColumnName() {
        return viewColumnName;
    }

    public void setViewColumnName(String viewColumnName) {
        this.viewColumnName = viewColumnName;
    }

    public int getCardinality() {
        return cardinality;
    }

    public void setCardinality(int cardinality) {
        this.cardinality = cardinality;
    }

    public boolean isDimension() {
        return dimension;
    }

    public void setDimension(boolean dimension) {
        this.dimension = dimension;
    }

    public boolean isMeasure() {
        return measure;
    }

    public void setMeasure(boolean measure) {
        this.measure = measure;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    /**
     * java.beans.Introspector treats isLoad() as the reader of property load but setIsLoad() as
     * the writer of a separate property isLoad. Tools that pair getters with setters therefore do
     * not see load as one read-write property.
     */
    public boolean isLoad() {
        return load;
    }

    /**
     * Code that maps by setter name must look for setIsLoad, not setLoad.
     */
    public void setIsLoad(boolean load) {
        this.load = load;
    }

    /**
     * Introspector only recognises get and is prefixes, so it does not treat hasDict() as a
     * getter. A bean-based serialiser would not output this flag.
     */
    public boolean hasDict() {
        return hasDict;
    }

    public void setHasDict(boolean hasDict) {
        this.hasDict = hasDict;
    }

    public boolean isTypeFlexible() {
        return typeFlexible;
    }

    public void setTypeFlexible(boolean typeFlexible) {
        this.typeFlexible = typeFlexible;
    }

    public boolean isSegmenter() {
        return segmenter;
    }

    /**
     * Paired with isSegmenter(), so it splits the same way as load: segmenter is read-only and
     * isSegmenter write-only to java.beans tools.
     */
    public void setIsSegmenter(boolean segmenter) {
        this.segmenter = segmenter;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        // Prints by field name, so it shows load= and segmenter=, not the setter names. Null
        // strings show as 'null'.
        return "PropertyBean{" +
                "id=" + id +
                ", projectId=" + projectId +
                ", tableType=" + tableType +
                ", name='" + name + '\'' +
                ", cname='" + cname + '\'' +
                ", dataType=" + dataType +
                ", viewColumnName='" + viewColumnName + '\'' +
                ", cardinality=" + cardinality +
                ", dimension=" + dimension +
                ", measure=" + measure +
                ", inUse=" + inUse +
                ", load=" + load +
                ", hasDict=" + hasDict +
                ", typeFlexible=" + typeFlexible +
                ", segmenter=" + segmenter +
                ", truncated=" + truncated +
                ", unit='" + unit + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", comment='" + comment + '\'' +
                '}';
    }
}
