/*
 * Receives real-time media events and forwards them to the meeting application handlers. Stream
 * callbacks go to the streams handler: video inputs, voice activity, and audio, webcam and screen
 * connection state. A session timeout goes to the meetings handler, which removes the session. A
 * dropped video-server connection removes the meeting from the shared VideoServerMeetingsStore.
 * Checked exceptions from the handlers are caught and logged, not rethrown.
 */
package com.jalretia.modules.chat.v3.server.meetings.infrastructure;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.api.RtcEventsListener;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;
import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.meetings.MeetingStreamsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.video.FeedId;

import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebRTCEventsListener implements RtcEventsListener {

  final private MeetingsApplicationHandler mMeetingsApplicationHandler;
  final private MeetingStreamsApplicationHandler mMeetingStreamsApplicationHandler;
  final private VideoServerMeetingsStore mVideoServerMeetingsStore;
  final private RoomStatements mRoomStatements;
  final private RequestRouter mRequestRouter;

  @Inject
  public WebRTCEventsListener(
      final MeetingsApplicationHandler meetingsApplicationHandler,
      final MeetingStreamsApplicationHandler meetingStreamsApplicationHandler,
      final VideoServerMeetingsStore videoServerMeetingsStore,
      final RoomStatements roomStatements,
      final RequestRouter requestRouter) {
    mMeetingsApplicationHandler = meetingsApplicationHandler;
    mMeetingStreamsApplicationHandler = meetingStreamsApplicationHandler;
    mVideoServerMeetingsStore = videoServerMeetingsStore;
    mRoomStatements = roomStatements;
    mRequestRouter = requestRouter;
  }

  @Override
  public void onVideoInputs(String meetingId, String userId, String sessionId,
      RtcSessionDescription offer, Map<String, FeedId> trackMap) {
    // No exception handling here: anything addAvailableVideoInputs throws propagates to the caller
    // of this callback.
    mMeetingStreamsApplicationHandler.addAvailableVideoInputs(meetingId, userId, sessionId, offer, trackMap);
  }

  @Override
  public void onUserVoice(String meetingId, String userId, String sessionId, boolean talking) {
    try {
      // SQL failures are logged at error level, with the full stack trace only at debug level. A
      // missing meeting is logged as a warning and the voice event is dropped.
      mMeetingStreamsApplicationHandler.setUserSpeakingStatus(meetingId, userId, sessionId, talking);
    } catch (SQLException e) {
      ZELog.chat.err("Error while changing user speaking status: " + e.getMessage());
      ZELog.chat.debug(ZEUtils.exceptionToString(e));
    } catch (MeetingNotFoundException mnfe) {
      ZELog.chat.warn("Meeting " + meetingId + " was not found while changing user speaking status");
    }
  }

  @Override
  public void onMeetingClosed(String meetingId) {
    //not used by now
  }

  @Override
  public void onMeetingServerConnectionDropped(String meetingId) {
    // Only the store entry is dropped. Later getMeeting calls for this id return empty, and the
    // meeting no longer counts toward its server in getMeetingsServersCount.
    mVideoServerMeetingsStore.removeMeeting(meetingId);
  }

  @Override
  public void onConnectionsChanged(String meetingId, String userId, String teamSessionId, MeetingSessionStatus meetingSessionStatus, boolean onlySelf) {
    //not used by now
  }

  @Override
  public void onAudioConnectionChanged(String meetingId, String userId, String teamSessionId, boolean audioConnected) {
    try {
      // Only MeetingNotFoundException is caught for the audio, webcam and screen callbacks. The
      // status change is then skipped with a warning, and other exceptions reach the caller.
      mMeetingStreamsApplicationHandler.setAudioConnectionStatus(meetingId, userId, teamSessionId, audioConnected);
    } catch (MeetingNotFoundException mnfe) {
      ZELog.chat.warn("Meeting " + meetingId + " was not found while setting a user audio connection status");
    }
  }

  @Override
  public void onWebcamConnectionChanged(String meetingId, String userId, String teamSessionId, boolean webcamConnected) {
    try {
      mMeetingStreamsApplicationHandler.setWebcamConnectionStatus(meetingId, userId, teamSessionId, webcamConnected);
    } catch (MeetingNotFoundException mnfe) {
      ZELog.chat.warn("Meeting " + meetingId + " was not found while setting a user webcam connection status");
    }
  }

  @Override
  public void onScreenConnectionChanged(String meetingId, String userId, String teamSessionId, boolean screenConnected) {
    try {
      mMeetingStreamsApplicationHandler.setScreenConnectionStatus(meetingId, userId, teamSessionId, screenConnected);
    } catch (MeetingNotFoundException mnfe) {
      ZELog.chat.warn("Meeting " + meetingId + " was not found while setting a user screen connection status");
    }
  }

  @Override
  public void onVideoInConnectionChanged(String meetingId, String userId, String teamSessionId, boolean videoInConnected) {
    //not used by now
  }

  @Override
  public void onDesiderataChanged(String meetingId, String userId, String teamSessionId, MeetingSessionStatus meetingSessionStatus) {
    //not used by now
  }

  @Override
  public void onMutedChanged(String requesterTeamSessionId, String meetingId, String userId, String teamSessionId, boolean muted) {
    //not used by now
  }

  @Override
  public void onSessionTimeout(String meetingId, String userId, String teamSessionId) {
    try {
      // SQL errors are logged at error level. A meeting or client that cannot be found is logged
      // only at debug level, so removing a session that is already gone is not reported as an
      // error.
      mMeetingsApplicationHandler.removeSession(meetingId, userId, teamSessionId);
    } catch (SQLException e) {
      ZELog.chat.err("Error while removing a timed out session: " + e.getMessage());
      ZELog.chat.debug(ZEUtils.exceptionToString(e));
    } catch (MeetingNotFoundException | MeetingClientNotFoundException e) {
      ZELog.chat.debug("Error while removing a timed out session: " + e.getMessage());
    }
  }

}
