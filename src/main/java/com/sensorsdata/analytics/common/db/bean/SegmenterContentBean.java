/*
 * Mutable bean for one segmenter_content row, holding its id with the content and rule text as
 * opaque strings that nothing here parses or checks.
 */
package com.sensorsdata.analytics.common.db.bean;

/**
 * One row of segmenter_content.
 */
public class SegmenterContentBean {

    private int id;
    private String content;
    private String rule;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    /**
     * Prints content and rule in full, so a long rule gives a long log line.
     */
    @Override
    public String toString() {
        return "SegmenterContentBean{" +
                "id=" + id +
                ", content='" + content + '\'' +
                ", rule='" + rule + '\'' +
                '}';
    }
}
