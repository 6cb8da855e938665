/*
 * Holds one meeting attendee sent by a device, with email, name, invite status and type each
 * optional. Jackson rebuilds it through the annotated constructor, and equals and hashCode compare
 * all four fields so attendees match by value.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

import java.util.Objects;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;

/**
 * One attendee of a meeting sent by the device.
 */
public class CalendarAttendee
{
  /**
   * An empty Optional means the detail was not given, which differs from a present empty string
   * under equals.
   */
  private final Optional<String>               mAttendeeEmail;
  private final Optional<String>               mAttendeeName;
  private final Optional<AttendeeInviteStatus> mAttendeeStatus;
  private final Optional<AttendeeType>         mAttendeeType;

  /**
   * The JsonProperty names must match the serialized keys; a renamed key no longer maps to its
   * parameter.
   */
  @JsonCreator
  public CalendarAttendee(
    @JsonProperty("attendeeEmail") Optional<String> attendeeEmail,
    @JsonProperty("attendeeName") Optional<String> attendeeName,
    @JsonProperty("attendeeStatus") Optional<AttendeeInviteStatus> attendeeStatus,
    @JsonProperty("attendeeType") Optional<AttendeeType> attendeeType
  )
  {
    mAttendeeEmail = attendeeEmail;
    mAttendeeName = attendeeName;
    mAttendeeStatus = attendeeStatus;
    mAttendeeType = attendeeType;
  }

  public Optional<String> getAttendeeEmail()
  {
    return mAttendeeEmail;
  }

  public Optional<String> getAttendeeName()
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

  @Override
  public boolean equals(Object o)
  {
    // instanceof also accepts a subclass instance and returns false for null, so no separate null
    // check is needed.
    if (!(o instanceof CalendarAttendee))
    {
      return false;
    }
    CalendarAttendee that = (CalendarAttendee) o;
    return Objects.equals(mAttendeeEmail, that.mAttendeeEmail) && Objects.equals(mAttendeeName, that.mAttendeeName)
      && Objects.equals(mAttendeeStatus, that.mAttendeeStatus) && Objects.equals(mAttendeeType, that.mAttendeeType);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same four fields equals compares, so equal attendees give equal hashes and can
    // share a hash-based set.
    return Objects.hash(mAttendeeEmail, mAttendeeName, mAttendeeStatus, mAttendeeType);
  }
}
