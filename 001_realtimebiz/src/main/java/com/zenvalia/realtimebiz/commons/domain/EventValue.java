/*
 * Carries one event by name with two growable lists, properties and values, filled one entry at a
 * time by addProperty and addValue; nothing here links the two lists, so a caller that pairs them
 * by position must add to both in the same order.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

import java.util.ArrayList;

public class EventValue implements Serializable{

    private String eventName;
    private ArrayList properties = new ArrayList();
    private ArrayList values = new ArrayList();

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public ArrayList getProperties() {
        return properties;
    }

    public void addProperty(String property) {
        this.properties.add(property);
    }

    /**
     * Replaces the list with the caller's own object, so later adds also change the caller's list.
     */
    public void setProperties(ArrayList properties) {
        this.properties = properties;
    }

    public ArrayList getValues() {
        return values;
    }

    public void addValue(String value) {
        this.values.add(value);
    }

    public void setValues(ArrayList values) {
        this.values = values;
    }
}
