/*
 * Checks the support report end to end: a client peer registers a SupportAgent with SupportServer
 * through SupportServerProxy, and the server mails its report as a zip to a GreenMail SMTP server
 * on a loopback address and a free port. startSmtp and stopSmtp bracket the class, and settings
 * points the mail settings at that port before each test. connect registers the agent, and
 * mailedReport sends the mail, waits for the single message and unzips the HTML. Each test closes
 * its peer when done.
 */
package com.zenvalia.realtimebiz.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zenvalia.kiron.Base64Coder;
import com.zenvalia.kiron.Peer;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.realtimebiz.ConfigurationManager;
import com.zenvalia.realtimebiz.TestSettings;
import com.zenvalia.realtimebiz.commons.ApplicationProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: client agents registered through Kiron, the server's HTML report mailed zipped to a loopback SMTP server. */
class SupportServerTest {

  /**
   * dynamicPort leaves the port choice to the system; settings reads it back through
   * getSmtp().getPort().
   */
  static GreenMail smtp = new GreenMail(ServerSetup.SMTP.createCopy("127.0.0.1").dynamicPort());

  @TempDir
  File dir;

  @BeforeAll
  static void startSmtp() {
    smtp.start();
    // The account the server logs in with; settings supplies the matching user name and password.
    smtp.setUser("rtb@localhost", "rtb", "s3cret");
  }

  @AfterAll
  static void stopSmtp() {
    smtp.stop();
  }

  @BeforeEach
  void settings() {
    TestSettings.load();
    // [main] as shipped (SMTPHost=localhost), with the test server's port and an obfuscated password
    Properties main = new Properties();
    main.setProperty("SMTPPort", String.valueOf(smtp.getSmtp().getPort()));
    main.setProperty("emailSenderUsername", "rtb");
    // The password is passed encoded with Base64Coder, together with plainTextPassword=false.
    main.setProperty("emailSenderPassword", Base64Coder.encodeString("s3cret"));
    main.setProperty("plainTextPassword", "false");
    ApplicationProperties.load(main, "");
  }

  /** The client side, as RtbClient connects: its agent registered with the server through Kiron. */
  private SupportServer connect(String peerName, Properties support) {
    // The peer name becomes the agent's owner host, as the first test checks.
    Peer.initializePeerName(peerName, null);
    RMIClient rmiClient = new RMIClient(peerName, "0");
    SupportServerProxy.getInstance(rmiClient).registerAgent(new SupportAgent(support));
    SupportServerProxy.getInstance(rmiClient); // FIFO worker: the one-way registerAgent has run
    return SupportServer.getInstance();
  }

  /** The server side: sends the report to the configured address; returns the zipped HTML (one byte a char). */
  private String mailedReport(SupportServer server) throws Exception {
    // Purging first keeps the one-message count below true when the tests share the server.
    smtp.purgeEmailFromAllMailboxes();
    server.sendMail(server.getSendTo());
    assertTrue(smtp.waitForIncomingEmail(5000, 1));
    MimeMessage[] mails = smtp.getReceivedMessages();
    assertEquals(1, mails.length);
    assertEquals("support@localhost", mails[0].getAllRecipients()[0].toString());
    assertEquals("RTB Support", mails[0].getSubject());
    // The attachment is read as body part 1, the second part of the multipart message.
    BodyPart attachment = ((MimeMultipart) mails[0].getContent()).getBodyPart(1);
    assertEquals("support_data.zip", attachment.getFileName());
    ZipInputStream zip = new ZipInputStream(attachment.getInputStream());
    assertEquals("support_data.html", zip.getNextEntry().getName());
    // ISO-8859-1 maps each byte to one char, so the string's length equals the byte count; the cut
    // test relies on this for its 1024.
    String html = new String(zip.readAllBytes(), "ISO-8859-1");
    // The zip must hold exactly one entry.
    assertNull(zip.getNextEntry());
    return html;
  }

  @Test
  void clientAgentReportIsMailedZippedAndDroppedWhenItsPeerCloses() throws Exception {
    File log = new File(dir, "rtb.log");
    // The log holds each HTML-special character, so the report must escape all five.
    Files.write(log.toPath(), "<b>a & \"b\" 'c'</b>".getBytes("UTF-8"));
    Properties support = ConfigurationManager.get().getProperties("support");
    // The second listed file does not exist and must not appear in the report.
    support.setProperty("files", log + "," + dir + "/missing.log");
    SupportServer server = connect("support-client", support);
    assertEquals(1, server.getAgents().size());
    assertEquals("support-client", ((SupportAgentProxy) server.getAgents().iterator().next()).getOwnerHost());

    String html = mailedReport(server);
    assertTrue(html.startsWith("<html><head>") && html.endsWith("</body></html>"));
    assertTrue(html.contains("<td>java.version</td>"));
    assertTrue(html.contains("<div class='support_log_filename'>" + log + "</div>"));
    assertTrue(html.contains("<pre>&lt;b&gt;a &amp; &quot;b&quot; &#39;c&#39;&lt;/b&gt;</pre>"));
    assertFalse(html.contains("missing.log"));

    // Closing the peer removes its agent from the server.
    Peer.close();
    assertTrue(server.getAgents().isEmpty());
  }

  @Test
  void reportIsCutAtMaxContentKbSize() throws Exception {
    SupportServer server = connect("support-cut", ConfigurationManager.get().getProperties("support"));
    // One KB caps the report at 1024 bytes; the field is changed directly on the server and
    // restored from the support settings in finally.
    server.properties.setProperty("MaxContentKbSize", "1");
    try {
      String html = mailedReport(server);
      assertEquals(1024, html.length());
      assertTrue(html.startsWith("<html><head>"));
    } finally {
      server.properties.setProperty("MaxContentKbSize", ConfigurationManager.get().getProperties("support").getProperty("MaxContentKbSize"));
      Peer.close();
    }
  }
}
