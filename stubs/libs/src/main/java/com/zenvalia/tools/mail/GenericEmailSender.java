// Stand-in for the maker's mail tools: sends a text mail with attachments through javax.mail.
package com.zenvalia.tools.mail;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class GenericEmailSender {
  private String host;
  private String user;
  private String password;
  private String from;
  private int smtpPort = 25;

  public GenericEmailSender(String host, String user, String password, String from) {
    this.host = host;
    this.user = user;
    this.password = password;
    this.from = from;
  }

  public void setSmtpPort(int smtpPort) {
    this.smtpPort = smtpPort;
  }

  public void send(String to, String cc, String bcc, String subject, String text, DataSource[] attachments) throws MessagingException {
    Properties props = new Properties();
    props.setProperty("mail.smtp.host", host);
    props.setProperty("mail.smtp.port", String.valueOf(smtpPort));
    boolean auth = user != null && user.length() > 0;
    props.setProperty("mail.smtp.auth", String.valueOf(auth));
    MimeMessage message = new MimeMessage(Session.getInstance(props));
    message.setFrom(new InternetAddress(from));
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
    if (cc != null) {
      message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
    }
    if (bcc != null) {
      message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
    }
    message.setSubject(subject);
    MimeMultipart multipart = new MimeMultipart();
    MimeBodyPart body = new MimeBodyPart();
    body.setText(text);
    multipart.addBodyPart(body);
    for (int i = 0; attachments != null && i < attachments.length; i++) {
      MimeBodyPart part = new MimeBodyPart();
      part.setDataHandler(new DataHandler(attachments[i]));
      part.setFileName(attachments[i].getName());
      multipart.addBodyPart(part);
    }
    message.setContent(multipart);
    if (auth) {
      Transport.send(message, user, password);
    }
    else {
      Transport.send(message);
    }
  }
}
