/*
 * Holds, in final fields, the webcam SDP answer addressed to one meeting participant's session.
 * encode serializes it into a container tagged meeting_webcam_answer, which the offer api hands to
 * EventRouter inside a ChatEvent.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;

import java.util.Objects;

public class MeetingWebcamAnswerEvent implements ContainerEncoder
{
  private final String mMeetingId;
  private final String mUserId;
  private final String mTargetSessionId;
  private final RtcSessionDescription mRtcSessionDescription;

  public MeetingWebcamAnswerEvent(
    String meetingId,
    String userId,
    String targetSessionId,
    RtcSessionDescription rtcSessionDescription
  )
  {
    mMeetingId = meetingId;
    mUserId = userId;
    mTargetSessionId = targetSessionId;
    mRtcSessionDescription = rtcSessionDescription;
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
  public Container encode()
  {
    Container encoded = new ContainerImpl();
    encoded.putString( "type", "meeting_webcam_answer" );
    encoded.putString( "meeting_id", getMeetingId() );
    encoded.putString( "user_id", getUserId() );
    encoded.putString( "target_session_id", getTargetSessionId() );
    // The description is serialized by its own encode method and nested, so it must be non-null or
    // this line throws NullPointerException.
    encoded.putContainer( "rtc_session_description", getRtcSessionDescription().encode() );

    return encoded;
  }

  @Override
  public boolean equals( Object o )
  {
    if ( this == o )
    {
      return true;
    }
    if ( o == null || getClass() != o.getClass() )
    {
      return false;
    }
    MeetingWebcamAnswerEvent that = (MeetingWebcamAnswerEvent) o;
    // All four fields are compared with Objects.equals, so a null field matches only null.
    // hashCode hashes the same four fields, so equal events always hash equally.
    return Objects.equals( mMeetingId, that.mMeetingId ) &&
      Objects.equals( mRtcSessionDescription, that.mRtcSessionDescription ) &&
      Objects.equals( mUserId, that.mUserId ) &&
      Objects.equals( mTargetSessionId, that.mTargetSessionId );
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( mMeetingId, mRtcSessionDescription, mUserId, mTargetSessionId );
  }
}
