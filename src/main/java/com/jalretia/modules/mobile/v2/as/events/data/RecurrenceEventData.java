/*
 * Holds a recurrence rule made mostly of optional parts and guards how they are read. The
 * constructor turns any null Optional into an empty one, each hasX test reports whether a part is
 * present, and the paired getter unwraps it. Jackson builds the object through the annotated
 * constructor. Because of the auto-detect settings it writes only fields, and never calls a getter
 * that would unwrap an absent part. The day-of-week list and the first day of week are not
 * Optional and get no null replacement.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.CalendarType;
import com.jalretia.modules.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.modules.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.modules.mobile.v2.as.events.types.RecurrenceRegenerate;
import com.jalretia.modules.mobile.v2.as.events.types.RecurrenceType;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * The recurrence of an appointment or task as sent to the device. Each optional part has a hasX
 * test; its getter must only be called when the test is true. Only the fields are written as JSON.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE,
  fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RecurrenceEventData
{
  /**
   * The type and the start date are required parts, and the constructor stores them without
   * checks.
   */
  private final RecurrenceType mType;
  private final Optional<CalendarType> mCalendarType;
  private final Optional<Integer> mDayOfMonth;
  /**
   * A plain list rather than an Optional: absence shows as a null or an empty list, and
   * hasDayOfWeek reads both as absent.
   */
  private final List<DayOfWeek> mDayOfWeek;
  private final Optional<Integer> mDeadOccur;
  /**
   * A boxed Integer, so null can be stored, and no has test exists for it.
   */
  private final Integer mFirstDayOfWeek;
  private final Optional<Integer> mInterval;
  private final Optional<MonthOfYear> mMonthOfYear;
  private final Optional<Integer> mOccurrences;
  private final Optional<Integer> mPosition;
  private final Optional<RecurrenceRegenerate> mRegenerate;
  private final ZonedDateTime mStartDate;
  private final Optional<ZonedDateTime> mUntilDate;
  private final Optional<Integer> mWeekOfMonth;
  private final Optional<Boolean> mIsLeapMonth;

  @JsonCreator
  public RecurrenceEventData(
    @JsonProperty("type") RecurrenceType type,
    @JsonProperty("calendarType") Optional<CalendarType> calendarType,
    @JsonProperty("dayOfMonth") Optional<Integer> dayOfMonth,
    @JsonProperty("dayOfWeek") List<DayOfWeek> dayOfWeek,
    @JsonProperty("deadOccur") Optional<Integer> deadOccur,
    @JsonProperty("firstDayOfWeek") Integer firstDayOfWeek,
    @JsonProperty("interval") Optional<Integer> interval,
    @JsonProperty("monthOfYear") Optional<MonthOfYear> monthOfYear,
    @JsonProperty("occurrences") Optional<Integer> occurrences,
    @JsonProperty("position") Optional<Integer> position,
    @JsonProperty("regenerate") Optional<RecurrenceRegenerate> regenerate,
    @JsonProperty("startDate") ZonedDateTime startDate,
    @JsonProperty("untilDate") Optional<ZonedDateTime> untilDate,
    @JsonProperty("weekOfMonth") Optional<Integer> weekOfMonth,
    @JsonProperty("isLeapMonth") Optional<Boolean> isLeapMonth
  )
  {
    mType = type;
    // Replacing null with an empty Optional lets every hasX call hasValue without a null check.
    // For example, a caller passing null for interval leaves hasInterval false, and getInterval
    // must then not be called.
    mCalendarType = calendarType == null ? Optional.<CalendarType>empty() : calendarType;
    mDayOfMonth = dayOfMonth == null ? Optional.<Integer>empty() : dayOfMonth;
    // Stored as given, so it may stay null; hasDayOfWeek handles that case.
    mDayOfWeek = dayOfWeek;
    mDeadOccur = deadOccur == null ? Optional.<Integer>empty() : deadOccur;
    mFirstDayOfWeek = firstDayOfWeek;
    mInterval = interval == null ? Optional.<Integer>empty() : interval;
    mMonthOfYear = monthOfYear == null ? Optional.<MonthOfYear>empty() : monthOfYear;
    mOccurrences = occurrences == null ? Optional.<Integer>empty() : occurrences;
    mPosition = position == null ? Optional.<Integer>empty() : position;
    mRegenerate = regenerate == null ? Optional.<RecurrenceRegenerate>empty() : regenerate;
    mStartDate = startDate;
    mUntilDate = untilDate == null ? Optional.<ZonedDateTime>empty() : untilDate;
    mWeekOfMonth = weekOfMonth == null ? Optional.<Integer>empty() : weekOfMonth;
    mIsLeapMonth = isLeapMonth == null ? Optional.<Boolean>empty() : isLeapMonth;
  }

  public RecurrenceType getType()
  {
    return mType;
  }

  public boolean hasCalendarType()
  {
    return mCalendarType.hasValue();
  }

  public CalendarType getCalendarType()
  {
    return mCalendarType.getValue();
  }

  public boolean hasDayOfMonth()
  {
    return mDayOfMonth.hasValue();
  }

  /**
   * Returns int, so the Integer inside the Optional is unboxed; call it only after hasDayOfMonth
   * returns true.
   */
  public int getDayOfMonth()
  {
    return mDayOfMonth.getValue();
  }

  public boolean hasDayOfWeek()
  {
    // Both a null list and an empty list count as absent. A rule with days [] gives false, and a
    // rule with one day gives true.
    return mDayOfWeek != null && !mDayOfWeek.isEmpty();
  }

  /**
   * Returns the stored list itself, which may be null or empty, so check hasDayOfWeek first.
   */
  public List<DayOfWeek> getDayOfWeek()
  {
    return mDayOfWeek;
  }

  public boolean hasDeadOccur()
  {
    return mDeadOccur.hasValue();
  }

  public int getDeadOccur()
  {
    return mDeadOccur.getValue();
  }

  /**
   * Unboxes the stored Integer to int, so a null stored value makes this call throw
   * NullPointerException.
   */
  public int getFirstDayOfWeek()
  {
    return mFirstDayOfWeek;
  }

  public boolean hasInterval()
  {
    return mInterval.hasValue();
  }

  public int getInterval()
  {
    return mInterval.getValue();
  }

  public boolean hasMonthOfYear()
  {
    return mMonthOfYear.hasValue();
  }

  public MonthOfYear getMonthOfYear()
  {
    return mMonthOfYear.getValue();
  }

  public boolean hasOccurrences()
  {
    return mOccurrences.hasValue();
  }

  /**
   * Occurrences and the until date are independent optional parts here, and nothing prevents both
   * from being set.
   */
  public int getOccurrences()
  {
    return mOccurrences.getValue();
  }

  public boolean hasPosition()
  {
    return mPosition.hasValue();
  }

  public int getPosition()
  {
    return mPosition.getValue();
  }

  public boolean hasRegenerate()
  {
    return mRegenerate.hasValue();
  }

  public RecurrenceRegenerate getRegenerate()
  {
    return mRegenerate.getValue();
  }

  public ZonedDateTime getStartDate()
  {
    return mStartDate;
  }

  public boolean hasUntilDate()
  {
    return mUntilDate.hasValue();
  }

  public ZonedDateTime getUntilDate()
  {
    // Call only after hasUntilDate returns true, like every other Optional-backed getter here.
    return mUntilDate.getValue();
  }

  public boolean hasWeekOfMonth()
  {
    return mWeekOfMonth.hasValue();
  }

  public int getWeekOfMonth()
  {
    return mWeekOfMonth.getValue();
  }

  public boolean hasIsLeapMonth()
  {
    return mIsLeapMonth.hasValue();
  }

  public boolean isLeapMonth()
  {
    // false is the fallback passed to optValue. A caller that must tell a given false from an
    // absent value checks hasIsLeapMonth instead.
    return mIsLeapMonth.optValue(false);
  }
}
