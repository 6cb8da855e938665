/*
 * Builds MimeMessage objects and wraps them as EmailMessage without sending them. newMessage sets
 * the common headers, encoding the subject as UTF-8; the short create then gives the message a
 * plain UTF-8 text body, while the long one builds a text and HTML multipart/alternative, nested
 * as the first part of a multipart/related when inline parts are given.
 */
package com.jalretia.lib;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Builds mails: plain text, or text and HTML as alternatives, with optional inline parts that the
 * HTML refers to as cid:name.
 */
public class EmailMessageFactory
{
  public EmailMessage create(String from, String[] to, String text, String subject) throws MessagingException
  {
    MimeMessage message = newMessage(new InternetAddress(from), to, new String[0], new String[0], subject);
    message.setText(text, "UTF-8");
    return new EmailMessage(message);
  }

  public EmailMessage create(String from, String fromName, String[] to, String text, String html, String subject)
    throws MessagingException
  {
    // No cc, bcc or inline parts, so the message is just the text and HTML alternative.
    return create(from, fromName, to, new String[0], new String[0], text, html, subject, null);
  }

  /**
   * Each inline entry becomes a part with Content-ID &lt;name&gt;; a DataHandler value gives its
   * content, any other value its text.
   */
  public EmailMessage create(
    String from,
    String fromName,
    String[] to,
    String[] cc,
    String[] bcc,
    String text,
    String html,
    String subject,
    Map<String, ?> inlineParts
  ) throws MessagingException
  {
    InternetAddress sender;
    try
    {
      sender = new InternetAddress(from, fromName, "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      // A personal name that cannot be encoded is rethrown as MessagingException, so callers
      // handle one exception type.
      throw new MessagingException(e.getMessage(), e);
    }
    MimeMessage message = newMessage(sender, to, cc, bcc, subject);

    MimeMultipart alternative = new MimeMultipart("alternative");
    MimeBodyPart textPart = new MimeBodyPart();
    textPart.setText(text, "UTF-8");
    // Text comes before HTML because mail readers show the last alternative they can display, so
    // HTML is preferred where supported.
    alternative.addBodyPart(textPart);
    MimeBodyPart htmlPart = new MimeBodyPart();
    htmlPart.setText(html, "UTF-8", "html");
    alternative.addBodyPart(htmlPart);

    if (inlineParts == null || inlineParts.isEmpty())
    {
      message.setContent(alternative);
    }
    else
    {
      // The alternative goes first, as the root of the related part, with the inline parts after
      // it.
      MimeMultipart related = new MimeMultipart("related");
      MimeBodyPart body = new MimeBodyPart();
      body.setContent(alternative);
      related.addBodyPart(body);
      for (Map.Entry<String, ?> entry : inlineParts.entrySet())
      {
        MimeBodyPart part = new MimeBodyPart();
        if (entry.getValue() instanceof DataHandler)
        {
          part.setDataHandler((DataHandler) entry.getValue());
        }
        else
        {
          // String.valueOf turns a null value into the text "null".
          part.setText(String.valueOf(entry.getValue()), "UTF-8");
        }
        // The Content-ID header needs the angle brackets: an entry named logo gets Content-ID
        // <logo> and the HTML refers to it as cid:logo.
        part.setContentID("<" + entry.getKey() + ">");
        part.setDisposition(MimeBodyPart.INLINE);
        related.addBodyPart(part);
      }
      message.setContent(related);
    }
    return new EmailMessage(message);
  }

  private static MimeMessage newMessage(InternetAddress from, String[] to, String[] cc, String[] bcc, String subject)
    throws MessagingException
  {
    // The session has no settings, as it only serves to build the message; EmailTransport sends a
    // copy under its own session.
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    message.setFrom(from);
    message.setRecipients(Message.RecipientType.TO, addresses(to));
    message.setRecipients(Message.RecipientType.CC, addresses(cc));
    message.setRecipients(Message.RecipientType.BCC, addresses(bcc));
    message.setSubject(subject, "UTF-8");
    // The sent date is the time of building, not of sending.
    message.setSentDate(new Date());
    return message;
  }

  private static InternetAddress[] addresses(String[] values) throws MessagingException
  {
    // An address that does not parse throws AddressException, a MessagingException, and a null
    // array throws NullPointerException.
    InternetAddress[] addresses = new InternetAddress[values.length];
    for (int i = 0; i < values.length; i++)
    {
      addresses[i] = new InternetAddress(values[i]);
    }
    return addresses;
  }
}
