/*
 * Carries a moderator's order to mute or unmute one session in a meeting room. It names the
 * meeting, the requesting session, the target user and the target session, and gives the new
 * state. MeetingMuteUserRequestDecoder in this package fills it from a body in which every field
 * is required.
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Containerable;

/**
 * A moderator muting or unmuting a session of a meeting room.
 */
public class MeetingMuteUserRequest implements Containerable {

  private final String mMeetingId;
  private final String mRequesterSessionId;
  /**
   * Filled from the body key "user_id", while the target session comes from "target_session_id".
   */
  private final String mTargetUserId;
  private final String mTargetSessionId;
  /**
   * True mutes the target session, false unmutes it.
   */
  private final boolean mMuted;

  public MeetingMuteUserRequest(
      final String meetingId,
      final String requesterSessionId,
      final String targetUserId,
      final String targetSessionId,
      final boolean muted
  ) {
    mMeetingId = meetingId;
    mRequesterSessionId = requesterSessionId;
    mTargetUserId = targetUserId;
    mTargetSessionId = targetSessionId;
    mMuted = muted;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getRequesterSessionId() {
    return mRequesterSessionId;
  }

  public String getTargetUserId() {
    return mTargetUserId;
  }

  public String getTargetSessionId() {
    return mTargetSessionId;
  }

  public boolean isMuted() {
    return mMuted;
  }
}
