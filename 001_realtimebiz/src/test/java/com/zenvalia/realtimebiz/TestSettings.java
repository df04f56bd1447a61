package com.zenvalia.realtimebiz;

import com.zenvalia.realtimebiz.commons.CommonResources;

/**
 * Points the configuration manager at the shipped settings (the folder named by the system
 * property RTBCLIENT-PROPERTIES), as the client does with RtbClientResources.
 */
public class TestSettings extends CommonResources {

  /**
   * Private, so instances come only from load().
   */
  private TestSettings() {
    globalPropertyFile = "rtbclient-global.properties";
  }

  public String getPropertyPath() {
    return "RTBCLIENT-PROPERTIES";
  }

  /**
   * Replaces the provider of the shared manager, which also undoes changed settings.
   */
  public static void load() {
    ConfigurationManager.get().setResourceProvider(new TestSettings());
  }
}
