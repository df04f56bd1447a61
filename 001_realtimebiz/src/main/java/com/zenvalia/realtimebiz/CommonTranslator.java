/*
 * Translates words through per-language property dictionaries, each loaded on first use from
 * "translations_<lang>.properties" via the ConfigurationManager and then cached for the life of
 * the instance; a word with no entry comes back unchanged.
 */
package com.zenvalia.realtimebiz;

import com.zenvalia.logging.VLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

public class CommonTranslator {
  private static VLogger logger = VLogger.getVLogger(CommonTranslator.class);
  private static final String DEFAULT_LANGUAGE = "en";

  private ConfigurationManager configurationManager;
  private Hashtable dictionaries = new Hashtable();

  public CommonTranslator(ConfigurationManager configurationManager) {
    this.configurationManager = configurationManager;
  }

  public String translate(String word) {
    return translate(DEFAULT_LANGUAGE, word);
  }

  public String translate(String lang, String word) {
    // A null language falls back to "en", so translate(null, "ok") looks "ok" up in
    // translations_en.properties.
    String translation = getDictionary(lang == null ? DEFAULT_LANGUAGE : lang).getProperty(word);
    return translation == null ? word : translation;
  }

  /**
   * Synchronized so that concurrent first lookups of one language load its file only once.
   */
  private synchronized Properties getDictionary(String lang) {
    Properties dictionary = (Properties) dictionaries.get(lang);
    if (dictionary == null) {
      dictionary = new Properties();
      String fileName = "translations_" + lang + ".properties";
      InputStream in = configurationManager.getConfigurationStream(fileName);
      if (in != null) {
        try {
          dictionary.load(in);
          in.close();
        }
        catch (IOException e) {
          logger.error("Reading dictionary: " + fileName, e);
        }
      }
      // A dictionary is cached even when no stream was found or reading failed, so the file is
      // never retried and words pass through untranslated.
      dictionaries.put(lang, dictionary);
    }
    return dictionary;
  }
}
