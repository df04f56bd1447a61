/*
 * Tests the back-office tip preference end to end. The in-memory directory started once per class
 * supplies alice. The test clears alice's database rows, opens a browser peer under a KIP cookie
 * and signs that peer in. It then reads and writes the setting by calling the service's static
 * methods remotely as that same peer. The reset afterwards deletes the test settings and drops the
 * wrapper.
 */
package com.zenvalia.realtimebiz.bousers;

import static com.zenvalia.realtimebiz.bousers.Directory.b64;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenvalia.realtimebiz.commons.domain.persistence.sql.factory.ConnectorFactory;
import java.sql.Connection;
import java.sql.Statement;
import javax.servlet.http.Cookie;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BoUserManagerServiceTest {

  @BeforeAll
  static void directory() throws Exception {
    Directory.start();
  }

  @AfterAll
  static void settings() throws Exception {
    Directory.reset();
  }

  /**
   * Every call uses the invoker "kip-tips", the same KIP as the cookie and the sign-in, so the
   * service runs for the signed-in peer.
   */
  static Object call(String method, Object... args) {
    return Directory.call("kip-tips", BoUserManagerService.class, method, args);
  }

  @Test
  void tipSettingOfTheSignedInInvoker() throws Exception {
    // Prefs rows go first because they are found through alice's bo_user_id, so the first read
    // meets no stored preference and answers false.
    try (Connection c = ConnectorFactory.getConnection(); Statement s = c.createStatement()) {
      s.execute("DELETE FROM tbconsole_users_prefs WHERE user_id IN"
          + " (SELECT bo_user_id FROM tbbouser WHERE user_name = 'alice')");
      s.execute("DELETE FROM tbbouser WHERE user_name = 'alice'");
    }
    Directory.browser("kip-tips", null, new Cookie("KIP", "kip-tips"));
    // Username and password are sent in Base64 and match alice's directory entry, whose password
    // is alicepw.
    Directory.wrapper().signIn("kip-tips", b64("alice"), b64("alicepw"));

    assertEquals(false, call("getTipSetting"));
    call("setTipSetting", true);
    assertEquals(true, call("getTipSetting"));
    call("setTipSetting", false);
    assertEquals(false, call("getTipSetting"));
  }
}
