/*
 * Holds one search hit as display strings and keeps its properties in two forms;
 * setStringProperties and setProperties each build the other form from the one given. Text lines
 * have the form key=value, or clob=key=value for properties marked as clobs.
 */
package com.zenvalia.realtimebiz.commons.domain;

import com.zenvalia.kiron.rmi.Serializable;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/** One event found by a search; its properties are kept both as
 * Properties and as newline separated key=value text.
 */
public class EventSearchResult implements Serializable {
    private String eventDate;
    private String typeName;
    private String userName;
    private String stringProperties;
    /**
     * Stays null until one of the two property setters runs, because the constructors set only the
     * text form.
     */
    private Properties properties;
    private int userSessionId;
    
    //key of the map marking which properties are clobs
    public static String CLOB_BUCKET="_#_int_RTB_clobs_";


    public EventSearchResult() {
    }

    public EventSearchResult(String eventDate, String eventType, String user, String stringProperties) {
        this.eventDate = eventDate;
        this.typeName = eventType;
        this.userName = user;
        this.stringProperties = stringProperties;
        // -1 marks that no session id was given.
        this.userSessionId = -1;
    }

    public EventSearchResult(String eventDate, String eventType, String user, String stringProperties, int sessionId){
        this.eventDate = eventDate;
        this.typeName = eventType;
        this.userName = user;
        this.stringProperties = stringProperties;
        this.userSessionId = sessionId;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String eventType) {
        this.typeName = eventType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String user) {
        this.userName = user;
    }

    public String getStringProperties() {
        return stringProperties;
    }

    public void setStringProperties(String s){
        this.stringProperties = s;
        properties=new Properties();
        // Parses the text line by line. For example, "color=red" gives color -> red and
        // "clob=notes=text" gives notes -> text. A first piece equal to clob in any letter case
        // marks a clob line, and lines with too few pieces are skipped.
        String[] propertiesArray=this.stringProperties.split("\n");
        for(int i=0;i<propertiesArray.length;i++){
            String[] property=propertiesArray[i].split("=");
            if(property.length>0){
            	if(property[0].equalsIgnoreCase("clob")){
            	//clob lines have the form clob=name=value
            	 if(property.length>=3){
            		 //name
                     properties.put(property[1],property[2]);
            	 }
            	}else{
            	//normal
                 if(property.length>=2){
                     properties.put(property[0],property[1]);
                 }
            	}
            }
        }
    }

    public void setProperties(Properties props){
    	properties=props;
    	// The clob map is read before its entry is removed, and the removal acts on the caller's
    	// object because props is stored, not copied.
    	HashMap clobs=(HashMap) props.get(CLOB_BUCKET);
    	//remove clobbucket
    	properties.remove(CLOB_BUCKET);
    	Enumeration keys=properties.keys();
    	boolean first=true;
    	StringBuffer sb=new StringBuffer(100);
    	while (keys.hasMoreElements()) {
    		//no separator before the first property
			if (first) {
				first = false;
			}else{
				sb.append("\n");
			}
    		String key=(String) keys.nextElement();
    		// Keys present in the clob map get the clob= prefix so setStringProperties can
    		// recognise those lines.
    		if(clobs!=null && clobs.get(key)!=null){
    			//This is a clob the rest is the same
    			sb.append("clob=");
    		}
			// Lines follow the key order of the Properties enumeration and are joined by newlines,
			// with none at the end.
			sb.append(key).append("=").append(properties.get(key));
    	}
    	stringProperties=sb.toString();
    }

    public Properties getProperties(){
        return properties;
    }

    public String toString() {
        return   "Date: " + eventDate + "\n" +
                "-------------------------\n" +
                "User: " + userName + "\n" +
                "Type: " + typeName + "\n" +
                "Properties: " + stringProperties + "\n";
    }

    public int getUserSessionId() {
        return userSessionId;
    }

    public void setUserSessionId(int userSessionId) {
        this.userSessionId = userSessionId;
    }
}
