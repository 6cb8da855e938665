/*
 * Describes one exception to a recurring calendar event: the instance's start time, whether that
 * instance is deleted, and optionally a full CalendarEventData with the changed details. Because
 * of that last field, event data can nest inside itself.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

public class AddExceptionEventData {

  private final CalendarEventData mExceptionData;
  private final ZonedDateTime mStartTime;
  /**
   * A missing exceptionDeleted property binds to false, under Jackson's default for primitives.
   */
  private final boolean mIsExceptionDeleted;
  @JsonCreator
  public AddExceptionEventData(@JsonProperty( "exceptionData" ) CalendarEventData exceptionData,
                               @JsonProperty( "startTime" ) ZonedDateTime startTime,
                               @JsonProperty( "exceptionDeleted" ) boolean isExceptionDeleted)
  {
    mExceptionData = exceptionData;
    mStartTime = startTime;
    mIsExceptionDeleted = isExceptionDeleted;
  }

  public CalendarEventData getExceptionData()
  {
    return mExceptionData;
  }

  public boolean hasExceptionData()
  {
    return mExceptionData != null;
  }

  public ZonedDateTime getStartTime()
  {
    return mStartTime;
  }

  public boolean isExceptionDeleted()
  {
    return mIsExceptionDeleted;
  }
}
