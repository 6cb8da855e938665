/*
 * Carries a session's screen-share offer to a meeting: the meeting and session ids plus the WebRTC
 * session description. MeetingScreenOfferRequestDecoder builds it, using
 * RtcSessionDescriptionDecoder for the description.
 */
package com.jalretia.modules.chat.v3.api.dto.v8;

import com.jalretia.lib.Containerable;

/**
 * A session offering its screen share to a meeting.
 */
public class MeetingScreenOfferRequest implements Containerable {

  private final String mMeetingId;
  private final String mRequesterSessionId;
  /**
   * Its type was decoded as offer or answer, and this class does not require it to be an offer.
   */
  private final RtcSessionDescription mRtcSessionDescription;

  public MeetingScreenOfferRequest(
      final String meetingId,
      final String requesterSessionId,
      final RtcSessionDescription rtcSessionDescription
  ) {
    mMeetingId = meetingId;
    mRequesterSessionId = requesterSessionId;
    mRtcSessionDescription = rtcSessionDescription;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getRequesterSessionId() {
    return mRequesterSessionId;
  }

  public RtcSessionDescription getRtcSessionDescription() {
    return mRtcSessionDescription;
  }
}
