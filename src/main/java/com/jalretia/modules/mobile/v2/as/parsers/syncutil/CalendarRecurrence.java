/*
 * Value object for the recurrence rule of a calendar item: every part is optional except the
 * weekday list, and Jackson can rebuild it through the annotated constructor. isEmpty treats a
 * rule without a type as no recurrence. empty() builds such a rule with all parts absent and an
 * empty day list, and CalendarDataParser uses it for a recurrence element that has no content.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.CalendarType;
import com.jalretia.modules.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.modules.mobile.v2.as.events.types.MonthOfYear;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.calendar.WeekOfMonth;

public class CalendarRecurrence
{
  public enum CalendarRecurrenceType
  {
    Daily,
    Weekly,
    Monthly,
    MonthlyNthDay,
    Yearly,
    YearlyNthDay,
  }

  private final Optional<CalendarRecurrenceType> mType;
  private final Optional<Integer> mOccurenceNumber;
  private final Optional<Integer> mInterval;
  private final Optional<ZonedDateTime> mUntilDate;

  /**
   * Unlike the other parts this is a plain list, not an Optional; empty() gives it
   * Collections.emptyList(), which throws UnsupportedOperationException when modified.
   */
  private final List<DayOfWeek> mDayOfWeek;

  private final Optional<DayOfWeek> mFirstDayOfWeek;
  private final Optional<MonthOfYear> mMonthOfYear;
  private final Optional<WeekOfMonth> mWeekOfMonth;
  private final Optional<Integer> mDayOfMonth;
  private final Optional<Boolean> mIsLeapMonth;
  private final Optional<CalendarType> mCalendarType;

  @JsonCreator
  public CalendarRecurrence(
    @JsonProperty(value = "type") Optional<CalendarRecurrenceType> type,
    @JsonProperty(value = "occurenceNumber") Optional<Integer> occurenceNumber,
    @JsonProperty(value = "interval") Optional<Integer> interval,
    @JsonProperty(value = "untilDate") Optional<ZonedDateTime> untilDate,
    @JsonProperty(value = "dayOfWeek") List<DayOfWeek> dayOfWeek,
    @JsonProperty(value = "firstDayOfWeek") Optional<DayOfWeek> firstDayOfWeek,
    @JsonProperty(value = "monthOfYear") Optional<MonthOfYear> monthOfYear,
    @JsonProperty(value = "weekOfMonth") Optional<WeekOfMonth> weekOfMonth,
    @JsonProperty(value = "dayOfMonth") Optional<Integer> dayOfMonth,
    @JsonProperty(value = "isLeapMonth") Optional<Boolean> isLeapMonth,
    @JsonProperty(value = "calendarType") Optional<CalendarType> calendarType
  )
  {
    // Stores each argument as given, with no null check or copy, so the caller's day list is the
    // same list object this rule holds.
    mType = type;
    mOccurenceNumber = occurenceNumber;
    mInterval = interval;
    mUntilDate = untilDate;
    mDayOfWeek = dayOfWeek;
    mFirstDayOfWeek = firstDayOfWeek;
    mMonthOfYear = monthOfYear;
    mWeekOfMonth = weekOfMonth;
    mDayOfMonth = dayOfMonth;
    mIsLeapMonth = isLeapMonth;
    mCalendarType = calendarType;
  }

  public Optional<CalendarRecurrenceType> getType()
  {
    return mType;
  }

  public Optional<Integer> getOccurenceNumber()
  {
    return mOccurenceNumber;
  }

  public Optional<Integer> getInterval()
  {
    return mInterval;
  }

  public Optional<ZonedDateTime> getUntilDate()
  {
    return mUntilDate;
  }

  /**
   * Returns the stored list itself, so a change through it also changes this rule when the list is
   * mutable.
   */
  public List<DayOfWeek> getDayOfWeek()
  {
    return mDayOfWeek;
  }

  public Optional<DayOfWeek> getFirstDayOfWeek()
  {
    return mFirstDayOfWeek;
  }

  public Optional<MonthOfYear> getMonthOfYear()
  {
    return mMonthOfYear;
  }

  public Optional<WeekOfMonth> getWeekOfMonth()
  {
    return mWeekOfMonth;
  }

  public Optional<Integer> getDayOfMonth()
  {
    return mDayOfMonth;
  }

  public Optional<Boolean> getIsLeapMonth()
  {
    return mIsLeapMonth;
  }

  public Optional<CalendarType> getCalendarType()
  {
    return mCalendarType;
  }

  /**
   * Only the type decides emptiness: a rule with an interval or days but no type counts as empty,
   * while one with a type and nothing else does not.
   */
  public boolean isEmpty()
  {
    return !this.getType().hasValue();
  }

  /**
   * Each call returns a new object whose type is absent, so isEmpty on it returns true.
   */
  public static CalendarRecurrence empty()
  {
    return new CalendarRecurrence(
      Optional.empty(),
      Optional.empty(),
      Optional.empty(),
      Optional.empty(),
      Collections.emptyList(),
      Optional.empty(),
      Optional.empty(),
      Optional.empty(),
      Optional.empty(),
      Optional.empty(),
      Optional.empty()
    );
  }
}
