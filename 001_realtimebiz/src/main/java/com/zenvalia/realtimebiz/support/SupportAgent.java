/*
 * Gathers diagnostic data on one host. The constructor splits a comma-separated list of file paths
 * from the properties and resolves the local host name. getSupportData later packs that name, the
 * JVM system properties and the full text of each listed file into a SupportData.
 * SupportAgentProxy names this class and its getSupportData method in remote calls.
 */
package com.zenvalia.realtimebiz.support;

import com.zenvalia.kiron.Utils;
import com.zenvalia.kiron.rmi.RemoteObject;
import com.zenvalia.logging.VLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

public class SupportAgent implements RemoteObject {

  static VLogger logger = VLogger.getVLogger(SupportAgent.class);
  private String host;
  /**
   * Paths are kept exactly as the split gives them, so "a.log, b.log" yields " b.log" with its
   * leading space.
   */
  private ArrayList filesLocation = new ArrayList();

  public SupportAgent(Properties properties) {
    if (properties == null) {
      logger.error("SupportAgent properties are null");
    } else {
      String filesLocation = properties.getProperty("files");

      if (filesLocation != null) {
        this.filesLocation.addAll(Arrays.asList(filesLocation.split(",")));
      } else {
        logger.info("SupportAgent does not any location file configured in [support] section");
      }
    }

    try {
      InetAddress localhost = InetAddress.getLocalHost();
      host = localhost.getHostName();
    } catch (UnknownHostException e) {
      // On failure host stays null, and every SupportData built later carries a null hostname.
      logger.error(e);
    }
  }

  public SupportData getSupportData() {
    SupportData result = new SupportData(host);
    result.setJvmProperties(System.getProperties());

    Iterator it = filesLocation.iterator();
    while (it.hasNext()) {
      String fileLocation = (String) it.next();
      try {
        FileInputStream fileStream = new FileInputStream(fileLocation);
        SupportLogData supportLogData = new SupportLogData(fileLocation, Utils.streamToString(fileStream));
        result.addLogData(supportLogData);

      } catch (FileNotFoundException e) {
        // A missing or unreadable file is logged and skipped, so the result has one log entry per
        // file that could be read.
        logger.error("Could not find file: " + fileLocation, e);
      } catch (IOException e) {
        logger.error("Reading file: " + fileLocation, e);
      }
    }
    return result;
  }
}
