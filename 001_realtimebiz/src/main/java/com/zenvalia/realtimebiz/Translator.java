/*
 * Static facade that hands lookups, with or without an explicit language, to one shared
 * CommonTranslator built on the ConfigurationManager singleton.
 */
package com.zenvalia.realtimebiz;

import java.util.Hashtable;

public class Translator {

  private static CommonTranslator managementConsoleTranslator = new CommonTranslator(ConfigurationManager.get());

  protected static Hashtable dictionaries = new Hashtable();

  public static String translate(String word) {
    return managementConsoleTranslator.translate(word);
  }

  public static String translate(String lang, String word) {
    return managementConsoleTranslator.translate(lang, word);
  }
}
