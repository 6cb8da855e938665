/*
 * Callback interface for real-time meeting events: video inputs, voice activity, per-media
 * connection changes, mute changes, session timeouts and dropped meeting-server connections. Four
 * connection methods share the parameters session, room, user and a connected flag, one method for
 * each kind of media. The deprecated methods instead take a connection id and a
 * MeetingSessionStatus.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;
import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;
import com.jalretia.modules.chat.v3.server.video.FeedId;

import java.util.Map;

public interface RtcEventsListener {

  /**
   * Carries the user's requested session description and a map of FeedId values keyed by string,
   * named as the feeds that were not handled.
   */
  void onVideoInputs(
      String meetingId,
      String meetingServerId,
      String userId,
      RtcSessionDescription desiderata,
      Map<String, FeedId> unhandledFeedIds);

  void onUserVoice(String meetingId, String meetingServerId, String userId, boolean speaking);

  @Deprecated
  void onMeetingClosed(String sessionId);

  /**
   * Only the meeting server id is passed, with no meeting or user.
   */
  void onMeetingServerConnectionDropped(String meetingServerId);

  @Deprecated
  void onConnectionsChanged(String sessionId, String userId, String connectionId,
      MeetingSessionStatus status, boolean connected);

  /**
   * Same parameters as the webcam, screen and video-in callbacks below; only the kind of media
   * differs.
   */
  void onAudioConnectionChanged(
      String sessionId,
      String roomId,
      String userId,
      boolean connected
  );

  void onWebcamConnectionChanged(
      String sessionId,
      String roomId,
      String userId,
      boolean connected
  );

  void onScreenConnectionChanged(
      String sessionId,
      String roomId,
      String userId,
      boolean connected
  );

  void onVideoInConnectionChanged(
      String sessionId,
      String roomId,
      String userId,
      boolean connected
  );

  @Deprecated
  void onDesiderataChanged(
      String sessionId, String userId, String connectionId, MeetingSessionStatus status);

  /**
   * mutedBy is passed separately from userId, so the user whose state changed and the one who
   * changed it can differ.
   */
  void onMutedChanged(
      String sessionId, String roomId, String userId, String mutedBy, boolean mute);

  void onSessionTimeout(String sessionId, String roomId, String userId);

}
