/*
 * Holds the meeting id and requesting session id a session sends to stop sharing its screen.
 * MeetingCloseScreenRequestDecoder builds it.
 */
package com.jalretia.modules.chat.v3.api.dto.v8;

import com.jalretia.lib.Containerable;

/**
 * A session stopping its screen share in a meeting.
 */
public class MeetingCloseScreenRequest implements Containerable {

  private final String mMeetingId;
  private final String mRequesterSessionId;

  public MeetingCloseScreenRequest(
      final String meetingId,
      final String requesterSessionId
  ) {
    mMeetingId = meetingId;
    mRequesterSessionId = requesterSessionId;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getRequesterSessionId() {
    return mRequesterSessionId;
  }
}
