package com.zenvalia.realtimebiz.client;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.SearchResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Rtb main class for client/rtb communications 
 * 
 */
public class Rtb {
	
    /////////////////////////////////
    // logging mechanism
	static VLogger logger = VLogger.getVLogger(Rtb.class);
    ////////////////////////////////
	
    private static RtbClient rtbClient = new RtbClient();
    
    
    /**
     * Every method in this class delegates to one RtbClient created when the class is initialized.
     * The first reference to Rtb therefore loads the configuration and starts the background
     * connection. reload closes that client, which joins its connection thread and closes Peer,
     * and then loads the configuration again on the same instance.
     */
    public static void reload() {
		rtbClient.reload();
	}
    
    
    /**
     * @see com.zenvalia.realtimebiz.client.RtbClient#waitForConnection()
     */
    public static boolean waitForConnection() {
        // Returns true only once the collector proxy exists. This may block up to
        // waitForConnectionTimeout milliseconds, which defaults to 3000.
        return rtbClient.waitForConnection();
    }
    
    
    /**
     * 
     * @see com.zenvalia.realtimebiz.client.RtbClient#sync()
     */
    public static void sync() {
        rtbClient.sync();
    }
    
    
    public static CLOBEventPropertyProxy createCLOBEventProperty() {
        return rtbClient.createCLOBEventProperty();
    }
    
    
    public static CLOBEventPropertyProxy getCLOBEventProperty(String propertyId) {
        return rtbClient.getCLOBEventProperty(propertyId);
    }

    
    /**
     * Registers an event and property set for the current session. 
     * If the application does not exist a new application is created. The event date is the current time. 
     * Application hierarchy is represented by an application path (for example, “LOC/App1/App11”). 
     * If the event or a property have placeholders, they will be replaced by placeholder values.<br>
     * <br>
     * @see com.zenvalia.realtimebiz.client.RtbClient#registerEvent(java.lang.String, java.util.Properties)
     */
    public static void registerEvent(String ap, Properties props) {
    	// The session id is this process's own Peer kip. When the collector is not connected, the
    	// event is dropped rather than queued.
    	rtbClient.registerEvent(ap, props);
    }
    
    
    /**
     * Same as registerEvent but sets date on the event.
     * 
     * In the case of bulk import of event data from log files the Date parameter is used.
     * 
     * @see com.zenvalia.realtimebiz.client.RtbClient#registerEvent(java.lang.String, java.util.Properties, java.util.Date)
     */
    public static void registerEvent(String ap, Properties props, Date date) {
    	rtbClient.registerEvent(ap, props, date);
    }
    
    

    
    /**
     * Registers a user event and property set. 
     * If the application does not exist a new application is created. 
     * Application hierarchy is represented by an application path (for example, “LOC/App1/App11”). 
     * If the event or a property have placeholders, they will be replaced by placeholder values.
     * 
     * @param ap The application to locate the event to
     * @param kip The user session id to associate the event to
     * @param props The event properties
     * @param eventDate The date of the event
     * @see com.zenvalia.realtimebiz.client.RtbClient#registerUserEvent(java.lang.String, java.lang.String, java.util.Properties, java.util.Date)
     */
    public static void registerUserEvent(String ap, String kip, Properties props, Date eventDate) {
        // The user name sent is kip itself, so the user and the session share one id.
        rtbClient.registerUserEvent(ap, kip, props, eventDate);
    }

    
    /**
     * Registers a user event and property set. 
     * If the application does not exist a new application is created. The event date is the current time. 
     * Application hierarchy is represented by an application path (for example, “LOC/App1/App11”). 
     * If the event or a property have placeholders, they will be replaced by placeholder values.
     * 
     * @param ap The application to locate the event to
     * @param kip The user session id to associate the event to
     * @param props The event properties
     * @see com.zenvalia.realtimebiz.client.RtbClient#registerUserEvent(java.lang.String, java.lang.String, java.util.Properties)
     */
    public static void registerUserEvent(String ap, String kip, Properties props) {
        // The user name sent is kip itself, and the collector assigns the event date.
        rtbClient.registerUserEvent(ap, kip, props);
    }
    
    
    /**
     * Registers a user event and property set. 
     * If the application does not exist a new application is created. 
     * Application hierarchy is represented by an application path (for example, “LOC/App1/App11”). 
     * If the event or a property have placeholders, they will be replaced by placeholder values.
     * 
     * @param ap The application to locate the event to
     * @param kip The user session id to associate the event to
     * @param language The language to assign the user 
     * @param platform The platform to assign the user
     * @param terminal The terminal to assign the user
     * @param newUser Whether the user is new.
     * @param props The event properties
     * @param eventDate The date of the event
     * @see com.zenvalia.realtimebiz.client.RtbClient#registerUserEvent(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, java.util.Properties, java.util.Date)
     */
    public static void registerUserEvent(String ap, String kip, String language, String platform, String terminal, boolean newUser, Properties props, Date eventDate) {
        rtbClient.registerUserEvent(ap, kip, language, platform, terminal, newUser, props, eventDate);
    }
    
    
    /**
     * Use this method to remotely register an event. applicationPath the event
     * belongs to. userId. Transparent creation of sessions, users and
     * applications in collector if not previously created.
     * 
     */
    public static void registerUserEvent(HttpServletRequest servletRequest, String applicationPath, String username, Properties eventProps) {
    	// Never throws, because errors are only logged. Nothing is sent when the request's rtb_tap
    	// cookie closes the tap. A request without a KIP cookie is filed under the shared session
    	// id "no_cookies", or dropped when rtbclient.no_cookies is not true.
    	rtbClient.registerUserEvent(servletRequest, applicationPath, username, eventProps);
    }
    
    
    /**
     * Use this method to remotely register an event for the given peer name in
     * <code>ip</code> This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if
     * previously created.
     * 
     */
    public static void registerEvent(String kIP, String applicationPath, Properties eventProps) {
    	// kIP is passed through unchanged as the session id, with no cookie handling.
    	rtbClient.registerEvent(kIP, applicationPath, eventProps);
    }
    
    
    /**
     * Use this method to remotely register an event for the given peer name in
     * <code>ip</code> This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if
     * previously created.
     * 
     */
    public static void registerEvent(String kIP, String applicationPath, Properties eventProps, Date eventDate) {
    	rtbClient.registerEvent(kIP, applicationPath, eventProps, eventDate);
    }
    
    
    /**
     * Same handling as the servlet variant of registerUserEvent, but no user name is sent.
     */
    public static void registerEvent(HttpServletRequest servletRequest, String applicationPath, Properties eventProps) {
        rtbClient.registerEvent(servletRequest, applicationPath, eventProps);
    }
    
    
    /**
     * Use this method to remotely register an event for the given peer name in
     * <code>ip</code> This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if
     * previously created. This method performs a synchronous call to the collector.
     * It will block until the event has been processed by the collector.
     * 
     */
    public static boolean registerSyncEvent(HttpServletRequest servletRequest, String applicationPath, Properties eventProps) {
    	// Returns false when the tap is closed, when the request has no usable session id, when
    	// the collector is not connected, or when any error is caught.
    	return rtbClient.registerSyncEvent(servletRequest, applicationPath, eventProps);
    }
    
    
    /**
     * Use this method to remotely register event property values ( event properties set ) for the given peer name in
     * <code>ip</code> This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if
     * previously created.
     * 
     */
    public static void registerNewUserSessionGroups(HttpServletRequest servletRequest, String applicationPath, ArrayList groups, String userId) {
    	// Same cookie rules as the servlet event methods. Errors are logged and never thrown.
    	rtbClient.registerNewUserSessionGroups(servletRequest, applicationPath, groups, userId);
    }

    
    /**
     * Use this method to remotely register event property values ( event properties set ) for the given peer name in
     * <code>ip</code> This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if
     * previously created.
     * 
     */
    public static void registerNewUserSessionGroups(String ip, String applicationPath, ArrayList groups, String username) {
    	rtbClient.registerNewUserSessionGroups(ip, applicationPath, groups, username);
    }

    
    /**
     * username is also used as the session id.
     */
    public static void registerNewUserSessionGroups(String applicationPath, ArrayList groups, String username) {
    	rtbClient.registerNewUserSessionGroups(applicationPath, groups, username);
    }


	/**
	 * Executes deletePlaceHolder in minicms
	 * 
	 * @param appName
	 * @param phName
	 */
    public static boolean deletePlaceHolder(String appName, String phName) {
        // Returns false when enableMiniCms is not true or the collector did not connect. In both
        // cases no MiniCms proxy exists.
        return rtbClient.deletePlaceHolder(appName, phName);
    }


	/**
	 * Executes renamePlaceHolder in minicms
	 * 
	 * @param appName
	 * @param phName
	 * @param phNewName
	 */
    public static boolean renamePlaceHolder(String appName, String phName, String phNewName) {
        return rtbClient.renamePlaceHolder(appName, phName, phNewName);
    }
    
    
	/**
	 * Executes recursiveRenamePlaceHolder in minicms
	 * 
	 * @param appName
	 * @param phName
	 * @param phNewName
	 */
    public static boolean recursiveRenamePlaceHolder(String appName,
			String phName, String phNewName) {
    	return rtbClient.recursiveRenamePlaceHolder(appName, phName, phNewName);
    }
    

    /**
     * Returns events that happened in entities of the given type and applying 
     * the specified conditions to specified event property values, if any. <br>
     * <br>
     * 
     * 
	 * Example 1: ret
     * 
     *   {com.zenvalia.realtimebiz.commons.dataentity.User}, ebt {com.zenvalia.realtimebiz.commons.dataentity.Event}, ec [], epp [] 
     * 
     * <p>
     * This search criteria means: Return all users who triggered any event. <br>
     * <br>
     * 		
     * 
     * Example 2: ret {com.zenvalia.realtimebiz.commons.dataentity.User}, ebt {com.zenvalia.realtimebiz.commons.dataentity.Event}, ec [c1], epp [p_pais], ep [p_etiqueta]  
     * <p>
     * This search criteria means: Return all users who triggered an event 
     * which belongs to the specified catalog and has the property called 
     * "p_pais" with the value equal "Spain" and the property "p_etiqueta" 
     * with the value "<label>". <br>
     * <br>
     * 
     * 		
     * @param searchParams
     *            the search parameters
     * 
     * @return {@link SearchResult}
     * 
     * @see com.zenvalia.realtimebiz.client.RtbClient#eventSearch(SearchParams)
     */
    public static SearchResult eventSearch(SearchParams searchParams) {
    	// Returns null when the collector is not connected.
    	return rtbClient.eventSearch(searchParams);
    }

    
    /**
     * Same as {@link Rtb#eventSearch(SearchParams)} except it will search in
     * the user's security domain.
     * 
     * @param userId
     *            user's security domain
     * 
     * @param searchParams
     *            the search parameters
     */
    public static SearchResult eventSearch(String userId, SearchParams searchParams) {
        return rtbClient.eventSearch(userId, searchParams);
    }
    
    /**
     * Same as {@link Rtb#eventSearch(String, SearchParams)} except it will use the given language
     * 
     * @param lang
     *            the language        
     * @param userId
     *            user's security domain
     * 
     * @param searchParams
     *            the search parameters
     */
    public static SearchResult eventSearch(String lang, String userId, SearchParams searchParams){
    	return rtbClient.eventSearch(lang, userId, searchParams);
    }

	/**
	 * Disposes the collector's current session. This is a no-op when not connected.
	 */
	public static void disposeSession() {
		rtbClient.disposeSession();
	}
	
	
    public static void disposeSession(String kip) {
    	rtbClient.disposeSession(kip);
    }


	/**
	 * Deletes session identified by kIP of the given HttpServletRequest
	 * 
	 * @param request
	 */
	public static void disposeSession(HttpServletRequest request) {
		// A request without a KIP cookie maps to the shared "no_cookies" session, so disposing it
		// ends that session for every cookieless request. The rtb_tap cookie is not checked here.
		rtbClient.disposeSession(request);
	}

	
	/**
	 * Disposes all the currently active sessions in the system. Use with caution.
	 */
	public static void disposeAllSessions() {
		rtbClient.disposeAllSessions();
	}
	
	
	/**
	 * Removes all the currently active usernames from the system. Use with caution and only when no user 
	 * is active if you don't want to corrupt your statistics.
	 */
	public static void disposeAllUsers() {
		rtbClient.disposeAllUsers();
	}
	
	
	/**
	 * Starts recording event registration rate on the collector and peers connecting to that collector
	 */
	public static void startRecordEventRegistrationRate() {
		rtbClient.startRecordEventRegistrationRate();
	}
	
	
	
	/**
	 * Stops record of event registration rate
	 */
	public static void stopRecordEventRegistrationRate() {
		rtbClient.stopRecordEventRegistrationRate();
	}


	/**
	 * @return The event registration rates recorded by the collector, or null if not connected.
	 */
	public static ArrayList getCollectorEventRegistrationRate() {
		return rtbClient.getCollectorEventRegistrationRate();
	}


	/**
	 * Always waits for the connection thread up to the timeout, even when waitForConnection is
	 * false. Returns false on any runtime failure.
	 */
	public static boolean testDatabaseConnection() {
		return rtbClient.testDatabaseConnection();
	}
	
	

    /**
     * Blocks until the connection thread finishes, however long connecting takes, and then closes
     * Peer.
     */
    public static void close() {
    	rtbClient.close();
    }
    
    
    /**
     * This flag mirrors rtbclient.enable at load time.
     */
    public static boolean isEnabled() {
        return rtbClient.isEnabled();
    }
    
    
    /**
     * Only changes the flag. It neither starts nor stops the connection thread.
     */
    public static void setEnabled(boolean enabled) {
        rtbClient.setEnabled(enabled);
    }
	
}
