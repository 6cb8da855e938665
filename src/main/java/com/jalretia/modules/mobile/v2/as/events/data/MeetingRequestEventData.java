/*
 * Immutable holder for the meeting request an email carries. It holds times as ZonedDateTime,
 * several integer codes passed through unchanged, and an optional recurrence id, reminder and
 * RecurrenceEventData. It is not an Event and has no encode method. Jackson builds it through the
 * annotated constructor, and its values are only read back through the getters.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import java.time.ZonedDateTime;

/**
 * The meeting request an email carries, as sent to the device.
 */
public class MeetingRequestEventData
{
  private final boolean mAllDayEvent;
  private final ZonedDateTime mStartTime;
  private final ZonedDateTime mEndTime;
  /**
   * dtStamp is a separate time from the start and end, and no order among the three is enforced
   * here.
   */
  private final ZonedDateTime mDtStamp;
  /**
   * This field and the other int codes below are stored as raw numbers with no range check, so any
   * value the caller or JSON supplies reaches the getters unchanged.
   */
  private final int mInstanceType;
  private final String mLocation;
  private final String mOrganizer;
  private final Optional<ZonedDateTime> mRecurrenceId;
  private final Optional<Integer> mReminder;
  private final boolean mResponseRequested;
  private final Optional<RecurrenceEventData> mRecurrence;
  private final int mSensitivity;
  private final int mBusyStatus;
  /**
   * The time zone is a string kept apart from the zones inside the ZonedDateTime fields, and
   * nothing here checks that they agree.
   */
  private final String mTimeZone;
  private final String mGlobalObjId;
  /**
   * An int rather than a boolean, so values other than 0 and 1 are kept as they are.
   */
  private final int mDisallowNewTimeProposal;
  private final int mMeetingMessageType;

  /**
   * Jackson matches each parameter by its JsonProperty name, not by its Java name. Changing one of
   * these strings stops existing JSON with the old name from filling that parameter.
   */
  @JsonCreator
  public MeetingRequestEventData(
    @JsonProperty("allDayEvent") boolean allDayEvent,
    @JsonProperty("startTime") ZonedDateTime startTime,
    @JsonProperty("endTime") ZonedDateTime endTime,
    @JsonProperty("dtStamp") ZonedDateTime dtStamp,
    @JsonProperty("instanceType") int instanceType,
    @JsonProperty("location") String location,
    @JsonProperty("organizer") String organizer,
    @JsonProperty("recurrenceId") Optional<ZonedDateTime> recurrenceId,
    @JsonProperty("reminder") Optional<Integer> reminder,
    @JsonProperty("responseRequested") boolean responseRequested,
    @JsonProperty("recurrence") Optional<RecurrenceEventData> recurrence,
    @JsonProperty("sensitivity") int sensitivity,
    @JsonProperty("busyStatus") int busyStatus,
    @JsonProperty("timeZone") String timeZone,
    @JsonProperty("globalObjId") String globalObjId,
    @JsonProperty("disallowNewTimeProposal") int disallowNewTimeProposal,
    @JsonProperty("meetingMessageType") int meetingMessageType
  )
  {
    // Every argument is stored unchanged. Unlike RecurrenceEventData, there is no null-to-empty
    // replacement, so a null passed for recurrence makes getRecurrence return null.
    mAllDayEvent = allDayEvent;
    mStartTime = startTime;
    mEndTime = endTime;
    mDtStamp = dtStamp;
    mInstanceType = instanceType;
    mLocation = location;
    mOrganizer = organizer;
    mRecurrenceId = recurrenceId;
    mReminder = reminder;
    mResponseRequested = responseRequested;
    mRecurrence = recurrence;
    mSensitivity = sensitivity;
    mBusyStatus = busyStatus;
    mTimeZone = timeZone;
    mGlobalObjId = globalObjId;
    mDisallowNewTimeProposal = disallowNewTimeProposal;
    mMeetingMessageType = meetingMessageType;
  }

  public boolean isAllDayEvent()
  {
    return mAllDayEvent;
  }

  public ZonedDateTime getStartTime()
  {
    return mStartTime;
  }

  public ZonedDateTime getEndTime()
  {
    return mEndTime;
  }

  public ZonedDateTime getDtStamp()
  {
    return mDtStamp;
  }

  public int getInstanceType()
  {
    return mInstanceType;
  }

  public String getLocation()
  {
    return mLocation;
  }

  public String getOrganizer()
  {
    return mOrganizer;
  }

  public Optional<ZonedDateTime> getRecurrenceId()
  {
    return mRecurrenceId;
  }

  public Optional<Integer> getReminder()
  {
    return mReminder;
  }

  public boolean isResponseRequested()
  {
    return mResponseRequested;
  }

  /**
   * The nested RecurrenceEventData has its own hasX tests, which must be checked before its
   * getters are called.
   */
  public Optional<RecurrenceEventData> getRecurrence()
  {
    return mRecurrence;
  }

  public int getSensitivity()
  {
    return mSensitivity;
  }

  public int getBusyStatus()
  {
    return mBusyStatus;
  }

  public String getTimeZone()
  {
    return mTimeZone;
  }

  public String getGlobalObjId()
  {
    return mGlobalObjId;
  }

  public int getDisallowNewTimeProposal()
  {
    return mDisallowNewTimeProposal;
  }

  public int getMeetingMessageType()
  {
    return mMeetingMessageType;
  }
}
