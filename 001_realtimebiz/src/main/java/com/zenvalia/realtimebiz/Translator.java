package com.zenvalia.realtimebiz;

import java.util.Hashtable;

public class Translator {

  private static CommonTranslator managemenConsoleTranslator = new CommonTranslator(ConfigurationManager.get());

  protected static Hashtable dictionaries = new Hashtable();

  public static String translate(String word) {
    return managemenConsoleTranslator.translate(word);
  }

  public static String translate(String lang, String word) {
    return managemenConsoleTranslator.translate(lang, word);
  }
}
