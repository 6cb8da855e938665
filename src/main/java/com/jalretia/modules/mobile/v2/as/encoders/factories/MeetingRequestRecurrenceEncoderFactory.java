/*
 * Builds the recurrence encoder used inside meeting requests, swapping three calendar-related
 * parts between real and stub encoders by EAS version. The week-of-month, day-of-week and
 * month-of-year encoders go in unchanged for every version, and only the leap-month,
 * first-day-of-week and calendar-type parts vary. MeetingRequestEncoderFactory calls create with
 * the client's version and wraps the result.
 */
package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.encoders.commons.MailDayOfWeekEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.MailMonthOfYearEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.MeetingRequestRecurrenceEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.WeekOfMonthEmailEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141.Email2CalendarTypeEncoder140;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141.Email2IsLeapMonthEncoder140;
import com.jalretia.modules.mobile.v2.as.encoders.commons.stub.StubEmail2CalendarTypeEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.stub.StubEmail2FirstDayOfWeekEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.stub.StubEmail2IsLeapMonthEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.eas141.Email2FirstDayOfWeekEncoder141;

/**
 * Shared per injector, so the injected encoders are reused by every recurrence encoder it returns.
 */
@Singleton
public class MeetingRequestRecurrenceEncoderFactory {

  private final Email2IsLeapMonthEncoder140 mEmail2IsLeapMonthEncoder140;
  private final Email2FirstDayOfWeekEncoder141 mEmail2FirstDayOfWeekEncoder141;
  private final Email2CalendarTypeEncoder140 mEmail2CalendarTypeEncoder140;
  private final StubEmail2FirstDayOfWeekEncoder mStubEmail2FirstDayOfWeekEncoder;
  private final StubEmail2IsLeapMonthEncoder mStubEmail2IsLeapMonthEncoder;
  private final StubEmail2CalendarTypeEncoder mStubEmail2CalendarTypeEncoder;
  private final WeekOfMonthEmailEncoder mWeekOfMonthEmailEncoder;
  private final MailDayOfWeekEncoder mMailDayOfWeekEncoder;
  private final MailMonthOfYearEncoder mMailMonthOfYearEncoder;

  @Inject
  public MeetingRequestRecurrenceEncoderFactory(
      Email2IsLeapMonthEncoder140 email2IsLeapMonthEncoder140,
      Email2FirstDayOfWeekEncoder141 email2FirstDayOfWeekEncoder141,
      Email2CalendarTypeEncoder140 email2CalendarTypeEncoder140,
      StubEmail2FirstDayOfWeekEncoder stubEmail2FirstDayOfWeekEncoder,
      StubEmail2IsLeapMonthEncoder stubEmail2IsLeapMonthEncoder,
      StubEmail2CalendarTypeEncoder stubEmail2CalendarTypeEncoder,
      WeekOfMonthEmailEncoder weekOfMonthEmailEncoder, MailDayOfWeekEncoder mailDayOfWeekEncoder,
      MailMonthOfYearEncoder mailMonthOfYearEncoder) {

    mEmail2IsLeapMonthEncoder140 = email2IsLeapMonthEncoder140;
    mEmail2FirstDayOfWeekEncoder141 = email2FirstDayOfWeekEncoder141;
    mEmail2CalendarTypeEncoder140 = email2CalendarTypeEncoder140;
    mStubEmail2FirstDayOfWeekEncoder = stubEmail2FirstDayOfWeekEncoder;
    mStubEmail2IsLeapMonthEncoder = stubEmail2IsLeapMonthEncoder;
    mStubEmail2CalendarTypeEncoder = stubEmail2CalendarTypeEncoder;
    mWeekOfMonthEmailEncoder = weekOfMonthEmailEncoder;
    mMailDayOfWeekEncoder = mailDayOfWeekEncoder;
    mMailMonthOfYearEncoder = mailMonthOfYearEncoder;
  }

  /**
   * Returns a new MeetingRequestRecurrenceEncoder on each call. Arguments go in the same positions
   * in every branch: leap month, first day of week and calendar type, then the three common
   * encoders.
   */
  public MeetingRequestRecurrenceEncoder create(EasVersion easVersion) {

    // 14.1 and later get all three version-specific parts as real encoders.
    if (easVersion.isAtLeast(EasVersion.EAS_141)) {
      return new MeetingRequestRecurrenceEncoder(mEmail2IsLeapMonthEncoder140,
          mEmail2FirstDayOfWeekEncoder141, mEmail2CalendarTypeEncoder140,
          mWeekOfMonthEmailEncoder, mMailDayOfWeekEncoder, mMailMonthOfYearEncoder);
    }
    // Only 14.0 reaches this test, because newer versions returned above. It keeps the real
    // leap-month and calendar-type encoders but uses the stub for first day of week.
    if (easVersion.equals(EasVersion.EAS_140)) {
      return new MeetingRequestRecurrenceEncoder(mEmail2IsLeapMonthEncoder140,
          mStubEmail2FirstDayOfWeekEncoder, mEmail2CalendarTypeEncoder140,
          mWeekOfMonthEmailEncoder, mMailDayOfWeekEncoder, mMailMonthOfYearEncoder);
    }
    // Every older version, for example 12.1 or 2.5, gets stubs for all three varying parts while
    // still sharing the common week, day and month encoders.
    return new MeetingRequestRecurrenceEncoder(mStubEmail2IsLeapMonthEncoder,
        mStubEmail2FirstDayOfWeekEncoder, mStubEmail2CalendarTypeEncoder,
        mWeekOfMonthEmailEncoder, mMailDayOfWeekEncoder, mMailMonthOfYearEncoder);

  }
}
