/*
 * Turns the mail fields a device sent into a MimeMessage. needCreateMimeMessage reports whether
 * any field that alters the message is present. createMimeMessage starts from a copy of the stored
 * message, or from a new one sent from the account. It overwrites only the fields present, takes
 * the body from DescriptionExtractor and finishes with saveChanges.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.modules.mobile.v2.engine.actions.utils.DescriptionExtractor;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.openzal.zal.Mailbox;

/**
 * Rebuilds the message of a draft a device edits: the recipients, subject, importance and body it
 * sent replace those of the stored message, everything else is kept.
 */
public class EmailHelperAction
{
  private final DescriptionExtractor mDescriptionExtractor;

  @Inject
  public EmailHelperAction(DescriptionExtractor descriptionExtractor)
  {
    mDescriptionExtractor = descriptionExtractor;
  }

  /**
   * Whether the device changed more than flags and categories, so the message itself changes.
   */
  public boolean needCreateMimeMessage(MailCommandData mailCommandData)
  {
    // True when any one of these seven fields is present. BodyBase counts on its own, even without
    // Body.
    return mailCommandData.getTo().hasValue()
      || mailCommandData.getCc().hasValue()
      || mailCommandData.getBcc().hasValue()
      || mailCommandData.getSubject().hasValue()
      || mailCommandData.getBody().hasValue()
      || mailCommandData.getBodyBase().hasValue()
      || mailCommandData.getImportance().hasValue();
  }

  public MimeMessage createMimeMessage(
    Mailbox mailbox,
    Context context,
    MailCommandData mailCommandData,
    Optional<MimeMessage> original
  ) throws MessagingException
  {
    // With a stored message, the copy constructor builds an independent message, so the original
    // is not modified. Without one, a new message gets a session with empty properties.
    MimeMessage message = original.hasValue()
      ? new MimeMessage(original.getValue())
      : new MimeMessage(Session.getInstance(new Properties()));
    if (!original.hasValue())
    {
      // From is set only on a new message. A copied message keeps the From it had.
      message.setFrom(new InternetAddress(mailbox.getAccount().getName()));
    }
    if (mailCommandData.getTo().hasValue())
    {
      // Non-strict parsing accepts loosely written address lists, and toString writes them back in
      // standard header form. A list that still fails to parse throws AddressException, a
      // MessagingException, out of the method. Cc and Bcc below work the same way.
      message.setHeader("To", InternetAddress.toString(InternetAddress.parseHeader(mailCommandData.getTo().getValue(), false)));
    }
    if (mailCommandData.getCc().hasValue())
    {
      message.setHeader("Cc", InternetAddress.toString(InternetAddress.parseHeader(mailCommandData.getCc().getValue(), false)));
    }
    if (mailCommandData.getBcc().hasValue())
    {
      message.setHeader("Bcc", InternetAddress.toString(InternetAddress.parseHeader(mailCommandData.getBcc().getValue(), false)));
    }
    if (mailCommandData.getSubject().hasValue())
    {
      // The subject is stored with UTF-8 encoding where it has characters outside ASCII.
      message.setSubject(mailCommandData.getSubject().getValue(), "UTF-8");
    }
    if (mailCommandData.getImportance().hasValue())
    {
      int importance = mailCommandData.getImportance().getValue();
      // Maps 0 to low and 2 to high. Any other value, 1 included, becomes normal.
      message.setHeader("Importance", importance == 0 ? "low" : importance == 2 ? "high" : "normal");
    }
    DescriptionExtractor.DescriptionContainer body = mDescriptionExtractor.extract(mailCommandData);
    // The body is replaced only when a plain-text description exists. Otherwise the copied message
    // keeps its own content.
    if (body.getDescription().hasValue())
    {
      // In a multipart/alternative, MIME readers prefer the last part they can show, so plain text
      // goes first and HTML second.
      MimeMultipart alternative = new MimeMultipart("alternative");
      MimeBodyPart plain = new MimeBodyPart();
      plain.setText(body.getDescription().getValue(), "UTF-8", "plain");
      alternative.addBodyPart(plain);
      MimeBodyPart html = new MimeBodyPart();
      // An absent HTML description gives an empty HTML part, not a missing one.
      html.setText(body.getDescriptionHTML().optValue(""), "UTF-8", "html");
      alternative.addBodyPart(html);
      message.setContent(alternative);
    }
    // Brings headers such as Content-Type in line with the content just set before the message is
    // returned.
    message.saveChanges();
    return message;
  }
}
