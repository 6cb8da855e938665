/*
 * Holds every field of one calendar item as it is parsed, then hands itself to an
 * ApplicationDataInterpreter for processing. A parser in this package fills it through
 * package-private setters, starting from the all-empty state of the no-argument constructor;
 * Jackson can instead rebuild it in full through the annotated constructor. Most fields are
 * Optionals so that an unset value differs from a present one, while lists are held directly.
 * Start and end times are coupled: both setters apply fixEndTime, so whichever is set second, an
 * end equal to the start is moved one second later.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarMeetingStatus;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.modules.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.modules.mobile.v2.as.parsers.LocationData;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.GlobalInviteStatus;
import org.openzal.zal.calendar.Sensitivity;

public class CalendarCommandData implements ApplicationData {

  private Optional<Boolean> mAllDayEvent;
  /**
   * Attendees are held as a plain list, not an Optional, and setAttendees replaces the whole
   * reference.
   */
  private List<CalendarAttendee> mAttendes;
  private List<CalendarException> mExceptions;
  private Optional<String> mBodyCalendarNameSpace;
  private Optional<String> mTimezone;
  private Optional<FreeBusyStatus> mBusyStatus;
  private Optional<String> mOrganizerEmail;
  private Optional<String> mOrganizerName;
  private Optional<CalendarRecurrence> mRecurrence;
  /**
   * The three time fields hold ZonedDateTime values converted from compact strings by their
   * setters; they become empty when that conversion fails.
   */
  private Optional<ZonedDateTime> mDtStamp;
  private Optional<ZonedDateTime> mEndTime;
  private Optional<String> mLocation;
  private Optional<Integer> mReminder;
  private Optional<Sensitivity> mSensitivity;
  private Optional<String> mSubject;
  private Optional<ZonedDateTime> mStartTime;
  private Optional<String> mUid;
  /**
   * Bound to the JSON key "meetingStatus" but read by no getter here. The status returned by
   * getMeetingStatus comes from the separate "calendarMeetingStatus" key.
   */
  private Optional<GlobalInviteStatus> mMeetingStatusUnused;
  private Optional<CalendarMeetingStatus> mMeetingStatus;
  private List<String> mCategories;
  private Optional<Boolean> mResponseRequest;
  private Optional<String> mAppointmentReplyTime;
  private Optional<Integer> mSetDisallowNewTimeProp;
  private Optional<Integer> mResponseType;
  private Optional<String> mOnlineMeetingConfLink;
  private Optional<String> mMeetingExternalLink;
  /**
   * Plain body string, kept apart from mBodyBase, which holds a structured BodyData.
   */
  private Optional<String> mBody;
  private Optional<Integer> mInstanceType;
  private Optional<String> mRecurrenceId;
  private Optional<String> mGlobalObj;
  private Optional<String> mType;
  private Optional<String> mData;
  private Optional<BodyData> mBodyBase;
  private Optional<Integer> mNativeBodyBase;
  private Optional<LocationData> mLocationData;
  private Optional<List<AttachmentData>> mAttachmentDataList;
  /**
   * Empty means no parsing error was recorded, and hasParsingError() then reports false.
   */
  private Optional<Boolean> mParsingError;

  /**
   * Starts every field empty so the setters fill only what the input contains. Arguments are
   * positional and must follow the JSON constructor's order exactly. The lists are
   * Collections.emptyList(), which is immutable, so code must replace them through the setters
   * rather than add to what the getters return.
   */
  public CalendarCommandData() {
    this(
        new Optional<Boolean>(),
        Collections.emptyList(),
        Collections.emptyList(),
        new Optional<String>(),
        new Optional<String>(),
        new Optional<FreeBusyStatus>(),
        new Optional<String>(),
        new Optional<String>(),
        new Optional<CalendarRecurrence>(),
        new Optional<ZonedDateTime>(),
        new Optional<ZonedDateTime>(),
        new Optional<String>(),
        new Optional<Integer>(),
        new Optional<Sensitivity>(),
        new Optional<String>(),
        new Optional<ZonedDateTime>(),
        new Optional<String>(),
        new Optional<GlobalInviteStatus>(),
        Collections.emptyList(),
        new Optional<Boolean>(),
        new Optional<String>(),
        new Optional<Integer>(),
        new Optional<Integer>(),
        new Optional<String>(),
        new Optional<String>(),
        new Optional<String>(),
        new Optional<Integer>(),
        new Optional<String>(),
        new Optional<String>(),
        new Optional<String>(),
        new Optional<String>(),
        new Optional<BodyData>(),
        new Optional<Integer>(),
        new Optional<CalendarMeetingStatus>(),
        Optional.empty(),
        Optional.empty(),
        new Optional<Boolean>()
    );
  }

  /**
   * Jackson maps each JSON key to one parameter, and attendees are read from the key "attendes".
   * The first thirty-three values are stored as passed, while the last four go through Optional.of
   * before storing.
   */
  @JsonCreator
  public CalendarCommandData(
      @JsonProperty("allDayEvent") Optional<Boolean> allDayEvent,
      @JsonProperty("attendes") List<CalendarAttendee> attendes,
      @JsonProperty("exceptions") List<CalendarException> exceptions,
      @JsonProperty("bodyCalendarNameSpace") Optional<String> bodyCalendarNameSpace,
      @JsonProperty("timezone") Optional<String> timezone,
      @JsonProperty("busyStatus") Optional<FreeBusyStatus> busyStatus,
      @JsonProperty("organizerEmail") Optional<String> organizerEmail,
      @JsonProperty("organizerName") Optional<String> organizerName,
      @JsonProperty("recurrence") Optional<CalendarRecurrence> recurrence,
      @JsonProperty("dtStamp") Optional<ZonedDateTime> dtStamp,
      @JsonProperty("endTime") Optional<ZonedDateTime> endTime,
      @JsonProperty("location") Optional<String> location,
      @JsonProperty("reminder") Optional<Integer> reminder,
      @JsonProperty("sensitivity") Optional<Sensitivity> sensitivity,
      @JsonProperty("subject") Optional<String> subject,
      @JsonProperty("startTime") Optional<ZonedDateTime> startTime,
      @JsonProperty("uid") Optional<String> uid,
      @JsonProperty("meetingStatus") Optional<GlobalInviteStatus> meetingStatusUnused,
      @JsonProperty("categories") List<String> categories,
      @JsonProperty("responseRequest") Optional<Boolean> responseRequest,
      @JsonProperty("appointmentReplyTime") Optional<String> appointmentReplyTime,
      @JsonProperty("disallowNewTimeProp") Optional<Integer> setDisallowNewTimeProp,
      @JsonProperty("responseType") Optional<Integer> responseType,
      @JsonProperty("onlineMeetingConfLink") Optional<String> onlineMeetingConfLink,
      @JsonProperty("meetingExternalLink") Optional<String> meetingExternalLink,
      @JsonProperty("body") Optional<String> body,
      @JsonProperty("instanceType") Optional<Integer> instanceType,
      @JsonProperty("recurrenceId") Optional<String> recurrenceId,
      @JsonProperty("globalObj") Optional<String> globalObj,
      @JsonProperty("type") Optional<String> type,
      @JsonProperty("data") Optional<String> data,
      @JsonProperty("bodyBase") Optional<BodyData> bodyBase,
      @JsonProperty("nativeBodyBase") Optional<Integer> nativeBodyBase,
      @JsonProperty("calendarMeetingStatus") Optional<CalendarMeetingStatus> meetingStatus,
      @JsonProperty("locationData") Optional<LocationData> locationData,
      @JsonProperty("attachmentDataList") Optional<List<AttachmentData>> attachmentDataList,
      @JsonProperty("parsingError") Optional<Boolean> parsingError

  ) {
    mAllDayEvent = allDayEvent;
    mAttendes = attendes;
    mExceptions = exceptions;
    mBodyCalendarNameSpace = bodyCalendarNameSpace;
    mTimezone = timezone;
    mBusyStatus = busyStatus;
    mOrganizerEmail = organizerEmail;
    mOrganizerName = organizerName;
    mRecurrence = recurrence;
    mDtStamp = dtStamp;
    mEndTime = endTime;
    mLocation = location;
    mReminder = reminder;
    mSensitivity = sensitivity;
    mSubject = subject;
    mStartTime = startTime;
    mUid = uid;
    mMeetingStatusUnused = meetingStatusUnused;
    mCategories = categories;
    mResponseRequest = responseRequest;
    mAppointmentReplyTime = appointmentReplyTime;
    mSetDisallowNewTimeProp = setDisallowNewTimeProp;
    mResponseType = responseType;
    mOnlineMeetingConfLink = onlineMeetingConfLink;
    mMeetingExternalLink = meetingExternalLink;
    mBody = body;
    mInstanceType = instanceType;
    mRecurrenceId = recurrenceId;
    mGlobalObj = globalObj;
    mType = type;
    mData = data;
    mBodyBase = bodyBase;
    mNativeBodyBase = nativeBodyBase;
    this.mMeetingStatus = Optional.of(meetingStatus);
    mLocationData = Optional.of(locationData);
    mAttachmentDataList = Optional.of(attachmentDataList);
    mParsingError = Optional.of(parsingError);
  }


  public Optional<Boolean> getAllDayEvent() {
    return mAllDayEvent;
  }

  public List<CalendarAttendee> getAttendees() {
    return mAttendes;
  }

  public List<CalendarException> getExceptions() {
    return mExceptions;
  }

  public Optional<String> getBodyCalendarNameSpace() {
    return mBodyCalendarNameSpace;
  }

  /**
   * The timezone string is stored as given and is not used when the start, end or stamp strings
   * are converted.
   */
  void setTimeZone(String timezone) {
    this.mTimezone = new Optional<>(timezone);
  }

  public Optional<String> getTimezone() {
    return mTimezone;
  }

  /**
   * getStartTime and getEndTime read this flag on every call.
   */
  void setAllDayEvent(boolean allDayEvent) {
    mAllDayEvent = new Optional<>(allDayEvent);

  }

  void setBusyStatus(FreeBusyStatus busyStatus) {
    mBusyStatus = new Optional<>(busyStatus);
  }

  void setOrganizerEmail(String email) {
    mOrganizerEmail = new Optional<>(email.replaceAll(";", ""));
  }

  public Optional<FreeBusyStatus> getBusyStatus() {
    return mBusyStatus;
  }

  public Optional<String> getOrganizerEmail() {
    return mOrganizerEmail;
  }

  void setOrganizerName(String name) {
    mOrganizerName = new Optional<>(name);
  }

  public Optional<String> getOrganizerName() {
    return mOrganizerName;
  }

  /**
   * Takes an Optional, so a caller can also clear the recurrence by passing an empty one.
   */
  void setRecurrence(Optional<CalendarRecurrence> recurrence) {
    mRecurrence = recurrence;
  }

  public Optional<CalendarRecurrence> getRecurrence() {
    return mRecurrence;
  }

  /**
   * Only a DateTimeException from the compact-format conversion is caught. It is logged as a
   * warning and the stamp becomes empty, so no older value is kept.
   */
  void setDtStamp(String dtStamp) {
    try {
      mDtStamp = Optional.of(ZEUtils.toZonedDateTimeFromCompact(dtStamp));
    } catch (DateTimeException e) {
      ZELog.mobile.warn(ZEUtils.exceptionToString(e));
      mDtStamp = Optional.empty();
    }
  }

  public Optional<ZonedDateTime> getDtStamp() {
    return mDtStamp;
  }

  /**
   * The end is fixed against the start known at this moment. If the start has not been set yet,
   * the parsed end is stored unchanged and a later setStartTime adjusts it.
   */
  void setEndTime(String endTime) {

    try {
      mEndTime = fixEndTime(ZEUtils.toZonedDateTimeFromCompact(endTime));
    } catch (DateTimeException e) {
      ZELog.mobile.warn(ZEUtils.exceptionToString(e));
      mEndTime = Optional.empty();
    }
  }

  /**
   * A present end passes through fixEndTime again on every call, so the returned value reflects
   * the current start: with start and end both at 10:00:00, the caller gets 10:00:01. An empty end
   * is returned as it is.
   */
  public Optional<ZonedDateTime> getEndTime() {
    if (mEndTime.hasValue()) {
      if (this.getAllDayEvent().orElse(false)) {

        if (mEndTime.hasValue()) {
          ZonedDateTime endTime = mEndTime.get();
          endTime.withHour(0);
          endTime.withMinute(0);
          endTime.withSecond(0);
          endTime.withNano(0);
          mEndTime = Optional.of(endTime);
        }
      }
      return fixEndTime(mEndTime.getValue());
    }
    return mEndTime;
  }

  /**
   * Keeps an event from ending at the instant it starts. With no start set, the end is returned as
   * given. isEqual compares instants, so 10:00Z and 12:00+02:00 count as equal and give the start
   * plus one second. Any other end, including one before the start, is returned unchanged.
   */
  private Optional<ZonedDateTime> fixEndTime(ZonedDateTime endTime) {
    if (!mStartTime.hasValue()) {
      return Optional.of(endTime);
    }
    if (!mStartTime.hasValue() || mStartTime.getValue().isEqual(endTime)) {
      return Optional.of(mStartTime.getValue().plusSeconds(1));
    } else {
      return Optional.of(endTime);
    }
  }

  void setLocation(String location) {
    mLocation = new Optional<>(location);
  }

  public Optional<String> getLocation() {
    return mLocation;
  }

  void setReminder(int reminder) {
    mReminder = new Optional<>(reminder);
  }

  public Optional<Integer> getReminder() {
    return mReminder;
  }

  void setSensitivity(Sensitivity sensitivity) {
    mSensitivity = new Optional<>(sensitivity);
  }

  public Optional<Sensitivity> getSensitivity() {
    return mSensitivity;
  }

  void setSubject(String subject) {
    mSubject = new Optional<>(subject);
  }

  public Optional<String> getSubject() {
    return mSubject;
  }

  /**
   * After a successful conversion, an end that is already stored is fixed against the new start;
   * this covers input where the end arrives first. If the conversion fails, the start becomes
   * empty and the stored end is left as it was.
   */
  void setStartTime(String startTime) {
    try {
      mStartTime = Optional.of(ZEUtils.toZonedDateTimeFromCompact(startTime));
      if (mEndTime.hasValue()) {
        mEndTime = fixEndTime(mEndTime.getValue());
      }
    } catch (DateTimeException e) {
      ZELog.mobile.warn(ZEUtils.exceptionToString(e));
      mStartTime = Optional.empty();
    }
  }

  public Optional<ZonedDateTime> getStartTime() {
    if (this.getAllDayEvent().orElse(false)) {

      if (mStartTime.hasValue()) {
        ZonedDateTime startTime = mStartTime.get();
        startTime.withHour(0);
        startTime.withMinute(0);
        startTime.withSecond(0);
        startTime.withNano(0);
        mStartTime = Optional.of(startTime);
      }
    }
    return mStartTime;
  }

  void setUID(String uuid) {
    mUid = new Optional<>(uuid);
  }

  public Optional<String> getUid() {
    return mUid;
  }

  void setMeetingStatus(CalendarMeetingStatus meetingStatus) {
    mMeetingStatus = new Optional<>(meetingStatus);
  }

  public Optional<CalendarMeetingStatus> getMeetingStatus() {
    return mMeetingStatus;
  }

  /**
   * Replaces the list reference, so the caller's list itself is kept and later changes to it show
   * through getAttendees.
   */
  public void setAttendees(List<CalendarAttendee> attendees) {
    mAttendes = attendees;
  }

  /**
   * Like setExceptions, this replaces the whole list; it is the only way to change a default
   * instance's immutable empty list.
   */
  void setCategories(List<String> categories) {
    mCategories = categories;

  }

  public List<String> getCategories() {
    return mCategories;
  }

  void setExceptions(List<CalendarException> exceptions) {
    mExceptions = exceptions;
  }

  void setResponseRequest(boolean b) {
    mResponseRequest = new Optional<>(b);
  }

  public Optional<Boolean> getResponseRequest() {
    return mResponseRequest;
  }

  void setAppointmentReplyTime(String appointmentReply) {
    mAppointmentReplyTime = new Optional<>(appointmentReply);
  }

  public Optional<String> getAppointmentReplyTime() {
    return mAppointmentReplyTime;
  }

  void setDisallowNewTimeProp(int setDisallow) {
    mSetDisallowNewTimeProp = new Optional<>(setDisallow);
  }

  public Optional<Integer> getDisallowNewTimeProp() {
    return mSetDisallowNewTimeProp;
  }

  void setResponseType(int responseType) {
    mResponseType = new Optional<>(responseType);
  }

  public Optional<Integer> getResponseType() {
    return mResponseType;
  }

  void setOnlineMeetingConfLink(String online) {
    mOnlineMeetingConfLink = new Optional<>(online);
  }

  public Optional<String> getOnlineMeetingConfLink() {
    return mOnlineMeetingConfLink;
  }

  void setMeetingExternalLink(String external) {
    mMeetingExternalLink = new Optional<>(external);
  }

  public Optional<String> getMeetingExternalLink() {
    return mMeetingExternalLink;
  }

  void setBody(String body) {
    mBody = new Optional<>(body);
  }

  void setInstanceType(int instanceType) {
    mInstanceType = new Optional<>(instanceType);
  }

  public Optional<Integer> getInstanceType() {
    return mInstanceType;
  }

  void setRecurrenceId(String recurrenceId) {
    mRecurrenceId = new Optional<>(recurrenceId);
  }

  public Optional<String> getRecurrenceId() {
    return mRecurrenceId;
  }

  void setGlobalObj(String obj) {
    mGlobalObj = new Optional<>(obj);
  }

  public Optional<String> getGlobalObj() {
    return mGlobalObj;
  }

  public Optional<String> getType() {
    return mType;
  }

  /**
   * Like setData, stores the Optional as given, so passing an empty one clears the value.
   */
  void setType(Optional<String> type) {
    mType = type;
  }

  public Optional<String> getData() {
    return mData;
  }

  void setData(Optional<String> data) {
    mData = data;
  }

  /**
   * Wraps the BodyData in a fresh Optional; getBodyBase returns that wrapper.
   */
  public void setBodyBase(BodyData bodyBase) {
    mBodyBase = new Optional<>(bodyBase);
  }

  public void setNativeBodyBase(Integer value) {
    mNativeBodyBase = new Optional<>(value);
  }

  public Optional<Integer> getNativeBodyBase() {
    return mNativeBodyBase;
  }

  public CalendarCommandData validate() {
    return this;
  }

  /**
   * Takes an Optional, as setAttachmentDataList does, so either field can be cleared with an empty
   * one.
   */
  public void setLocationData(Optional<LocationData> locationData) {
    mLocationData = locationData;
  }


  public Optional<LocationData> getLocationData() {
    return mLocationData;
  }

  public Optional<List<AttachmentData>> getAttachmentDataList() {
    return mAttachmentDataList;
  }

  public void setAttachmentDataList(Optional<List<AttachmentData>> attachmentDataList) {
    mAttachmentDataList = attachmentDataList;
  }

  /**
   * Returns the recorded flag, passing false to optValue for the case where none was set.
   */
  @Override
  public boolean hasParsingError() {
    return mParsingError.optValue(false);
  }

  /**
   * Shares its name with the getter but takes a value; this is the setter that records whether
   * parsing failed.
   */
  public void hasParsingError(boolean value) {
    mParsingError = Optional.of(value);
  }

  @Override
  public Optional<String> getBody() {
    return mBody;
  }

  @Override
  public Optional<BodyData> getBodyBase() {
    return this.mBodyBase;
  }

  /**
   * Double dispatch: the interpreter receives this object with its concrete type along with the
   * action factory. Its result of type T is returned unchanged.
   */
  @Override
  public <T> T interpret(
      ApplicationDataInterpreter<T> interpreter,
      ActionFactoryWithSyncState actionFactory) {
    return interpreter.interpret(this, actionFactory);
  }
}
