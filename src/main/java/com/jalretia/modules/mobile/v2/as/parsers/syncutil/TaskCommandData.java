/*
 * Holds the task fields parsed from one Sync Add or Change, together with a flag saying whether
 * any field failed to parse. Every field but the category list and the flag is optional and stays
 * empty when the device did not send it. TaskDataParser builds it directly. Jackson can also build
 * it from named properties, and hasParsingError is exposed as parsingError so the flag
 * round-trips. interpret dispatches it to the interpreter's task overload and returns that
 * overload's result.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;

/**
 * The task fields a device sends in a Sync Add or Change.
 */
public class TaskCommandData implements ApplicationData
{
  private final Optional<String>        mSubject;
  private final Optional<BodyData>      mBodyBase;
  private final Optional<String>        mBody;
  /**
   * From TaskDataParser, absent categories arrive as an empty list, not null.
   */
  private final List<String>            mCategories;
  private final Optional<Boolean>       mComplete;
  private final Optional<ZonedDateTime> mDateCompleted;
  private final Optional<ZonedDateTime> mDueDate;
  private final Optional<ZonedDateTime> mStartDate;
  private final Optional<Priority>      mImportance;
  private final Optional<Sensitivity>   mSensitivity;
  private final Optional<Boolean>       mReminderSet;
  private final Optional<ZonedDateTime> mReminderTime;
  /**
   * Set when at least one field failed to convert; the object still holds every field that did
   * parse.
   */
  private final boolean                 mParsingError;

  @JsonCreator
  public TaskCommandData(
    @JsonProperty("subject") Optional<String> subject,
    @JsonProperty("bodyBase") Optional<BodyData> bodyBase,
    @JsonProperty("body") Optional<String> body,
    @JsonProperty("categories") List<String> categories,
    @JsonProperty("complete") Optional<Boolean> complete,
    @JsonProperty("dateCompleted") Optional<ZonedDateTime> dateCompleted,
    @JsonProperty("dueDate") Optional<ZonedDateTime> dueDate,
    @JsonProperty("startDate") Optional<ZonedDateTime> startDate,
    @JsonProperty("importance") Optional<Priority> importance,
    @JsonProperty("sensitivity") Optional<Sensitivity> sensitivity,
    @JsonProperty("reminderSet") Optional<Boolean> reminderSet,
    @JsonProperty("reminderTime") Optional<ZonedDateTime> reminderTime,
    @JsonProperty("parsingError") boolean parsingError
  )
  {
    mSubject = subject;
    mBodyBase = bodyBase;
    mBody = body;
    mCategories = categories;
    mComplete = complete;
    mDateCompleted = dateCompleted;
    mDueDate = dueDate;
    mStartDate = startDate;
    mImportance = importance;
    mSensitivity = sensitivity;
    mReminderSet = reminderSet;
    mReminderTime = reminderTime;
    mParsingError = parsingError;
  }

  public Optional<String> getSubject()
  {
    return mSubject;
  }

  public List<String> getCategories()
  {
    return mCategories;
  }

  public Optional<Boolean> getComplete()
  {
    return mComplete;
  }

  public Optional<ZonedDateTime> getDateCompleted()
  {
    return mDateCompleted;
  }

  public Optional<ZonedDateTime> getDueDate()
  {
    return mDueDate;
  }

  public Optional<ZonedDateTime> getStartDate()
  {
    return mStartDate;
  }

  public Optional<Priority> getImportance()
  {
    return mImportance;
  }

  public Optional<Sensitivity> getSensitivity()
  {
    return mSensitivity;
  }

  public Optional<Boolean> getReminderSet()
  {
    return mReminderSet;
  }

  public Optional<ZonedDateTime> getReminderTime()
  {
    return mReminderTime;
  }

  /**
   * A method named hasParsingError is not picked up as a property by default; the annotation
   * exposes it as parsingError, the name the constructor reads, so the flag survives a write and a
   * read.
   */
  @JsonProperty("parsingError")
  @Override
  public boolean hasParsingError()
  {
    return mParsingError;
  }

  @Override
  public Optional<String> getBody()
  {
    return mBody;
  }

  @Override
  public Optional<BodyData> getBodyBase()
  {
    return mBodyBase;
  }

  @Override
  public <T> T interpret(ApplicationDataInterpreter<T> interpreter, ActionFactoryWithSyncState actionFactory)
  {
    // Double dispatch that returns a value: the interpreter's TaskCommandData overload computes T,
    // so callers get a typed result without casting.
    return interpreter.interpret(this, actionFactory);
  }

  @Override
  public boolean equals(Object o)
  {
    // The instanceof test also rejects null, so no separate null check is needed.
    if (!(o instanceof TaskCommandData))
    {
      return false;
    }
    TaskCommandData that = (TaskCommandData) o;
    // Body bases are compared only by their data, so anything else BodyData holds is ignored.
    // Categories are compared in list order.
    return Objects.equals(mSubject, that.mSubject) && Objects.equals(mDueDate, that.mDueDate)
      && Objects.equals(mStartDate, that.mStartDate) && Objects.equals(mComplete, that.mComplete)
      && Objects.equals(mCategories, that.mCategories)
      && Objects.equals(mBodyBase.map(BodyData::getData), that.mBodyBase.map(BodyData::getData))
      && Objects.equals(mBody, that.mBody) && Objects.equals(mDateCompleted, that.mDateCompleted)
      && Objects.equals(mImportance, that.mImportance) && Objects.equals(mSensitivity, that.mSensitivity)
      && Objects.equals(mReminderSet, that.mReminderSet) && Objects.equals(mReminderTime, that.mReminderTime)
      && mParsingError == that.mParsingError;
  }

  @Override
  public int hashCode()
  {
    // Hashes only four of the fields that equals compares. Equal objects agree on those four, so
    // they still hash alike, while tasks that differ only in other fields share a hash.
    return Objects.hash(mSubject, mDueDate, mStartDate, mComplete);
  }
}
