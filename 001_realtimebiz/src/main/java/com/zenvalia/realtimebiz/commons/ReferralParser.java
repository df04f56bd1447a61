package com.zenvalia.realtimebiz.commons;

import com.zenvalia.logging.VLogger;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Parses referral strings and fetches the keyword portion according to the
 * registered host-keyword mappings
 */
public class ReferralParser {
  /**
   * Indexes into the array returned by parseReferral.
   */
  public static final int HOSTNAME_IDX = 0;

  public static final int KEYWORD_IDX = 1;

  private static VLogger logger = VLogger.getVLogger(ReferralParser.class);

  protected Hashtable mapping = null;

  protected Pattern[] hostPatterns = null;

  public ReferralParser() {
    loadMappings();
  }

  /**
   * Parses a given referral string
   * 
   * @param referral
   *          the referral string
   * @returns a 2-element string array with the hostname and keywords. Keywords
   *          can be null for unsupported/non standard hosts
   */
  public String[] parseReferral(String referral) {
    String hostname = null;
    String keyword = null;

    if (referral == null) {
      return new String[] { hostname, keyword };
    }
    hostname = getHostname(referral);

    // Visits indexes 0 to length-1. Null slots are mappings that failed to compile in
    // loadMappings.
    for (int i = -1; ++i < hostPatterns.length;) {
      Pattern currPattern = hostPatterns[i];

      // matches() requires the whole hostname to fit the pattern. The first match wins, in
      // Hashtable iteration order rather than database order.
      if (currPattern == null
          || !currPattern.matcher(hostname).matches()) {
        continue;
      }

      // find() searches the full referral. The keyword regex must have a capturing group, because
      // group(1) is read below.
      Matcher keywordMatcher = ((Pattern) mapping.get(currPattern))
          .matcher(referral);
      if (keywordMatcher.find()) {
        try {
          // Also turns '+' into a space. If the charset is refused, the raw encoded text is kept.
          keyword = URLDecoder.decode(keywordMatcher.group(1), "UTF8");
        } catch (UnsupportedEncodingException uee) {
          logger.warn("Unsupported encoded getting keywords", uee);
          keyword = keywordMatcher.group(1);
        }
      }

      // Stops at the first matching host even when no keyword was found, so keyword stays null.
      break;
    }

    return new String[] { hostname, keyword };
  }

  public boolean hasHostMapping(String hostname) {
    for (int i = -1; ++i < hostPatterns.length;) {
      Pattern currPattern = hostPatterns[i];

      if (currPattern == null
          || !currPattern.matcher(hostname).matches()) {
        continue;
      } else {
        return true;
      }
    }

    return false;
  }

  /**
   * Gets the hostname portion of a referral
   * 
   * @param referral
   *          a referral string
   * @return the hostname
   */
  public static String getHostname(String referral) {
    String hostname;
    String[] strSplit = referral.split("/");

    hostname = (strSplit.length > 2) ? strSplit[2] : strSplit[0];

    return hostname;
  }

  /**
   * Loads the parser mappings from the database
   */
  protected void loadMappings() {
    Hashtable rawMappings;
    Set keySet;
    Iterator iter;

    logger.info("-- Loading keyword regexes --");

    rawMappings = CommonEntityManagerFactory.getCommonEntityManager()
        .getReferralKeywordMapping();
    mapping = new Hashtable();
    keySet = rawMappings.keySet();
    iter = keySet.iterator();

    // Sized for every database entry. Skipped entries leave null slots, which both lookup loops
    // step over.
    hostPatterns = new Pattern[keySet.size()];

    // i counts every entry tried, so i + 1 is the total in the final log line.
    int i = -1, successes = 0;
    for (; iter.hasNext();) {
      i++;

      String host = (String) iter.next();

      String regex = (String) rawMappings.get(host);
      Pattern hostPattern = generateHostPattern(host);
      Pattern keywordPattern = null;

      if (hostPattern == null) {
        logger.error("Invalid host format for " + host + ", skipping");
        continue;
      }

      try {
        keywordPattern = Pattern.compile(regex);
      } catch (PatternSyntaxException pse) {
        logger.error("Invalid regex " + regex + " for host " + host
            + ", skipping", pse);
        continue;
      }

      mapping.put(hostPattern, keywordPattern);
      hostPatterns[i] = hostPattern;
      successes++;
    }

    logger.info("-- Loaded " + successes + "/" + (i + 1) + " host mappings --");
  }

  /**
   * Generates a pattern for a given string host entry
   * 
   * @param hostkey
   *          a host key
   * @return the compiled host pattern, or null if the host key is invalid
   */
  protected Pattern generateHostPattern(String hostkey) {
    try {
      // The host key is itself a regular expression, matched against whole hostnames.
      return Pattern.compile(hostkey);
    } catch (PatternSyntaxException pse) {
      logger.error("Failed to generate host pattern for " + hostkey, pse);
      return null;
    }
  }

}
