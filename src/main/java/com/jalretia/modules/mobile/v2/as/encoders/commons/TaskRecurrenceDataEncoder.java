/*
 * Writes a task's recurrence as one nested block. encode opens TAG_RECURRENCE without content,
 * always writes the recurrence type and start date, then writes each optional field only when its
 * has-check is true, and closes with writeEndTag. Type, calendar type, day of week, week of month,
 * month of year, regenerate, leap month and first day of week go through the encoders supplied to
 * the constructor. Until, occurrences, interval, day of month and dead occurrence are written
 * directly with tags declared here. The constructor accepts task-specific subclasses such as
 * TaskRecurrenceTypeEncoder and WeekOfMonthTasksEncoder and stores them in fields of their base
 * types.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.RecurrenceEventData;

import java.io.IOException;

public class TaskRecurrenceDataEncoder
{
  private static final int TAG_RECURRENCE    = 2319;
  private static final int TAG_UNTIL         = 2322;
  private static final int TAG_OCCURRENCES   = 2323;
  private static final int TAG_START         = 2321;
  private static final int TAG_DAY_OF_MONTH  = 2325;

  private static final int TAG_WEEK_OF_MONTH = 2327;
  private static final int TAG_DEAD_OCCURRENCE = 2330;

  private static final int TAG_INTERVAL = 2324;
  private final RecurrenceTypeEncoder          mRecurrenceTypeEncoder;
  private final TaskCalendarTypeEncoder  mTaskCalendarTypeEncoder;
  private final RecurrenceRegenerateEncoder    mRecurrenceRegenerateEncoder;
  private final TaskDayOfWeekEncoder           mTaskDayOfWeekEncoder;
  private final TaskMonthOfYearEncoder         mTaskMonthOfYearEncoder;
  private final WeekOfMonthEncoder             mWeekOfMonthEncoder;
  private final IsLeapMonthEncoder             mIsLeapMonthEncoder;
  private final FirstDayOfWeekEncoder          mFirstDayOfWeekEncoder;

  public TaskRecurrenceDataEncoder(
    TaskRecurrenceTypeEncoder recurrenceTypeEncoder,
    TaskCalendarTypeEncoder taskCalendarTypeEncoder,
    RecurrenceRegenerateEncoder recurrenceRegenerateEncoder,
    TaskDayOfWeekEncoder taskDayOfWeekEncoder,
    TaskMonthOfYearEncoder taskMonthOfYearEncoder,
    WeekOfMonthTasksEncoder weekOfMonthEncoder,
    IsLeapMonthEncoder isLeapMonthEncoder,
    FirstDayOfWeekEncoder firstDayOfWeekEncoder
  )
  {
    mRecurrenceTypeEncoder = recurrenceTypeEncoder;
    mTaskCalendarTypeEncoder = taskCalendarTypeEncoder;
    mRecurrenceRegenerateEncoder = recurrenceRegenerateEncoder;
    mTaskDayOfWeekEncoder = taskDayOfWeekEncoder;
    mTaskMonthOfYearEncoder = taskMonthOfYearEncoder;
    mWeekOfMonthEncoder = weekOfMonthEncoder;
    mIsLeapMonthEncoder = isLeapMonthEncoder;
    mFirstDayOfWeekEncoder = firstDayOfWeekEncoder;
  }

  public void encode(AsWriter aStream, RecurrenceEventData aRecurrence) throws IOException
  {
    // Everything written between this opening tag and the writeEndTag at the end becomes a child
    // of the recurrence. If a child encoder throws, the block is left without its end tag.
    aStream.writeTagWithContent(TAG_RECURRENCE);

    mRecurrenceTypeEncoder.encode(aStream, aRecurrence.getType());
    // The start date is always written, in UTC form only. Task start and due dates, by contrast,
    // also get a copy in the local zone.
    aStream.writeTagWithContent(TAG_START, ZEUtils.toStringDate(aRecurrence.getStartDate(), false));
    if(aRecurrence.hasCalendarType())
    {
      mTaskCalendarTypeEncoder.encode(aStream, aRecurrence.getCalendarType());
    }

    if(aRecurrence.hasUntilDate())
    {
      aStream.writeTagWithContent(TAG_UNTIL, ZEUtils.toStringDate(aRecurrence.getUntilDate(), false));
    }
    if(aRecurrence.hasOccurrences())
    {
      aStream.writeTagWithContent(TAG_OCCURRENCES, aRecurrence.getOccurrences());
    }
    if(aRecurrence.hasInterval())
    {
      aStream.writeTagWithContent(TAG_INTERVAL, aRecurrence.getInterval());
    }

    // Day of month, and the following week of month and month of year, are written only when their
    // has-checks pass, so a recurrence pattern without them just omits the tags.
    if(aRecurrence.hasDayOfMonth())
    {
      aStream.writeTagWithContent(TAG_DAY_OF_MONTH, aRecurrence.getDayOfMonth());
    }
    if(aRecurrence.hasDayOfWeek())
    {
      // The day of week is encoded according to the recurrence's own type.
      mTaskDayOfWeekEncoder.encode(aStream, aRecurrence.getDayOfWeek(), aRecurrence.getType());
    }

    if(aRecurrence.hasWeekOfMonth())
    {
      mWeekOfMonthEncoder.encode(aStream, aRecurrence.getWeekOfMonth());
    }

    if(aRecurrence.hasMonthOfYear())
    {
      mTaskMonthOfYearEncoder.encode(aStream, aRecurrence.getMonthOfYear());
    }

    if(aRecurrence.hasRegenerate())
    {
      mRecurrenceRegenerateEncoder.encode(aStream, aRecurrence.getRegenerate());
    }

    if(aRecurrence.hasDeadOccur())
    {
      aStream.writeTagWithContent(TAG_DEAD_OCCURRENCE, aRecurrence.getDeadOccur());
    }

    if(aRecurrence.hasIsLeapMonth())
    {
      mIsLeapMonthEncoder.encode(aStream, aRecurrence.isLeapMonth());
    }

    // First day of week has no presence check, so it is written into every recurrence block.
    mFirstDayOfWeekEncoder.encode(aStream, aRecurrence.getFirstDayOfWeek());

    aStream.writeEndTag();
  }
}
