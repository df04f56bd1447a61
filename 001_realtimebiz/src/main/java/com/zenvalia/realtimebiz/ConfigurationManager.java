/*
 * Finds configuration files by name and loads named property groups from them. Lookup tries
 * registered directories, newest first, and then falls back to the classpath root. One instance is
 * created eagerly when the class loads. A resource provider must be set before getProperties is
 * called, because the provider supplies the global file name and the group-to-file mapping.
 * Setting the provider may also register a directory taken from a system property and load the
 * main group into ApplicationProperties. The context name is a process-wide static value.
 */
package com.zenvalia.realtimebiz;

import com.zenvalia.PropertiesExpansion;
import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.commons.ApplicationProperties;
import com.zenvalia.realtimebiz.commons.CommonResources;
import com.zenvalia.realtimebiz.commons.IResourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ConfigurationManager {
  private static ConfigurationManager instance;
  /**
   * Defaults to the empty string; RtbStatusWorker puts it into each heartbeat key.
   */
  private static String contextName = "";

  /**
   * Directory paths as strings; index 0 is searched first.
   */
  private List propertyLocations;
  private static VLogger logger = VLogger.getVLogger(ConfigurationManager.class);
  private IResourceProvider resourceProvider;

  static {
    instance = new ConfigurationManager();
  }

  public static ConfigurationManager get() {
    return instance;
  }

  public static String getContextName() {
    return contextName;
  }

  public static void setContextName(String contextName) {
    ConfigurationManager.contextName = contextName;
  }

  public ConfigurationManager() {
    propertyLocations = new ArrayList();
  }

  public void setResourceProvider(IResourceProvider resourceProvider) {
    this.resourceProvider = resourceProvider;
    // The provider's property path is the name of a JVM system property whose value is a
    // directory; if that property is unset, no location is added.
    if (resourceProvider != null && resourceProvider.getPropertyPath() != null) {
      String cfgPath = System.getProperty(resourceProvider.getPropertyPath());
      if (cfgPath != null) {
        addConfigurationLocation(cfgPath);
      }
    }
    // The main group is loaded only when a provider is set and the lookup returns non-null; the
    // lookup runs a second time for the load, re-reading the files.
    if (resourceProvider != null && getProperties(CommonResources.MAIN) != null) {
      ApplicationProperties.load(getProperties(CommonResources.MAIN));
    }
  }

  public void addConfigurationLocation(String locationPath) {
    logger.info("Added property location: " + locationPath);
    // Removes every single and double quote anywhere in the path, so "\"/etc/app\"" becomes
    // /etc/app; the log line above shows the raw value.
    locationPath = locationPath.replaceAll("\"|'", "");
    logger.debug("Location path without quotes: " + locationPath);
    // Inserting at the front makes locations added later override earlier ones.
    this.propertyLocations.add(0, locationPath);
  }

  /**
   * With an explicit directory there is no search and no classpath fallback, and a missing file
   * becomes a RuntimeException; a null directory delegates to the search.
   */
  public InputStream getConfigurationStream(String locationPath, String fileName) {
    if (locationPath == null) {
      return getConfigurationStream(fileName);
    }
    try {
      return new FileInputStream(locationPath + '/' + fileName);
    }
    catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public InputStream getConfigurationStream(String fileName) {
    String cfgLocationPath = null;
    // The first existing file wins: with locations [b, a] and the file present in both, b's copy
    // is returned.
    for (Iterator iter = this.propertyLocations.iterator(); iter.hasNext(); ) {
      cfgLocationPath = (String) iter.next();
      File file = new File(cfgLocationPath + '/' + fileName);
      if (file.exists()) {
        try {
          return new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
          throw new RuntimeException(e);
        }
      }
    }
    // Returns null when the file is on neither the file system nor the classpath.
    return ConfigurationManager.class.getResourceAsStream("/" + fileName);
  }

  /**
   * Uses the same search order as getConfigurationStream but only tests for existence; the
   * classpath check opens a stream just to compare it with null.
   */
  public boolean resourceExists(String fileName) {
    String cfgLocationPath = null;
    for (Iterator iter = this.propertyLocations.iterator(); iter.hasNext(); ) {
      cfgLocationPath = (String) iter.next();
      File file = new File(cfgLocationPath + '/' + fileName);
      if (file.exists()) {
        return true;
      }
    }
    return ConfigurationManager.class.getResourceAsStream("/" + fileName) != null;
  }

  public Properties getProperties(String propertyGroup) {
    Properties result = new Properties();

    // There are two modes. Without the global file, each group is read from its own mapped file;
    // with it, PropertiesExpansion extracts the group's section from the global file.
    if (!resourceExists(resourceProvider.getGlobalPropertyFileName())) {
      logger.error("Configuration file: " + resourceProvider.getGlobalPropertyFileName() + " not found, trying to get configuration in other property files.");
      try {
        if (resourceProvider.getPropertyGoupsFileMapping().get(propertyGroup) == null) {
          logger.error("Property group: [" + propertyGroup + "] does not have property file mapping, use " + resourceProvider.getGlobalPropertyFileName() + " for correct configuration.");
          // An unmapped group yields an empty Properties, not null.
          return result;
        }
        result.load(getConfigurationStream((String) resourceProvider.getPropertyGoupsFileMapping().get(propertyGroup)));
      }
      catch (Exception e) {
        // Load failures are only logged, and whatever was loaded is returned.
        logger.error(e);
      }
    }
    else {
      PropertiesExpansion properties = new PropertiesExpansion();
      try {
        properties.load(getConfigurationStream(resourceProvider.getGlobalPropertyFileName()));
      }
      catch (Exception e) {
        logger.error(e);
      }
      result = properties.getProperties(propertyGroup);
    }
    // Null can only come from the global-file branch, when the group is absent there.
    if (result == null) {
      logger.error("Missing configuration group: [" + propertyGroup + "] in file: " + resourceProvider.getGlobalPropertyFileName());
    }

    return result;
  }

}
