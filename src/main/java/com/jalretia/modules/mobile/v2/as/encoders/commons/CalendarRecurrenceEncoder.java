/*
 * Writes one recurrence element for a calendar event between an opening tag with content and a
 * closing writeEndTag, handing most sub-fields to small injected encoders and writing the rest
 * directly. Nothing at all is written when the event has no recurrence data. The order of the
 * sub-elements is fixed by the sequence of calls in encode, and fields without a value are
 * skipped, except the interval, first day of week and leap month, which are always passed on.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.modules.mobile.v2.as.events.data.RecurrenceEventData;

import java.io.IOException;

public class CalendarRecurrenceEncoder {
  private static final int TAG_RECURRENCE = 1051;
  private static final int TAG_RECURRENCE_UNTIL = 1053;
  private static final int TAG_RECURRENCE_INTERVAL = 1055;
  private static final int TAG_DAY_OF_MONTH = 1057;
  private static final int TAG_OCCURRENCE_NUMBER = 1054;

  private final AppointmentCalendarTypeEncoder mAppointmentCalendarTypeEncoder;
  private final RecurrenceTypeEncoder mRecurrenceTypeEncoder;
  private final CalendarMonthOfYearEncoder mCalendarMonthOfYearEncoder;
  private final CalendarDayOfWeekEncoder mCalendarDayOfWeekEncoder;
  private final WeekOfMonthEncoder mWeekOfMonthEncoder;
  private final IsLeapMonthEncoder mIsLeapMonthEncoder;
  private final FirstDayOfWeekEncoder mFirstDayOfWeekEncoder;

  /**
   * The constructor takes the concrete CalendarRecurrenceTypeEncoder and
   * WeekOfMonthCalendarEncoder but stores them under their base types.
   */
  public CalendarRecurrenceEncoder(AppointmentCalendarTypeEncoder appointmentCalendarTypeEncoder,
      CalendarRecurrenceTypeEncoder recurrenceTypeEncoder, CalendarMonthOfYearEncoder calendarMonthOfYearEncoder,
      CalendarDayOfWeekEncoder calendarDayOfWeekEncoder, WeekOfMonthCalendarEncoder weekOfMonthEncoder,
      IsLeapMonthEncoder isLeapMonthEncoder, FirstDayOfWeekEncoder firstDayOfWeekEncoder) {
    mAppointmentCalendarTypeEncoder = appointmentCalendarTypeEncoder;
    mRecurrenceTypeEncoder = recurrenceTypeEncoder;
    mCalendarMonthOfYearEncoder = calendarMonthOfYearEncoder;
    mCalendarDayOfWeekEncoder = calendarDayOfWeekEncoder;
    mWeekOfMonthEncoder = weekOfMonthEncoder;
    mIsLeapMonthEncoder = isLeapMonthEncoder;
    mFirstDayOfWeekEncoder = firstDayOfWeekEncoder;
  }

  public void encode(AsWriter writer, CalendarEventData syncCommand)
      throws IOException {
    if (syncCommand.getRecurrenceData().hasValue()) {
      // Opens the element with the content bit; the writeEndTag at the end of this block is its
      // matching close.
      writer.writeTagWithContent(TAG_RECURRENCE);

      RecurrenceEventData recurrenceEventData = syncCommand.getRecurrenceData().getValue();
      mRecurrenceTypeEncoder.encode(writer, recurrenceEventData.getType());

      if (recurrenceEventData.hasCalendarType()) {
        mAppointmentCalendarTypeEncoder.encode(writer, recurrenceEventData.getCalendarType());
      }

      if (recurrenceEventData.hasDayOfMonth()) {
        writer.writeTagWithContent(TAG_DAY_OF_MONTH, recurrenceEventData.getDayOfMonth());
      }

      if (recurrenceEventData.hasDayOfWeek()) {
        // The recurrence type is passed along with the day of week.
        mCalendarDayOfWeekEncoder.encode(writer, recurrenceEventData.getDayOfWeek(), recurrenceEventData.getType());
      }

      // Called with no presence check; whether anything is written is up to FirstDayOfWeekEncoder.
      mFirstDayOfWeekEncoder.encode(writer, recurrenceEventData.getFirstDayOfWeek());

      // A position takes precedence over week of month, and both go to the same encoder, so at
      // most one of them is written.
      if (recurrenceEventData.hasPosition()) {
        mWeekOfMonthEncoder.encode(writer, recurrenceEventData.getPosition());
      } else if (recurrenceEventData.hasWeekOfMonth()) {
        mWeekOfMonthEncoder.encode(writer, recurrenceEventData.getWeekOfMonth());
      }

      if (recurrenceEventData.hasMonthOfYear()) {
        mCalendarMonthOfYearEncoder.encode(writer, recurrenceEventData.getMonthOfYear());
      }

      // Always handed to the encoder, with no presence check.
      mIsLeapMonthEncoder.encode(writer, recurrenceEventData.isLeapMonth());

      if (recurrenceEventData.hasOccurrences()) {
        writer.writeTagWithContent(TAG_OCCURRENCE_NUMBER, recurrenceEventData.getOccurrences());
      }

      if (recurrenceEventData.hasInterval()) {
        writer.writeTagWithContent(TAG_RECURRENCE_INTERVAL, recurrenceEventData.getInterval());
      } else {
        // A missing interval is written as 1 rather than omitted.
        writer.writeTagWithContent(TAG_RECURRENCE_INTERVAL, 1);
      }

      if (recurrenceEventData.hasUntilDate()) {
        writer.writeTagWithContent(TAG_RECURRENCE_UNTIL,
            ZEUtils.toStringDate(recurrenceEventData.getUntilDate(), true));
      }

      // Closes the recurrence element opened above, after every sub-element.
      writer.writeEndTag();
    }
  }
}
