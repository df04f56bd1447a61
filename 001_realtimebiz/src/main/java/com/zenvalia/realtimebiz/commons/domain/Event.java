/*
 * In-memory record of one event raised by an application within a user session, with its
 * properties held as two parallel lists of keys and values. setProperty and getProperty both
 * escape keys through EventType.escapeAttribute, so callers pass raw names. The full constructor
 * and setUserSession copy numeric ids from the linked objects into appId and userSessionId.
 */
package com.zenvalia.realtimebiz.commons.domain;

import java.util.ArrayList;
import java.util.Date;

public class Event {
    private int id;
    private int appId;
    private int userSessionId;
    private String typeName;
    private Date eventDate;
    /**
     * Index i of propertyKeys pairs with index i of propertyValues; both lists must be set before
     * setProperty, getProperty or toString is used.
     */
    private ArrayList propertyKeys;
    private ArrayList propertyValues;
    private UserSession userSession;
    private Application application;

    public Event() {

    }

    public Event(Application application, UserSession userSession, String typeName, ArrayList propertyKeys, ArrayList propertyValues, Date eventDate) {
        this.application = application;
        this.userSession = userSession;
        // application and userSession must be non-null here, because their ids are read at once.
        this.appId = application.getId();
        this.userSessionId = userSession.getId();
        this.eventDate = eventDate;
        this.typeName = typeName;
        this.propertyKeys = propertyKeys;
        this.propertyValues = propertyValues;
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
        this.userSessionId = sessionId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {

        this.typeName = typeName;
    }

    public ArrayList getPropertyKeys() {
        return propertyKeys;
    }

    public ArrayList getPropertyValues() {
        return propertyValues;
    }

    public void setPropertyKeys(ArrayList propertyKeys) {
        this.propertyKeys = propertyKeys;
    }

    public void setPropertyValues(ArrayList propertyValues) {
        this.propertyValues = propertyValues;
    }

    /**
     * An existing key is removed from both lists and added again at the end, so the pairs stay
     * aligned and the key moves to last place; for example, keys [a, b] become [b, a] when a is
     * set again. Returns the previous value, or null for a new key.
     */
    public Object setProperty(String key, Object value) {
        Object oldValue = null;
        key = EventType.escapeAttribute(key);
        if (propertyKeys.contains(key)) {
            int index = propertyKeys.indexOf(key);
            oldValue = propertyValues.get(index);
            propertyKeys.remove(index);
            propertyValues.remove(index);
        }
        propertyKeys.add(key);
        propertyValues.add(value);

        return oldValue;
    }

    public Object getProperty(String key) {
        key = EventType.escapeAttribute(key);
        try {
            // A missing key makes indexOf return -1, and the IndexOutOfBoundsException that get
            // then throws is turned into a null return.
            return propertyValues.get(propertyKeys.indexOf(key));
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
        // Keeps the stored id in step with the session; a null session throws a
        // NullPointerException here.
        this.userSessionId = userSession.getId();
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();

        // Requires application to be set; the properties are appended as key=value pairs after the
        // date.
        stringBuffer.append("Application=").append(this.application.getName()).append(",");
        stringBuffer.append("EventType=").append(this.typeName).append(",");
        stringBuffer.append("Date=").append(this.eventDate).append(",");
        for (int i = 0; i < this.propertyKeys.size(); i++) {
            try {
                stringBuffer.append(this.propertyKeys.get(i)).append("=").append(this.propertyValues.get(i));
                if (i - 1 < this.propertyKeys.size()) {
                    stringBuffer.append(",");
                }
            }catch (ArrayIndexOutOfBoundsException e) {}
        }

        return stringBuffer.toString();
    }
}
