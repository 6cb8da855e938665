/*
 * Holds what a session sends to join a meeting room. JoinMeetingRequestDecoder builds it from a
 * request body, and its fields cannot change after construction.
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Containerable;

/**
 * A session joining a meeting room.
 */
public class JoinMeetingRequest implements Containerable {

  private final String mMeetingId;
  private final String mRequesterSessionId;
  /**
   * False whenever the body left "with_webcam" out, because the decoder defaults the flag to
   * false; the same holds for the audio flag below.
   */
  private final boolean mWithWebcam;
  private final boolean mWithAudio;

  public JoinMeetingRequest(
      final String meetingId,
      final String requesterSessionId,
      final boolean withWebcam,
      final boolean withAudio
  ) {
    mMeetingId = meetingId;
    mRequesterSessionId = requesterSessionId;
    mWithWebcam = withWebcam;
    mWithAudio = withAudio;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getRequesterSessionId() {
    return mRequesterSessionId;
  }

  public boolean isWithWebcam() {
    return mWithWebcam;
  }

  public boolean isWithAudio() {
    return mWithAudio;
  }
}
