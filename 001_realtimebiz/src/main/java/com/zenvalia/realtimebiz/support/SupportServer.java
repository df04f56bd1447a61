/*
 * Collects support reports from registered agents and mails them. Remote agents are held by owner
 * host and dropped when the KRouter connection for that host closes, while local agents stay in a
 * list. sendMail gathers every agent's SupportData and renders it as one HTML page. It then zips
 * the page and mails it as an attachment, using SMTP settings from ApplicationProperties and keys
 * from the support section.
 */
package com.zenvalia.realtimebiz.support;

import com.zenvalia.kiron.Base64Coder;
import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.kiron.krouter.KRouterConnectionStateListener;
import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.rmi.RemoteObject;
import com.zenvalia.realtimebiz.ConfigurationManager;
import com.zenvalia.realtimebiz.commons.ApplicationProperties;
import com.zenvalia.tools.mail.BufferDataSource;
import com.zenvalia.tools.mail.GenericEmailSender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;

public class SupportServer implements RemoteObject, KRouterConnectionStateListener {

  /**
   * Owner host to SupportAgentProxy; a second agent registered with the same host replaces the
   * first.
   */
  private Hashtable remoteAgents = new Hashtable();
  private ArrayList localAgents = new ArrayList();

  /**
   * Replaced in the constructor by the support section, which supplies SendTo, Subject and
   * MaxContentKbSize.
   */
  Properties properties = new Properties();

  private SupportServer() {
    properties = ConfigurationManager.get().getProperties("support");
  }

  private static SupportServer instance;

  /**
   * Created on the first call and returned unchanged afterwards.
   */
  public static SupportServer getInstance() {
    if (instance == null) {
      instance = new SupportServer();
    }
    return instance;
  }

  public void registerAgent(SupportAgentProxy agent) {
    remoteAgents.put(agent.getOwnerHost(), agent);
    
    // Registering this server as listener for the agent's host lets connectionClosed drop the
    // agent when that link closes.
    KRouter.getInstance().addKrouterConnectionStateListener(agent.getOwnerHost(), this);
  }

  public void registerLocalAgent(SupportAgent localAgent) {
    localAgents.add(localAgent);
  }

  public Collection getAgents() {
    // Returns the Hashtable's live values view, so later registrations and removals show in it.
    return remoteAgents.values();
  }

  /**
   * Remote agents come first, in Hashtable iteration order, then local agents in registration
   * order.
   */
  public Collection getAgentsSupportData() {
    ArrayList result = new ArrayList();
    Iterator it = remoteAgents.values().iterator();
    while (it.hasNext()) {
      SupportAgentProxy agentProxy = (SupportAgentProxy) it.next();

      result.add(agentProxy.getSupportData());
    }

    it = localAgents.iterator();
    while(it.hasNext()) {
      SupportAgent localAgent = (SupportAgent) it.next();

      result.add(localAgent.getSupportData());
    }

    return result;
  }

  /**
   * Builds the page by string concatenation. It begins with a fixed stylesheet, then for each
   * SupportData adds a block with the hostname, a table of every JVM property, and one div per log
   * entry holding its file name and its text inside a pre element. Every value goes through
   * escapeHtml first.
   */
  public String formatToHtml(Collection agentsSupportData) {
    String htmlResult = "<html><head>";

    String style = "<STYLE TYPE=\"text/css\">\n<!--\n" +
            ".support_data{\n" +
            "\tborder-style:solid;\n" +
            "\tborder-width:thin;\n" +
            "\tborder-color:dimgray;\n" +
            "}\n" +
            "\n" +
            ".support_hostname {\n" +
            "\tbackground-color:#ccccff;\n" +
            "}\n" +
            "\n" +
            ".support_jvm_properties{\n" +
            "\tbackground-color:#eeeeff;\n" +
            "\tborder-style:solid;\n" +
            "\tborder-color:black;\n" +
            "\tborder-width:thin;\n" +
            "\n" +
            "\tfont-size:smaller;\n" +
            "}\n" +
            "\n" +
            ".support_log{\n" +
            "\tbackground-color:#ccccff;\n" +
            "\tborder-style:solid;\n" +
            "\tborder-color:darkgray;\n" +
            "\tborder-width:thin;\n" +
            "}\n" +
            "\n" +
            ".support_log_filename{\n" +
            "\n" +
            "}\n" +
            "\n" +
            ".support_log_data{\n" +
            "\n" +
            "}\n" +
            "\n" +
            "-->\n" +
            "</STYLE> ";
    htmlResult += style + "</head><body>";
    Iterator it = agentsSupportData.iterator();
    while (it.hasNext()) {
      htmlResult += "<hr/><div class='support_data'>";
      SupportData supportData = (SupportData) it.next();

      htmlResult += "<div class='support_hostname'>Hostname: " + escapeHtml(supportData.getHostname()) + "</div>";
      htmlResult += "<div><table class='support_jvm_properties'>";
      Properties jvmProperties = supportData.getJvmProperties();
      Iterator jvmPropertiesIt = jvmProperties.entrySet().iterator();
      while(jvmPropertiesIt.hasNext()) {
        Map.Entry entry = (Map.Entry) jvmPropertiesIt.next();
        htmlResult += "<tr><td>" + escapeHtml(entry.getKey()) + "</td><td>" + escapeHtml(entry.getValue()) + "</td></tr>";
      }
      htmlResult += "</table></div>";
      
      ArrayList logData = supportData.getLogData();
      for (int j = 0; j < logData.size(); j++) {
        Object supportLogData = logData.get(j);

        String fileName = "";
        String data = "";
        // entries that are not SupportLogData are read as maps with "filename" and "data" keys
        if (supportLogData instanceof SupportLogData) {
          fileName = ((SupportLogData) supportLogData).getFilename();
          data = ((SupportLogData) supportLogData).getData();
        } else {
          fileName = (String) ((Map) supportLogData).get("filename");
          data = (String) ((Map) supportLogData).get("data");
        }

        htmlResult += "<div class='support_log'>";
        htmlResult += "<div class='support_log_filename'>" + escapeHtml(fileName) + "</div>";
        htmlResult += "<div class='support_log_data'><pre>" + escapeHtml(data) + "</pre></div>";
        htmlResult += "</div>";
      }
      htmlResult += "</div>";
    }

    htmlResult += "</body></html>";
    return htmlResult;
  }

  /**
   * Replaces the five HTML-special characters with entities and copies all others; "a<b & 'c'"
   * becomes "a&lt;b &amp; &#39;c&#39;". A null value becomes the text "null".
   */
  private static String escapeHtml(Object value) {
    String text = String.valueOf(value);
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Null when the support section has no SendTo key.
   */
  public String getSendTo() {
    return properties.getProperty("SendTo");
  }

  public void sendMail(String sendTo) {
    String smtpHost = ApplicationProperties.getSMTPHost();
    String emailUser = ApplicationProperties.getEmailSenderUsername();
    String emailPassword = ApplicationProperties.getEmailSenderPassword();
    // The password is used as stored unless plainTextPassword is something other than true in any
    // letter case; then it is Base64-decoded.
    if (!"true".equals(ApplicationProperties.getProperty("plainTextPassword", "true").toLowerCase())) {
      emailPassword = Base64Coder.decodeString(emailPassword);
    }
    String fromEmail = ApplicationProperties.getProperty("emailFrom");
    int smtpPort = ApplicationProperties.getSMTPPort();
    String subject = properties.getProperty("Subject", "RTB Support");
    // A non-numeric value makes Integer.parseInt throw before anything is sent.
    int maxKbSize = Integer.parseInt(properties.getProperty("MaxContentKbSize", "2048"));

    if(fromEmail == null) {
      fromEmail = emailUser;
    }
    GenericEmailSender sender = new GenericEmailSender(smtpHost, emailUser, emailPassword, fromEmail);
    // A port of zero or less is never passed to the sender.
    if(smtpPort > 0) {
      sender.setSmtpPort(smtpPort);
    }
    String html = formatToHtml(getAgentsSupportData());

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    ZipOutputStream zipStream = new ZipOutputStream(byteStream);
    try {
      zipStream.putNextEntry(new ZipEntry("support_data.html"));
      // getBytes uses the platform default charset. With the default of 2048 the cap is 2048 *
      // 1024 = 2,097,152 bytes.
      byte[] bytes = html.getBytes();
      // the report is truncated to MaxContentKbSize before compression
      zipStream.write(bytes, 0, Math.min(bytes.length, maxKbSize *1024));
      // Closing finishes the entry and the archive, so byteStream holds a complete zip before it
      // is attached.
      zipStream.close();
    } catch (IOException e) {
      // On an I/O error the trace is printed and the mail is still sent with whatever bytes the
      // stream holds.
      e.printStackTrace();
    }

    BufferDataSource bfd = new BufferDataSource("support_data.zip", byteStream.toByteArray(), "application/zip");
    try {
      // No cc or bcc; a MessagingException is printed, not passed to the caller.
      sender.send(sendTo, null, null, subject, "Support Data in attachment", new DataSource[]{bfd});
    } catch (MessagingException e) {
      e.printStackTrace();
    }
  }

  public void connectionClosed(KRouterConnection connection) {
    // Removes the entry keyed by the connection's KIP; if no key matches, the table is unchanged.
    remoteAgents.remove(connection.getConnectionInformation().getKIP());
  }
}
