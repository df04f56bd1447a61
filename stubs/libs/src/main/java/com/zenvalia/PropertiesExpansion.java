// Stand-in for the maker's PropertiesExpansion: a file of [group] sections, each holding key=value lines.
package com.zenvalia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesExpansion {
  private Map groups = new HashMap();

  public void load(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    StringBuffer section = null;
    String line;
    while ((line = reader.readLine()) != null) {
      String trimmed = line.trim();
      if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
        section = new StringBuffer();
        groups.put(trimmed.substring(1, trimmed.length() - 1).trim(), section);
      }
      else if (section != null) {
        section.append(line).append('\n');
      }
    }
    reader.close();
  }

  public Properties getProperties(String group) {
    StringBuffer section = (StringBuffer) groups.get(group);
    if (section == null) {
      return null;
    }
    Properties properties = new Properties();
    try {
      properties.load(new StringReader(section.toString()));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    return properties;
  }
}
