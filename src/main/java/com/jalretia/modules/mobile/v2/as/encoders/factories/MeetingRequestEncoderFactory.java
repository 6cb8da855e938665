/*
 * Builds a meeting-request encoder for the EAS version in the request context, choosing between
 * real and stub parts for each version. The recurrence part comes from
 * MeetingRequestRecurrenceEncoderFactory for the same version, so its sub-encoders and the
 * message-type and disallow-new-time-proposal choices made here all follow one version. The
 * injected encoders are stored once and shared by every encoder returned. Each call builds only a
 * new MeetingRequestEncoderImpl around them.
 */
package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.encoders.commons.MeetingRequestEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.MeetingRequestEncoderImpl;
import com.jalretia.modules.mobile.v2.as.encoders.commons.MeetingRequestRecurrenceEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.StubMeetingRequestEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141.DisallowNewTimeProposalEncoder140;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141.Email2CalendarTypeEncoder140;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141.Email2IsLeapMonthEncoder140;
import com.jalretia.modules.mobile.v2.as.encoders.commons.stub.StubDisallowNewTimeProposalEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.stub.StubEmail2CalendarTypeEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.stub.StubEmail2FirstDayOfWeekEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.stub.StubEmail2IsLeapMonthEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.commons.stub.StubMeetingMessageTypeEncoder;
import com.jalretia.modules.mobile.v2.as.encoders.eas141.Email2FirstDayOfWeekEncoder141;
import com.jalretia.modules.mobile.v2.as.encoders.eas141.MeetingMessageTypeEncoder141;

/**
 * One instance per Guice injector, so the fields below are set once and reused across requests.
 */
@Singleton
public class MeetingRequestEncoderFactory {

  private final Email2IsLeapMonthEncoder140 mEmail2IsLeapMonthEncoder;
  private final StubEmail2IsLeapMonthEncoder mStubEmail2IsLeapMonthEncoder;
  private final Email2FirstDayOfWeekEncoder141 mEmail2FirstDayOfWeekEncoder141;
  private final StubEmail2FirstDayOfWeekEncoder mStubEmail2FirstDayOfWeekEncoder;
  private final Email2CalendarTypeEncoder140 mEmail2CalendarTypeEncoder;
  private final StubEmail2CalendarTypeEncoder mStubEmail2CalendarTypeEncoder;
  private final StubMeetingMessageTypeEncoder mStubMeetingMessageTypeEncoder;
  private final MeetingMessageTypeEncoder141 mMeetingMessageTypeEncoder141;
  private final DisallowNewTimeProposalEncoder140 mDisallowNewTimeProposalEncoder;
  private final StubDisallowNewTimeProposalEncoder mStubDisallowNewTimeProposalEncoder;
  private final StubMeetingRequestEncoder mStubMeetingRequestEncoder;
  /**
   * Supplies the recurrence part, and create passes it the same version that create branches on.
   */
  private final MeetingRequestRecurrenceEncoderFactory mMeetingRequestRecurrenceEncoderFactory;

  /**
   * Guice supplies every argument, and the constructor only stores them.
   */
  @Inject
  public MeetingRequestEncoderFactory(Email2IsLeapMonthEncoder140 email2IsLeapMonthEncoder,
      StubEmail2IsLeapMonthEncoder stubEmail2IsLeapMonthEncoder,
      Email2FirstDayOfWeekEncoder141 email2FirstDayOfWeekEncoder141,
      StubEmail2FirstDayOfWeekEncoder stubEmail2FirstDayOfWeekEncoder,
      Email2CalendarTypeEncoder140 email2CalendarTypeEncoder,
      StubEmail2CalendarTypeEncoder stubEmail2CalendarTypeEncoder,
      StubMeetingMessageTypeEncoder stubMeetingMessageTypeEncoder,
      MeetingMessageTypeEncoder141 meetingMessageTypeEncoder141,
      DisallowNewTimeProposalEncoder140 disallowNewTimeProposalEncoder,
      StubDisallowNewTimeProposalEncoder stubDisallowNewTimeProposalEncoder,
      StubMeetingRequestEncoder stubMeetingRequestEncoder, MeetingRequestRecurrenceEncoderFactory meetingRequestRecurrenceEncoderFactory) {

    mEmail2IsLeapMonthEncoder = email2IsLeapMonthEncoder;
    mStubEmail2IsLeapMonthEncoder = stubEmail2IsLeapMonthEncoder;
    mEmail2FirstDayOfWeekEncoder141 = email2FirstDayOfWeekEncoder141;
    mStubEmail2FirstDayOfWeekEncoder = stubEmail2FirstDayOfWeekEncoder;
    mEmail2CalendarTypeEncoder = email2CalendarTypeEncoder;
    mStubEmail2CalendarTypeEncoder = stubEmail2CalendarTypeEncoder;
    mStubMeetingMessageTypeEncoder = stubMeetingMessageTypeEncoder;
    mMeetingMessageTypeEncoder141 = meetingMessageTypeEncoder141;
    mDisallowNewTimeProposalEncoder = disallowNewTimeProposalEncoder;
    mStubDisallowNewTimeProposalEncoder = stubDisallowNewTimeProposalEncoder;
    mStubMeetingRequestEncoder = stubMeetingRequestEncoder;
    mMeetingRequestRecurrenceEncoderFactory = meetingRequestRecurrenceEncoderFactory;
  }

  /**
   * Returns a new encoder on every call, and the choice depends only on the version read from the
   * context.
   */
  public MeetingRequestEncoder create(Context context) {
    // Read once, so the recurrence factory and the branches below see the same value.
    EasVersion easVersion = context.getEasVersion();
    // Built before branching because all three branches pass it on unchanged. The version-specific
    // recurrence choices are made in that factory, not here.
    MeetingRequestRecurrenceEncoder meetingRequestRecurrenceEncoder = mMeetingRequestRecurrenceEncoderFactory.create(
        easVersion);

    // At-least check, matching the recurrence factory: 14.1, 16.0 and 16.1 all get the real
    // message-type encoder.
    if (easVersion.isAtLeast(EasVersion.EAS_141)) {
      // 14.1 and later get the real message-type encoder and the real disallow-new-time-proposal
      // encoder.
      return new MeetingRequestEncoderImpl(meetingRequestRecurrenceEncoder,
          mMeetingMessageTypeEncoder141, mDisallowNewTimeProposalEncoder);
    }
    // An exact match is needed here because the at-least test above already took every newer
    // version, so only 14.0 reaches this test.
    if (easVersion.equals(EasVersion.EAS_140)) {
      // For 14.0 only the message type is stubbed and disallow-new-time-proposal stays real. For
      // example, a 14.0 client gets mStubMeetingMessageTypeEncoder paired with
      // mDisallowNewTimeProposalEncoder.
      return new MeetingRequestEncoderImpl(meetingRequestRecurrenceEncoder,
          mStubMeetingMessageTypeEncoder, mDisallowNewTimeProposalEncoder);
    }
    // Every other version (2.5, 12.0, 12.1) gets stubs for both the message type and
    // disallow-new-time-proposal.
    return new MeetingRequestEncoderImpl(meetingRequestRecurrenceEncoder,
        mStubMeetingMessageTypeEncoder, mStubDisallowNewTimeProposalEncoder);


  }
}
