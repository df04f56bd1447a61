// Stand-in for the mini CMS server, which is not in this repository: the static methods that the
// client's MiniCmsManagerProxy calls. The placeholders of each application are read from the
// [minicms] settings section, "placeholders.<application>=node,node/child,...", and kept in memory;
// a node's children are the nodes whose names start with "<node>/".
package com.zenvalia.minicms;

import com.zenvalia.realtimebiz.ConfigurationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

public class MiniCmsManager {

  private static Hashtable placeholders = new Hashtable();

  private static synchronized ArrayList getPlaceHolders(String applicationName) {
    ArrayList nodes = (ArrayList) placeholders.get(applicationName);
    if (nodes == null) {
      Properties settings = ConfigurationManager.get().getProperties("minicms");
      String list = settings == null ? null : settings.getProperty("placeholders." + applicationName);
      nodes = new ArrayList();
      if (list != null && list.trim().length() > 0) {
        nodes.addAll(Arrays.asList(list.trim().split("\\s*,\\s*")));
      }
      placeholders.put(applicationName, nodes);
    }
    return nodes;
  }

  public static synchronized boolean deletePlaceHolder(String applicationName, String placeHolderNodeName) {
    return getPlaceHolders(applicationName).remove(placeHolderNodeName);
  }

  public static synchronized boolean renamePlaceHolder(String applicationName, String oldplaceHolderNodeName,
      String newPlaceHolderNodeName) {
    ArrayList nodes = getPlaceHolders(applicationName);
    int i = nodes.indexOf(oldplaceHolderNodeName);
    if (i < 0) {
      return false;
    }
    nodes.set(i, newPlaceHolderNodeName);
    return true;
  }

  /** Renames the node and the nodes under it. */
  public static synchronized boolean recursiveRenamePlaceHolder(String applicationName, String oldplaceHolderNodeName,
      String newPlaceHolderNodeName) {
    ArrayList nodes = getPlaceHolders(applicationName);
    boolean changed = false;
    for (int i = 0; i < nodes.size(); i++) {
      String node = (String) nodes.get(i);
      if (node.equals(oldplaceHolderNodeName) || node.startsWith(oldplaceHolderNodeName + "/")) {
        nodes.set(i, newPlaceHolderNodeName + node.substring(oldplaceHolderNodeName.length()));
        changed = true;
      }
    }
    return changed;
  }
}
