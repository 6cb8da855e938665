/*
 * Reports whether one session's webcam is connected in a meeting, as four final fields set by the
 * constructor and encoded under meeting_id, user_id, session_id and webcam_connected. No equals or
 * hashCode is declared, so two events compare by identity even when every field matches.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

public class WebcamConnectionStatusEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mChangedUserId;
  private final String mChangedSessionId;
  private final boolean mWebcamConnected;

  public WebcamConnectionStatusEvent(
      String meetingId,
      String changedUserId,
      String changedSessionId,
      boolean webcamConnected
  ) {
    mMeetingId = meetingId;
    mChangedUserId = changedUserId;
    mChangedSessionId = changedSessionId;
    mWebcamConnected = webcamConnected;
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

  public boolean isWebcamConnected() {
    return mWebcamConnected;
  }

  @Override
  public Container encode() {
    final Container encoded = new ContainerImpl();
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getChangedUserId());
    encoded.putString("session_id", getChangedSessionId());
    // The flag is written as a boolean value, not as a string.
    encoded.putBoolean("webcam_connected", isWebcamConnected());
    return encoded;
  }
}
