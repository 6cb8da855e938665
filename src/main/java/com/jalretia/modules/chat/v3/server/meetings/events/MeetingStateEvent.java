/*
 * Snapshot message, addressed to one session, describing what every session in a meeting wants and
 * what it has connected. The status collection is kept as given and read again on each encode().
 * encode() turns it into two maps keyed by session id, plus the type, target and meeting id.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;

import java.util.Collection;
import java.util.Objects;

public class MeetingStateEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mSessionId;
  /**
   * Stored without copying, so changes the caller makes to the collection before encode() show up
   * in the output.
   */
  private final Collection<MeetingSessionStatus> mMeetingSessionStatuses;

  public MeetingStateEvent(
      String meetingId,
      String sessionId,
      Collection<MeetingSessionStatus> meetingSessionStatuses
  ) {
    mMeetingId = meetingId;
    mSessionId = sessionId;
    mMeetingSessionStatuses = meetingSessionStatuses;
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public String getSessionId() {
    return mSessionId;
  }

  public Collection<MeetingSessionStatus> getMeetingSessionStatuses() {
    return mMeetingSessionStatuses;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    MeetingStateEvent that = (MeetingStateEvent) o;
    return Objects.equals(mMeetingId, that.mMeetingId) &&
      Objects.equals(mSessionId, that.mSessionId) &&
      Objects.equals(mMeetingSessionStatuses, that.mMeetingSessionStatuses);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mSessionId, mMeetingSessionStatuses);
  }

  /**
   * A null collection throws NullPointerException at the first forEach. An empty one still
   * produces empty "desiderata" and "connections" containers.
   */
  @Override
  public Container encode() {
    Container meetingStateEvent = new ContainerImpl();
    Collection<MeetingSessionStatus> sessionsStatus = getMeetingSessionStatuses();
    Container desiderata = new ContainerImpl();
    // First pass: what each session asks for. For example, a session "s1" that wants its webcam
    // but not its screen, with audio unmuted, gives desiderata.s1 = {webcam:true, screen:false,
    // audio_muted:false}.
    sessionsStatus.forEach(meetingSessionStatus -> {
      Container sessionDesiderata = new ContainerImpl();
      sessionDesiderata.putBoolean("webcam", meetingSessionStatus.wantsWebcam());
      sessionDesiderata.putBoolean("screen", meetingSessionStatus.wantsScreen());
      sessionDesiderata.putBoolean("audio_muted", meetingSessionStatus.isAudioMuted());
      desiderata.putContainer(meetingSessionStatus.getSessionId(), sessionDesiderata);
    });
    meetingStateEvent.putContainer("desiderata", desiderata);

    Container connections = new ContainerImpl();
    // Second pass over the same collection: what each session actually has connected, under the
    // same session-id keys, so a client can pair each session's wishes with its links.
    sessionsStatus.forEach(meetingSessionStatus -> {
      Container connection = new ContainerImpl();
      connection.putBoolean("webcam_connected", meetingSessionStatus.isVideoConnected());
      connection.putBoolean("audio_connected", meetingSessionStatus.isAudioConnected());
      connection.putBoolean("screen_connected", meetingSessionStatus.isScreenConnected());
      connections.putContainer(meetingSessionStatus.getSessionId(), connection);
    });
    meetingStateEvent.putContainer("connections", connections);

    // Like MeetingAnswerEvent, this payload carries a type and a target session, unlike the flat
    // member events.
    meetingStateEvent.putString("type", "meeting_state");
    meetingStateEvent.putString("target_session_id", getSessionId());
    meetingStateEvent.putString("meeting_id", getMeetingId());

    return meetingStateEvent;
  }
}
