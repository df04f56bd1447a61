// Stand-in for the maker's logging library (com.zenvalia.logging): hands on to the log4j 1.x API (reload4j).
package com.zenvalia.logging;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class VLogger {
  private Logger logger;

  private VLogger(Logger logger) {
    this.logger = logger;
  }

  public static VLogger getVLogger(Class type) {
    return new VLogger(Logger.getLogger(type));
  }

  public static void configure(Properties properties) {
    PropertyConfigurator.configure(properties);
  }

  public void debug(Object message) {
    logger.debug(message);
  }

  public void info(Object message) {
    logger.info(message);
  }

  public void warn(Object message) {
    logger.warn(message);
  }

  public void warn(Object message, Throwable t) {
    logger.warn(message, t);
  }

  public void error(Object message) {
    logger.error(message);
  }

  public void error(Object message, Throwable t) {
    logger.error(message, t);
  }
}
