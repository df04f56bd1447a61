package com.zenvalia.realtimebiz.commons;

/**
 * Common configuration constants
 */
public class Constants {

    /* Time constants */
    public static final int SECONDMILIS = 1000; 
    /**
     * All values are milliseconds. WEEKMILIS is 7*24*3600*1000 = 604,800,000, which fits an int.
     * Four weeks (2,419,200,000) would overflow.
     */
    public static final int MINUTEMILIS = 60 * SECONDMILIS; 
    public static final int HOURMILIS = 60 * MINUTEMILIS;
    public static final int DAYMILIS = 24 * HOURMILIS;
    public static final int WEEKMILIS = 7 * DAYMILIS; 
    
    /* DB Constants */
    //the global segment 
    public static final String GLOBAL_SEGMENT = "Global";
}
