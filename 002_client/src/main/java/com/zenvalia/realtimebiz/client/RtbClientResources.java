/*
 * Supplies the client's configuration resources: the constructor maps the "rtbclient" property
 * group to its file, and RtbClient.load registers the shared instance with ConfigurationManager
 * before reading that group.
 */
package com.zenvalia.realtimebiz.client;

import com.zenvalia.realtimebiz.commons.CommonResources;
import com.zenvalia.realtimebiz.commons.IResourceProvider;

public class RtbClientResources extends CommonResources {
    
    public final static String PROPERTY_PATH = "RTBCLIENT-PROPERTIES";
    public final static String RTBCLIENT_PROPERTY_FILE = "rtbclient.properties";
    public final static String RTBCLIENT = "rtbclient";




    
    
    protected RtbClientResources() {
        
        super();
        
        globalPropertyFile = "rtbclient-global.properties";
        // Lets RtbClient.load's lookup of group RTBCLIENT resolve to rtbclient.properties.
        propertyGroupsFileMapping.put(RTBCLIENT, RTBCLIENT_PROPERTY_FILE);
        
    }
    
    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static IResourceProvider getInstance() {
    	if (instance == null)
    		instance = new RtbClientResources();
    	
        return instance;
    }

	public String getPropertyPath() {
		return PROPERTY_PATH;
	}

}
