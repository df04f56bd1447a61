package com.zenvalia.realtimebiz.commons.domain.persistence;

import com.zenvalia.realtimebiz.commons.domain.Application;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventProperty;
import com.zenvalia.realtimebiz.commons.domain.EventSearchResult;
import com.zenvalia.realtimebiz.commons.domain.EventType;
import com.zenvalia.realtimebiz.commons.domain.EventValue;
import com.zenvalia.realtimebiz.commons.domain.RTBSkin;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.SearchResult;
import com.zenvalia.realtimebiz.commons.domain.User;
import com.zenvalia.realtimebiz.commons.domain.UserGroup;
import com.zenvalia.realtimebiz.commons.domain.UserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Persistence contract implemented by the Oracle, MySQL and MSSQL managers.
 * CommonEntityManagerFactory picks one of them from the configured database type, so every method
 * declared here has to be provided by all three.
 */
public interface CommonEntityManager {

	/**
	 * Sentinel results returned where an id is expected. ID_NOT_FOUND equals NOT_FOUND and
	 * ID_ERROR equals ERROR, so a caller may test a result against either pair. Changing one value
	 * without its twin breaks those checks.
	 */
	public static final int ID_NOT_FOUND = -1;
	public static final int ID_ERROR = -2;	
	
	public static final int NOT_FOUND = -1;
	public static final int ERROR = -2;
	/**
	 * Kinds returned by isGroupOrSegment. They are positive, so one int can carry either a kind or
	 * the negative NOT_FOUND and ERROR values without ambiguity.
	 */
	public static final int SEGMENT = 1;
	public static final int GROUP = 2;	
		
	/**
	 * Bulk lookups return untyped collections. Callers cast the elements themselves, so the
	 * element type must stay the same across implementations.
	 */
	public Collection getApplications();
	public Collection getApplicationsNames();
	public String[] getApplicationsFromAllApplicationName(String allAppName, String sessionKip);
	public Application getApplication(String applicationName);
	public String getApplicationFromEventId(int eventId);
	public Collection getSegmentsNames();
	public Collection getSegmentsNamesByApp(String appName);
	/**
	 * The kip here is the same key a UserSession holds in getKip, so these lookups find sessions
	 * created with that value.
	 */
	public User getUserFromLastSession(String kip);
	public UserSession getLastOpenSession(String kip);
	public UserSession getLastOpenSessionByUsername(String username);
	public User getUser(String username);
	/**
	 * Event types are found either by application plus event name together or by numeric id.
	 * EventResolverHelper relies on the name pair to build per-table statements.
	 */
	public Collection getEventTypes(String applicationName);
	public EventType getEventType(String applicationName, String eventName);
	public EventType getEventType(int id);
	public Collection getPerspectives();
	public Collection getApplicationsByType(String type);
	
	/**
	 * Filters out the group names that are also segment names from a collection
	 * of strings for a particular application. Similar to setGroups function in QueryBuilder. The results are
	 * sorted alphabetically at both ways. To be specific, both collections are passed through a sorted set
	 * so that the names are filtered out in a corresponding order. This method is useful for displaying
	 * groups and segments separetely (e.g. the web site selector) 
	 * 
	 * @param applicationName - Application name
	 * @param groups - String collection with group names to filter out
	 * @return A collection of String showing the segment names that are also group names
	 */
	public Collection filterGroupSegments(String applicationName, String[] groups);

	/**
	 * Filters out the segment names that are also group names from a collection
	 * of strings for a particular application. Similar to setSegments function in QueryBuilder. The results are
	 * sorted alphabetically at both ways. To be specific, both collections are passed through a sorted set
	 * so that the names are filtered out in a corresponding order. This method is useful for displaying
	 * groups and segments separetely (e.g. the web site selector) 
	 * 
	 * @param applicationName - Application name
	 * @param segments - String collection with segment names to filter out
	 * @return A collection of String showing the group names that are also segments names
	 */
	public Collection filterPureSegments(String applicationName, String[] segments);
	
	/**
	 * CLOB properties are created through newCLOB and fetched again later by their String id.
	 */
	public CLOBEventProperty newCLOB();
	public CLOBEventProperty getCLOB(String id);
	public void update();

	/**
	 * The properties are passed already escaped, as EventResolverHelper builds its select list
	 * from escaped property names.
	 */
	public EventValue resolveEvent(int eventTypeId, 
			int eventId, 
			Object[] escapedProperties);
	
	public Collection getApplicationTypes();
	
	/**
	 * Execute a multi-application like search
	 * 
	 * @param searchParams the search parameters. See {@link SearchParams}.
	 * @return the Search Result. See {@link SearchResult}.
	 */
	public SearchResult eventSearch(SearchParams searchParams);
	
	/**
	 * Execute a single application like search
	 * 
	 * @param applicationName the application name to search.
	 * @param searchParams the search parameters. See {@link SearchParams}.
	 * @return the Search Result. See {@link SearchResult}.
	 */
	public SearchResult eventSearch(String applicationName, SearchParams searchParams);
	
	/**
	 * Execute a single application, single event type search
	 * 
	 * @param applicationName the application name to search.
	 * @param eventType the event type
	 * @param searchParams the search parameters. See {@link SearchParams}.
	 * @return the Search Result. See {@link SearchResult}.
	 */
	public SearchResult eventSearch(String applicationName, String eventType, SearchParams searchParams);
	
	/**
	 * Get an event with a given application and event type as well as a global id (aux).
	 * 
	 * @param applicationName
	 * @param eventType
	 * @param segment segment id
	 * @param id global (aux) id
	 * @return Event. For a definition about Event see {@link EventSearchResult}.
	 */
	public EventSearchResult getEvent(String applicationName, String eventType, int segment, int id);
	
	/**
	 * Get the list of user groups
	 * 
	 * @return a list with all the user groups.
	 */
	public ArrayList getUserGroups();
	
	/**
	 * Get the id of a certain group.
	 *  
	 * @param appName the application name
	 * @param groupName the group name
	 * @return the group id
	 */
	public int getGroupId(String appName, String groupName);
	
	/**
	 * Get the id of a certain segment.
	 *  
	 * @param appName the application name
	 * @param segmentName the segment name
	 * @return the segment id
	 */
	public int getSegmentId(String appName, String segmentName);
	
	/**
	 * Get the name of a certain group.
	 *  
	 * @param groupId group id
	 * @return group name
	 */
	public String getGroupName(int groupId);
	
	/**
	 * Get the name of a certain segment.
	 *  
	 * @param segmentId segment id
	 * @return segment name
	 */
	public String getSegmentName(int segmentId);
	
	/**
	 * Detects if a segment or group is the exact match to a certain string
	 * 
	 * @param app application name
	 * @param name the to test the group/segment with
	 * @return either CommonEntityManager.GROUP or CommonEntityManager.SEGMENT
	 */
	public int isGroupOrSegment(String app, String name);
	
	/** 
	 * Remove a user session and all related information
	 * @param userSessionId the user session id
	 */
	public void removeSession(int userSessionId);
	
	/**
	 * Get the RTBSkins in the database
	 * 
	 * @return ArrayList of RTBSkin beans
	 * */
	public ArrayList getRTBSkins();
	
	/**
	 * Get the default skin for a user
	 * @param username The username of the user who we want the skin for
	 * @return The id of the skin the user has as a default or -1 if none one present.
	 */
	public int getUserDefaultSkin(String username);
	
	/**
	 * Sets the default skin for a user
	 * @param username The username of the user that will be assigned a skin
	 * @param skinId The skin id
	 */
	public void setUserDefaultSkin(String username, int skinId);
	
	/**
	 * Updates a skin.
	 * @param skin skin to update.
	 */
	public void updateSkin(RTBSkin skin);
	
	/**
	 * Adds a new Skin
	 * @param skin skin to add.
	 * @return id of the recently added Skin, -1 if not able to add
	 */
	public int addSkin(RTBSkin skin);
	
	/**
	 * Removes a user group.
	 * That user group will be removed from the tbusergroup table.
	 * 
	 * @param userGroupId user group id
	 * @return true if the query was executed succesfully
	 */
	public boolean removeUserGroup(int userGroupId);
	
	/**
	 * Adds a user group
	 * 
	 * @param name
	 * @param description
	 * @param vnames
	 * @return UserGroup
	 */
	public UserGroup addUserGroup( String name, String description, ArrayList vnames );
	
	/**
	 * Updates a user group.
	 * That user group will be updated into the tbusergroup table.
	 * 
	 * @param userGroupId
	 * @param name
	 * @param description
	 * @param vnames
	 * @return true if the query was executed succesfully
	 */
	public boolean updateUserGroup(int userGroupId, String name, String description, ArrayList vnames );
	
	/**
	 * Gets the mapping to expand the keywords in a search referral. 
	 * 
	 * @return a Hashtable with the mapping to expand the keywords in a search referral.
	 */
	public Hashtable getReferralKeywordMapping();
	
	/**
	 * Get an application by its id.
	 * 
	 * @param appId application id
	 * @return the application
	 */
	public Application getApplication(int appId);
	/**
	 * Retrieve the data/data type of the property. 
	 * 
	 * @param appName application name
	 * @param eventName event name
	 * @param propertyName property name
	 * @return data/data type as described above (e.g. Int etc.)
	 */
	public String getPropertyType(String appName, String eventName, String propertyName);
}
