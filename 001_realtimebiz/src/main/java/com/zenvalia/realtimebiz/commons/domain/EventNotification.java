/*
 * Serializable copy of an event's ids, type, date and property lists, built from an Event or
 * filled in through setters.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

import java.util.ArrayList;
import java.util.Date;

public class EventNotification implements Serializable {
    private int id;

    private Date eventDate;

    private String typeName;

    private int appId;

    private int userSessionId;

    /**
     * Parallel lists, as in Event: index i of the keys matches index i of the values.
     */
    private ArrayList propertyKeys;
    private ArrayList propertyValues;

    public EventNotification() {

    }


    /**
     * Takes the property lists by reference, so later changes to the event's lists, for example
     * through Event.setProperty, also show here. Only the ids of the event's application and
     * session are carried over, not the objects themselves.
     */
    public EventNotification(Event event) {
        id = event.getId();
        appId = event.getAppId();
        userSessionId = event.getUserSessionId();
        this.typeName=event.getTypeName();
        this.eventDate=event.getEventDate();

        propertyKeys = event.getPropertyKeys();
        propertyValues = event.getPropertyValues();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getUserSessionId() {
        return userSessionId;
    }

    public void setUserSessionId(int sessionId) {
        userSessionId = sessionId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public ArrayList getPropertyKeys() {
        return propertyKeys;
    }

    public void setPropertyKeys(ArrayList propertyKeys) {
        this.propertyKeys = propertyKeys;
    }

    public  ArrayList getPropertyValues() {
        return propertyValues;
    }

    public void setPropertyValues(ArrayList propertyValues) {
        this.propertyValues = propertyValues;
    }
}
