/*
 * Models a calendar event bound from JSON by Jackson through the single annotated constructor.
 * Optional scalars are held in the library's Optional, and the attendee, exception and category
 * collections are held as plain lists. The constructor stores what it is given and the getters
 * hand back the same references, so callers share the lists with this object. Each
 * AddExceptionEventData entry can carry another CalendarEventData, so an event and its changed
 * instances form a tree. The three has methods are the null-and-empty guards for the three plain
 * lists.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.LocationData;

import java.time.ZonedDateTime;
import java.util.List;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.Sensitivity;

public class CalendarEventData {

  /**
   * A primitive, so a missing allDayEvent property binds to false under Jackson's default for
   * primitives rather than staying unset.
   */
  private final boolean mIsAllDayEvent;
  private final Optional<String> mTimezone;
  private final Optional<ZonedDateTime> mStartTime;
  private final Optional<ZonedDateTime> mEndTime;
  private final Optional<String> mLocation;
  private final Optional<Integer> mMinuteReminder;
  private final Optional<String> mOrganizerName;
  private final Optional<String> mOrganizerEmail;
  private final Optional<String> mSubject;
  private final Optional<RecurrenceEventData> mRecurrenceData;
  private final Optional<String> mBodyContent;
  private final Optional<String> mUid;
  private final Optional<FreeBusyStatus> mBusyStatus;
  private final Optional<Sensitivity> mSensitivity;
  private final Optional<CalendarMeetingStatus> mMeetingStatus;
  private final Optional<ZonedDateTime> mDateStamp;
  private final Optional<String> mInstance;
  private final Optional<String> mInstanceType;
  /**
   * These three lists are not wrapped in Optional, so each may be null when the JSON omits the
   * property; read them through the has methods below before iterating.
   */
  private final List<String> mCategories;
  private final List<AddAttendeeEventData> mAttendeeEvents;
  private final List<AddExceptionEventData> mAddExceptionEvents;
  private final Optional<Boolean> mResponseRequested;
  private final Optional<AttendeeInviteStatus> mResponseType;
  private final Optional<String> mGlobalObjectId;
  private final Optional<ZonedDateTime> mAppointmentReplyTime;
  private final Optional<LocationData> mLocationData;
  /**
   * Entries are AttachmentEventData value objects, so two such lists can be compared element by
   * element with equals.
   */
  private final Optional<List<AttachmentEventData>> mAttachmentDataList;

  @JsonCreator
  public CalendarEventData(@JsonProperty( "allDayEvent" ) boolean isAllDayEvent,
                           @JsonProperty( "timezone" ) Optional<String> timezone,
                           @JsonProperty( "startTime" ) Optional<ZonedDateTime> startTime,
                           @JsonProperty( "endTime" ) Optional<ZonedDateTime> endTime,
                           @JsonProperty( "location" ) Optional<String> location,
                           @JsonProperty( "minuteReminder" ) Optional<Integer> minuteReminder,
                           @JsonProperty( "organizerName" ) Optional<String> organizerName,
                           @JsonProperty( "organizerEmail" ) Optional<String> organizerEmail,
                           @JsonProperty( "subject" ) Optional<String> subject,
                           @JsonProperty( "recurrenceData" ) Optional<RecurrenceEventData> recurrenceData,
                           @JsonProperty( "bodyContent" ) Optional<String> bodyContent,
                           @JsonProperty( "uid" ) Optional<String> uid,
                           @JsonProperty( "busyStatus" ) Optional<FreeBusyStatus> busyStatus,
                           @JsonProperty( "sensitivity" ) Optional<Sensitivity> sensitivity,
                           @JsonProperty( "meetingStatus" ) Optional<CalendarMeetingStatus> meetingStatus,
                           @JsonProperty( "dateStamp" ) Optional<ZonedDateTime> dateStamp,
                           @JsonProperty( "instance" ) Optional<String> instance,
                           @JsonProperty( "instanceType" ) Optional<String> instanceType,
                           @JsonProperty( "categories" ) List<String> categories,
                           @JsonProperty( "attendeeEvents" ) List<AddAttendeeEventData> attendeeEvents,
                           @JsonProperty( "addExceptionEvents" ) List<AddExceptionEventData> addExceptionEvents,
                           @JsonProperty( "responseRequested" ) Optional<Boolean> responseRequested,
                           @JsonProperty( "responseType" ) Optional<AttendeeInviteStatus> responseType,
                           @JsonProperty( "globalObjectId" ) Optional<String> globalObjectId,
                           @JsonProperty( "appointmentReplyTime" ) Optional<ZonedDateTime> appointmentReplyTime,
                           @JsonProperty( "locationData" ) Optional<LocationData> locationData,
                           @JsonProperty( "attachmentDataList" ) Optional<List<AttachmentEventData>> attachmentDataList)
  {
    // Until the last three, fields are assigned exactly as passed, with no copy or check, so a
    // null argument yields a null field and the matching getter returns null.
    mIsAllDayEvent = isAllDayEvent;
    mTimezone = timezone;
    mStartTime = startTime;
    mEndTime = endTime;
    mLocation = location;
    mMinuteReminder = minuteReminder;
    mOrganizerName = organizerName;
    mOrganizerEmail = organizerEmail;
    mSubject = subject;
    mRecurrenceData = recurrenceData;
    mBodyContent = bodyContent;
    mUid = uid;
    mBusyStatus = busyStatus;
    mSensitivity = sensitivity;
    mMeetingStatus = meetingStatus;
    mDateStamp = dateStamp;
    mInstance = instance;
    mInstanceType = instanceType;
    mCategories = categories;
    mAttendeeEvents = attendeeEvents;
    mAddExceptionEvents = addExceptionEvents;
    mResponseRequested = responseRequested;
    mResponseType = responseType;
    mGlobalObjectId = globalObjectId;
    // Unlike the Optionals above, these three go through Optional.of before being stored, so their
    // fields hold what that factory returns for the incoming Optional rather than the argument
    // itself.
    mAppointmentReplyTime = Optional.of(appointmentReplyTime);
    mLocationData = Optional.of(locationData);
    mAttachmentDataList = Optional.of(attachmentDataList);
  }

  public boolean isAllDayEvent() { return mIsAllDayEvent; }

  public Optional<String> getTimezone() { return mTimezone; }

  /**
   * Start and end are independent Optionals; nothing here checks that both are present or that end
   * follows start.
   */
  public Optional<ZonedDateTime> getStartTime() { return mStartTime;}

  public Optional<ZonedDateTime> getEndTime() { return mEndTime;}

  public Optional<String> getLocation() { return mLocation; }

  public Optional<Integer> getMinuteReminder() { return mMinuteReminder; }

  public Optional<String> getOrganizerName() { return mOrganizerName; }

  public Optional<String> getOrganizerEmail() { return mOrganizerEmail; }

  public Optional<String> getSubject() { return mSubject; }

  public Optional<RecurrenceEventData> getRecurrenceData() { return mRecurrenceData; }

  public Optional<String> getBodyContent() { return mBodyContent; }

  public Optional<String> getUid() { return mUid; }

  public Optional<FreeBusyStatus> getBusyStatus() { return mBusyStatus; }

  public Optional<Sensitivity> getSensitivity() { return mSensitivity; }

  public Optional<CalendarMeetingStatus> getMeetingStatus() { return mMeetingStatus; }

  public Optional<ZonedDateTime> getDateStamp() { return mDateStamp; }

  public Optional<String> getInstance() { return mInstance; }

  public Optional<String> getInstanceType() { return mInstanceType; }

  /**
   * Returns the stored reference, possibly null; use hasCategories for a null-safe emptiness test.
   */
  public List<String> getCategories() { return mCategories; }

  public List<AddAttendeeEventData> getAttendeeEvents() { return mAttendeeEvents; }

  /**
   * Each element may in turn carry a nested CalendarEventData, reached through getExceptionData.
   */
  public List<AddExceptionEventData> getAddExceptionEvents() { return mAddExceptionEvents; }

  public Optional<Boolean> getResponseRequested() { return mResponseRequested; }

  public Optional<AttendeeInviteStatus> getResponseType() { return mResponseType; }

  public Optional<String> getGlobalObjectId() { return mGlobalObjectId; }

  /**
   * Returns the field set through Optional.of in the constructor, not the raw argument.
   */
  public Optional<ZonedDateTime> getAppointmentReplyTime() {
    return mAppointmentReplyTime; }

  public Optional<LocationData> getLocationData() { return mLocationData; }

  /**
   * No has method covers attachments; check the Optional first and then the list it holds.
   */
  public Optional<List<AttachmentEventData>> getAttachmentDataList() { return mAttachmentDataList; }

  /**
   * Treats null and empty alike, so false means there is nothing to iterate: a missing
   * attendeeEvents property and [] both give false.
   */
  public boolean hasAttendeeEvents() { return mAttendeeEvents != null && !mAttendeeEvents.isEmpty(); }

  public boolean hasCategories() { return mCategories != null  && !mCategories.isEmpty(); }

  public boolean hasAddExceptionEvents() { return mAddExceptionEvents != null && !mAddExceptionEvents.isEmpty(); }
}
