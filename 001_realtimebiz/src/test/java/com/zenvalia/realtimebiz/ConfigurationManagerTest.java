/*
 * Checks where configuration groups are read from: sections of one global file in the shipped
 * settings, or one file per group when the global file is absent. It also checks Translator and
 * Locales with and without a language dictionary. The second test installs its own resource
 * provider and restores the shipped one in its finally block, so the other tests can rely on
 * TestSettings.
 */
package com.zenvalia.realtimebiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenvalia.realtimebiz.commons.ApplicationProperties;
import com.zenvalia.realtimebiz.commons.CommonResources;

public class ConfigurationManagerTest {

  @Test
  public void groupsAreSectionsOfTheGlobalFileAndMainReachesApplicationProperties() {
    TestSettings.load();
    assertEquals("MySQL", ConfigurationManager.get().getProperties(CommonResources.MAIN).getProperty("DB.type"));
    assertEquals("KIP", ConfigurationManager.get().getProperties(CommonResources.KIRON_KPEER).getProperty("cookieName"));
    assertEquals("jdbc:mariadb://localhost:3306/rtbiz", ApplicationProperties.getDBURL());
    assertEquals(2525, ApplicationProperties.getSMTPPort());
    // An unknown group gives null, while in the next test a known group with no file gives an
    // empty set.
    assertNull(ConfigurationManager.get().getProperties("nosuchgroup"));
  }

  @Test
  public void withoutTheGlobalFileEachGroupComesFromItsOwnFile(@TempDir File dir) throws Exception {
    FileWriter writer = new FileWriter(new File(dir, CommonResources.MAIN_PROPERTY_FILE));
    writer.write("DB.type=MySQL\nDB.url=jdbc:mariadb://localhost:3306/elsewhere\n");
    writer.close();
    // getPropertyPath below returns the name of this system property, not a folder, so the
    // temporary folder reaches the manager through the property.
    System.setProperty("RTB-TEST-CONF", dir.getPath());
    ConfigurationManager manager = new ConfigurationManager();
    try {
      manager.setResourceProvider(new CommonResources() {
        {
          // This instance initializer names a global file that does not exist, so each group falls
          // back to its own file in the temporary folder.
          globalPropertyFile = "absent-global.properties";
        }

        public String getPropertyPath() {
          return "RTB-TEST-CONF";
        }
      });
      assertEquals("jdbc:mariadb://localhost:3306/elsewhere", manager.getProperties(CommonResources.MAIN).getProperty("DB.url"));
      assertEquals("jdbc:mariadb://localhost:3306/elsewhere", ApplicationProperties.getDBURL());
      assertTrue(manager.getProperties(CommonResources.AUTHENTICATION).isEmpty());
      assertTrue(manager.getProperties(CommonResources.SUPPORT).isEmpty());
    }
    finally {
      System.clearProperty("RTB-TEST-CONF");
      TestSettings.load();
    }
  }

  @Test
  public void withoutADictionaryWordsComeBackUnchangedAndWeeksStartOnSunday() {
    assertEquals("$%StartingWeekDay", Translator.translate("$%StartingWeekDay"));
    assertEquals("$%StartingWeekDay", Translator.translate(null, "$%StartingWeekDay"));
    assertEquals(Calendar.SUNDAY, Locales.getFirstDayOfWeek());
  }

  @Test
  public void theDictionaryOfALanguageTranslatesTheWordsItHas() {
    assertEquals("1", Translator.translate("es", "$%StartingWeekDay"));
    assertEquals("An\u00f3nimo", Translator.translate("es", "Anonymous"));
    // A word missing from the Spanish dictionary comes back unchanged.
    assertEquals("application", Translator.translate("es", "application"));
  }
}
