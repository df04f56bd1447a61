package com.zenvalia.realtimebiz.commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 
 * Holds application properties loaded from the configuration file.
 * Also provides a simplified access method for a number of common properties
 * such as JDBC connection details and SMTP settings.
 *  
 */
public class ApplicationProperties {

  /**
   * Single shared store for all callers. load(Properties) swaps it for the caller's object, while
   * the other load methods add to it.
   */
  private static Properties properties = new Properties();

  /**
   * Loads application properties from given InputStream object. To be called by
   * the configuration manager.
   * 
   *@param propertyStream
   *          and input stream over a properties file
   */
  public static void load(InputStream propertyStream) {
    try {
      // Properties.load adds to the current entries and overwrites keys that are read again. An
      // IOException is printed and swallowed, so a failed read can leave a partial set.
      properties.load(propertyStream);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Loads application properties from Properties object. To be called by the
   * configuration manager.
   * 
   * @param propertiesObject
   *          a properties object
   */
  public static void load(Properties propertiesObject) {
    // This replaces the whole store, so earlier entries are dropped and the passed object itself
    // becomes the live store.
    ApplicationProperties.properties = propertiesObject;
  }

  /**
   * Upload new properties from reloaded property file.
   * 
   * @param reloadProperty
   *          a Properties Object
   * @param reloadPrefix
   *          property prefix string
   */
  public static void load(Properties reloadProperty, String reloadPrefix) {
    // Only names starting with reloadPrefix are copied, with the prefix stripped. For example,
    // prefix "main." turns "main.DB.url" into "DB.url". Keys missing from the reload keep their
    // old values.
    Enumeration enumeration = reloadProperty.propertyNames();
    while (enumeration.hasMoreElements()) {
      String propName = (String) enumeration.nextElement();
      if (propName.startsWith(reloadPrefix)) {
        properties.setProperty(propName.substring(reloadPrefix.length()),
				reloadProperty.getProperty(propName));
      }
    }
  }

  /**
   * Loads a given property
   * 
   * @param property
   *          name of the property
   * @return property value
   */
  public static String getProperty(String property) {
    return properties.getProperty(property);
  }

  /**
   * Loads property with given default value
   * 
   * @param property
   *          name of the property
   * @param defaultValue
   *          default property value
   * @return property value
   */
  public static String getProperty(String property, String defaultValue) {
    return properties.getProperty(property, defaultValue);
  }

  /**
   * Gets the database type.
   * 
   * @return the type of the database engine
   */
  public static String getDBType() {
	  // Falls back to "MySQL" when DB.type is unset.
	  return properties.getProperty("DB.type") == null ? "MySQL" : properties.getProperty("DB.type");
  }
  
  /**
   * Gets the datasource name.
   * 
   * @return the pool data source name
   */
  public static String getPoolDataSource() {
    return properties.getProperty("DB.poolDataSource");
  }

  /**
   * Gets the database url.
   * 
   * @return the JDBC URL for connecting to database
   */
  public static String getDBURL() {
    return properties.getProperty("DB.url");
  }

  /**
   * Gets the database user name.
   * 
   * @return the database user name
   */
  public static String getUserName() {
    return properties.getProperty("DB.username");
  }

  /**
   * Gets the database password.
   * 
   * @return the database password
   */
  public static String getPassword() {
    return properties.getProperty("DB.password");
  }

  /**
   * Gets the buffer size
   * 
   * @return the realtime buffer size
   */
  public static int getRealTimeBuffer() {
    int buffer = 1000;

    String bufferStr = getProperty("reporting.realTimeBuffer");

    if (bufferStr != null) {
      // A non-numeric value throws NumberFormatException here. getSMTPPort returns -1 in that case
      // instead. When the property is unset, the size is 1000.
      buffer = Integer.parseInt(bufferStr);
    }

    return buffer;
  }

  /**
   * Gets the email sender username
   * 
   * @return Email sender user name
   */
  public static String getEmailSenderUsername() {
    return properties.getProperty("emailSenderUsername");
  }

  /**
   * Gets the email sender password
   * 
   * @return Email sender password
   */
  public static String getEmailSenderPassword() {
    return properties.getProperty("emailSenderPassword");
  }

  /**
   * Gets the email sender personal name
   * 
   * @return email sender name
   */
  public static String getEmailSenderPersonalName() {
    return properties.getProperty("emailSenderPersonalName");
  }

  /**
   * Gets the SMTP host name.
   * 
   * @return SMTP host
   */
  public static String getSMTPHost() {
    return properties.getProperty("SMTPHost");
  }

  /**
   * Get the SMTP port number
   * 
   * @return SMTP port number
   */
  public static int getSMTPPort() {
    // Returns -1 for both a missing and a non-numeric port, so callers must treat -1 as "not
    // configured".
    String portAux = properties.getProperty("SMTPPort", null);
    if (portAux == null) {
      return -1;
    }

    try {
      return Integer.parseInt(portAux);
    } catch (NumberFormatException nfe) {
      return -1;
    }
  }

}
