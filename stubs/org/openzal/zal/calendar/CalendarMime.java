/* Stand-in for the host mail server's ZAL layer: CalendarMime, which builds the message a calendar
 * item is stored with: the invite's description as text and HTML, the invite as text/calendar, and
 * the attachments of an earlier message. */
package org.openzal.zal.calendar;

import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * Builds a new message for an invite. The organizer becomes the sender and each attendee with an
 * address becomes a To recipient. The body is a mixed multipart whose first part is an alternative
 * of the plain description, the HTML description (the invite's own, or the plain text converted by
 * the parser) and the invite's iCalendar text under its method. Parts of the previous message,
 * searched through nested multiparts, are copied with their headers when they have an attachment
 * disposition or a file name.
 */
public class CalendarMime
{
  private final PlainTextParser mPlainTextParser;

  public CalendarMime(PlainTextParser plainTextParser)
  {
    mPlainTextParser = plainTextParser;
  }

  /**
   * A new message for the invite; the attachments of the given message (may be null) are kept.
   */
  public MimeMessage createCalendarMessage(Invite invite, MimeMessage previous)
    throws IOException, MessagingException
  {
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    message.setSentDate(new Date());
    message.setSubject(invite.getSubject() == null ? "" : invite.getSubject(), "UTF-8");
    if (invite.hasOrganizer() && invite.getOrganizer().getAddress() != null)
    {
      message.setFrom(new InternetAddress(invite.getOrganizer().getAddress(), invite.getOrganizer().getName(), "UTF-8"));
    }
    for (Attendee attendee : invite.getAttendees())
    {
      if (attendee.getAddress() != null)
      {
        message.addRecipient(javax.mail.Message.RecipientType.TO,
          new InternetAddress(attendee.getAddress(), attendee.getName(), "UTF-8"));
      }
    }

    String description = invite.getDescription() == null ? "" : invite.getDescription();
    String html = invite.getDescriptionHtml() != null && !invite.getDescriptionHtml().isEmpty()
      ? invite.getDescriptionHtml()
      : mPlainTextParser.plainText2HTML(description);

    MimeMultipart alternative = new MimeMultipart("alternative");
    MimeBodyPart text = new MimeBodyPart();
    text.setText(description, "UTF-8");
    alternative.addBodyPart(text);
    MimeBodyPart htmlPart = new MimeBodyPart();
    htmlPart.setText(html, "UTF-8", "html");
    alternative.addBodyPart(htmlPart);
    MimeBodyPart calendar = new MimeBodyPart();
    calendar.setText(invite.toICalendar(), "UTF-8", "calendar");
    calendar.setHeader("Content-Type", "text/calendar; charset=UTF-8; method=" + invite.mMethod);
    alternative.addBodyPart(calendar);

    MimeMultipart mixed = new MimeMultipart("mixed");
    MimeBodyPart body = new MimeBodyPart();
    body.setContent(alternative);
    mixed.addBodyPart(body);
    if (previous != null)
    {
      copyAttachments(previous, mixed);
    }
    message.setContent(mixed);
    message.saveChanges();
    return message;
  }

  private static void copyAttachments(Part part, MimeMultipart target) throws IOException, MessagingException
  {
    if (part.isMimeType("multipart/*"))
    {
      Multipart multipart = (Multipart) part.getContent();
      for (int i = 0; i < multipart.getCount(); i++)
      {
        copyAttachments(multipart.getBodyPart(i), target);
      }
    }
    else if (part instanceof MimeBodyPart && (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())
      || part.getFileName() != null))
    {
      target.addBodyPart(new MimeBodyPart(rawOf((MimeBodyPart) part)));
    }
  }

  private static java.io.InputStream rawOf(MimeBodyPart part) throws IOException, MessagingException
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    part.writeTo(out);
    return new java.io.ByteArrayInputStream(out.toByteArray());
  }
}
