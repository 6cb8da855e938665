/*
 * Immutable value holding a meeting id, an RTC session description, a user id and a target session
 * id, which encode() turns into a Container whose "type" is "meeting_audio_answer".
 * MeetingAudioOfferApi builds one around the answer description and sends the encoded form inside
 * a ChatEvent.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;

import java.util.Objects;

public class MeetingAudioAnswerEvent implements ContainerEncoder {

  private final String             mMeetingId;
  private final RtcSessionDescription mRtcSessionDescription;
  private final String             mUserId;
  private final String             mTargetSessionId;

  public MeetingAudioAnswerEvent(
      String meetingId,
      RtcSessionDescription rtcSessionDescription,
      String userId,
      String targetSessionId
  ) {
    mMeetingId = meetingId;
    mRtcSessionDescription = rtcSessionDescription;
    mUserId = userId;
    mTargetSessionId = targetSessionId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getTargetSessionId() {
    return mTargetSessionId;
  }

  public RtcSessionDescription getRtcSessionDescription() {
    return mRtcSessionDescription;
  }

  public String getUserId() {
    return mUserId;
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("type", "meeting_audio_answer");
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("target_session_id", getTargetSessionId());
    encoded.putString("user_id", getUserId());
    encoded.putContainer("rtc_session_description", getRtcSessionDescription().encode());
    return encoded;
  }

  /**
   * equals and hashCode use the same four fields, so equal events hash alike; only objects of
   * exactly this class can be equal, not subclasses.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MeetingAudioAnswerEvent that = (MeetingAudioAnswerEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) &&
        Objects.equals(mRtcSessionDescription, that.mRtcSessionDescription) &&
        Objects.equals(mUserId, that.mUserId) &&
        Objects.equals(mTargetSessionId, that.mTargetSessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mRtcSessionDescription, mUserId, mTargetSessionId);
  }
}
