/*
 * Carries one attendee to add to a calendar event, built by Jackson from JSON through the
 * annotated constructor. Email and name are plain strings. Status and type are wrapped in the
 * library's Optional, so a caller can test for them with the has methods before reading them.
 * Nothing here validates or defaults the values.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;

public class AddAttendeeEventData {

  private final String mAttendeeEmail;
  private final String mAttendeeName;
  private final Optional<AttendeeInviteStatus> mAttendeeStatus;
  private final Optional<AttendeeType> mAttendeeType;

  @JsonCreator
  public AddAttendeeEventData(@JsonProperty( "attendeeEmail" ) String attendeeEmail,
                              @JsonProperty( "attendeeName" ) String attendeeName,
                              @JsonProperty( "attendeeStatus" ) Optional<AttendeeInviteStatus> attendeeStatus,
                              @JsonProperty( "attendeeType" ) Optional<AttendeeType> attendeeType)
  {
    mAttendeeEmail = attendeeEmail;
    mAttendeeName = attendeeName;
    mAttendeeStatus = attendeeStatus;
    mAttendeeType = attendeeType;
  }

  public String getAttendeeEmail()
  {
    return mAttendeeEmail;
  }

  public String getAttendeeName()
  {
    return mAttendeeName;
  }

  public Optional<AttendeeInviteStatus> getAttendeeStatus()
  {
    return mAttendeeStatus;
  }

  public Optional<AttendeeType> getAttendeeType()
  {
    return mAttendeeType;
  }

  /**
   * Dereferences the Optional, so it requires the JSON binding to have supplied a non-null wrapper
   * even when the property is absent.
   */
  public boolean hasAttendeeType()
  {
    return mAttendeeType.hasValue();
  }

  public boolean hasAttendeeStatus()
  {
    return mAttendeeStatus.hasValue();
  }
}
