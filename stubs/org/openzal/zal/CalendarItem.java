/*
 * Stand-in for the host mail server's ZAL layer: CalendarItem, an appointment or a task. It holds
 * its invites (the series and its exceptions and cancellations) and, in its blob, the message they
 * came with; an item read back from the store takes them again from that message. Its occurrences
 * in a period are expanded here from the series' recurrence rule.
 */
package org.openzal.zal;

import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;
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
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CalendarItem extends Item
{
  private static final DateTimeFormatter UNTIL_UTC   = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter UNTIL_LOCAL = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
  private static final List<String>      DAYS        = Arrays.asList("MO", "TU", "WE", "TH", "FR", "SA", "SU");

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
   * of the series by its recurrence rule, each one that has an exception replaced by it, the
   * cancelled ones left out. The rule is read for FREQ, INTERVAL, COUNT, UNTIL, BYDAY (with or
   * without an ordinal), BYMONTHDAY, BYMONTH, BYSETPOS and WKST, in the series' time zone.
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
      for (long occurrence : occurrences(series, end))
      {
        if (!exceptions.containsKey(occurrence) && occurrence + length > start)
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

  /** The starts of the series' occurrences before the given time, from its first. */
  private static List<Long> occurrences(Invite series, long before)
  {
    List<Long> starts = new ArrayList<Long>();
    String rule = series.getRecurrenceRule();
    if (rule == null || rule.isEmpty())
    {
      if (series.getUtcStartTime() < before)
      {
        starts.add(series.getUtcStartTime());
      }
      return starts;
    }
    Map<String, String> parts = new HashMap<String, String>();
    for (String part : rule.replaceFirst("^RRULE:", "").toUpperCase().split(";"))
    {
      String[] pair = part.split("=", 2);
      if (pair.length == 2)
      {
        parts.put(pair[0], pair[1]);
      }
    }
    ZoneId zone = zoneOf(series.getTimezone());
    ZonedDateTime first = Instant.ofEpochMilli(series.getUtcStartTime()).atZone(zone);
    String freq = parts.getOrDefault("FREQ", "DAILY");
    ChronoUnit unit = "WEEKLY".equals(freq) ? ChronoUnit.WEEKS : "MONTHLY".equals(freq) ? ChronoUnit.MONTHS
      : "YEARLY".equals(freq) ? ChronoUnit.YEARS : ChronoUnit.DAYS;
    int interval = Integer.parseInt(parts.getOrDefault("INTERVAL", "1"));
    int count = parts.containsKey("COUNT") ? Integer.parseInt(parts.get("COUNT")) : Integer.MAX_VALUE;
    String untilText = parts.get("UNTIL");
    long until = untilText == null ? Long.MAX_VALUE : untilText.length() == 8
      ? LocalDate.parse(untilText, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
      : untilText.endsWith("Z")
        ? Instant.from(UNTIL_UTC.parse(untilText)).toEpochMilli()
        : LocalDateTime.parse(untilText, UNTIL_LOCAL).atZone(zone).toInstant().toEpochMilli();
    for (long period = 0; ; period++)
    {
      ZonedDateTime base = first.plus(period * interval, unit);
      if (base.minus(interval, unit).toInstant().toEpochMilli() >= Math.min(before, until))
      {
        return starts;
      }
      for (ZonedDateTime candidate : candidates(freq, base, first, parts))
      {
        long time = candidate.toInstant().toEpochMilli();
        if (time < series.getUtcStartTime())
        {
          continue;
        }
        if (starts.size() >= count || time > until || time >= before)
        {
          return starts;
        }
        starts.add(time);
      }
    }
  }

  /** The days of one period of the rule (the day, week, month or year of base), in order. */
  private static List<ZonedDateTime> candidates(String freq, ZonedDateTime base, ZonedDateTime first, Map<String, String> parts)
  {
    List<ZonedDateTime> days = new ArrayList<ZonedDateTime>();
    if ("WEEKLY".equals(freq) && parts.containsKey("BYDAY"))
    {
      ZonedDateTime weekStart = base.with(TemporalAdjusters.previousOrSame(
        DayOfWeek.of(DAYS.indexOf(parts.getOrDefault("WKST", "MO")) + 1)));
      for (String day : parts.get("BYDAY").split(","))
      {
        days.add(weekStart.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(DAYS.indexOf(day.replaceAll("^[+-]?\\d+", "")) + 1))));
      }
    }
    else if ("MONTHLY".equals(freq) || "YEARLY".equals(freq))
    {
      ZonedDateTime month = base.withDayOfMonth(1);
      if ("YEARLY".equals(freq))
      {
        month = month.withMonth(parts.containsKey("BYMONTH") ? Integer.parseInt(parts.get("BYMONTH").split(",")[0]) : first.getMonthValue());
      }
      int length = month.toLocalDate().lengthOfMonth();
      if (parts.containsKey("BYMONTHDAY"))
      {
        int day = Integer.parseInt(parts.get("BYMONTHDAY").split(",")[0]);
        day = day < 0 ? length + day + 1 : day;
        if (day >= 1 && day <= length)
        {
          days.add(month.withDayOfMonth(day));
        }
      }
      else if (parts.containsKey("BYDAY"))
      {
        for (String day : parts.get("BYDAY").split(","))
        {
          String code = day.replaceAll("^[+-]?\\d+", "");
          List<ZonedDateTime> matching = new ArrayList<ZonedDateTime>();
          for (int d = 1; d <= length; d++)
          {
            if (month.withDayOfMonth(d).getDayOfWeek().getValue() == DAYS.indexOf(code) + 1)
            {
              matching.add(month.withDayOfMonth(d));
            }
          }
          int ordinal = code.length() == day.length() ? 0 : Integer.parseInt(day.substring(0, day.length() - code.length()).replace("+", ""));
          if (ordinal == 0)
          {
            days.addAll(matching);
          }
          else if (Math.abs(ordinal) <= matching.size())
          {
            days.add(matching.get(ordinal > 0 ? ordinal - 1 : matching.size() + ordinal));
          }
        }
        days.sort(Comparator.naturalOrder());
        if (parts.containsKey("BYSETPOS") && !days.isEmpty())
        {
          int position = Integer.parseInt(parts.get("BYSETPOS").split(",")[0]);
          ZonedDateTime chosen = Math.abs(position) <= days.size() && position != 0
            ? days.get(position > 0 ? position - 1 : days.size() + position) : null;
          days.clear();
          if (chosen != null)
          {
            days.add(chosen);
          }
        }
      }
      else if (first.getDayOfMonth() <= length)
      {
        days.add(month.withDayOfMonth(first.getDayOfMonth()));
      }
    }
    else
    {
      days.add(base);
    }
    days.sort(Comparator.naturalOrder());
    return days;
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
