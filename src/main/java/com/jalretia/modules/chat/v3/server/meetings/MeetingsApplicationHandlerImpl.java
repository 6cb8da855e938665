/*
 * Runs the lifecycle of meetings held in chat conversations: creating, joining, leaving,
 * disconnecting, kicking, dismissing and closing them. Each operation loads the Meeting through
 * MeetingRepository and checks room membership or ownership through RoomStatements. It then
 * updates the meeting together with its VideoServerMeeting from VideoServerMeetingsStore, saves
 * the meeting, and keeps SessionsTimeoutHandler in step with the live sessions. Changes are
 * announced to the conversation through EventHandler, and creation and closing also go to other
 * servers through EventRouter. The leave, disconnect and kick paths re-read the stored meeting and
 * call the private closeMeeting once it has no members and is not scheduled.
 */
package com.jalretia.modules.chat.v3.server.meetings;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.analytics.TeamMatomoTracker;
import com.jalretia.modules.chat.v3.api.Request;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.db.sql.meetings.MeetingCriteria;
import com.jalretia.modules.chat.v3.server.db.sql.meetings.MeetingRepository;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.meetings.domain.Meeting;
import com.jalretia.modules.chat.v3.server.meetings.domain.Member;
import com.jalretia.modules.chat.v3.server.meetings.events.MeetingAnswerEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.MeetingClosedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.MeetingMemberDisconnectedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.MeetingMemberJoinedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.MeetingMemberKickedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.MeetingMemberLeftEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.NewMeetingEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.QueueClosedEvent;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.InvalidConversationTypeForMeetingException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingAlreadyExistsException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingClientNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.MeetingNotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotARoomMemberException;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotModeratorException;
import com.jalretia.modules.chat.v3.server.meetings.infrastructure.SessionsTimeoutHandler;
import com.jalretia.modules.chat.v3.server.meetings.infrastructure.VideoServerMeetingsStore;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;
import com.jalretia.modules.chat.v3.server.video.VideoServerMeeting;
import com.jalretia.modules.chat.v3.server.video.VideoServerMeetingFactory;
import com.jalretia.modules.chat.v3.server.websockets.MeetingSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Has no mutable state of its own: every call works on the injected collaborators and on Meeting
 * objects it loads from the repository.
 */
public class MeetingsApplicationHandlerImpl implements MeetingsApplicationHandler {

  /**
   * Used only from this class's own calls to issue leaveConversation and deleteConversation
   * requests, with the local server as both source and target.
   */
  private final RequestRouter mRequestRouter;
  private final MeetingRepository mMeetingRepository;
  private final EventHandler mEventHandler;
  private final RoomStatements mRoomStatements;
  /**
   * Holds the running video server meeting for each meeting id. joinMeeting fills it, the private
   * closeMeeting empties it, and leave, disconnect and kick fail with
   * MeetingClientNotFoundException when the entry is missing.
   */
  private final VideoServerMeetingsStore mVideoServerMeetingsStore;
  private final VideoServerMeetingFactory mVideoServerMeetingFactory;
  private final Provisioning mProvisioning;
  /**
   * Tracks sessions per meeting, user and session id. Sessions are registered on join, removed on
   * leave, disconnect, kick and close, and refreshed by keepMemberAlive.
   */
  private final SessionsTimeoutHandler mSessionsTimeoutHandler;
  /**
   * Carries server-to-server events, used here only for the new_meeting and meeting_closed
   * notices.
   */
  private final EventRouter mEventRouter;
  /**
   * Supplies the meeting start time at creation and the end time passed to analytics when a
   * meeting is removed.
   */
  private final Clock mClock;
  private final TeamMatomoTracker mTeamMatomoTracker;

  @Inject
  public MeetingsApplicationHandlerImpl(
      RequestRouter requestRouter,
      MeetingRepository meetingRepository,
      EventHandler eventHandler,
      RoomStatements roomStatements,
      VideoServerMeetingsStore videoServerMeetingsStore,
      VideoServerMeetingFactory videoServerMeetingFactory,
      Provisioning provisioning,
      SessionsTimeoutHandler sessionsTimeoutHandler,
      EventRouter eventRouter,
      Clock clock,
      final TeamMatomoTracker teamMatomoTracker
  ) {
    mRequestRouter = requestRouter;
    mMeetingRepository = meetingRepository;
    mEventHandler = eventHandler;
    mRoomStatements = roomStatements;
    mVideoServerMeetingsStore = videoServerMeetingsStore;
    mVideoServerMeetingFactory = videoServerMeetingFactory;
    mProvisioning = provisioning;
    mSessionsTimeoutHandler = sessionsTimeoutHandler;
    mEventRouter = eventRouter;
    mClock = clock;
    mTeamMatomoTracker = teamMatomoTracker;
  }


  /**
   * Checks run in a fixed order: an existing meeting for the room fails first, then single
   * conversations are rejected, then the creator must be a room member. Only after all three pass
   * is the meeting saved and announced.
   */
  @Override
  public Meeting createMeeting( String userCreatorId, String roomId, String name, boolean isScheduled )
      throws SQLException
  {
    // A room can hold at most one meeting through this method; any stored meeting for the room id
    // throws MeetingAlreadyExistsException.
    mMeetingRepository.findBy( MeetingCriteria.newCriteria().withRoomId( roomId ).build() )
        .ifPresent( existingMeeting -> {
          throw new MeetingAlreadyExistsException( roomId );
        } );

    if ( TeamUtils.isSingleConversationId( roomId ) )
    {
      throw new InvalidConversationTypeForMeetingException( roomId );
    }
    // The member list is only searched for an exact match of the creator id; the match itself is
    // discarded and only the exception on no match matters.
    mRoomStatements.getMembers( roomId )
        .stream()
        .filter( member -> member.equals( userCreatorId ) )
        .findFirst().orElseThrow( () -> new UserIsNotARoomMemberException( userCreatorId, roomId ) );

    // The start time is taken from the injected clock, so the analytics duration later computed in
    // closeMeeting starts here.
    Meeting newMeeting = Meeting.create( roomId, name, mClock.now(), isScheduled );
    mMeetingRepository.save( newMeeting );

    mEventHandler.notifyConversationEvent(
        userCreatorId,
        roomId,
        "new_meeting",
        new NewMeetingEvent(
                newMeeting.getId(),
                newMeeting.getRoomId(),
                userCreatorId,
                newMeeting.getName(),
                newMeeting.isScheduled()
            )
            .encode(),
        17,
        18
    );

    // The internal event names the meeting and the local server so that other servers learn where
    // the meeting lives.
    Container serverEvent = new ContainerImpl();
    serverEvent.putString( "type", "new_meeting" );
    serverEvent.putString( "server", mProvisioning.getLocalServer().getName() );
    serverEvent.putString( "meeting_id", newMeeting.getId() );

    // A ServiceUnavailableException from the router is swallowed, so creation still returns the
    // saved and announced meeting when internal delivery fails.
    try
    {
      mEventRouter.notifyInternalEvent( new InternalChatEvent(
          mProvisioning.getLocalServer().getName(),
          1,
          18,
          serverEvent
      ) );
    }
    catch ( ServiceUnavailableException ignore )
    {
    }

    ZELog.chat.info(
        "New meeting " +
            newMeeting.getName() +
            " (" + newMeeting.getId() + ")" +
            " created on " +
            mProvisioning.getLocalServer().getName()
    );
    return newMeeting;
  }


  /**
   * Only an owner of the conversation may close; for a channel that means an owner of its space,
   * as resolved by getConversationOwners.
   */
  @Override
  public void closeMeeting( String userId, String meetingId ) throws SQLException
  {
    Meeting meeting = mMeetingRepository
        .findBy( MeetingCriteria.newCriteria().withMeetingId( meetingId ).build() )
        .orElseThrow( () -> new MeetingNotFoundException( meetingId ) );

    final List<String> owners = getConversationOwners( meeting );

    // Being a room member is not enough here; a user absent from the owners list gets
    // UserIsNotModeratorException even when the meeting exists.
    owners.stream().filter( owner -> owner.equals( userId ) ).findFirst()
        .orElseThrow(
            () -> new UserIsNotModeratorException( userId, meeting.getRoomId() ) );

    closeMeeting( meeting, userId );
  }


  /**
   * Closes without any membership or ownership check and passes a null requester, so the closed
   * event and queue notices carry no acting user.
   */
  public void yankMeeting( String meetingId ) throws SQLException
  {
    Meeting meeting = mMeetingRepository
        .findBy( MeetingCriteria.newCriteria().withMeetingId( meetingId ).build() )
        .orElseThrow( () -> new MeetingNotFoundException( meetingId ) );
    closeMeeting( meeting, null );
  }


  /**
   * Unchecked lookup shared by isPresentById and getMeeting; it applies no access check of its
   * own.
   */
  private Optional<Meeting> getMeetingById( String meetingId )
  {
    return mMeetingRepository.findBy( MeetingCriteria.newCriteria()
        .withMeetingId( meetingId ).build() );
  }


  @Override
  public boolean isPresentById( String meetingId )
  {
    return getMeetingById( meetingId ).isPresent();
  }


  /**
   * The membership check runs only when the meeting exists. An unknown id returns an empty
   * Optional without checking the requester, while a known one throws
   * UserIsNotARoomMemberException for a non-member.
   */
  @Override
  public Optional<Meeting> getMeeting( String requesterUserId, String meetingId )
      throws SQLException
  {
    final Optional<Meeting> meeting = getMeetingById( meetingId );

    if ( meeting.isPresent() )
    {
      mRoomStatements.getMembers( meeting.get().getRoomId() )
          .stream()
          .filter( member -> member.equals( requesterUserId ) )
          .findFirst()
          .orElseThrow( ()
                            -> new UserIsNotARoomMemberException( requesterUserId,
                                                                  meeting.get().getRoomId()
          ) );
    }
    return meeting;
  }


  private Optional<Meeting> getMeetingByRoomId( String roomId )
  {
    return mMeetingRepository.findBy( MeetingCriteria.newCriteria().withRoomId( roomId ).build() );
  }


  @Override
  public boolean isPresentByRoomId( String roomId )
  {
    return getMeetingByRoomId( roomId ).isPresent();
  }


  /**
   * Mirrors getMeeting but looks the meeting up by room id; the membership check again applies
   * only when a meeting is found.
   */
  @Override
  public Optional<Meeting> getMeetingByRoomId( String requesterUserId, String roomId )
      throws SQLException
  {
    final Optional<Meeting> meeting = getMeetingByRoomId( roomId );

    if ( meeting.isPresent() )
    {
      mRoomStatements.getMembers( meeting.get().getRoomId() )
          .stream()
          .filter( member -> member.equals( requesterUserId ) )
          .findFirst()
          .orElseThrow( ()
                            -> new UserIsNotARoomMemberException( requesterUserId,
                                                                  meeting.get().getRoomId()
          ) );
    }
    return meeting;
  }


  /**
   * Returns the status of every session in the video server meeting after the new session is
   * added. This lets the joining client see who is already connected.
   */
  @Override
  public Collection<MeetingSessionStatus> joinMeeting(
      String meetingId, String userId,
      String sessionId, boolean withWebcam, boolean withAudio
  ) throws SQLException
  {
    Meeting meeting = mMeetingRepository
        .findBy( MeetingCriteria.newCriteria().withMeetingId( meetingId ).build() )
        .orElseThrow( () -> new MeetingNotFoundException( meetingId ) );

    // Checked again on join even though createMeeting already refuses single conversations, so a
    // meeting stored for such a room still cannot be joined.
    if ( TeamUtils.isSingleConversationId( meeting.getRoomId() ) )
    {
      throw new InvalidConversationTypeForMeetingException( meeting.getRoomId() );
    }

    mRoomStatements.getMembers( meeting.getRoomId() )
        .stream()
        .filter( member -> member.equals( userId ) )
        .findFirst()
        .orElseThrow( () -> new UserIsNotARoomMemberException( userId, meeting.getRoomId() ) );

    // The member is added to the in-memory meeting before any video server work. If that work
    // throws, the repository save below is skipped and the stored meeting keeps its old member
    // list.
    meeting.addMember( new Member( userId, sessionId, 0L ) );

    VideoServerMeeting videoServerMeeting;
    // Waiting on each future with get() makes joinMeeting block until the video server answers.
    // Interruption and asynchronous failures both surface as MeetingClientException.
    try
    {
      // Reuse the video server meeting if one is already running, otherwise create and store it
      Optional<VideoServerMeeting> storedVideoServerMeeting =
          mVideoServerMeetingsStore.getMeeting( meetingId );
      // The first joiner's user id is passed to the factory together with the local server name
      // when no running meeting exists for this id.
      if (!storedVideoServerMeeting.isPresent()){
        videoServerMeeting = mVideoServerMeetingFactory
            .create( userId, meetingId, mProvisioning.getLocalServer().getName() )
            .toCompletableFuture()
            .get();
        mVideoServerMeetingsStore.storeMeeting(meetingId, videoServerMeeting);
      } else {
        videoServerMeeting = storedVideoServerMeeting.get();
      }

      // The video server receives the negation of withAudio, while the joined event below carries
      // withAudio unchanged.
      videoServerMeeting.addSession( userId, sessionId, withWebcam, ! withAudio )
          .toCompletableFuture().get();
      videoServerMeeting.getMeetingMetadata().addSession( userId, sessionId, 0L );
    }

    catch ( final InterruptedException | ExecutionException e )
    {
      throw new MeetingClientException( e );
    }
    // Saving happens only after the video server accepted the session, so a failed join never
    // persists the new member.
    mMeetingRepository.save( meeting );

    // Registering the session starts its timeout tracking; keepMemberAlive must then refresh it.
    mSessionsTimeoutHandler.registerSession( meetingId, userId, sessionId );

    mEventHandler.notifyConversationEvent(
        userId,
        meeting.getRoomId(),
        "meeting_member_joined",
        new MeetingMemberJoinedEvent( meetingId, userId, sessionId,
                                      withWebcam, withAudio ).encode(),
        17,
        18
    );

    // Negotiation starts only after the joined event has gone out to the conversation.
    videoServerMeeting.startNegotiations( sessionId );
    ZELog.chat.info( "User " +
                         userId + " (" + sessionId + ") joined " +
                         meeting.getName() + " (" + meeting.getId() + ")" );
    return videoServerMeeting.getSessionsStatus();
  }


  /**
   * Removes one session of a user. If the user was temporary and this was their last session, they
   * also leave the conversation, and a non-scheduled meeting left with no members is closed.
   */
  @Override
  public void leaveMeeting( String meetingId, String userId, String sessionId )
      throws SQLException
  {
    Meeting meeting = mMeetingRepository
        .findBy( MeetingCriteria.newCriteria().withMeetingId( meetingId ).build() )
        .orElseThrow( () -> new MeetingNotFoundException( meetingId ) );

    final String roomId = meeting.getRoomId();
    // Removal uses a fresh Member with the given user and session id, so the meeting's
    // removeMember must match on those fields rather than on identity.
    meeting.removeMember( new Member( userId, sessionId, 0L ) );
    // A meeting with no running video server meeting throws MeetingClientNotFoundException here.
    // The in-memory removal above is then never saved.
    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting( meetingId )
        .orElseThrow( () -> new MeetingClientNotFoundException( meetingId ) );

    videoServerMeeting.removeSession( userId, sessionId );
    mMeetingRepository.save( meeting );

    mSessionsTimeoutHandler.removeSession( meetingId, userId, sessionId );
    mEventHandler.notifyConversationEvent(
        userId,
        roomId,
        "meeting_member_left",
        new MeetingMemberLeftEvent( meetingId, userId, sessionId ).encode(),
        17,
        18
    );
    ZELog.chat.info( "User " +
                         userId + " (" + sessionId + ") left " +
                         meeting.getName() + " (" + meeting.getId() + ")" );

    // Re-reads the stored meeting after saving so the checks below use the persisted member list.
    // If it is gone by now, nothing further happens.
    final Optional<Meeting> updatedMeeting = mMeetingRepository
        .findBy( MeetingCriteria.newCriteria().withMeetingId( meetingId ).build() );
    if (updatedMeeting.isPresent())
    {
      meeting = updatedMeeting.get();
      final com.jalretia.lib.Optional<RoomType> roomType = mRoomStatements.getRoomType( roomId );
      // Temporary-member cleanup applies only to Group, UserRoom and InstantMeeting rooms; other
      // room types and a missing room type skip it.
      if (roomType.hasValue() && (RoomType.Group.equals(roomType.get()) || RoomType.UserRoom.equals( roomType.get() ) || RoomType.InstantMeeting.equals( roomType.get() ) )) {
        final List<Member> meetingMember = meeting.getMembers().stream()
            .filter( member -> member.getUserId().equals( userId ) )
            .collect( Collectors.toList() );

        // Temporary members leave the conversation once their last session is gone
        final List<String> temporaryMembers = mRoomStatements.getTemporaryMembers( roomId );
        // Example: a temporary user with sessions A and B leaves A, so one entry remains and they
        // stay in the conversation. Leaving B then gives zero entries and triggers
        // leaveConversation.
        if ( temporaryMembers.contains( userId ) && meetingMember.size() == 0 )
        {
          leaveConversation( Collections.singletonList( userId ), roomId );
        }
      }
      // Scheduled meetings survive with no members; only non-scheduled ones are closed here, with
      // a null requester.
      if ( meeting.getMembers().size() == 0 && ! meeting.isScheduled() )
      {
        this.closeMeeting( meeting, null );
      }
    }
  }


  /**
   * The requester must be both a room member and a conversation owner. Every session of the target
   * user is then removed, with one kicked event per session.
   */
  @Override
  public void removeAllSessions( String requesterUserId, String meetingId, String userId )
      throws SQLException
  {
    Meeting meeting = mMeetingRepository
        .findBy( MeetingCriteria.newCriteria().withMeetingId( meetingId ).build() )
        .orElseThrow( () -> new MeetingNotFoundException( meetingId ) );

    final String roomId = meeting.getRoomId();
    // Membership is checked before ownership, so a non-member gets UserIsNotARoomMemberException
    // even when they appear among the owners.
    mRoomStatements.getMembers( roomId ).stream()
        .filter( roomMember -> roomMember.equals( requesterUserId ) )
        .findFirst().orElseThrow( () -> new UserIsNotARoomMemberException(
            requesterUserId, roomId
        ) );
    getConversationOwners( meeting ).stream()
        .filter( owner -> owner.equals( requesterUserId ) )
        .findFirst().orElseThrow( () -> new UserIsNotModeratorException(
            requesterUserId, roomId
        ) );

    // Collects one Member per session of the target user. An empty list means no sessions, but the
    // video server meeting must still exist or the call throws below.
    final List<Member> meetingMember = meeting.getMembers().stream()
        .filter( participant -> participant.getUserId().equals( userId ) )
        .collect( Collectors.toList() );

    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting( meetingId )
        .orElseThrow( () -> new MeetingClientNotFoundException( meetingId ) );

    // All sessions are removed and saved in a single repository write before any video server or
    // timeout cleanup runs.
    meetingMember.forEach( meeting::removeMember );
    mMeetingRepository.save( meeting );

    // Each session is detached from the video server and the timeout handler and announced
    // separately. A user with three sessions yields three kicked events.
    for ( Member member : meetingMember )
    {
      videoServerMeeting.removeSession( userId, member.getSessionId() );
      mSessionsTimeoutHandler.removeSession( meetingId, userId, member.getSessionId() );
      // A failed notification is logged and not rethrown, so the remaining sessions are still
      // cleaned up and the meeting can still be closed.
      try
      {
        mEventHandler.notifyConversationEvent(
            userId,
            roomId,
            "meeting_member_kicked",
            new MeetingMemberKickedEvent( meetingId, userId, member.getSessionId() ).encode(),
            17,
            18
        );
      }
      catch ( SQLException sqlException )
      {
        ZELog.chat.info( "Could not notify kicked event for user " +
                             member.getUserId() +
                             " with session " + member.getSessionId() + ": " +
                             sqlException.getMessage() );
        ZELog.chat.debug( ZEUtils.exceptionToString( sqlException ) );
      }
      ZELog.chat.info( "User " + userId + " (" + member.getSessionId() + ") kicked from " +
                           meeting.getName() + " (" + meeting.getId() + ")" );
    }


    // Like leaveMeeting, this re-reads the saved meeting and closes it when it is empty and not
    // scheduled. Unlike leaveMeeting, it does not make temporary members leave the conversation.
    final Optional<Meeting> updatedMeeting = mMeetingRepository
        .findBy( MeetingCriteria.newCriteria().withMeetingId( meetingId ).build() );
    if (updatedMeeting.isPresent())
    {
      meeting = updatedMeeting.get();
      if (meeting.getMembers().size() == 0 && ! meeting.isScheduled()) {
        this.closeMeeting( meeting, null );
      }
    }
  }


  /**
   * Follows the same steps as leaveMeeting, including temporary-member cleanup and closing an
   * empty non-scheduled meeting. It differs only in sending a meeting_member_disconnected event
   * and logging a disconnect.
   */
  @Override
  public void removeSession( String meetingId, String userId, String sessionId )
      throws SQLException
  {
    Meeting meeting = mMeetingRepository
        .findBy( MeetingCriteria.newCriteria().withMeetingId( meetingId ).build() )
        .orElseThrow( () -> new MeetingNotFoundException( meetingId ) );

    final String roomId = meeting.getRoomId();
    meeting.removeMember( new Member( userId, sessionId, 0L ) );
    VideoServerMeeting videoServerMeeting = mVideoServerMeetingsStore.getMeeting( meetingId )
        .orElseThrow( () -> new MeetingClientNotFoundException( meetingId ) );

    videoServerMeeting.removeSession( userId, sessionId );
    mMeetingRepository.save( meeting );

    mSessionsTimeoutHandler.removeSession( meetingId, userId, sessionId );
    mEventHandler.notifyConversationEvent(
        userId,
        roomId,
        "meeting_member_disconnected",
        new MeetingMemberDisconnectedEvent( meetingId, userId, sessionId ).encode(),
        17,
        18
    );
    ZELog.chat.info( "User " +
                         userId + " (" + sessionId + ") disconnected from " +
                         meeting.getName() + " (" + meeting.getId() + ")" );

    final Optional<Meeting> updatedMeeting = mMeetingRepository
        .findBy( MeetingCriteria.newCriteria().withMeetingId( meetingId ).build() );
    if (updatedMeeting.isPresent())
    {
      meeting = updatedMeeting.get();
      final com.jalretia.lib.Optional<RoomType> roomType = mRoomStatements.getRoomType( roomId );
      if (roomType.hasValue() && (RoomType.Group.equals(roomType.get()) || RoomType.UserRoom.equals( roomType.get() ) || RoomType.InstantMeeting.equals( roomType.get() ) )) {
        final List<Member> meetingMember = meeting.getMembers().stream()
            .filter( member -> member.getUserId().equals( userId ) )
            .collect( Collectors.toList() );

        final List<String> temporaryMembers = mRoomStatements.getTemporaryMembers( roomId );
        if ( temporaryMembers.contains( userId ) && meetingMember.size() == 0 )
        {
          leaveConversation( Collections.singletonList( userId ), roomId );
        }
      }
      if ( meeting.getMembers().size() == 0 && ! meeting.isScheduled() )
      {
        this.closeMeeting( meeting, null );
      }
    }
  }


  /**
   * Only refreshes the timeout entry; it neither loads the meeting nor checks membership.
   */
  @Override
  public void keepMemberAlive( String meetingId, String userId, String sessionId )
  {
    mSessionsTimeoutHandler.refreshSession( meetingId, userId, sessionId );
  }


  /**
   * Loads the meeting only to resolve its room and to throw MeetingNotFoundException for an
   * unknown id. It sends a dismissed answer event and stores nothing.
   */
  @Override
  public void dismissMeetingCall( String meetingId, String userId ) throws SQLException
  {
    Meeting meeting = mMeetingRepository
        .findBy( MeetingCriteria.newCriteria().withMeetingId( meetingId ).build() )
        .orElseThrow( () -> new MeetingNotFoundException( meetingId ) );

    mEventHandler.notifyConversationEvent(
        userId,
        meeting.getRoomId(),
        "meeting_dismissed",
        new MeetingAnswerEvent( meetingId, userId, MeetingSession.AnswerType.DISMISSED ).encode(),
        17,
        18
    );
  }


  /**
   * Shared by every closing path; requesterUserId is null when the close is triggered by emptiness
   * or by yankMeeting. Work that follows the repository removal runs only when remove reports
   * success.
   */
  private void closeMeeting( Meeting meeting, final @Nullable String requesterUserId ) throws SQLException
  {
    String localServer = mProvisioning.getLocalServer().getName();
    String roomId = meeting.getRoomId();
    String meetingId = meeting.getId();

    // Timeouts are cleared for every member still listed, so no session timeout for a closed
    // meeting remains registered.
    meeting.getMembers().forEach( member -> mSessionsTimeoutHandler.removeSession(
        meetingId, member.getUserId(), member.getSessionId()
    ) );

    meeting.close();
    // The video server meeting is closed and dropped from the store whether or not the repository
    // removal below succeeds.
    mVideoServerMeetingsStore.getMeeting( meetingId )
        .ifPresent( videoServerMeeting -> {
          videoServerMeeting.close();
          mVideoServerMeetingsStore.removeMeeting( meetingId );
        } );

    // When remove returns false, no analytics, closed events, queue cleanup or conversation
    // deletion take place.
    if ( mMeetingRepository.remove( meeting ) )
    {
      mTeamMatomoTracker.sendMeetingTimestamp(
          meeting.isScheduled(),
          meeting.getStartedAt(),
          mClock.now()
      );

      // The requester may be null here, in which case the event is sent without an acting user.
      mEventHandler.notifyConversationEvent(
          requesterUserId,
          meeting.getRoomId(),
          "meeting_closed",
          new MeetingClosedEvent( meetingId ).encode(),
          17,
          18
      );

      Container serverEvent = new ContainerImpl();
      serverEvent.putString( "type", "meeting_closed" );
      serverEvent.putString( "meeting_id", meetingId );
      serverEvent.putString( "server", localServer );

      // As in createMeeting, an unavailable internal router is ignored so the rest of the close
      // still runs.
      try
      {
        mEventRouter.notifyInternalEvent( new InternalChatEvent(
            localServer,
            1,
            18,
            serverEvent
        ) );
      }
      catch ( ServiceUnavailableException ignore )
      {
      }
      ZELog.chat.info( "Meeting " + meeting.getName() +
                           " (" + meetingId + ") closed on " + localServer );

      // Room type and owners are read before any conversation is deleted below, so the first owner
      // is known when the delete request is built.
      final com.jalretia.lib.Optional<RoomType> roomType = mRoomStatements.getRoomType( roomId );
      final List<String> owners = getConversationOwners( meeting );
      if (roomType.hasValue() && (RoomType.Group.equals(roomType.get()) || RoomType.UserRoom.equals( roomType.get() ) || RoomType.InstantMeeting.equals( roomType.get() ) )) {
        // Each queued user, taken as the first element of each queue pair, gets a queue_closed
        // notice before the queue itself is removed.
        mRoomStatements.listQueue( roomId ).stream().map( Pair::getFirst ).forEach( userId -> {
          mEventHandler.notifyUser(
              requesterUserId,
              userId,
              17,
              18,
              "queue_closed",
              new QueueClosedEvent( roomId ).encode()
          );
        } );

        mRoomStatements.removeRoomQueue( roomId );
        final List<String> temporaryUsers = mRoomStatements.getTemporaryMembers( roomId );
        // An empty temporary-member list skips leaveConversation, so no request batch is sent for
        // it.
        if ( !temporaryUsers.isEmpty() ) {
          leaveConversation( temporaryUsers, roomId );
        }
      }


      // Instant meetings and user rooms are deleted together with their meeting
      if (roomType.hasValue() && (RoomType.InstantMeeting.equals( roomType.getValue() ) || RoomType.UserRoom.equals( roomType.getValue() )) && !owners.isEmpty()) {
        // The delete request is issued in the name of the first owner returned by
        // getConversationOwners; the check for a non-empty owner list guarantees that entry
        // exists.
        Container request = new ContainerImpl();
        request.putString( "conversation_id", roomId );

        try {
          // Routing failures are only logged, so closing still completes and the meeting stays
          // removed even if the conversation is not deleted.
          mRequestRouter.processRequest(
              new Request(
                  mProvisioning.getLocalServer().getName(),
                  mProvisioning.getLocalServer().getName(),
                  owners.get( 0 ),
                  18,
                  "deleteConversation",
                  false,
                  request
              )
          );
        } catch ( TimeoutError | ServiceUnavailableException | ContainerDecoderException e )
        {
          ZELog.chat.warn( String.format( "An error occurred while deleting conversation with identifier '%s': %s", roomId, e.getMessage() ) );
          ZELog.chat.debug( ZEUtils.exceptionToString( e ) );
        }
      }
    }
  }


  /**
   * Returns the owners of the room, or of the parent space when the room is a channel with room
   * info. Callers use it both to authorize closing and kicking and to choose who deletes the
   * conversation.
   */
  private List<String> getConversationOwners( Meeting meeting ) throws SQLException {
    String roomId = meeting.getRoomId();

    final List<String> owners = new ArrayList<>( 2 );

    // Channel owners are the owners of the space the channel belongs to
    final com.jalretia.lib.Optional<RoomType> roomType = mRoomStatements.getRoomType( roomId );
    // If the channel has no room info, the channel's own id is kept and its own owners are
    // returned.
    if (roomType.hasValue() && roomType.get().equals( RoomType.Channel )) {
      final com.jalretia.lib.Optional<RoomStatements.RoomInfo> roomInfo = mRoomStatements.getRoomInfo( roomId, RoomType.Channel );
      if ( roomInfo.hasValue() )
      {
        roomId = roomInfo.get().getSpaceId().get();
      }
    }
    // The result may be empty when the room has no owners, in which case closing and kicking by
    // any user fail and closeMeeting skips deletion.
    owners.addAll( mRoomStatements.getOwners( roomId ) );

    return owners;
  }


  /**
   * Sends one leaveConversation request per user, each issued in that user's name. All requests
   * share the same body naming the conversation.
   */
  private void leaveConversation( List<String> members, String roomId ) throws SQLException {
    Container requestBody = new ContainerImpl();
    requestBody.putString( "conversation_id", roomId );

    // Requests are built first and then handed to processRequests as one batch rather than routed
    // one at a time.
    final List<Request> requests = new ArrayList<>( members.size() );
    members.forEach( userId -> {
      requests.add( new Request(
          mProvisioning.getLocalServer().getName(),
          mProvisioning.getLocalServer().getName(),
          userId,
          18,
          "leaveConversation",
          false,
          requestBody
      ) );
    } );

    // Timeout, unavailability and decoding errors are logged rather than rethrown, so callers go
    // on to their meeting-close checks even when members did not leave.
    try
    {
      mRequestRouter.processRequests( requests );
    }
    catch(final TimeoutError | ServiceUnavailableException | ContainerDecoderException e)
    {
      ZELog.chat.warn( String.format( "An error occurred while members are leaving the group with identifier '%s': %s", roomId, e.getMessage() ) );
      ZELog.chat.debug( ZEUtils.exceptionToString( e ) );
    }
  }
}
