package com.zenvalia.realtimebiz.commons;

import java.util.HashMap;

/**
 * An abstract class implementing common properties for desktop and web
 * applications
 */
public abstract class CommonResources implements IResourceProvider {

    //Main set of properties
    public static final String MAIN_PROPERTY_FILE = "rtbiz.properties";

    //Authentication realm configuration
    public static final String AUTHENTICATION_PROPERTY_FILE = "authentication.properties";

    //The rolemapper configuration file
    public static final String ROLEMAPPER_PROPERTY_FILE= "rolemapper.properties";

    //Dynamic message routing node peer configuration
    public static final String KPEER_PROPERTY_FILE = "kpeer.properties";

    //Kiron router node peer configuration
    public static final String KROUTER_PROPERTY_FILE = "krouter.properties";

    //KironSecurityManager properties file
    public static final String KIRON_SECURITY_PROPERTY_FILE = "security-manager.properties";

    //The log4j configuration file
    public static final String LOG4J_PROPERTY_FILE = "log4j.properties";

    /**
     * Property group names used as keys in propertyGroupsFileMapping. KIRON and SUPPORT get no
     * file entry in the constructor.
     */
    public static final String MAIN = "main";
    public static final String AUTHENTICATION = "authentication";
    public static final String KIRON = "kiron";
    public static final String KIRON_KPEER = "kiron.kpeer";
    public static final String KIRON_KROUTER = "kiron.krouter";
    public static final String KIRON_SECURITY = "kiron.security";
    public static final String LOGGING = "logging";
    public static final String ROLEMAPPER = "rolemapper";
    public static final String SUPPORT = "support";

    protected static IResourceProvider instance;

    protected HashMap propertyGroupsFileMapping;
    protected String globalPropertyFile;

    protected CommonResources() {
        // Maps each group name to its property file name. A group missing here has no file.
        propertyGroupsFileMapping = new HashMap();
        propertyGroupsFileMapping.put(MAIN, MAIN_PROPERTY_FILE);
        propertyGroupsFileMapping.put(AUTHENTICATION,  AUTHENTICATION_PROPERTY_FILE);
        propertyGroupsFileMapping.put(KIRON_KPEER, KPEER_PROPERTY_FILE);
        propertyGroupsFileMapping.put(KIRON_KROUTER, KROUTER_PROPERTY_FILE);
        propertyGroupsFileMapping.put(KIRON_SECURITY,  KIRON_SECURITY_PROPERTY_FILE);
        propertyGroupsFileMapping.put(LOGGING, LOG4J_PROPERTY_FILE);
        propertyGroupsFileMapping.put(ROLEMAPPER, ROLEMAPPER_PROPERTY_FILE);
    }

    /**
     * Gets a collection of property groups mapped by property file.
     * @return a collection of property groups mapped by property file.
     */
    public HashMap getPropertyGoupsFileMapping() {
        // Returns the live map, so changes by the caller alter this instance's mapping.
        return propertyGroupsFileMapping;
    }

    public String getGlobalPropertyFileName() {
        // globalPropertyFile is never assigned in this class, so this returns null unless a
        // subclass sets it.
        return globalPropertyFile;
    }

}
