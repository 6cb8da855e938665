/*
 * Writes a meeting request's recurrence as Recurrences holding a single Recurrence. Type, Interval
 * and the optional Until, Occurrences and DayOfMonth use local tags. Day of week, week of month,
 * month of year, calendar type, leap month and first day of week go through injected encoders. The
 * leap month and first day of week encoders are called every time, whatever the recurrence holds.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.modules.mobile.v2.as.events.types.RecurrenceType;

import java.io.IOException;

/**
 * Writes the Recurrences element of a meeting request. The elements some versions lack go
 * through encoders that write nothing for those versions.
 */
public class MeetingRequestRecurrenceEncoder
{
  private static final int TAG_RECURRENCES  = 0x227;
  private static final int TAG_RECURRENCE   = 0x228;
  private static final int TAG_TYPE         = 0x229;
  private static final int TAG_UNTIL        = 0x22A;
  private static final int TAG_OCCURRENCES  = 0x22B;
  private static final int TAG_INTERVAL     = 0x22C;
  private static final int TAG_DAY_OF_MONTH = 0x22E;

  private final Email2IsLeapMonthEncoder    mIsLeapMonthEncoder;
  private final Email2FirstDayOfWeekEncoder mFirstDayOfWeekEncoder;
  private final CalendarTypeEncoder         mCalendarTypeEncoder;
  private final WeekOfMonthEmailEncoder     mWeekOfMonthEncoder;
  private final MailDayOfWeekEncoder        mDayOfWeekEncoder;
  private final MailMonthOfYearEncoder      mMonthOfYearEncoder;

  public MeetingRequestRecurrenceEncoder(
    Email2IsLeapMonthEncoder isLeapMonthEncoder,
    Email2FirstDayOfWeekEncoder firstDayOfWeekEncoder,
    CalendarTypeEncoder calendarTypeEncoder,
    WeekOfMonthEmailEncoder weekOfMonthEncoder,
    MailDayOfWeekEncoder dayOfWeekEncoder,
    MailMonthOfYearEncoder monthOfYearEncoder
  )
  {
    mIsLeapMonthEncoder = isLeapMonthEncoder;
    mFirstDayOfWeekEncoder = firstDayOfWeekEncoder;
    mCalendarTypeEncoder = calendarTypeEncoder;
    mWeekOfMonthEncoder = weekOfMonthEncoder;
    mDayOfWeekEncoder = dayOfWeekEncoder;
    mMonthOfYearEncoder = monthOfYearEncoder;
  }

  public void encode(AsWriter writer, RecurrenceEventData recurrence) throws IOException
  {
    writer.writeTagWithContent(TAG_RECURRENCES);
    writer.writeTagWithContent(TAG_RECURRENCE);
    // typeCode turns the enum into the number written out; for example, WEEKLY becomes 1.
    writer.writeTagWithContent(TAG_TYPE, typeCode(recurrence.getType()));
    if (recurrence.hasUntilDate())
    {
      // Until passes true to toStringDate, unlike the meeting request dates, which pass false.
      writer.writeTagWithContent(TAG_UNTIL, ZEUtils.toStringDate(recurrence.getUntilDate(), true));
    }
    if (recurrence.hasOccurrences())
    {
      writer.writeTagWithContent(TAG_OCCURRENCES, recurrence.getOccurrences());
    }
    // Interval is always present: a recurrence without one is written with 1.
    writer.writeTagWithContent(TAG_INTERVAL, recurrence.hasInterval() ? recurrence.getInterval() : 1);
    if (recurrence.hasDayOfWeek())
    {
      // The recurrence type is passed along with the day of week.
      mDayOfWeekEncoder.encode(writer, recurrence.getDayOfWeek(), recurrence.getType());
    }
    if (recurrence.hasDayOfMonth())
    {
      writer.writeTagWithContent(TAG_DAY_OF_MONTH, recurrence.getDayOfMonth());
    }
    if (recurrence.hasWeekOfMonth())
    {
      mWeekOfMonthEncoder.encode(writer, recurrence.getWeekOfMonth());
    }
    if (recurrence.hasMonthOfYear())
    {
      mMonthOfYearEncoder.encode(writer, recurrence.getMonthOfYear());
    }
    if (recurrence.hasCalendarType())
    {
      mCalendarTypeEncoder.encode(writer, recurrence.getCalendarType());
    }
    // These two always run; the class contract leaves it to these encoders to write nothing for
    // versions that lack the element.
    mIsLeapMonthEncoder.encode(writer, recurrence.isLeapMonth());
    mFirstDayOfWeekEncoder.encode(writer, recurrence.getFirstDayOfWeek());
    // The first end tag closes Recurrence and the second closes Recurrences.
    writer.writeEndTag();
    writer.writeEndTag();
  }

  private static int typeCode(RecurrenceType type)
  {
    // No case returns 4; any type not listed yields 6. For example, YEARLY gives 5 and
    // MONTHLY_NTH_DAY gives 3.
    switch (type)
    {
      case DAILY:
        return 0;
      case WEEKLY:
        return 1;
      case MONTHLY:
        return 2;
      case MONTHLY_NTH_DAY:
        return 3;
      case YEARLY:
        return 5;
      default:
        return 6;
    }
  }
}
