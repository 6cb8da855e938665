package com.jalretia.modules.chat.v3.api.dto.v8;

import com.jalretia.lib.Containerable;
import com.jalretia.modules.chat.v3.api.Request;

/**
 * A session muting or unmuting its own audio in a meeting, read from the body of the request:
 * "meeting_id", "requester_session_id" and "muted".
 */
public class MeetingSelfMuteControlRequest implements Containerable {

  private final String  mMeetingId;
  private final String  mRequesterSessionId;
  private final boolean mMuted;

  public MeetingSelfMuteControlRequest(final Request request) {
    mMeetingId = request.getBody().getString("meeting_id");
    mRequesterSessionId = request.getBody().getString("requester_session_id");
    mMuted = request.getBody().getBoolean("muted");
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getRequesterSessionId() {
    return mRequesterSessionId;
  }

  public boolean isMuted() {
    return mMuted;
  }
}
