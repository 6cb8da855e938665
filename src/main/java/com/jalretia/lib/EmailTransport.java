/*
 * Sends an EmailMessage over SMTP to the local server, with settings rebuilt on each call from
 * that server's hostname and zimbraSmtpPort and from the sender account. It sends a copy carrying
 * the priority and Sender headers, so the caller's EmailMessage stays unchanged and can be sent
 * again with another priority.
 */
package com.jalretia.lib;

import com.google.inject.Inject;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Sends mails through SMTP on the local server (on its zimbraSmtpPort, 25 where unset), on behalf
 * of an account, which becomes the envelope sender.
 */
public class EmailTransport
{
  private static final String sSmtpPortAttr = "zimbraSmtpPort";
  private static final int    sSmtpPort     = 25;

  private final Provisioning mProvisioning;

  @Inject
  public EmailTransport(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  public void sendMessage(Account sender, EmailMessage message) throws MessagingException
  {
    sendMessage(sender, message, EmailMessage.Priority.NORMAL);
  }

  public void sendMessage(Account sender, EmailMessage message, EmailMessage.Priority priority) throws MessagingException
  {
    Properties properties = new Properties();
    Server server = mProvisioning.getLocalServer();
    properties.setProperty("mail.smtp.host", server.getServerHostname());
    properties.setProperty("mail.smtp.port", String.valueOf(server.getIntAttr(sSmtpPortAttr, sSmtpPort)));
    // mail.smtp.from sets the envelope sender used in MAIL FROM, separate from the From header the
    // factory set.
    properties.setProperty("mail.smtp.from", sender.getName());
    Session session = Session.getInstance(properties);

    MimeMessage mimeMessage = new MimeMessage(message.getMimeMessage());
    mimeMessage.setHeader("X-Priority", priority.getHeaderValue());
    mimeMessage.setSender(new InternetAddress(sender.getName()));
    // saveChanges updates headers such as Message-ID before the copy is sent.
    mimeMessage.saveChanges();
    try (Transport transport = session.getTransport("smtp"))
    {
      // It connects with no user name or password; the try closes the connection even when sending
      // throws.
      transport.connect();
      transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
    }
  }
}
