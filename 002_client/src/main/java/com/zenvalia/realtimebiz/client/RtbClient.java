package com.zenvalia.realtimebiz.client;

import com.zenvalia.kiron.Peer;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.ConfigurationManager;
import com.zenvalia.realtimebiz.client.remote.CollectorProxy;
import com.zenvalia.realtimebiz.client.remote.DiagnoseProxy;
import com.zenvalia.realtimebiz.client.remote.MiniCmsManagerProxy;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.SearchResult;
import com.zenvalia.realtimebiz.support.SupportAgent;
import com.zenvalia.realtimebiz.support.SupportServerProxy;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * RtbClient implements the client-side of the RTB architecture. It should be accessed through Rtb object.
 * It connects to the collector in a background thread.
 * 
 * The client should be closed when the application stops.
 * 
 */
public class RtbClient {
	
    public final static String PROPERTY_PATH = "RTBCLIENT-PROPERTIES";

	/////////////////////////////////
	// logging mechanism
	static VLogger logger = VLogger.getVLogger(RtbClient.class);
	////////////////////////////////
    
	private CollectorProxy collectorProxy;
	/**
	 * These fields stay null until the connection thread assigns them. Callers test them for null
	 * rather than trusting waitForConnection alone.
	 */
	private MiniCmsManagerProxy miniCmsProxy;
	private DiagnoseProxy diagnoseProxy;
	private SupportServerProxy supportServerProxy;
	private SupportAgent supportAgent;
    private Thread connectionThread;
	private Properties properties = new Properties();
	private boolean enabled = false;
	/**
	 * When a request has no KIP cookie, true files it under the shared id "no_cookies" and false
	 * drops it.
	 */
	private boolean registerNoCookieSessions = true;
    
    /**
     * These are the call count and the millisecond timestamp of the last rate log, both used only
     * by profile().
     */
    private int profilingCount;
    private long profilingStamp;
    
    
    public RtbClient() {
    	load();
    }


	public RtbClient(RMIClient rmiClient ) {
		load(null, rmiClient );
	}
    
    
    
    public RtbClient(String propertiesPath) {
    	load(propertiesPath);
    }
    
    
    public RtbClient(String propertiesPath, RMIClient rmiClient ) {
    	load(propertiesPath, rmiClient );
    }
    
    
    private void load() {
    	load(null);
	}
    
    
    
    /**
     * The resource provider must be set before any getProperties call, because it maps group names
     * such as "rtbclient" to their property files. Logging is configured before the first log line
     * so that line already uses the configured settings.
     */
    private void load(String propertiesPath ) {
        
    	ConfigurationManager.get().setResourceProvider(RtbClientResources.getInstance());
        
        if (propertiesPath != null) {
            ConfigurationManager.get().addConfigurationLocation(propertiesPath);
        }
    	
        // Logging mechanism initialization
        Properties props = ConfigurationManager.get().getProperties("logging");
        VLogger.configure(props);
        logger.info("VLogger initialized");

        properties = ConfigurationManager.get().getProperties(RtbClientResources.RTBCLIENT);
    	
    	if (properties==null) 
    		logger.error(RtbClientResources.RTBCLIENT_PROPERTY_FILE + " could not be found");

        
        final String peerName = properties.getProperty("rtbclient.peerName",null);
        
        // Any value other than "true", compared ignoring case, disables registration of cookieless
        // sessions. When the key is absent the default is true.
        registerNoCookieSessions = Boolean.valueOf(properties.getProperty("rtbclient.no_cookies","true"));
        
        
        // Only "true", compared ignoring case, enables the client. Any other value leaves
        // connectionThread null, so every call that needs the collector then fails fast.
        if (properties.getProperty("rtbclient.enable", "true").equalsIgnoreCase("true")) {
        	enabled = true;
	        
        	// Connecting runs off the caller's thread so that construction never blocks on the
        	// network. The proxies are published from this thread by plain field assignment.
        	connectionThread = new Thread() {
	        							
	        							  public void run() {
	        								  
	        								  	RMIClient rmiClient;
	        								  	// Without rtbclient.peerName, Peer is initialized
	        								  	// anonymously. Otherwise it is initialized under
	        								  	// that name, and the RMI client is bound to it.
	        								  	if (peerName == null) {
	        								  		Peer.initialize(ConfigurationManager.get().getProperties("kiron.kpeer"));
	        								  		rmiClient = new RMIClient("0");
	        								  	} else {
	        								  		Peer.initializePeerName(peerName, ConfigurationManager.get().getProperties("kiron.kpeer") );
	        								  		rmiClient = new RMIClient(peerName,"0");
	        								  	}
		        							collectorProxy = new CollectorProxy( rmiClient, -1);
		        							diagnoseProxy =  new DiagnoseProxy( rmiClient, -1);
		        							supportServerProxy = SupportServerProxy.getInstance( rmiClient);

		        							supportAgent = new SupportAgent(ConfigurationManager.get().getProperties("support"));
		        							supportServerProxy.registerAgent(supportAgent);
		        							
		                                	// Unless enableMiniCms is true, miniCmsProxy stays
		                                	// null and every placeholder method returns false.
		                                	if ( properties.getProperty("enableMiniCms", "false").equalsIgnoreCase("true"))
		                                		miniCmsProxy = new MiniCmsManagerProxy( rmiClient, -1);
		        						 }
					     		  };
					     		  
			// Daemon, so a pending connection attempt cannot keep the JVM alive. close still joins
			// it.
			connectionThread.setDaemon(true);
			connectionThread.start();
        } else {
        	enabled = false;
        }
			
    }
    
    

    /**
     * Uses the caller's RMIClient. Peer is not initialized here, and rtbclient.peerName and
     * rtbclient.no_cookies are not read, so registerNoCookieSessions keeps its field default of
     * true.
     */
    private void load(String propertiesPath, final RMIClient rmiClient ) {
        
    	ConfigurationManager.get().setResourceProvider(RtbClientResources.getInstance());
        
        if (propertiesPath != null) {
            ConfigurationManager.get().addConfigurationLocation(propertiesPath);
        }
    	
        // Logging mechanism initialization
        Properties props = ConfigurationManager.get().getProperties("logging");
        VLogger.configure(props);
        logger.info("VLogger initialized");

        properties = ConfigurationManager.get().getProperties(RtbClientResources.RTBCLIENT);
    	
    	if (properties==null) 
    		logger.error(RtbClientResources.RTBCLIENT_PROPERTY_FILE + " could not be found");

        if (properties.getProperty("rtbclient.enable", "true").equalsIgnoreCase("true")) {
        	enabled = true;
	        
        	connectionThread = new Thread() {
	        							  public void run() {
		        							collectorProxy = new CollectorProxy( rmiClient, -1);
		        							diagnoseProxy =  new DiagnoseProxy( rmiClient, -1);
		        							supportServerProxy = SupportServerProxy.getInstance( rmiClient);

		        							supportAgent = new SupportAgent(ConfigurationManager.get().getProperties("support"));
		        							supportServerProxy.registerAgent(supportAgent);
		                                	
		        							if ( properties.getProperty("enableMiniCms", "false").equalsIgnoreCase("true"))
		                                		miniCmsProxy = new MiniCmsManagerProxy( rmiClient, -1);
		        						 }
					     		  };
					     		  
			connectionThread.setDaemon(true);
			connectionThread.start();
        } else {
        	enabled = false;
        }
			
    }

	/**
	 * Always reloads through load(), which initializes Peer itself and adds no extra configuration
	 * location, whichever constructor built this client.
	 */
	public void reload() {
		close();
		load();
	}

    
    /**
     * Logs a rate once every 101 calls. The rate is 1000 × count / elapsed ms. For example, 101
     * events in 2000 ms gives 50.50 e/s. Values below one print as ".25", because "##.00" needs no
     * leading digit.
     */
    private void profile() {    	
        if(++profilingCount>100) {
            double rate = 1000.0*profilingCount/(System.currentTimeMillis()-profilingStamp);
            profilingCount = 0;
            profilingStamp = System.currentTimeMillis();

            DecimalFormat nformatter = new DecimalFormat("##.00");
            logger.info("RtbClient Event registration rate: "+nformatter.format(rate)+"e/s");
        }
        
    }
    

	/**
	 * The proxy's existence is the only success signal. When no thread was started because the
	 * client is disabled, or when waitForConnection is false, this returns at once, so early calls
	 * see false until the thread has assigned the proxy. The timeout must be an integer in
	 * milliseconds. A value of 0 makes join wait without limit, and a negative value throws
	 * IllegalArgumentException.
	 */
	public boolean waitForConnection() {
		
		if (connectionThread == null || properties.getProperty("waitForConnection", "true").equalsIgnoreCase("false"))
			return collectorProxy != null;
		
		// join returns immediately once the thread has finished, so after the first connection
		// this check costs almost nothing. If the thread died before assigning the proxy, the
		// result is false.
		try {
			// We hang until the connection thread finishes or the timeout expires
			connectionThread.join( Integer.parseInt(properties.getProperty("waitForConnectionTimeout", "3000")));
			return (collectorProxy != null);
			
		} catch (InterruptedException e) {
            logger.error(e);
			if (collectorProxy == null) {
				logger.error("Could not connect to collector");
			}
	            
			return false;
		}
	}
    
    
    
    public void sync() {
    	if (waitForConnection()) {
    		String msg = collectorProxy.echo("sync");
    		logger.debug("RtbClient sync msg: " + msg);
    	}
    }
    
    
    
    public CLOBEventPropertyProxy createCLOBEventProperty() {
    	if (waitForConnection()) 
    		return collectorProxy.createCLOBEventProperty();
		
		return null;
    }
    
    
    public CLOBEventPropertyProxy getCLOBEventProperty( String propertyId) {
    	if (waitForConnection()) 
    		return collectorProxy.getCLOBEventProperty(propertyId);
		return null;
    }

    
    
    /**
     * Registers an event and property set for the current session. 
     * If the application does not exist a new application is created. The event date is the current time. 
     * Application hierarchy is represented by an application path (for example, “LOC/App1/App11”). 
     * If the event or a property have placeholders, they will be replaced by placeholder values.<br>
     * <br>
     * 
     * @param ap The application to locate the event to
     * @param props The event properties 
     */
    public void registerEvent(String ap, Properties props) {
    	if (waitForConnection()) {
    		profile();
    		collectorProxy.addEvent(Peer.getKip(), ap, props);
    	}
    }
    
    
    /**
     * Same as registerEvent but forces the event date.
     * 
     * In the case of bulk imports of event data from log files the Date parameter is used.
     * 
     * @param ap The application to locate the event to
     * @param props The event properties 
     * @param date The date of the event
     * @see com.zenvalia.realtimebiz.client.RtbClient#registerEvent(java.lang.String, java.util.Properties)
     */
    public void registerEvent(String ap, Properties props, Date date) {
    	if (waitForConnection()) {
    		profile();
    		collectorProxy.addEventDate(Peer.getKip(), ap, props, date);
    	}    	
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
     * @see com.zenvalia.realtimebiz.client.RtbClient#registerUserEvent(java.lang.String, java.lang.String, java.util.Properties, java.util.Date)
     */
    public void registerUserEvent(String ap, String kip, Properties props) {
    	if (waitForConnection()) {
    		profile();
    		// The same kip serves as both session id and user name.
    		collectorProxy.addEvent(kip, ap, kip /*Use user name = 'kip'*/, props);
    	}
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
     * @see com.zenvalia.realtimebiz.client.RtbClient#registerUserEvent(java.lang.String, java.lang.String, java.util.Properties)
     */
    public void registerUserEvent(String ap, String kip, Properties props, Date eventDate) {
    	// Unlike the other register methods, this one does not call profile(), so these events are
    	// left out of the logged rate.
    	if (waitForConnection())
    		collectorProxy.addEvent(kip, ap, kip /*Use user name = 'kip'*/, props, eventDate);    	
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
     * @see com.zenvalia.realtimebiz.client.RtbClient#registerUserEvent(java.lang.String, java.lang.String, java.util.Properties, java.util.Date)
     */
    public void registerUserEvent(String ap, String kip, String language, String platform, String terminal, boolean newUser, Properties props, Date eventDate) {
    	if (waitForConnection()) {
    		profile();
    		collectorProxy.addEvent(kip, ap,  kip /*Use user name = 'kip'*/, language, platform, terminal, newUser, props, eventDate);    	
    	}
    }
    
    
    
    /**
     * Use this method to remotely register an event. applicationPath the event
     * belongs to. userId. Transparent creation of sessions, users and
     * applications in collector if not previously created.
     * 
     */
    public void registerUserEvent(HttpServletRequest servletRequest, String applicationPath, String username, Properties eventProps) {
        // Throwable is caught so that tracking failures never reach the servlet's request
        // handling. They are only logged.
        try {
            
            // An rtb_tap cookie can switch tracking off for one request.
            if (!isTapOpen(servletRequest))
                return;
    
            String ip = getKip(servletRequest);

            if (ip.equals("")) {
                if ( ! registerNoCookieSessions ) return;
                ip = "no_cookies";
            }
            
            if (waitForConnection()) {
                profile();
                collectorProxy.addEvent(ip, applicationPath, username, eventProps);
            }
        
        } catch (Throwable t) {
            logger.error("registerUserEvent",t);
        }
    }
    
    
    /**
     * Use this method to remotely register an event for the given peer name in
     * <code>ip</code> This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if
     * previously created.
     * 
     */
    public void registerEvent(String kIP, String applicationPath, Properties eventProps) {
    	if (waitForConnection()) {
    		profile();
    		collectorProxy.addEvent(kIP, applicationPath, eventProps);
    	}
    }
    
    
    /**
     * Use this method to remotely register an event for the given peer name in
     * <code>ip</code> This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if
     * previously created.
     * 
     */
    public void registerEvent(String kIP, String applicationPath, Properties eventProps, Date eventDate) {
    	if (waitForConnection()) {
    		profile();
    		collectorProxy.addEventDate(kIP, applicationPath, eventProps, eventDate);
    	}
    }
    
    
    
    /**
     * Use this method to remotely register an event. applicationPath the event
     * belongs to. Transparent creation of sessions,
     * users and applications in collector if not previously created.
     * 
     */
    public void registerEvent(HttpServletRequest servletRequest, String applicationPath, Properties eventProps) {
        try {            
            if (!isTapOpen(servletRequest))
                return;
            
            String ip = getKip(servletRequest);
            
            if (ip.equals("")) {
                if ( ! registerNoCookieSessions ) return;
                ip = "no_cookies";
            }

            if (waitForConnection()) {
            	profile();
                collectorProxy.addEvent(ip, applicationPath, eventProps);
            }
        
        } catch (Throwable t) {
            logger.error("registerUserEvent",t);
        }
    }
    
    
    
    /**
     * Use this method to remotely register an event for the given peer name in
     * <code>ip</code> This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if
     * previously created. This method performs a synchronous call to the collector.
     * It will block until the event has been processed by the collector.
     * 
     */
	public boolean registerSyncEvent(HttpServletRequest servletRequest,
			String applicationPath, Properties eventProps) {

        // Every failure path returns false, and the collector's result is returned only when the
        // call is actually made.
        try {            
            if (!isTapOpen(servletRequest))
                return false;
            
            String ip = getKip(servletRequest);
            
            if (ip.equals("")) {
                if ( ! registerNoCookieSessions ) return false;
                ip = "no_cookies";
            }

            if (waitForConnection()) {
                profile();
                return collectorProxy.addSyncEvent(ip, applicationPath, eventProps);
            }
        
        } catch (Throwable t) {
            logger.error("registerUserEvent",t);
        }
		
		return false;
	}

    
    
    /**
     * Use this method to remotely register event property values ( event properties set ) for the given peer name in
     * <code>ip</code> This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if
     * previously created.
     * 
     */
    public void registerNewUserSessionGroups(HttpServletRequest servletRequest, String applicationPath, ArrayList groups, String userId) {
        try {
    
            if (!isTapOpen(servletRequest))
                return;
        
            String ip = getKip(servletRequest);

            if (ip.equals("")) {
                if ( ! registerNoCookieSessions ) return;
                ip = "no_cookies";
            }

            if (waitForConnection()) {
            	profile();
                collectorProxy.addNewUserSessionGroups(ip, applicationPath, groups, userId);
            }
        
        } catch (Throwable t) {
            logger.error("registerUserEvent",t);
        }
    }
    
    
    /**
     * Use this method to remotely register event property values (event properties set) for the 
     * given peer name in <code>ip</code> This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if previously created.
     * 
     */
    public void registerNewUserSessionGroups(String ip, String applicationPath, ArrayList groups, String username) {
        try {
        	if (waitForConnection()) {
        		profile();
        		collectorProxy.addNewUserSessionGroups(ip, applicationPath, groups, username);
        	}
        
        } catch (Throwable t) {
            logger.error("registerNewUserSessionGroups",t);
        }
    }

    
    /**
     * Use this method to remotely register event property values (event properties set) for the 
     * given user name, which is also used as session id. This API hooks to the network part of the collector.
     * Transparent creation of objects is made in peer and collector if previously created.
     * 
     */
    public void registerNewUserSessionGroups(String applicationPath, ArrayList groups, String username) {
        // username doubles as the session id.
        try {
    
        	if (waitForConnection()) {
        		profile();
        		collectorProxy.addNewUserSessionGroups(username, applicationPath, groups, username);
        	}
        
        } catch (Throwable t) {
            logger.error("registerNewUserSessionGroups",t);
        }
    }

	/**
	 * Executes deletePlaceHolder in minicms
	 * 
	 * @param appName
	 * @param phName
	 */
    public boolean deletePlaceHolder(String appName, String phName) {
        // The result is ignored. The null check below covers both "not connected" and "MiniCms
        // disabled".
        waitForConnection();
        if (miniCmsProxy == null)
            return false;
        return miniCmsProxy.deletePlaceHolder(appName, phName);
    }


	/**
	 * Executes renamePlaceHolder in minicms
	 * 
	 * @param appName
	 * @param phName
	 * @param phNewName
	 */
    public boolean renamePlaceHolder(String appName, String phName, String phNewName) {
        waitForConnection();
        if (miniCmsProxy == null)
            return false;
        return miniCmsProxy.renamePlaceHolder(appName, phName, phNewName);
    }


	/**
	 * Executes recursiveRenamePlaceHolder in minicms
	 * 
	 * @param appName
	 * @param phName
	 * @param phNewName
	 */
    public boolean recursiveRenamePlaceHolder(String appName,
			String phName, String phNewName) {
        waitForConnection();
        if (miniCmsProxy == null)
            return false;
        return miniCmsProxy.recursiveRenamePlaceHolder(appName, phName, phNewName);
    }



	/**
	 * Returns events that happened in entities of the given type and applying 
	 * the specified conditions to specified event property values, if any.
	 * 
	 * Example 1: ret 
	 * 
	 *   {com.zenvalia.realtimebiz.commons.dataentity.User}, ebt
	 * {com.zenvalia.realtimebiz.commons.dataentity.Event}, ec [], epp []
	 * 
	 * This search criteria means: Return all users who triggered any event. <br>
	 * <br>
	 * 
	 * Example 2: ret {com.zenvalia.realtimebiz.commons.dataentity.User}, ebt
	 * {com.zenvalia.realtimebiz.commons.dataentity.Event}, ec [c1], epp [p_pais],
	 * ep [p_etiqueta]
	 * 
	 * This search criteria means: Return all users who triggered an event which
	 * belongs to the specified application and has the property called
	 * "p_pais" with the value equal "Spain" and the property "p_etiqueta" with
	 * the value "<label>". <br>
	 * <br>
	 * 
	 * 		
	 * @param searchParams
	 *            the search parameters
	 * 
	 * @return the search result, or null if not connected
	 */
    public SearchResult eventSearch(SearchParams searchParams) {
    	// The proxy is checked directly, so a proxy assigned after the timeout is still used.
    	waitForConnection();
    	if (collectorProxy==null)
    		return null;
    	
        return collectorProxy.eventSearch(searchParams);
    }

	
    /**
	 * Same as {@link RtbClient#eventSearch(SearchParams)} except it will
	 * search in the user's security domain.
	 * 
	 * @param userId
	 *            user's security domain
	 * 
	 * @param searchParams
	 *            the search parameters
	 */
    public SearchResult eventSearch(String userId, SearchParams searchParams) {
    	waitForConnection();
    	if (collectorProxy==null)
    		return null;

        return collectorProxy.eventSearch(userId, searchParams);
    }

    /**
     * Same as {@link RtbClient#eventSearch(String, SearchParams)} except it will use
     * the given language.
     * 
	 * @param lang
	 *            the language
     * @param userId user's security domain
     * @param searchParams
     *            the search parameters
     */
    public SearchResult eventSearch(String lang, String userId, SearchParams searchParams){
    	waitForConnection();
    	if (collectorProxy==null)
    		return null;
    	return collectorProxy.eventSearch(lang, userId, searchParams);
    }


	/**
	 * Deletes current session
	 */
	public void disposeSession() {
		
		if (waitForConnection())
			collectorProxy.disposeSession();
	}
		

    /**
     * Deletes session identified by <code>kIP</code>
     * 
     * @param kIP
     */
    public void disposeSession(String kIP) {
		if (waitForConnection())
			collectorProxy.disposeSession(kIP); 
    }
    


	/**
	 * Disposes all the currently active sessions in the system. Use with caution.
	 */
	public void disposeAllSessions() {
		if (waitForConnection())
			collectorProxy.disposeAllSessions();
	}


	/**
	 * Removes all the currently active usernames from the system. Use with caution and only when no user 
	 * is active if you don't want to corrupt your statistics.
	 */
	public void disposeAllUsers() {
		if (waitForConnection())
			collectorProxy.disposeAllUsers();
	}
	
	
	/**
	 * Starts recording event registration rate on the collector and peers connecting to that collector
	 */
	public void startRecordEventRegistrationRate() {
		if (waitForConnection())
			collectorProxy.startRecordEventRegistrationRate();
	}
	
	
	
	/**
	 * Stops record of event registration rate
	 */
	public void stopRecordEventRegistrationRate() {
		if (waitForConnection())
			collectorProxy.stopRecordEventRegistrationRate();
	}


	/**
	 * @return The event registration rates recorded by the collector, or null if not connected.
	 */
	public ArrayList getCollectorEventRegistrationRate() {
		waitForConnection();
    	if (collectorProxy==null)
    		return null;

		return collectorProxy.getEventRegistrationRate();
	}


	
	/**
	 * This method does not go through waitForConnection, so it waits up to the timeout even when
	 * waitForConnection is false. Only RuntimeException is caught.
	 */
	public boolean testDatabaseConnection() {
		
		try {
			// We hang until the connection thread finishes or the timeout expires
			if (connectionThread != null)
				connectionThread.join( Integer.parseInt(properties.getProperty("waitForConnectionTimeout", "3000")));
			
		} catch (InterruptedException e) {
            logger.error(e);
			return false;
		}

		if (diagnoseProxy==null)
    		return false;

		try {
			return diagnoseProxy.testDatabaseConnection();
		} catch (RuntimeException e) {
            logger.error(e);
			return false;
		}
	}


    /**
     * join has no timeout here. Peer is closed even when this client was built with a caller's
     * RMIClient.
     */
    public void close() {

    	// wait for the connection thread to finish
	        
    	try {
    		if (connectionThread != null)
    			connectionThread.join();
    		
    	} catch (InterruptedException e) {
            logger.error(e);
    	}

        Peer.close();
    }
    

    

    
    

	/**
	 * The first cookie named KIP wins. The method returns "" when there are no cookies or no KIP
	 * cookie, and callers treat an empty value the same way.
	 */
	private String getKip(HttpServletRequest servletRequest ) {
        // Lee las cookies
        Cookie[] cookies = servletRequest.getCookies();
        String kIP = "";
        if (cookies!=null)
        
	        // Busca las cookies que nos interesan
	        for(int i=0;i<cookies.length;i++) {
	            Cookie c = cookies[i];
	            if (c.getName().equals("KIP")) {
	                // Esta cookie tiene el identificador de peer (o kIP).
	            	kIP = c.getValue();
	                break;
	            }
	        }
        return kIP;
	}

	
	/**
	 * The first rtb_tap cookie decides, and the literal below closes the tap whatever its case.
	 * Without that cookie the tap is open.
	 */
	private boolean isTapOpen( HttpServletRequest servletRequest ) {
        // Lee las cookies
        Cookie[] cookies = servletRequest.getCookies();
        if (cookies!=null)
	        // Busca las cookies que nos interesan
	        for(int i=0;i<cookies.length;i++) {
	            Cookie c = cookies[i];
	            if (c.getName().equals("rtb_tap")) {
	                return !c.getValue().equalsIgnoreCase("lak");
	            }
	        }
        return true;
	}
    
    
    public boolean isEnabled() {
		return enabled;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	/**
	 * Cookieless requests share the "no_cookies" session, so disposing it affects all of them.
	 * rtb_tap is not consulted here.
	 */
	public void disposeSession(HttpServletRequest request) {
		String kIP = getKip(request);

        if (kIP.equals("")) {
            if ( ! registerNoCookieSessions ) return;
            kIP = "no_cookies";
        }
		
		disposeSession(kIP);
	}

}
