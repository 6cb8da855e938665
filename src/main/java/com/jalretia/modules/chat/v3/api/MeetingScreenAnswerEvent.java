/*
 * Holds the meeting id, user id, answer description and target session id of a screen-share
 * answer, and turns them into a container through encode. equals and hashCode cover all four
 * fields, and because Objects.equals and Objects.hash accept nulls, two events with the same null
 * fields compare equal. Instances are not changed after construction.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;

import java.util.Objects;

/**
 * Event carrying the answer to a screen share offer,
 * addressed to the session that made the offer.
 */
public class MeetingScreenAnswerEvent implements ContainerEncoder
{
  private final String                      mMeetingId;
  private final String                      mUserId;
  private final RtcSessionDescription mRtcSessionDescription;
  private final String                      mTargetSessionId;

  public MeetingScreenAnswerEvent(
    final String meetingId,
    final String userId,
    final RtcSessionDescription rtcSessionDescription,
    final String targetSessionId
  )
  {
    mMeetingId = meetingId;
    mUserId = userId;
    mRtcSessionDescription = rtcSessionDescription;
    mTargetSessionId = targetSessionId;
  }

  public String getMeetingId()
  {
    return mMeetingId;
  }

  public String getUserId()
  {
    return mUserId;
  }

  public String getTargetSessionId()
  {
    return mTargetSessionId;
  }

  public RtcSessionDescription getRtcSessionDescription()
  {
    return mRtcSessionDescription;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    MeetingScreenAnswerEvent that = (MeetingScreenAnswerEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) && Objects
      .equals(mUserId, that.mUserId) && Objects
      .equals(mRtcSessionDescription, that.mRtcSessionDescription) && Objects
      .equals(mTargetSessionId, that.mTargetSessionId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mMeetingId, mUserId, mRtcSessionDescription, mTargetSessionId);
  }

  @Override
  public Container encode()
  {
    // The key names and the "meeting_screen_answer" type tag make up the encoded layout, so
    // renaming one changes what every receiver of the event gets.
    Container encoded = new ContainerImpl();
    encoded.putString("type", "meeting_screen_answer");
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("user_id", getUserId());
    encoded.putString("target_session_id", getTargetSessionId());
    // The description is nested as its own container. It must not be null, because its encode is
    // called directly, whereas the string fields are passed to putString as they are.
    encoded.putContainer("rtc_session_description", getRtcSessionDescription().encode());
    return encoded;
  }
}
