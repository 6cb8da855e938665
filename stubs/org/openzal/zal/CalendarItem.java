/*
 * Stand-in for the host mail server's ZAL layer: CalendarItem, an appointment or a task. It holds
 * its invites (the series and its exceptions and cancellations) and, in its blob, the message they
 * came with; an item read back from the store takes them again from that message. Its occurrences
 * in a period are expanded from the series' recurrence rule by ical4j.
 */
package org.openzal.zal;

import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;
import net.fortuna.ical4j.model.Recur;
import org.openzal.zal.calendar.CalendarMime;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.PlainTextToHtmlConverterStub;
import org.openzal.zal.calendar.RecurrenceId;
import org.openzal.zal.exceptions.ZimbraException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CalendarItem extends Item
{
  CalendarItem(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  @SuppressWarnings("unchecked")
  public List<Invite> getInvites()
  {
    if (mData.mExtra == null && mData.mDigest != null)
    {
      try
      {
        mData.mExtra = Invite.invitesOf(this);
      }
      catch (IOException | MessagingException e)
      {
        throw new ZimbraException("unable to read the invites of calendar item " + mData.mId, e);
      }
    }
    return mData.mExtra instanceof List ? new ArrayList<Invite>((List<Invite>) mData.mExtra) : Collections.<Invite>emptyList();
  }

  /**
   * The invite of the series (the one without a recurrence id), else the first one, else null.
   */
  public Invite getDefaultInviteOrNull()
  {
    List<Invite> invites = getInvites();
    for (Invite invite : invites)
    {
      if (!invite.hasRecurId())
      {
        return invite;
      }
    }
    return invites.isEmpty() ? null : invites.get(0);
  }

  /**
   * The default invite of the item whose message is given; the message itself is read by
   * getParsedMessage.
   */
  public Invite getDefaultInviteOrNull(MimeMessage mimeMessage)
  {
    return getDefaultInviteOrNull();
  }

  public Invite getInvite(RecurrenceId recurrenceId)
  {
    for (Invite invite : getInvites())
    {
      if (recurrenceId == null ? !invite.hasRecurId() : recurrenceId.equals(invite.getRecurId()))
      {
        return invite;
      }
    }
    return null;
  }

  /**
   * The exception of the instance that starts at the given time (UTC milliseconds), or null.
   */
  public Invite matchingInvite(Long instanceStart)
  {
    return instanceStart == null ? null : getInvite(new RecurrenceId(instanceStart));
  }

  /**
   * One occurrence of a calendar item: its start and end (UTC milliseconds) and the invite that
   * holds its data, the series' or its exception's.
   */
  public static class Instance
  {
    private final long   mStart;
    private final long   mEnd;
    private final Invite mInvite;

    Instance(long start, long end, Invite invite)
    {
      mStart = start;
      mEnd = end;
      mInvite = invite;
    }

    public long getStart()
    {
      return mStart;
    }

    public long getEnd()
    {
      return mEnd;
    }

    public Invite getInvite()
    {
      return mInvite;
    }
  }

  /**
   * The occurrences that overlap the period from start to end (UTC milliseconds), by start: those
   * of the series by its recurrence rule (expanded by ical4j in the series' time zone), each one
   * that has an exception replaced by it, the cancelled ones left out.
   */
  public List<Instance> expandInstances(long start, long end)
  {
    List<Instance> instances = new ArrayList<Instance>();
    Map<Long, Invite> exceptions = new HashMap<Long, Invite>();
    for (Invite invite : getInvites())
    {
      if (invite.hasRecurId())
      {
        exceptions.put(invite.getRecurId().getExceptionStartTimeUtc(), invite);
      }
    }
    Invite series = getInvite(null);
    if (series != null && series.hasStartTime())
    {
      long length = series.getUtcEndTime() - series.getUtcStartTime();
      String rule = series.getRecurrenceRule();
      ZonedDateTime first = Instant.ofEpochMilli(series.getUtcStartTime()).atZone(zoneOf(series.getTimezone()));
      for (ZonedDateTime date : rule == null || rule.isEmpty() ? Collections.singletonList(first)
        : new Recur<ZonedDateTime>(rule.replaceFirst("^RRULE:", "").toUpperCase()).getDates(first,
          Instant.ofEpochMilli(start - length).atZone(first.getZone()), Instant.ofEpochMilli(end).atZone(first.getZone())))
      {
        long occurrence = date.toInstant().toEpochMilli();
        if (!exceptions.containsKey(occurrence) && occurrence + length > start && occurrence < end)
        {
          instances.add(new Instance(occurrence, occurrence + length, series));
        }
      }
    }
    for (Invite exception : exceptions.values())
    {
      if (!exception.isCancel() && exception.getUtcStartTime() < end && exception.getUtcEndTime() > start)
      {
        instances.add(new Instance(exception.getUtcStartTime(), exception.getUtcEndTime(), exception));
      }
    }
    instances.sort(Comparator.comparingLong(Instance::getStart));
    return instances;
  }

  private static ZoneId zoneOf(ICalendarTimezone timezone)
  {
    if (timezone == null)
    {
      return ZoneOffset.UTC;
    }
    try
    {
      return ZoneId.of(timezone.getID());
    }
    catch (RuntimeException e)
    {
      return ZoneOffset.ofTotalSeconds(timezone.getStandardOffset() / 1000);
    }
  }

  public MimeMessage getMimeMessage()
  {
    try (InputStream content = getContentStream())
    {
      if (content == null)
      {
        return null;
      }
      return new MimeMessage(Session.getInstance(new Properties()), content);
    }
    catch (IOException | MessagingException e)
    {
      throw new ZimbraException("unable to read the message of calendar item " + mData.mId, e);
    }
  }

  /**
   * The message of the invite: its subject and description with the attachments of the given
   * message.
   */
  public ParsedMessage getParsedMessage(PlainTextParser parser, Mailbox mailbox, MimeMessage mimeMessage, Invite invite)
  {
    try
    {
      return new ParsedMessage(new CalendarMime(parser).createCalendarMessage(invite, mimeMessage), mailbox.attachmentsIndexingEnabled());
    }
    catch (IOException | MessagingException e)
    {
      throw new ZimbraException("unable to build the message of calendar item " + mData.mId, e);
    }
  }

  public ParsedMessage getParsedMessage(PlainTextToHtmlConverterStub converter, Mailbox mailbox, MimeMessage mimeMessage, Invite invite)
  {
    return getParsedMessage(new PlainTextParser(), mailbox, mimeMessage, invite);
  }
}
