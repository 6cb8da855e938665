/*
 * Immutable event telling whether a given user session in a meeting has its screen connected,
 * encoded as meeting_id, user_id, session_id and screen_connected. It overrides neither equals nor
 * hashCode, so two events with identical fields are still distinct objects to collections and
 * comparisons.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

public class ScreenConnectionStatusEvent implements ContainerEncoder {
  private final String mMeetingId;
  private final String mChangedUserId;
  private final String mChangedSessionId;
  private final boolean mScreenConnected;

  public ScreenConnectionStatusEvent(String meetingId, String changedUserId,
    String changedSessionId, boolean screenConnected) {
    mMeetingId = meetingId;
    mChangedUserId = changedUserId;
    mChangedSessionId = changedSessionId;
    mScreenConnected = screenConnected;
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

  public boolean isScreenConnected() {
    return mScreenConnected;
  }

  @Override
  public Container encode() {
    Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    // The changed user and session appear under the plain user_id and session_id keys.
    encoded.putString("user_id", getChangedUserId());
    encoded.putString("session_id", getChangedSessionId());
    encoded.putBoolean("screen_connected", isScreenConnected());
    return encoded;
  }
}
