/*
 * Tests referral parsing against the tbkeyword_map rows. parseReferral returns a host and
 * URL-decoded keyword pair. The keyword is null when the host has no mapping, and both are null
 * for a null referrer.
 */
package com.zenvalia.realtimebiz.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zenvalia.realtimebiz.TestDb;
import com.zenvalia.realtimebiz.TestSettings;

/** Mappings of tbkeyword_map: the sample data maps Google's hosts. */
public class ReferralParserTest {

  @BeforeAll
  public static void load() {
    TestSettings.load();
  }

  @Test
  public void aMappedSearchEngineGivesItsHostAndTheDecodedKeyword() {
    ReferralParser parser = new ReferralParser();
    // Both the plus and %20 decode to spaces, so "real+time%20biz" becomes "real time biz".
    assertArrayEquals(new String[] {"www.google.com", "real time biz"},
        parser.parseReferral("http://www.google.com/search?hl=en&q=real+time%20biz&start=0"));
    assertTrue(parser.hasHostMapping("www.google.es"));
  }

  @Test
  public void anUnmappedHostGivesNoKeyword() {
    ReferralParser parser = new ReferralParser();
    assertArrayEquals(new String[] {"example.org", null}, parser.parseReferral("http://example.org/page?q=shoes"));
    assertArrayEquals(new String[] {null, null}, parser.parseReferral(null));
    assertFalse(parser.hasHostMapping("example.org"));
  }

  @Test
  public void aMappingWithAnInvalidRegexIsSkipped() throws Exception {
    // The Java literal puts doubled backslashes into SQL, which become single ones in the stored
    // host pattern. The keyword pattern opens a group it never closes, so it cannot compile. The
    // parser must skip that row yet still parse Google referrals.
    TestDb.execute("INSERT INTO tbkeyword_map VALUES ('search\\\\.dbtest\\\\.org', '[?&]q=([^&]*')");
    try {
      ReferralParser parser = new ReferralParser();
      assertFalse(parser.hasHostMapping("search.dbtest.org"));
      assertArrayEquals(new String[] {"www.google.com", "shoes"}, parser.parseReferral("http://www.google.com/?q=shoes"));
    }
    finally {
      // LIKE with wildcards matches the stored host whatever its backslashes.
      TestDb.execute("DELETE FROM tbkeyword_map WHERE hostname LIKE 'search%dbtest%'");
    }
  }
}
