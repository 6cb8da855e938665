/*
 * Carries one session's order to mute or unmute another session of a meeting, with the new state.
 * MeetingMuteUserRequestDecoder in this package fills every field from required keys.
 */
package com.jalretia.modules.chat.v3.api.dto.v8;

import com.jalretia.lib.Containerable;

/**
 * A session muting or unmuting another session of a meeting.
 */
public class MeetingMuteUserRequest implements Containerable {

  private final String mMeetingId;
  private final String mRequesterSessionId;
  /**
   * The session to mute or unmute, read from "session_id". Unlike the v17 request, no target user
   * id is carried.
   */
  private final String mSessionId;
  private final boolean mMuted;

  public MeetingMuteUserRequest(
      final String meetingId,
      final String requesterSessionId,
      final String sessionId,
      final boolean muted
  ) {
    mMeetingId = meetingId;
    mRequesterSessionId = requesterSessionId;
    mSessionId = sessionId;
    mMuted = muted;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getRequesterSessionId() {
    return mRequesterSessionId;
  }

  public String getSessionId() {
    return mSessionId;
  }

  public boolean isMuted() {
    return mMuted;
  }
}
