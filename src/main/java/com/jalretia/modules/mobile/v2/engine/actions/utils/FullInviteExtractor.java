/*
 * Builds the CalendarEventData a device receives for an appointment from one invite of a calendar
 * item. extract converts start and end from epoch milliseconds to UTC, turns the recurrence rule
 * of a series master into recurrence data, maps attendees and derives the meeting status. For the
 * master it also calls itself on each other invite carrying a recurrence id to fill the
 * exceptions. The public entry point asks for exceptions and the nested calls do not, so the
 * recursion is one level deep.
 */
package com.jalretia.modules.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.jalretia.lib.Error.RecurrenceTypeNotSupported;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.data.AddAttendeeEventData;
import com.jalretia.modules.mobile.v2.as.events.data.AddExceptionEventData;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarMeetingStatus;
import com.jalretia.modules.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.modules.mobile.v2.as.parsers.LocationData;
import com.jalretia.modules.mobile.v2.engine.calendar.CalendarRecurrenceConverter;
import com.jalretia.modules.mobile.v2.engine.calendar.ICalTz;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.MessagingException;

import org.openzal.zal.CalendarItem;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;
import org.openzal.zal.calendar.Invite;

/**
 * Everything a device is told about one appointment: the data of the invite, with its attendees
 * and, for the series, the exceptions stored as separate invites of the item.
 */
public class FullInviteExtractor
{
  /**
   * Invite status marking a cancelled meeting; any other status, null included, counts as not
   * cancelled.
   */
  private static final String STATUS_CANCELLED = "CANC";

  private final CalendarRecurrenceConverter mCalendarRecurrenceConverter;

  @Inject
  public FullInviteExtractor(CalendarRecurrenceConverter calendarRecurrenceConverter)
  {
    mCalendarRecurrenceConverter = calendarRecurrenceConverter;
  }

  /**
   * @throws RecurrenceTypeNotSupported when the invite repeats by a rule devices cannot show
   */
  public CalendarEventData extractInfoForSingleInvite(CalendarItem item, Invite invite)
    throws RecurrenceTypeNotSupported, IOException, MessagingException
  {
    return extract(item, invite, true);
  }

  private CalendarEventData extract(CalendarItem item, Invite invite, boolean withExceptions)
    throws RecurrenceTypeNotSupported
  {
    ZonedDateTime start = Instant.ofEpochMilli(invite.getUtcStartTime()).atZone(ZoneOffset.UTC);
    ZonedDateTime end = Instant.ofEpochMilli(invite.getUtcEndTime()).atZone(ZoneOffset.UTC);

    Optional<RecurrenceEventData> recurrence = Optional.empty();
    // Only a series master (recurrent, no recurrence id) gets recurrence data. A rule the
    // converter cannot express comes back empty, and the whole invite is then rejected rather than
    // sent without its repetition.
    if (invite.isRecurrent() && !invite.hasRecurId())
    {
      recurrence = mCalendarRecurrenceConverter.toRecurrenceEventData(invite.getRecurrenceRule(), start);
      if (!recurrence.hasValue())
      {
        throw new RecurrenceTypeNotSupported();
      }
    }

    List<AddAttendeeEventData> attendees = new ArrayList<AddAttendeeEventData>();
    for (Attendee attendee : invite.getAttendees())
    {
      // An attendee with a null or empty name is shown by its address; status and type stay empty
      // when the invite has none.
      attendees.add(new AddAttendeeEventData(
        attendee.getAddress(),
        attendee.getName() == null || attendee.getName().isEmpty() ? attendee.getAddress() : attendee.getName(),
        Optional.<AttendeeInviteStatus>ofNullable(attendee.getStatus()),
        Optional.<AttendeeType>ofNullable(attendee.getType())
      ));
    }

    CalendarMeetingStatus meetingStatus;
    boolean cancelled = STATUS_CANCELLED.equals(invite.getStatus());
    // Without attendees the invite is never a meeting, whatever its status. Otherwise invites
    // created by the organizer give IS_A_MEETING or MEETING_CANCELLED, and received ones give
    // MEETING_RECEIVED or MEETING_RECEIVED_AND_CANCELLED; for example, a received invite with
    // status CANC gives MEETING_RECEIVED_AND_CANCELLED.
    if (attendees.isEmpty())
    {
      meetingStatus = CalendarMeetingStatus.NOT_A_MEETING;
    }
    else if (invite.createdByOrganizer())
    {
      meetingStatus = cancelled ? CalendarMeetingStatus.MEETING_CANCELLED : CalendarMeetingStatus.IS_A_MEETING;
    }
    else
    {
      meetingStatus = cancelled ? CalendarMeetingStatus.MEETING_RECEIVED_AND_CANCELLED : CalendarMeetingStatus.MEETING_RECEIVED;
    }

    List<AddExceptionEventData> exceptions = new ArrayList<AddExceptionEventData>();
    // Exceptions are gathered only for a master with recurrence. Each one is extracted with
    // withExceptions false, and because it has a recurrence id it skips the recurrence block and
    // cannot throw RecurrenceTypeNotSupported. The identity check keeps the invite itself out, and
    // each exception's original start is taken from its recurrence id.
    if (withExceptions && recurrence.hasValue())
    {
      for (Invite exception : item.getInvites())
      {
        if (exception != invite && exception.hasRecurId())
        {
          exceptions.add(new AddExceptionEventData(
            extract(item, exception, false),
            Instant.ofEpochMilli(exception.getRecurId().getExceptionStartTimeUtc()).atZone(ZoneOffset.UTC),
            false
          ));
        }
      }
    }

    Optional<String> organizerName = Optional.empty();
    Optional<String> organizerEmail = Optional.empty();
    // Organizer name and address are each empty when the invite has no organizer or that field is
    // null.
    if (invite.hasOrganizer())
    {
      organizerEmail = Optional.ofNullable(invite.getOrganizer().getAddress());
      organizerName = Optional.ofNullable(invite.getOrganizer().getName());
    }

    // A null tag array is sent as an empty list. The response-requested value is true only when
    // the invite has the flag and the flag is set.
    String[] tags = item.getTags();
    return new CalendarEventData(
      invite.isAllDayEvent(),
      Optional.of(new ICalTz(invite.getTimezone()).toActiveSync().toBase64()),
      Optional.of(start),
      Optional.of(end),
      Optional.ofNullable(invite.getLocation()),
      invite.hasAlarm() ? Optional.of(invite.getAlarmMinutesBeforeStart()) : Optional.<Integer>empty(),
      organizerName,
      organizerEmail,
      Optional.ofNullable(invite.getSubject()),
      recurrence,
      Optional.ofNullable(invite.getDescription()),
      Optional.ofNullable(invite.getUid()),
      Optional.ofNullable(invite.getFreeBusy()),
      Optional.ofNullable(invite.getSensitivity()),
      Optional.of(meetingStatus),
      Optional.of(Instant.ofEpochMilli(item.getDate()).atZone(ZoneOffset.UTC)),
      Optional.<String>empty(),
      Optional.<String>empty(),
      tags == null ? Collections.<String>emptyList() : Arrays.asList(tags),
      attendees,
      exceptions,
      Optional.of(invite.hasResponseRequest() && invite.getResponseRequest()),
      Optional.<AttendeeInviteStatus>empty(),
      Optional.<String>empty(),
      Optional.<ZonedDateTime>empty(),
      Optional.<LocationData>empty(),
      Optional.empty()
    );
  }
}
