/*
 * Holds one host's support report: its hostname, JVM properties and a list of log entries, filled
 * by SupportAgent and read by SupportServer.formatToHtml.
 */
package com.zenvalia.realtimebiz.support;

import com.zenvalia.kiron.rmi.Serializable;

import java.util.ArrayList;
import java.util.Properties;

public class SupportData implements Serializable {

  private String hostname;
  private Properties jvmProperties;
  private ArrayList logData = new ArrayList();

  public SupportData() {
  }

  public SupportData(String hostname) {
    this.hostname = hostname;
    
  }

  public void addLogData(SupportLogData supportLogData) {
    logData.add(supportLogData);
  }

  public Properties getJvmProperties() {
    return jvmProperties;
  }

  public void setJvmProperties(Properties jvmProperties) {
    this.jvmProperties = jvmProperties;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  /**
   * Returns the list itself, so changes the caller makes show in this object.
   */
  public ArrayList getLogData() {
    return logData;
  }

  public void setLogData(ArrayList logData) {
    this.logData = logData;
  }
}
