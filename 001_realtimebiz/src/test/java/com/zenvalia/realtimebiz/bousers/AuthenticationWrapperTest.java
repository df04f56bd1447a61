/*
 * Exercises AuthenticationWrapper against the test directory. It covers sign-in with base64
 * credentials, reading the signed-in user through invoker calls, role checks by user name, debug
 * mode, Windows login, lease expiry and a role-filtered event search. Directory.wrapper builds a
 * wrapper from setting lines such as authDisable=1. Directory.call invokes a wrapper method by
 * name with the named peer as invoker.
 */
package com.zenvalia.realtimebiz.bousers;

import static com.zenvalia.realtimebiz.bousers.Directory.b64;
import static com.zenvalia.realtimebiz.bousers.Directory.browser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.zenvalia.kiron.Peer;
import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.realtimebiz.Translator;
import com.zenvalia.realtimebiz.commons.domain.EventType;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;
import com.zenvalia.realtimebiz.commons.domain.persistence.factory.CommonEntityManagerFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jcifs.smb.NtlmPasswordAuthentication;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenticationWrapperTest {
  @BeforeAll
  static void directory() throws Exception {
    Directory.start();
  }

  @AfterAll
  static void settings() throws Exception {
    Directory.reset();
  }

  static Object call(String invoker, String method, Object... args) {
    return Directory.call(invoker, AuthenticationWrapper.class, method, args);
  }

  @Test
  void browserSignsInReadsItsUserAndLogsOut() throws Exception {
    AuthenticationWrapper wrapper = Directory.wrapper();
    HttpServletResponse response = mock(HttpServletResponse.class);
    // The KIP cookie carries the peer name, and rtb_language carries the language that
    // getInvokerLanguage returns below.
    browser("kip-alice", response, new Cookie("KIP", "kip-alice"), new Cookie("rtb_language", "pt"));
    assertEquals("success", wrapper.signIn("kip-alice", b64("alice"), b64("alicepw")));

    assertEquals("alice", call("kip-alice", "getInvokerUsername"));
    assertEquals("alice@rtb.local", ((BoKipUser) call("kip-alice", "getInvokerUser")).getEmail());
    // The roles are compared as sets, so only which roles come back counts, not their order.
    assertEquals(Set.of("Admin", "Accounting"), new HashSet((Collection) call("kip-alice", "getInvokerRoleNames")));
    // Returns true when the user has any of the listed roles: Admin matches, while Survey alone
    // does not.
    assertEquals(true, call("kip-alice", "checkInvokerRoles", (Object) new String[] {"Survey", "Admin"}));
    assertEquals(false, call("kip-alice", "checkInvokerRoles", (Object) new String[] {"Survey"}));
    assertEquals("pt", call("kip-alice", "getInvokerLanguage"));

    call("kip-alice", "logout");
    assertNull(wrapper.getUser("kip-alice"));
    assertNull(KRouter.getInstance().getConnection("kip-alice"));
    verify(response).addCookie(argThat(c -> c.getName().equals("KIP") && c.getMaxAge() == 0));
  }

  @Test
  void signInRefusals() throws Exception {
    AuthenticationWrapper wrapper = Directory.wrapper();
    String invalid = Translator.translate("Access denied: invalid username or password");
    String insufficient = Translator.translate("Access denied: insufficient privileges");
    assertEquals(invalid, wrapper.signIn("kip-no", b64("alice"), b64("wrong")));
    // An empty password is refused: LDAPUserSource returns a failed result before binding, since
    // an empty one would bind anonymously.
    assertEquals(invalid, wrapper.signIn("kip-no", b64("alice"), b64("")));
    assertEquals(invalid, wrapper.signIn("kip-no", b64("nobody"), b64("nobodypw")));
    // LDAPUserSource passes the login as the {0} argument of the search filter, so JNDI escapes
    // the asterisk and no user matches.
    assertEquals(invalid, wrapper.signIn("kip-no", b64("a*"), b64("alicepw"))); // not a filter
    // Users found with the right password are still refused when their roles do not allow sign-in;
    // the later tests show that neither bob nor carol has Admin.
    assertEquals(insufficient, wrapper.signIn("kip-no", b64("bob"), b64("bobpw")));
    assertEquals(insufficient, wrapper.signIn("kip-no", b64("carol"), b64("carolpw")));
    assertNull(wrapper.getUser("kip-no"));
    assertEquals(Translator.translate("Access denied: unable to check your privileges"),
        Directory.wrapper("ldapurl=ldap://localhost:1").signIn("kip-no", b64("alice"), b64("alicepw")));
  }

  @Test
  void obfuscatedAdminPasswordIsDecoded() throws Exception {
    // With plainTextPassword=false, adminPassword is given in base64, and the admin search only
    // succeeds if the wrapper decodes it first.
    AuthenticationWrapper wrapper = Directory.wrapper("plainTextPassword=false", "adminPassword=" + b64("secret"));
    assertEquals("success", wrapper.signIn("kip-obf", b64("alice"), b64("alicepw")));
  }

  @Test
  void debugModeSignsAnyoneInWithDebugRolesDomainsAndGroups() throws Exception {
    AuthenticationWrapper wrapper = Directory.wrapper("authDisable=1");
    assertEquals("success", wrapper.signIn("kip-debug", b64("anyone"), b64("")));
    assertEquals(List.of("Debug Role1", "Debug Role2"), AuthenticationWrapper.getRoleNames("kip-debug"));
    assertEquals(List.of("DebugDomain"), wrapper.getDomains());
    assertEquals(List.of("Debug Group 1", "Debug Group 2"), wrapper.getGroups("anyone"));
    // In debug mode, role checks pass even with no signed-in invoker and for an unknown user name.
    assertTrue(AuthenticationWrapper.checkInvokerRoles(new String[] {"Admin"}));
    assertTrue(AuthenticationWrapper.checkUsernameRoles("nobody", new String[] {"Admin"}));
  }

  @Test
  void rolesByUsernameAndForInvokersNotSignedIn() throws Exception {
    AuthenticationWrapper wrapper = Directory.wrapper();
    assertEquals(Set.of("Admin", "Accounting"), new HashSet(AuthenticationWrapper.getUsernameRoleNames("alice")));
    assertTrue(AuthenticationWrapper.checkUsernameRoles("carol", new String[] {"Admin", "Accounting"}));
    assertFalse(AuthenticationWrapper.checkUsernameRoles("bob", new String[] {"Admin"}));
    // The roles array {"", "Accounting", "Admin"} gives the role each property needs, where an
    // empty string means none. The names end in an underscore that getEventTypeProperties drops.
    EventType purchase = new EventType(1, new ArrayList(), "Purchase", new String[0], new String[] {"product_", "price_", "cost_"},
        new String[] {"text", "number", "number"}, new int[3], new String[] {"", "Accounting", "Admin"}, new boolean[3], new boolean[3], 0);
    // carol gets product, which needs no role, and price, which needs Accounting, but not cost,
    // which needs Admin. alice has both roles and gets all three.
    assertEquals(List.of("product", "price"), List.of(purchase.getEventTypeProperties("carol")));
    assertEquals(List.of("product", "price", "cost"), List.of(purchase.getEventTypeProperties("alice")));
    assertTrue(AuthenticationWrapper.getUsernameRoleNames("nobody").isEmpty());
    assertEquals(List.of(), wrapper.getDomains());

    // This is a browser peer with no response and no cookies, with nothing signed in for it.
    browser("kip-anon", null);
    assertNull(call("kip-anon", "getInvokerUsername"));
    assertEquals(List.of(), call("kip-anon", "getInvokerRoleNames"));
    assertEquals(false, call("kip-anon", "checkUsernameRoles", null, new String[] {"Admin"}));
    // Without an rtb_language cookie, the language falls back to en.
    assertEquals("en", call("kip-anon", "getInvokerLanguage"));
  }

  @Test
  void windowsLoginSignsInWithoutPasswordWhileTheDirectoryAnswers() throws Exception {
    AuthenticationWrapper wrapper = Directory.wrapper();
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getUserPrincipal()).thenReturn(new NtlmPasswordAuthentication("RTB", "alice", null));
    // The Windows principal alone is not enough: the peer must first be registered as a browser.
    assertFalse(wrapper.isAuthenticated("kip-ntlm", request)); // not a browser peer
    browser("kip-ntlm", null);
    assertTrue(wrapper.isAuthenticated("kip-ntlm", request));
    wrapper.signOff("kip-ntlm");
    assertNull(wrapper.getUser("kip-ntlm"));
    // Windows login still looks the user up in the directory, so an unreachable directory refuses
    // it.
    assertFalse(Directory.wrapper("ldapurl=ldap://localhost:1").isAuthenticated("kip-ntlm", request));
  }

  @Test
  void userIsSignedOutWhenItsLeaseEnds() throws Exception {
    AuthenticationWrapper wrapper = Directory.wrapper("authDisable=1");
    wrapper.signIn("kip-lease", b64("dave"), b64(""));
    // Shortens the lease, after which the loop waits up to 5 s (50 × 100 ms) for the user to be
    // removed.
    wrapper.getUser("kip-lease").setDuration(1);
    for (int i = 0; i < 50 && wrapper.getUser("kip-lease") != null; i++) {
      Thread.sleep(100);
    }
    assertNull(wrapper.getUser("kip-lease"));
  }

  @Test
  void allTypeSearchCoversTheApplicationsThatTheSearcherHasRolesFor() throws Exception {
    Directory.wrapper();
    Peer.initializePeerName("kip-all-search", new Properties());
    SearchParams params = new SearchParams();
    params.setApplication("All Web applications");
    params.setEventTypes(new String[] {"Purchase"});
    params.setStartDate("2023-01-01 00:00:00");
    params.setEndDate("2023-12-31 23:59:59");
    // The criteria are the same for both searchers, yet carol finds one Purchase event and alice
    // none, so the result follows the searcher and not only the criteria.
    assertEquals(1, CommonEntityManagerFactory.getCommonEntityManager().eventSearch("carol", params).getNumberOfEvents());
    assertEquals(0, CommonEntityManagerFactory.getCommonEntityManager().eventSearch("alice", params).getNumberOfEvents());
  }
}
