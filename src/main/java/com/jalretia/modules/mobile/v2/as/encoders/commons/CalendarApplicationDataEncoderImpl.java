/*
 * Writes one appointment's data elements in a fixed order: time zone, all-day flag and times,
 * subject, location and UID, organizer, the optional sensitivity, busy status, reminder, meeting
 * status and response flags, then attendees, recurrence, exceptions, categories and body. Time
 * zone, times, organizer, sensitivity, busy status, recurrence and body go to the encoders passed
 * to the constructor, and the rest is written here with the tag constants. Exceptions reuse the
 * time, busy status and attendee writers, so they follow the same rules as the main appointment.
 * The only other state is the attendee status flag, fixed at construction and applied to every
 * attendee list.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.AddAttendeeEventData;
import com.jalretia.modules.mobile.v2.as.events.data.AddExceptionEventData;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarMeetingStatus;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;
import java.util.List;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;

/**
 * Writes an appointment in the Calendar code page: time zone and times, subject and location,
 * organizer, attendees, recurrence and exceptions, body, reminder and status fields.
 */
public class CalendarApplicationDataEncoderImpl implements CalendarApplicationDataEncoder
{
  /**
   * Each int is handed unchanged to AsWriter, so these values must match what the writer expects.
   * The all-day, subject, location and meeting status tags are shared between the appointment and
   * its exceptions.
   */
  private static final int TAG_ALL_DAY_EVENT        = 0x406;
  private static final int TAG_ATTENDEES            = 0x407;
  private static final int TAG_ATTENDEE             = 0x408;
  private static final int TAG_EMAIL                = 0x409;
  private static final int TAG_NAME                 = 0x40A;
  private static final int TAG_CATEGORIES           = 0x40E;
  private static final int TAG_CATEGORY             = 0x40F;
  private static final int TAG_EXCEPTION            = 0x413;
  private static final int TAG_EXCEPTIONS           = 0x414;
  private static final int TAG_DELETED              = 0x415;
  private static final int TAG_EXCEPTION_START_TIME = 0x416;
  private static final int TAG_LOCATION             = 0x417;
  private static final int TAG_MEETING_STATUS       = 0x418;
  private static final int TAG_REMINDER             = 0x424;
  private static final int TAG_SUBJECT              = 0x426;
  private static final int TAG_UID                  = 0x428;
  private static final int TAG_ATTENDEE_STATUS      = 0x429;
  private static final int TAG_ATTENDEE_TYPE        = 0x42A;
  private static final int TAG_RESPONSE_REQUESTED   = 0x434;

  private final CalendarTimezoneEncoder    mCalendarTimezoneEncoder;
  private final CalendarTimeEncoder        mCalendarTimeEncoder;
  private final CalendarOrganizerEncoder   mCalendarOrganizerEncoder;
  private final CalendarRecurrenceEncoder  mCalendarRecurrenceEncoder;
  private final CalendarSensitivityEncoder mCalendarSensitivityEncoder;
  private final BusyStatusEncoder          mBusyStatusEncoder;
  private final BodyContentEncoder         mBodyContentEncoder;
  /**
   * Fixed per instance. When false, every attendee is written with only email and name, even if a
   * status or type value is present.
   */
  private final boolean                    mWithAttendeeStatus;

  /**
   * @param withAttendeeStatus whether the version has the status and type of attendees (12.0 on)
   */
  public CalendarApplicationDataEncoderImpl(
    CalendarTimezoneEncoder calendarTimezoneEncoder,
    CalendarTimeEncoder calendarTimeEncoder,
    CalendarOrganizerEncoder calendarOrganizerEncoder,
    CalendarRecurrenceEncoder calendarRecurrenceEncoder,
    CalendarSensitivityEncoder calendarSensitivityEncoder,
    BusyStatusEncoder busyStatusEncoder,
    BodyContentEncoder bodyContentEncoder,
    boolean withAttendeeStatus
  )
  {
    mCalendarTimezoneEncoder = calendarTimezoneEncoder;
    mCalendarTimeEncoder = calendarTimeEncoder;
    mCalendarOrganizerEncoder = calendarOrganizerEncoder;
    mCalendarRecurrenceEncoder = calendarRecurrenceEncoder;
    mCalendarSensitivityEncoder = calendarSensitivityEncoder;
    mBusyStatusEncoder = busyStatusEncoder;
    mBodyContentEncoder = bodyContentEncoder;
    mWithAttendeeStatus = withAttendeeStatus;
  }

  @Override
  public void encode(AsWriter writer, CalendarEventData event, BodyPreference bodyPreference) throws IOException
  {
    // The output element order is exactly the order of these calls, so moving a call moves its
    // element in the response.
    mCalendarTimezoneEncoder.encode(writer, event.getTimezone());
    // The all-day flag is read once here and passed to both time encoders, so start and end are
    // formatted consistently with it.
    writer.writeTagWithContent(TAG_ALL_DAY_EVENT, event.isAllDayEvent());
    mCalendarTimeEncoder.encodeDateStamp(writer, event.getDateStamp());
    mCalendarTimeEncoder.encodeStartTime(writer, event.getStartTime(), event.isAllDayEvent());
    mCalendarTimeEncoder.encodeEndTime(writer, event.getEndTime(), event.isAllDayEvent());
    writeOptional(writer, TAG_SUBJECT, event.getSubject());
    writeOptional(writer, TAG_LOCATION, event.getLocation());
    writeOptional(writer, TAG_UID, event.getUid());
    mCalendarOrganizerEncoder.encode(writer, event.getOrganizerEmail(), event.getOrganizerName());
    // Optional fields are written only when they hold a value; an absent field is left out
    // entirely rather than written empty.
    if (event.getSensitivity().hasValue())
    {
      mCalendarSensitivityEncoder.encode(writer, event.getSensitivity().getValue());
    }
    if (event.getBusyStatus().hasValue())
    {
      mBusyStatusEncoder.encode(writer, event.getBusyStatus().getValue());
    }
    if (event.getMinuteReminder().hasValue())
    {
      writer.writeTagWithContent(TAG_REMINDER, event.getMinuteReminder().getValue());
    }
    if (event.getMeetingStatus().hasValue())
    {
      writer.writeTagWithContent(TAG_MEETING_STATUS, meetingStatusCode(event.getMeetingStatus().getValue()));
    }
    if (event.getResponseRequested().hasValue())
    {
      writer.writeTagWithContent(TAG_RESPONSE_REQUESTED, event.getResponseRequested().getValue());
    }
    encodeAttendees(writer, event.getAttendeeEvents());
    mCalendarRecurrenceEncoder.encode(writer, event);
    encodeExceptions(writer, event.getAddExceptionEvents(), bodyPreference);
    encodeCategories(writer, event.getCategories());
    // A missing body becomes an empty string, so the body encoder is always called, and the same
    // string is passed as both its plain and HTML content.
    String body = event.getBodyContent().optValue("");
    mBodyContentEncoder.encodePlainOrHtml(writer, body, body, bodyPreference);
  }

  private void encodeAttendees(AsWriter writer, List<AddAttendeeEventData> attendees) throws IOException
  {
    // A null or empty list writes nothing, not even an empty Attendees wrapper.
    if (attendees == null || attendees.isEmpty())
    {
      return;
    }
    // A tag written without content opens a container that the matching writeEndTag closes: the
    // inner one closes each Attendee and the outer one closes Attendees.
    writer.writeTagWithContent(TAG_ATTENDEES);
    for (AddAttendeeEventData attendee : attendees)
    {
      writer.writeTagWithContent(TAG_ATTENDEE);
      // Email and name are written for every attendee without the null check that writeOptional
      // applies.
      writer.writeTagWithContent(TAG_EMAIL, attendee.getAttendeeEmail());
      writer.writeTagWithContent(TAG_NAME, attendee.getAttendeeName());
      // Status and type each need both the per-instance flag and a value, so an older-version
      // encoder never writes them.
      if (mWithAttendeeStatus && attendee.getAttendeeStatus().hasValue())
      {
        writer.writeTagWithContent(TAG_ATTENDEE_STATUS, statusCode(attendee.getAttendeeStatus().getValue()));
      }
      if (mWithAttendeeStatus && attendee.getAttendeeType().hasValue())
      {
        writer.writeTagWithContent(TAG_ATTENDEE_TYPE, typeCode(attendee.getAttendeeType().getValue()));
      }
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }

  private void encodeExceptions(AsWriter writer, List<AddExceptionEventData> exceptions, BodyPreference bodyPreference)
    throws IOException
  {
    if (exceptions == null || exceptions.isEmpty())
    {
      return;
    }
    // Same empty rule as attendees: with no exceptions there is no Exceptions element.
    writer.writeTagWithContent(TAG_EXCEPTIONS);
    for (AddExceptionEventData exception : exceptions)
    {
      writer.writeTagWithContent(TAG_EXCEPTION);
      // The start time is written for every exception, deleted or changed, using toStringDate with
      // true.
      writer.writeTagWithContent(TAG_EXCEPTION_START_TIME, ZEUtils.toStringDate(exception.getStartTime(), true));
      // A deleted occurrence carries only its start time and Deleted. A changed one carries a
      // subset of fields: no time zone, date stamp, UID, organizer, sensitivity, reminder,
      // categories or body.
      if (exception.isExceptionDeleted())
      {
        writer.writeTagWithContent(TAG_DELETED, true);
      }
      else
      {
        // A non-deleted exception must carry exception data; a null here makes the next line throw
        // NullPointerException.
        CalendarEventData data = exception.getExceptionData();
        writer.writeTagWithContent(TAG_ALL_DAY_EVENT, data.isAllDayEvent());
        mCalendarTimeEncoder.encodeStartTime(writer, data.getStartTime(), data.isAllDayEvent());
        mCalendarTimeEncoder.encodeEndTime(writer, data.getEndTime(), data.isAllDayEvent());
        writeOptional(writer, TAG_SUBJECT, data.getSubject());
        writeOptional(writer, TAG_LOCATION, data.getLocation());
        if (data.getBusyStatus().hasValue())
        {
          mBusyStatusEncoder.encode(writer, data.getBusyStatus().getValue());
        }
        if (data.getMeetingStatus().hasValue())
        {
          writer.writeTagWithContent(TAG_MEETING_STATUS, meetingStatusCode(data.getMeetingStatus().getValue()));
        }
        // Exception attendees go through the same method, so the version flag gates their status
        // and type too.
        encodeAttendees(writer, data.getAttendeeEvents());
      }
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }

  private static void encodeCategories(AsWriter writer, List<String> categories) throws IOException
  {
    // A null or empty list writes no Categories element.
    if (categories == null || categories.isEmpty())
    {
      return;
    }
    writer.writeTagWithContent(TAG_CATEGORIES);
    for (String category : categories)
    {
      writer.writeTagWithContent(TAG_CATEGORY, category);
    }
    writer.writeEndTag();
  }

  private static void writeOptional(AsWriter writer, int tag, Optional<String> value) throws IOException
  {
    // Writes only when the Optional holds a non-null value. An empty string still produces an
    // element.
    if (value.hasValue() && value.getValue() != null)
    {
      writer.writeTagWithContent(tag, value.getValue());
    }
  }

  /**
   * Example: ACCEPTED gives 3 and DEFERRED gives 0. Any status not listed, including null, falls
   * through to 5.
   */
  private static int statusCode(AttendeeInviteStatus status)
  {
    if (status == AttendeeInviteStatus.TENTATIVE)
    {
      return 2;
    }
    if (status == AttendeeInviteStatus.ACCEPTED)
    {
      return 3;
    }
    if (status == AttendeeInviteStatus.DECLINED)
    {
      return 4;
    }
    if (status == AttendeeInviteStatus.DEFERRED)
    {
      return 0;
    }
    return 5;
  }

  /**
   * Required gives 1 and Resource gives 3. Any other type, including null, gives 2.
   */
  private static int typeCode(AttendeeType type)
  {
    if (type == AttendeeType.Required)
    {
      return 1;
    }
    if (type == AttendeeType.Resource)
    {
      return 3;
    }
    return 2;
  }

  /**
   * IS_A_MEETING gives 1, MEETING_RECEIVED 3, MEETING_CANCELLED 5, MEETING_RECEIVED_AND_CANCELLED
   * 7, and any other constant 0.
   */
  private static int meetingStatusCode(CalendarMeetingStatus status)
  {
    switch (status)
    {
      case IS_A_MEETING:
        return 1;
      case MEETING_RECEIVED:
        return 3;
      case MEETING_CANCELLED:
        return 5;
      case MEETING_RECEIVED_AND_CANCELLED:
        return 7;
      default:
        return 0;
    }
  }
}
