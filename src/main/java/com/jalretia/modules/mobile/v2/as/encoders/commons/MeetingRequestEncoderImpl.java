/*
 * Writes the MeetingRequest element nested in an email. It reads the meeting data from the email
 * and writes its fields in a fixed order, handing the recurrence, the new-time-proposal flag and
 * the meeting message type to injected encoders. Dates go through ZEUtils.toStringDate with false
 * as the second argument.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.eas141.MeetingMessageTypeEncoder141;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.modules.mobile.v2.as.events.data.MeetingRequestEventData;

import java.io.IOException;

/**
 * Writes the MeetingRequest element of an email.
 */
public class MeetingRequestEncoderImpl implements MeetingRequestEncoder
{
  private static final int TAG_ALL_DAY_EVENT      = 0x21A;
  private static final int TAG_DT_STAMP           = 0x21D;
  private static final int TAG_END_TIME           = 0x21E;
  private static final int TAG_INSTANCE_TYPE      = 0x21F;
  private static final int TAG_BUSY_STATUS        = 0x220;
  private static final int TAG_LOCATION           = 0x221;
  private static final int TAG_MEETING_REQUEST    = 0x222;
  private static final int TAG_ORGANIZER          = 0x223;
  private static final int TAG_RECURRENCE_ID      = 0x224;
  private static final int TAG_REMINDER           = 0x225;
  private static final int TAG_RESPONSE_REQUESTED = 0x226;
  private static final int TAG_START_TIME         = 0x231;
  private static final int TAG_SENSITIVITY        = 0x232;
  private static final int TAG_TIME_ZONE          = 0x233;
  private static final int TAG_GLOBAL_OBJ_ID      = 0x234;

  private final MeetingRequestRecurrenceEncoder mRecurrenceEncoder;
  private final MeetingMessageTypeEncoder141    mMeetingMessageTypeEncoder;
  private final DisallowNewTimeProposalEncoder  mDisallowNewTimeProposalEncoder;

  public MeetingRequestEncoderImpl(
    MeetingRequestRecurrenceEncoder recurrenceEncoder,
    MeetingMessageTypeEncoder141 meetingMessageTypeEncoder,
    DisallowNewTimeProposalEncoder disallowNewTimeProposalEncoder
  )
  {
    mRecurrenceEncoder = recurrenceEncoder;
    mMeetingMessageTypeEncoder = meetingMessageTypeEncoder;
    mDisallowNewTimeProposalEncoder = disallowNewTimeProposalEncoder;
  }

  @Override
  public void encode(AsWriter writer, EmailEventData emailEventData) throws IOException
  {
    // Precondition: the email holds meeting request data. The value is read directly, without a
    // hasValue test first.
    MeetingRequestEventData meeting = emailEventData.getMeetingRequestData().getValue();
    writer.writeTagWithContent(TAG_MEETING_REQUEST);
    // AllDayEvent, StartTime, DtStamp, EndTime and InstanceType are always written, in this order,
    // before any optional element.
    writer.writeTagWithContent(TAG_ALL_DAY_EVENT, meeting.isAllDayEvent());
    writer.writeTagWithContent(TAG_START_TIME, ZEUtils.toStringDate(meeting.getStartTime(), false));
    writer.writeTagWithContent(TAG_DT_STAMP, ZEUtils.toStringDate(meeting.getDtStamp(), false));
    writer.writeTagWithContent(TAG_END_TIME, ZEUtils.toStringDate(meeting.getEndTime(), false));
    writer.writeTagWithContent(TAG_INSTANCE_TYPE, meeting.getInstanceType());
    // Location and Organizer are skipped when null or empty, so an empty string never produces an
    // empty element.
    if (meeting.getLocation() != null && !meeting.getLocation().isEmpty())
    {
      writer.writeTagWithContent(TAG_LOCATION, meeting.getLocation());
    }
    if (meeting.getOrganizer() != null && !meeting.getOrganizer().isEmpty())
    {
      writer.writeTagWithContent(TAG_ORGANIZER, meeting.getOrganizer());
    }
    // RecurrenceId and Reminder are optional values, written only when present; RecurrenceId uses
    // the same date format as the other meeting times.
    if (meeting.getRecurrenceId().hasValue())
    {
      writer.writeTagWithContent(TAG_RECURRENCE_ID, ZEUtils.toStringDate(meeting.getRecurrenceId().getValue(), false));
    }
    if (meeting.getReminder().hasValue())
    {
      writer.writeTagWithContent(TAG_REMINDER, meeting.getReminder().getValue());
    }
    writer.writeTagWithContent(TAG_RESPONSE_REQUESTED, meeting.isResponseRequested());
    // The Recurrences block sits between ResponseRequested and Sensitivity; a meeting without a
    // recurrence writes nothing here.
    if (meeting.getRecurrence().hasValue())
    {
      mRecurrenceEncoder.encode(writer, meeting.getRecurrence().getValue());
    }
    // Sensitivity, BusyStatus, TimeZone and GlobalObjId are written unconditionally, whatever
    // their values.
    writer.writeTagWithContent(TAG_SENSITIVITY, meeting.getSensitivity());
    writer.writeTagWithContent(TAG_BUSY_STATUS, meeting.getBusyStatus());
    writer.writeTagWithContent(TAG_TIME_ZONE, meeting.getTimeZone());
    writer.writeTagWithContent(TAG_GLOBAL_OBJ_ID, meeting.getGlobalObjId());
    // The last two elements go through their own encoders, which receive the values as stored in
    // the meeting data.
    mDisallowNewTimeProposalEncoder.encode(writer, meeting.getDisallowNewTimeProposal());
    mMeetingMessageTypeEncoder.encode(writer, meeting.getMeetingMessageType());
    // Closes MeetingRequest; the surrounding email element stays open for the caller.
    writer.writeEndTag();
  }
}
