/*
 * Declares the contract for a meeting's lifecycle: creating and closing it, looking it up by
 * meeting or room id, joining and leaving, removing sessions, keeping a member alive, and
 * dismissing a call. Lookups return java.util.Optional. Every method declares SQLException except
 * the two presence checks and keepMemberAlive.
 */
package com.jalretia.modules.chat.v3.server.meetings;

import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;
import com.jalretia.modules.chat.v3.server.meetings.domain.Meeting;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Optional;

public interface MeetingsApplicationHandler {

  Meeting createMeeting(
      String userId,
      String roomId,
      String userSessionId,
      boolean allowMute)
      throws SQLException;

  void closeMeeting(String userId, String meetingId) throws SQLException;

  Optional<Meeting> getMeeting(String userId, String meetingId) throws SQLException;

  Optional<Meeting> getMeetingByRoomId(String userId, String roomId) throws SQLException;

  boolean isPresentById(String meetingId);

  boolean isPresentByRoomId(String roomId);

  /**
   * Returns the session statuses as a Collection. The two flags choose whether audio and video
   * start enabled.
   */
  Collection<MeetingSessionStatus> joinMeeting(
      String userId,
      String meetingId,
      String userSessionId,
      boolean enableAudio,
      boolean enableVideo)
      throws SQLException;

  void leaveMeeting(String userId, String meetingId, String userSessionId)
      throws SQLException;

  /**
   * Takes the same arguments as removeSession, so the two are told apart only by their
   * implementations.
   */
  void removeAllSessions(String userId, String meetingId, String userSessionId)
      throws SQLException;

  void removeSession(String userId, String meetingId, String userSessionId)
      throws SQLException;

  void keepMemberAlive(String userId, String meetingId, String userSessionId);
  void dismissMeetingCall(String userId, String roomId) throws SQLException;
}
