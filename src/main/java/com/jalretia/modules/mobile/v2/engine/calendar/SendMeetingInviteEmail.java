/*
 * Builds and sends a meeting email from the organizer's account. sendEmailForInvite mails a
 * REQUEST to every attendee of the invite, and sendEmailForRemoveAttendee mails a CANCEL to the
 * given removed attendees. Both go through send, which keeps only usable addresses other than the
 * organizer's. It then puts the description and an iCalendar body from toICalendar into one
 * multipart/alternative message and hands it to the injected transport. Callers are never thrown
 * to; any failure ends in a warning naming the device of the request context.
 */
package com.jalretia.modules.mobile.v2.engine.calendar;

import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.Context;
import com.tordara.jalretia.lib.log.ZELog;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.openzal.zal.Account;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.Invite;

/**
 * Mails the attendees of a meeting the organizer changed from a device: the invitation to those
 * still invited, the cancellation to those removed. Devices leave this to the server.
 */
public class SendMeetingInviteEmail
{
  /**
   * iCalendar UTC date-time with a literal Z; the formatter's zone is fixed to UTC so an Instant
   * can be formatted at all, e.g. epoch 0 gives 19700101T000000Z.
   */
  private static final DateTimeFormatter ICAL_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

  private final EmailTransport mEmailTransport;
  /**
   * Used here only to name the device in the failure log.
   */
  private final Context        mContext;

  public SendMeetingInviteEmail(EmailTransport emailTransport, Context context)
  {
    mEmailTransport = emailTransport;
    mContext = context;
  }

  public void sendEmailForInvite(Account organizer, Invite invite)
  {
    send(organizer, invite, invite.getAttendees(), "REQUEST");
  }

  public void sendEmailForRemoveAttendee(Account organizer, Invite invite, List<Attendee> removedAttendees)
  {
    send(organizer, invite, removedAttendees, "CANCEL");
  }

  private void send(Account organizer, Invite invite, List<Attendee> recipients, String method)
  {
    List<InternetAddress> addresses = new ArrayList<InternetAddress>();
    // Recipients with no address, an empty one or one of the organizer's own addresses are left
    // out, so the organizer is not mailed their own meeting.
    for (Attendee attendee : recipients)
    {
      String address = attendee.getAddress();
      if (address != null && !address.isEmpty() && !organizer.hasAddress(address))
      {
        try
        {
          addresses.add(new InternetAddress(address, attendee.getName()));
        }
        catch (Exception e)
        {
          // An address whose InternetAddress construction throws drops only that recipient; the
          // others are still mailed.
          ZELog.mobile.warn("Skipping invalid attendee address " + address);
        }
      }
    }
    // With no one left to mail, no message is built and nothing is logged.
    if (addresses.isEmpty())
    {
      return;
    }
    try
    {
      MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
      message.setFrom(new InternetAddress(organizer.getName()));
      message.setRecipients(Message.RecipientType.TO, addresses.toArray(new InternetAddress[addresses.size()]));
      String subject = invite.getSubject() == null ? "" : invite.getSubject();
      // A cancellation gets its subject prefixed, e.g. Budget becomes Cancelled: Budget; a null
      // subject counts as empty.
      message.setSubject("CANCEL".equals(method) ? "Cancelled: " + subject : subject, "UTF-8");

      // The alternative parts carry one meeting in two forms: the plain description first, then
      // the calendar part, whose content type repeats the method written on the METHOD line inside
      // it.
      MimeMultipart alternative = new MimeMultipart("alternative");
      MimeBodyPart text = new MimeBodyPart();
      String description = invite.getDescription() == null ? "" : invite.getDescription();
      text.setText(description, "UTF-8", "plain");
      alternative.addBodyPart(text);
      MimeBodyPart calendar = new MimeBodyPart();
      calendar.setDataHandler(new DataHandler(new ByteArrayDataSource(toICalendar(organizer, invite, recipients, method), "text/calendar; charset=UTF-8; method=" + method)));
      alternative.addBodyPart(calendar);
      message.setContent(alternative);
      // Brings the headers in line with the content set above before the transport takes the
      // message.
      message.saveChanges();
      mEmailTransport.sendMessage(organizer, new EmailMessage(message));
    }
    catch (Exception e)
    {
      // Any failure while building or sending lands here and is only logged, so the caller cannot
      // tell that no mail left.
      ZELog.mobile.warn("Unable to send the meeting " + method.toLowerCase() + " of " + organizer.getName()
        + " from device " + mContext.getDeviceId() + ": " + ZEUtils.exceptionToString(e));
    }
  }

  /**
   * Each line ends in CRLF. UID and SEQUENCE come from the invite unchanged and DTSTAMP is the
   * moment of building. The recurrence rule is copied as is, while subject and location go through
   * escape.
   */
  private static String toICalendar(Account organizer, Invite invite, List<Attendee> recipients, String method)
  {
    StringBuilder ical = new StringBuilder();
    ical.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//ZxMobile//EN\r\nMETHOD:").append(method).append("\r\n");
    ical.append("BEGIN:VEVENT\r\n");
    ical.append("UID:").append(invite.getUid()).append("\r\n");
    ical.append("SEQUENCE:").append(invite.getSequence()).append("\r\n");
    ical.append("DTSTAMP:").append(ICAL_TIME.format(Instant.now())).append("\r\n");
    ical.append("DTSTART:").append(ICAL_TIME.format(Instant.ofEpochMilli(invite.getUtcStartTime()))).append("\r\n");
    ical.append("DTEND:").append(ICAL_TIME.format(Instant.ofEpochMilli(invite.getUtcEndTime()))).append("\r\n");
    ical.append("SUMMARY:").append(escape(invite.getSubject())).append("\r\n");
    if (invite.getLocation() != null && !invite.getLocation().isEmpty())
    {
      ical.append("LOCATION:").append(escape(invite.getLocation())).append("\r\n");
    }
    if (invite.getRecurrenceRule() != null && !invite.getRecurrenceRule().isEmpty())
    {
      ical.append("RRULE:").append(invite.getRecurrenceRule()).append("\r\n");
    }
    ical.append("ORGANIZER:mailto:").append(organizer.getName()).append("\r\n");
    // One ATTENDEE line for each entry of recipients, in the order given.
    for (Attendee attendee : recipients)
    {
      ical.append("ATTENDEE;RSVP=TRUE:mailto:").append(attendee.getAddress()).append("\r\n");
    }
    // Only a cancellation marks the event itself as cancelled.
    if ("CANCEL".equals(method))
    {
      ical.append("STATUS:CANCELLED\r\n");
    }
    ical.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
    return ical.toString();
  }

  private static String escape(String value)
  {
    // Backslashes are doubled first, so the backslashes added for semicolons, commas and new lines
    // are not doubled again: a,b;c becomes a\,b\;c. Null becomes empty.
    return value == null ? "" : value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
  }
}
