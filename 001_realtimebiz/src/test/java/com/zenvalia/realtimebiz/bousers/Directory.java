package com.zenvalia.realtimebiz.bousers;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.zenvalia.kiron.Base64Coder;
import com.zenvalia.kiron.krouter.BrowserKRouterConnection;
import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.realtimebiz.ConfigurationManager;
import com.zenvalia.realtimebiz.TestSettings;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The test directory (in-memory) and the settings that point the wrapper at it. */
class Directory {
  static InMemoryDirectoryServer server;
  static File settings;

  /**
   * Synchronized so that tests starting at once build only one server per JVM. The test settings
   * are reloaded on every call, but the directory is built only once.
   */
  static synchronized void start() throws Exception {
    TestSettings.load();
    if (server == null) {
      directory();
    }
    // ahead of the shipped settings
    ConfigurationManager.get().addConfigurationLocation(settings.getParent());
  }

  /**
   * Parents are added before their children, because an LDAP entry can only be added under an
   * existing one. Each person's password is the uid followed by "pw", e.g. alice signs in with
   * "alicepw".
   */
  private static void directory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=rtb,dc=local");
    config.addAdditionalBindCredentials("cn=admin,dc=rtb,dc=local", "secret");
    server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=rtb,dc=local", "objectClass: domain", "dc: rtb");
    server.add("dn: ou=people,dc=rtb,dc=local", "objectClass: organizationalUnit", "ou: people");
    server.add("dn: ou=groups,dc=rtb,dc=local", "objectClass: organizationalUnit", "ou: groups");
    for (String uid : new String[] {"alice", "bob", "carol"}) {
      server.add("dn: uid=" + uid + ",ou=people,dc=rtb,dc=local", "objectClass: inetOrgPerson", "uid: " + uid,
          "cn: " + uid, "sn: " + uid, "mail: " + uid + "@rtb.local", "userPassword: " + uid + "pw");
    }
    // Admin is a perspective, Accounting is not; bob is in no group
    server.add("dn: cn=Admin,ou=groups,dc=rtb,dc=local", "objectClass: groupOfNames", "cn: Admin",
        "member: uid=alice,ou=people,dc=rtb,dc=local");
    server.add("dn: cn=Accounting,ou=groups,dc=rtb,dc=local", "objectClass: groupOfNames", "cn: Accounting",
        "member: uid=alice,ou=people,dc=rtb,dc=local", "member: uid=carol,ou=people,dc=rtb,dc=local");
    // an application's name as a role lets its user search it among "All <type> applications"
    server.add("dn: cn=WebShop,ou=groups,dc=rtb,dc=local", "objectClass: groupOfNames", "cn: WebShop",
        "member: uid=carol,ou=people,dc=rtb,dc=local");
    // The listener's port is only known from here on; wrapper() writes it into the settings in
    // place of 10389.
    server.startListening();
    Path folder = Files.createTempDirectory("rtb-auth");
    folder.toFile().deleteOnExit();
    // The file is only named here and is written by wrapper(). Until then the registered folder
    // holds no settings file.
    settings = folder.resolve("rtbclient-global.properties").toFile();
  }

  /**
   * Writes the shipped settings pointed at the test directory, with the overrides (key=value,
   * in [authentication]), and renews the wrapper singleton.
   */
  static AuthenticationWrapper wrapper(String... overrides) throws Exception {
    File shipped = new File(System.getProperty("RTBCLIENT-PROPERTIES"), "rtbclient-global.properties");
    String text = Files.readString(shipped.toPath()).replace("localhost:10389", "localhost:" + server.getListenPort());
    // Overrides change only the first line that starts with "key=" at or after [authentication],
    // so the shipped file must contain that section. A key that is not found there leaves the text
    // unchanged.
    int section = text.indexOf("[authentication]");
    for (String override : overrides) {
      // The key is the text before the first '='. quoteReplacement lets a value hold '$' or '\'
      // literally.
      String key = override.substring(0, override.indexOf('='));
      text = text.substring(0, section)
          + text.substring(section).replaceFirst("(?m)^" + key + "=.*$", Matcher.quoteReplacement(override));
    }
    Files.writeString(settings.toPath(), text);
    settings.deleteOnExit();
    return renew();
  }

  /** Removes the test settings and the wrapper made with them. */
  static void reset() throws Exception {
    settings.delete();
    renew();
  }

  /**
   * The private static "instance" is cleared so the next getInstance() reads the current settings.
   * This returns null once reset() has deleted the file.
   */
  private static AuthenticationWrapper renew() throws Exception {
    Field instance = AuthenticationWrapper.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    return settings.exists() ? AuthenticationWrapper.getInstance() : null;
  }

  static String b64(String s) {
    return Base64Coder.encodeString(s);
  }

  /** Opens the connection of a browser peer whose requests carry the cookies. */
  static HttpServletRequest browser(String kip, HttpServletResponse response, Cookie... cookies) {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getCookies()).thenReturn(cookies);
    // The connection is built for its effect, and the instance is not kept.
    new BrowserKRouterConnection(kip, request, response);
    return request;
  }

  /** Calls the static method of type through the Kiron stand-in, as the peer invoker. */
  static Object call(String invoker, Class type, String method, Object... args) {
    FutureObject future = new FutureObject();
    new RMIClient(invoker, "rtb-server").remoteMethod(type.getName(), -1, method, args, future);
    return future.getResult();
  }
}
