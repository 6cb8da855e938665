/*
 * Runs per-session media operations for a meeting and tells the other participants about them.
 * Most operations follow the same order: check the SDP type, load the stored Meeting by id, fetch
 * the live VideoServerMeeting, block on its async call, and only then send a meeting event through
 * EventHandler. The status setters and setUserSpeakingStatus skip the video server; they only look
 * up the meeting and notify. The stored meeting is looked up first, so when both are missing
 * MeetingNotFoundException is thrown rather than MeetingClientNotFoundException. Any failure of a
 * video-server future is rethrown as MeetingClientException, and in that case no event is sent.
 */
package com.jalretia.modules.chat.v3.server.meetings;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.db.sql.meetings.MeetingCriteria;
import com.jalretia.modules.chat.v3.server.db.sql.meetings.MeetingRepository;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.meetings.domain.Meeting;
import com.jalretia.modules.chat.v3.server.meetings.events.AudioConnectionStatusEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.AudioOfferedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.ScreenConnectionStatusEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.ScreenOfferedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.UserMutedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.UserTalkingEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.UserUnmutedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.VideoInputOfferEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.WebcamClosedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.WebcamConnectionStatusEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.WebcamOfferedEvent;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.CannotUnmuteAnotherUser;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.NotAnAnswerDescriptionException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.NotAnOfferDescriptionException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotModeratorException;
import com.jalretia.modules.chat.v3.server.meetings.infrastructure.VideoServerMeetingsStore;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.video.FeedId;
import com.jalretia.modules.chat.v3.server.video.VideoServerMeeting;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * Holds no state besides its injected collaborators. Every call repeats its own lookups, so
 * results are never cached between calls.
 */
public class MeetingStreamsApplicationHandler {

  /**
   * Only ever queried by meeting id, through a fresh MeetingCriteria each time.
   */
  private final MeetingRepository mMeetingRepository;
  /**
   * Used only by getConversationOwners, for the moderator check in mute.
   */
  private final RoomStatements mRoomStatements;
  private final EventHandler mEventHandler;
  /**
   * Only addAvailableVideoInputs uses this router, because it builds a ChatEvent itself and never
   * loads a Meeting.
   */
  private final EventRouter mEventRouter;
  /**
   * Keyed by meeting id. A meeting can exist in the repository but be absent here, which is the
   * case MeetingClientNotFoundException reports.
   */
  private final VideoServerMeetingsStore mVideoServerMeetingsStore;

  @Inject
  public MeetingStreamsApplicationHandler(
    MeetingRepository meetingRepository,
    RoomStatements roomStatements,
    EventHandler eventHandler,
    EventRouter eventRouter,
    VideoServerMeetingsStore videoServerMeetingsStore)
  {
    mMeetingRepository = meetingRepository;
    mRoomStatements = roomStatements;
    mEventHandler = eventHandler;
    mEventRouter = eventRouter;
    mVideoServerMeetingsStore = videoServerMeetingsStore;
  }

  /**
   * Accepts only an OFFER description. It returns whatever description the video server's
   * offerAudio future completes with, and the caller's description is passed on unchanged.
   */
  public RtcSessionDescription offerAudio(
    String meetingId,
    String userId,
    String sessionId,
    RtcSessionDescription rtcSessionDescription)
  {
    // The type is checked before any lookup, so malformed input fails without touching the
    // repository or the store.
    if (!RtcSessionDescription.Type.OFFER.equals(rtcSessionDescription.getType())) {
      throw new NotAnOfferDescriptionException();
    }
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting(meetingId)
      .orElseThrow(() -> new MeetingClientNotFoundException(meetingId));

    final RtcSessionDescription audioRtcDescription;
    try {
      // get() blocks the calling thread until the video server completes. A failure on the server
      // side arrives as ExecutionException.
      audioRtcDescription = videoServerMeeting.offerAudio(sessionId, rtcSessionDescription).toCompletableFuture()
        .get();
    } catch (InterruptedException | ExecutionException e) {
      throw new MeetingClientException(e);
    }

    // Reached only after the future succeeded, so a rejected offer never produces an audio_offered
    // event.
    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "audio_offered",
      new AudioOfferedEvent(meetingId, userId, sessionId).encode(),
      17,
      18);
    return audioRtcDescription;
  }

  /**
   * Same flow as offerAudio, but goes through the server's webcam path and sends webcam_offered.
   */
  public RtcSessionDescription offerWebcam(
    String meetingId,
    String userId,
    String sessionId,
    RtcSessionDescription rtcSessionDescription)
  {
    if (!RtcSessionDescription.Type.OFFER.equals(rtcSessionDescription.getType())) {
      throw new NotAnOfferDescriptionException();
    }
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting(meetingId)
      .orElseThrow(() -> new MeetingClientNotFoundException(meetingId));

    final RtcSessionDescription webcamRtcDescription;
    try {
      webcamRtcDescription = videoServerMeeting.offerWebcam(
        sessionId,
        rtcSessionDescription).toCompletableFuture().get();
    } catch (InterruptedException | ExecutionException e) {
      throw new MeetingClientException(e);
    }

    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "webcam_offered",
      new WebcamOfferedEvent(meetingId, userId, sessionId).encode(),
      17,
      18);
    return webcamRtcDescription;
  }

  /**
   * Same flow as offerAudio, but goes through the screen path and sends screen_offered.
   */
  public RtcSessionDescription offerScreen(
    String meetingId,
    String userId,
    String sessionId,
    RtcSessionDescription rtcSessionDescription)
  {
    if (!RtcSessionDescription.Type.OFFER.equals(rtcSessionDescription.getType())) {
      throw new NotAnOfferDescriptionException();
    }
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting(meetingId)
      .orElseThrow(() -> new MeetingClientNotFoundException(meetingId));

    final RtcSessionDescription screenSessionDescription;
    try {
      screenSessionDescription = videoServerMeeting.offerScreen(
        sessionId,
        rtcSessionDescription).toCompletableFuture().get();
    } catch (InterruptedException | ExecutionException e) {
      throw new MeetingClientException(e);
    }

    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "screen_offered",
      new ScreenOfferedEvent(meetingId, userId, sessionId).encode(),
      17,
      18);
    return screenSessionDescription;
  }

  /**
   * Takes no session description, so there is no type check. Fails with MeetingClientException if
   * the server's closeWebcam future fails.
   */
  public void closeWebcam(
    String meetingId,
    String userId,
    String sessionId)
  {
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting(meetingId)
      .orElseThrow(() -> new MeetingClientNotFoundException(meetingId));

    try {
      videoServerMeeting.closeWebcam(sessionId).toCompletableFuture().get();
    } catch (InterruptedException | ExecutionException e) {
      throw new MeetingClientException(e);
    }

    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "webcam_closed",
      new WebcamClosedEvent(meetingId, userId, sessionId).encode(),
      17,
      18);
  }

  /**
   * Mirrors closeWebcam, using the server's closeScreen and the screen_closed event name.
   */
  public void closeScreen(
    String meetingId,
    String userId,
    String sessionId)
  {
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting(meetingId)
      .orElseThrow(() -> new MeetingClientNotFoundException(meetingId));

    try {
      videoServerMeeting.closeScreen(sessionId).toCompletableFuture().get();
    } catch (InterruptedException | ExecutionException e) {
      throw new MeetingClientException(e);
    }

    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "screen_closed",
      new WebcamClosedEvent(meetingId, userId, sessionId).encode(),
      17,
      18);
  }

  /**
   * Expects an ANSWER, unlike the offer methods. Nothing is returned and no meeting event is sent.
   */
  public void subscribeToVideoStream(
    String meetingId,
    String sessionId,
    RtcSessionDescription rtcSessionDescription)
  {
    if (!RtcSessionDescription.Type.ANSWER.equals(rtcSessionDescription.getType())) {
      throw new NotAnAnswerDescriptionException();
    }
    // The result is discarded. The lookup serves only to throw MeetingNotFoundException for an
    // unknown meeting.
    mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting(meetingId)
      .orElseThrow(() -> new MeetingClientNotFoundException(meetingId));

    try {
      videoServerMeeting.answerVideoInputs(sessionId, rtcSessionDescription).toCompletableFuture().get();
    } catch (InterruptedException | ExecutionException e) {
      throw new MeetingClientException(e);
    }
  }

  /**
   * Anyone may mute themselves. Muting a different user requires userId to be among the room's
   * owners. For example, if user "a" mutes "b" and the owners are ["c","a"], the check passes;
   * with owners ["c"] it throws UserIsNotModeratorException carrying the room id.
   */
  public void mute(
    String meetingId,
    String userId,
    String sessionId,
    String targetUserId,
    String targetSessionId)
    throws SQLException
  {
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting(meetingId)
      .orElseThrow(() -> new MeetingClientNotFoundException(meetingId));

    // Compares users only, not sessions, so a user muting another session of their own skips the
    // owner check.
    if (!userId.equals(targetUserId)) {
      // A SQLException from the room queries propagates out of mute.
      final List<String> owners = this.getConversationOwners(meeting);
      owners
        .stream()
        .filter(owner -> owner.equals(userId))
        .findFirst()
        .orElseThrow(() -> new UserIsNotModeratorException(userId, meeting.getRoomId()));
    }

    try {
      // The third argument selects mute (true) as opposed to unmute (false); both go through the
      // same server call.
      videoServerMeeting.mute(sessionId, targetSessionId, true).toCompletableFuture().get();
    } catch (InterruptedException | ExecutionException e) {
      throw new MeetingClientException(e);
    }

    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "user_muted",
      new UserMutedEvent(meetingId, targetUserId, targetSessionId, userId, sessionId).encode(),
      17,
      18);
  }

  /**
   * Stricter than mute: only the exact same user and session may unmute, and owners get no
   * exception.
   */
  public void unmute(
    String meetingId,
    String userId,
    String sessionId,
    String targetUserId,
    String targetSessionId)
    throws SQLException
  {
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting(meetingId)
      .orElseThrow(() -> new MeetingClientNotFoundException(meetingId));

    // For example, user "a" in session "s1" unmuting "a"/"s2" throws CannotUnmuteAnotherUser,
    // because the sessions differ.
    if (!(userId.equals(targetUserId) && sessionId.equals(targetSessionId))) {
      throw new CannotUnmuteAnotherUser(userId, sessionId, meetingId);
    }

    try {
      videoServerMeeting.mute(sessionId, targetSessionId, false).toCompletableFuture().get();
    } catch (InterruptedException | ExecutionException e) {
      throw new MeetingClientException(e);
    }

    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "user_unmuted",
      new UserUnmutedEvent(meetingId, targetUserId, targetSessionId, userId, sessionId).encode(),
      17,
      18);
  }

  /**
   * Makes no video-server call, so it works even when the meeting is missing from the store. Only
   * the repository lookup can fail.
   */
  public void setUserSpeakingStatus(
    String meetingId,
    String userId,
    String sessionId,
    boolean isTalking)
    throws SQLException
  {
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "user_talking",
      new UserTalkingEvent(meetingId, userId, sessionId, isTalking).encode(),
      17,
      18);
  }

  /**
   * Does no meeting lookup at all, so an unknown meetingId is not rejected here. trackMap and the
   * description are put into the event as given.
   */
  public void addAvailableVideoInputs(
    String meetingId,
    String userId,
    String sessionId,
    RtcSessionDescription rtcSessionDescription,
    Map<String, FeedId> trackMap) {
    if (!RtcSessionDescription.Type.OFFER.equals(rtcSessionDescription.getType())) {
      throw new NotAnOfferDescriptionException();
    }
    // The event goes straight through EventRouter with an empty first argument, unlike the other
    // notifications, which are built by EventHandler from a Meeting.
    mEventRouter.notifyEvent(new ChatEvent(
      Optional.empty(),
      userId,
      17,
      18,
      false,
      new VideoInputOfferEvent(meetingId, sessionId, rtcSessionDescription, trackMap).encode()));
  }

  /**
   * Reports a client-side connection state. Only the repository lookup can fail.
   */
  public void setAudioConnectionStatus(
    String meetingId,
    String userId,
    String sessionId,
    boolean audioConnected)
  {
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "audio_connection_status",
      new AudioConnectionStatusEvent(meetingId, userId, sessionId, audioConnected).encode(),
      17,
      18);
  }

  /**
   * Same as setAudioConnectionStatus, using the webcam event and its event name.
   */
  public void setWebcamConnectionStatus(
    String meetingId,
    String userId,
    String sessionId,
    boolean webcamConnected)
  {
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "webcam_connection_status",
      new WebcamConnectionStatusEvent(meetingId, userId, sessionId, webcamConnected).encode(),
      17,
      18);
  }

  /**
   * Same as setAudioConnectionStatus, using the screen event and its event name.
   */
  public void setScreenConnectionStatus(
    String meetingId,
    String userId,
    String sessionId,
    boolean screenConnected)
  {
    Meeting meeting = mMeetingRepository.findBy(MeetingCriteria.newCriteria().withMeetingId(meetingId).build())
      .orElseThrow(() -> new MeetingNotFoundException(meetingId));
    mEventHandler.notifyMeetingEvent(
      userId,
      meeting,
      "screen_connection_status",
      new ScreenConnectionStatusEvent(meetingId, userId, sessionId, screenConnected).encode(),
      17,
      18);
  }

  /**
   * Returns the owners of the meeting's room, or of its parent space when the room is a Channel.
   * For example, channel "ch1" in space "sp1" yields the owners of "sp1". If the type is missing,
   * is not Channel, or the channel has no room info, the meeting's own room id is used.
   */
  private List<String> getConversationOwners(Meeting meeting) throws SQLException {
    String roomId = meeting.getRoomId();
    // The capacity of 2 is only an initial size hint; any number of owners can be added.
    List<String> owners = new ArrayList<>(2);

    final Optional<RoomType> roomType = mRoomStatements.getRoomType(roomId);

    // channels take their owners from the parent space
    if (roomType.hasValue() && roomType.get().equals(RoomType.Channel)) {
      final Optional<RoomStatements.RoomInfo> roomInfo = mRoomStatements.getRoomInfo(roomId, RoomType.Channel);
      if (roomInfo.hasValue()) {
        roomId = roomInfo.get().getSpaceId().get();
      }
    }

    // The owners are copied into a new list, so the caller gets this method's own list.
    owners.addAll(mRoomStatements.getOwners(roomId));

    return owners;
  }
}
