/*
 * Immutable event reporting that a session's audio connection in a meeting went up or down;
 * encode() flattens it into a Container for sending.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

public class AudioConnectionStatusEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mChangedUserId;
  private final String mChangedSessionId;
  private final boolean mAudioConnected;

  /**
   * No null checks are made here, so any null is carried into encode() unchanged.
   */
  public AudioConnectionStatusEvent(String meetingId, String changedUserId, String changedSessionId,
    boolean audioConnected) {
    mMeetingId = meetingId;
    mChangedUserId = changedUserId;
    mChangedSessionId = changedSessionId;
    mAudioConnected = audioConnected;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getChangedUserId() {
    return mChangedUserId;
  }

  public String getChangedSessionId() {
    return mChangedSessionId;
  }

  public boolean isAudioConnected() {
    return mAudioConnected;
  }

  /**
   * Writes four flat keys and no type key. The boolean goes under "audio_connected", the same key
   * MeetingStateEvent uses per session.
   */
  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getChangedUserId());
    encoded.putString("session_id", getChangedSessionId());
    encoded.putBoolean("audio_connected", isAudioConnected());
    return encoded;
  }

}
