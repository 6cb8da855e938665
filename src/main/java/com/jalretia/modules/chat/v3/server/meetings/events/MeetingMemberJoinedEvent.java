/*
 * Immutable event for a session that joined a meeting, including whether it came with webcam and
 * audio. Equality, hashing and encoding all cover all five fields.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

public class MeetingMemberJoinedEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mJoinedUserId;
  private final String mJoinedSessionId;
  private final boolean mWithWebcam;
  private final boolean mWithAudio;

  public MeetingMemberJoinedEvent(String meetingId, String joinedUserId, String joinedSessionId,
    boolean withWebcam, boolean withAudio) {
    mMeetingId = meetingId;
    mJoinedUserId = joinedUserId;
    mJoinedSessionId = joinedSessionId;
    mWithWebcam = withWebcam;
    mWithAudio = withAudio;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getJoinedUserId() {
    return mJoinedUserId;
  }

  public String getJoinedSessionId() {
    return mJoinedSessionId;
  }

  public boolean isWithWebcam() {
    return mWithWebcam;
  }

  public boolean isWithAudio() {
    return mWithAudio;
  }

  /**
   * The two booleans are compared first as cheap checks, then the three ids through
   * Objects.equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    MeetingMemberJoinedEvent that = (MeetingMemberJoinedEvent) o;
    return mWithWebcam == that.mWithWebcam &&
      mWithAudio == that.mWithAudio &&
      Objects.equals(mMeetingId, that.mMeetingId) &&
      Objects.equals(mJoinedUserId, that.mJoinedUserId) &&
      Objects.equals(mJoinedSessionId, that.mJoinedSessionId);
  }

  @Override
  public int hashCode() {
    return Objects
      .hash(mMeetingId, mJoinedUserId, mJoinedSessionId, mWithWebcam, mWithAudio);
  }

  /**
   * Writes three string keys and two boolean keys, "with_webcam" and "with_audio". For example, a
   * session joining with audio only encodes with_webcam=false and with_audio=true.
   */
  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getJoinedUserId());
    encoded.putString("session_id", getJoinedSessionId());
    encoded.putBoolean("with_webcam", isWithWebcam());
    encoded.putBoolean("with_audio", isWithAudio());
    return encoded;
  }

}
