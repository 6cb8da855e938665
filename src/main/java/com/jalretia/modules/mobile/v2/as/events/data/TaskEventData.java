/*
 * Immutable holder for a task sent to the device, made mostly of Optional parts plus two booleans
 * and a category list. Jackson builds it through the annotated constructor, and readers use the
 * getters, with hasCategories as the one presence test. It has no encode method and is carried
 * inside a TaskFetchResponseEvent.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import java.time.ZonedDateTime;
import java.util.List;
import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;

/**
 * A task as sent to the device.
 */
public class TaskEventData
{
  private final Optional<String> mSubject;
  private final Optional<String> mBody;
  private final Optional<ZonedDateTime> mStartDate;
  private final Optional<ZonedDateTime> mDueDate;
  /**
   * The completed flag and the optional completion date are stored separately, and nothing here
   * requires a date when the flag is true.
   */
  private final boolean mCompleted;
  private final Optional<ZonedDateTime> mDateCompleted;
  private final Optional<Priority> mImportance;
  private final Optional<RecurrenceEventData> mRecurrence;
  /**
   * The reminder flag and the optional reminder time are likewise independent, so a set flag can
   * come with no time.
   */
  private final boolean mReminderSet;
  private final Optional<ZonedDateTime> mReminderTime;
  private final Optional<Sensitivity> mSensitivity;
  private final List<String> mCategories;

  @JsonCreator
  public TaskEventData(
    @JsonProperty("subject") Optional<String> subject,
    @JsonProperty("body") Optional<String> body,
    @JsonProperty("startDate") Optional<ZonedDateTime> startDate,
    @JsonProperty("dueDate") Optional<ZonedDateTime> dueDate,
    @JsonProperty("completed") boolean completed,
    @JsonProperty("dateCompleted") Optional<ZonedDateTime> dateCompleted,
    @JsonProperty("importance") Optional<Priority> importance,
    @JsonProperty("recurrence") Optional<RecurrenceEventData> recurrence,
    @JsonProperty("reminderSet") boolean reminderSet,
    @JsonProperty("reminderTime") Optional<ZonedDateTime> reminderTime,
    @JsonProperty("sensitivity") Optional<Sensitivity> sensitivity,
    @JsonProperty("categories") List<String> categories
  )
  {
    // Arguments are stored unchanged. Unlike RecurrenceEventData, a null Optional is not replaced
    // by an empty one, so any Optional getter here can return null if null was passed.
    mSubject = subject;
    mBody = body;
    mStartDate = startDate;
    mDueDate = dueDate;
    mCompleted = completed;
    mDateCompleted = dateCompleted;
    mImportance = importance;
    mRecurrence = recurrence;
    mReminderSet = reminderSet;
    mReminderTime = reminderTime;
    mSensitivity = sensitivity;
    mCategories = categories;
  }

  public Optional<String> getSubject()
  {
    return mSubject;
  }

  public Optional<String> getBody()
  {
    return mBody;
  }

  public Optional<ZonedDateTime> getStartDate()
  {
    return mStartDate;
  }

  public Optional<ZonedDateTime> getDueDate()
  {
    return mDueDate;
  }

  public boolean isCompleted()
  {
    return mCompleted;
  }

  public Optional<ZonedDateTime> getDateCompleted()
  {
    return mDateCompleted;
  }

  public Optional<Priority> getImportance()
  {
    return mImportance;
  }

  /**
   * The nested recurrence exposes its own hasX tests, which must be checked before its getters are
   * called.
   */
  public Optional<RecurrenceEventData> getRecurrence()
  {
    return mRecurrence;
  }

  public boolean isReminderSet()
  {
    return mReminderSet;
  }

  public Optional<ZonedDateTime> getReminderTime()
  {
    return mReminderTime;
  }

  public Optional<Sensitivity> getSensitivity()
  {
    return mSensitivity;
  }

  /**
   * Returns the stored list itself, possibly null, so check hasCategories before iterating.
   */
  public List<String> getCategories()
  {
    return mCategories;
  }

  public boolean hasCategories()
  {
    // Null and empty both count as no categories: a task with [] gives false, and a task with one
    // category gives true.
    return mCategories != null && !mCategories.isEmpty();
  }
}
