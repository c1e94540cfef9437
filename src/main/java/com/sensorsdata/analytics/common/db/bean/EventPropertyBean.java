/*
 * Holds a link between an event id and a property id as a mutable object, plus the time the link
 * was last updated. It adds nothing beyond getters, setters and a debugging string.
 */
package com.sensorsdata.analytics.common.db.bean;

import java.util.Date;

/**
 * One row of event_property: links an event to a property it carries.
 */
public class EventPropertyBean {

    private int id;
    /**
     * Both ids are primitive ints that default to 0. An instance whose eventId or propertyId was
     * never set still reads as a link to id 0.
     */
    private int eventId;
    private int propertyId;
    /**
     * The same Date object is stored and returned, so a caller that mutates it changes this bean's
     * value.
     */
    private Date updateTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return "EventPropertyBean{" +
                "id=" + id +
                ", eventId=" + eventId +
                ", propertyId=" + propertyId +
                ", updateTime=" + updateTime +
                '}';
    }
}
