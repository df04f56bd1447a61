/*
 * Immutable pair of a file name and its data as a string, carried as a Serializable support log
 * entry.
 */
package com.zenvalia.realtimebiz.support;

import com.zenvalia.kiron.rmi.Serializable;

public class SupportLogData implements Serializable {

  private String filename;
  private String data;

  public SupportLogData(String filename, String data) {
    this.filename = filename;
    this.data = data;
  }

  public String getFilename() {
    return filename;
  }

  public String getData() {
    return data;
  }
}
