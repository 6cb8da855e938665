/*
 * Tracks live audio and video meetings by meeting id and turns joins, leaves, expirations and
 * media-server callbacks into chat events, stored history messages and internal server events.
 * Peer-to-peer meetings live in one map. A centralized meeting starts as a pending CompletionStage
 * from the video-server factory and is copied into a second map once that stage completes. The
 * media calls (offers, answers, mute, close) wait on the pending stage, while getMeeting and the
 * other lookups read the resolved map. joinMeeting picks the meeting kind and
 * startAndNotifyMeeting sends the join notices; removeSession, the periodic expiry sweep and the
 * listener's close callbacks all end in purgeMeeting. start must run before stop, because stop
 * cancels the timer that start creates.
 */
package com.jalretia.modules.chat.v3.server.websockets;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.api.MessageConverter;
import com.jalretia.modules.chat.v3.api.Request;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.api.RtcEventsListener;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.chat.v3.server.video.FeedId;
import com.jalretia.modules.chat.v3.server.video.VideoServerMeeting;
import com.jalretia.modules.chat.v3.server.video.VideoServerMeetingFactory;
import com.jalretia.utils.DeepCopy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;

/**
 * Singleton whose three concurrent maps are read and changed by request threads, by the cleanup
 * timer and by asynchronous completion callbacks. mDestroyMeetingLock guards removal of meetings
 * from these maps, and mDismissLock guards answer updates.
 */
@Deprecated
@SuppressWarnings("checkstyle:ClassFanOutComplexity")
@Singleton
public class MeetingManagerService implements Service {
   /**
    * Passed to the activity scheduler in start together with sSessionCleanupTiming; 45 * 1000
    * gives 45000 in the clock's units.
    */
   static final long                                              sSessionTimeout       =
      45 * 1000;
   /**
    * Second scheduling value handed to the scheduler in start; 10 * 1000 gives 10000.
    */
   static final long                                              sSessionCleanupTiming =
      10 * 1000;
   private final EventRouter                                      mEventRouter;
   private final ImMessageStatements                              mImMessageStatements;
   private final RoomStatements                                   mRoomStatements;
   private final MessageConverter                                 mMessageConverter;
   private final ActivityManager                                  mActivityManager;
   private final Provisioning                                     mProvisioning;
   private final Clock                                            mClock;
   /**
    * Peer-to-peer meetings by meeting id, created by newPeerToPeerSession and removed by
    * purgeMeeting or closeMeeting.
    */
   private final Map<String, PeerToPeerMeeting>                   mPeerToPeerMeeting;
   /**
    * Centralized meetings by meeting id, held as the stage returned by the video-server factory.
    * The entry exists from the first centralized join, before the server has answered, so the
    * media methods and hasMeeting already see it. A failed creation removes its own entry.
    */
   private final Map<String, CompletionStage<VideoServerMeeting>> mVideoServerMeetingPending;
   /**
    * Centralized meetings whose stage has completed. newCentralizedSession fills it; getMeeting,
    * getCentralizedMeetingsServersCount and purgeMeeting read it.
    */
   private final Map<String, VideoServerMeeting>                  mVideoServerMeeting;
   private final TeamReportManager                                mTeamReportManager;
   /**
    * Only setMeetingAnswer takes this lock.
    */
   private final ReentrantLock mDismissLock;
   private final RequestRouter              mRequestRouter;
   private final UserProvider               mUserProvider;
   /**
    * Builds centralized meetings and reports whether a video server is available, which decides
    * the meeting kind in joinMeeting.
    */
   private final VideoServerMeetingFactory  mVideoServerMeetingFactory;
   /**
    * Supplies the ice_servers list that goes into every meeting_joined event.
    */
   private final IceServersProvider         mIceServersProvider;
   /**
    * Held by purgeMeeting while it checks and removes map entries, so only one of several
    * concurrent purges of the same meeting gets past the check.
    */
   private final ReentrantLock mDestroyMeetingLock;
   /**
    * Assigned by start and cancelled by stop; it is null until start has run.
    */
   private       ActivityTimer mSessionCleanerTimer;

   @Inject
   public MeetingManagerService(
      final EventRouter eventRouter,
      final ImMessageStatements imMessageStatements,
      final RoomStatements roomStatements,
      final Clock clock,
      final MessageConverter messageConverter,
      final ActivityManager activityManager,
      final Provisioning provisioning,
      final TeamReportManager teamReportManager,
      final RequestRouter requestRouter,
      final UserProvider userProvider,
      final VideoServerMeetingFactory videoServerMeetingFactory,
      final IceServersProvider iceServersProvider
   ) {
      mEventRouter = eventRouter;
      mImMessageStatements = imMessageStatements;
      mRoomStatements = roomStatements;
      mClock = clock;
      mMessageConverter = messageConverter;
      mActivityManager = activityManager;
      mProvisioning = provisioning;
      mTeamReportManager = teamReportManager;
      mRequestRouter = requestRouter;
      mUserProvider = userProvider;
      mVideoServerMeetingFactory = videoServerMeetingFactory;
      mIceServersProvider = iceServersProvider;
      // Concurrent maps are used because joins, the cleanup timer and completion callbacks on
      // other threads all read and update them.
      mPeerToPeerMeeting = new ConcurrentHashMap<>();
      mVideoServerMeetingPending = new ConcurrentHashMap<>();
      mVideoServerMeeting = new ConcurrentHashMap<>();
      mDismissLock = new ReentrantLock();
      mDestroyMeetingLock = new ReentrantLock();
   }

   /**
    * Removes and closes a meeting without sending any event. A peer-to-peer entry is closed at
    * once. Otherwise the pending centralized stage is removed, and its meeting is closed whenever
    * that stage completes, so a meeting still being created is closed right after creation.
    */
   public void closeMeeting(final String meetingId) {
      final PeerToPeerMeeting peerToPeerMeeting = mPeerToPeerMeeting.remove(meetingId);
      if (peerToPeerMeeting != null) {
         ZEUtils.closeQuietly(peerToPeerMeeting);
      } else {
         final CompletionStage<VideoServerMeeting> videoServerMeetingCompletionStage =
            mVideoServerMeetingPending
               .remove(meetingId);
         if (videoServerMeetingCompletionStage != null) {
            videoServerMeetingCompletionStage.thenAccept(ZEUtils::closeQuietly);
         }
      }
   }

   /**
    * Looks in the peer-to-peer map first and falls back to the resolved centralized map through
    * orElseGet. A centralized meeting whose stage has not completed is not found here.
    * getStartDate, refreshSessionTimestamp, removeSession and getCurrentParticipantsIdSessionMap
    * check the result for null.
    */
   private LegacyMeeting getMeeting(final String meetingId) {
      return Optional.<LegacyMeeting>of(mPeerToPeerMeeting.get(meetingId))
         .orElseGet(() -> mVideoServerMeeting.get(meetingId));
   }

   /**
    * Counts resolved centralized meetings per video-server address. Three meetings on server A and
    * one on server B give {A=3, B=1}. Meetings still pending are not counted.
    */
   public Map<String, Long> getCentralizedMeetingsServersCount() {
      return mVideoServerMeeting.values()
         .stream()
         .collect(Collectors.groupingBy(
            VideoServerMeeting::getVideoServerAddress,
            Collectors.counting()
         ));
   }

   /**
    * Dereferences getMeeting without a null check, so the meeting must exist and, if centralized,
    * must already be resolved.
    */
   public String getOwner(final String meetingId) {
      return getMeeting(meetingId).getMeetingMetadata().getOwnerId();
   }

   /**
    * Empty when no meeting is found. Otherwise it returns the start time recorded by
    * startAndNotifyMeeting, which stays empty until the participant history reaches two entries.
    */
   public Optional<Long> getStartDate(final String meetingId) {
      final LegacyMeeting meeting = getMeeting(meetingId);
      if (meeting != null) {
         return meeting.getMeetingMetadata().getStartTime();
      } else {
         return Optional.empty();
      }
   }

   /**
    * Stamps the session with the current clock time in the meeting metadata;
    * removeSessionIfExpired later passes the current time to that metadata to decide what has
    * expired. Unknown meetings are ignored.
    */
   public void refreshSessionTimestamp(
      final String meetingId,
      final String accountId,
      final String sessionId
   ) {
      final LegacyMeeting meeting = getMeeting(meetingId);
      if (meeting != null) {
         meeting.getMeetingMetadata()
            .refreshSessionTimestamp(accountId, sessionId, mClock.now());
      }
   }

   /**
    * Chooses the meeting kind. When the video server is available, clients at meetingVersion 8 or
    * above get a centralized session and older clients get an already failed future. Without the
    * video server, every version gets a peer-to-peer session and an already completed future. For
    * example, version 7 fails while the server is up and joins peer to peer while it is down.
    */
   public CompletableFuture<Void> joinMeeting(
      final String meetingId,
      final String accountId,
      final String sessionId,
      final String clientSessionId,
      final boolean use_sessions_ice_servers,
      final int meetingVersion,
      final boolean wantsWebcam,
      final boolean audioMuted
   ) throws SQLException, ServiceUnavailableException {
      if (mVideoServerMeetingFactory.isVideoServerAvailable()) {
         if (meetingVersion >= 8) {
            return newCentralizedSession(
               meetingId, accountId, sessionId, clientSessionId,
               use_sessions_ice_servers, meetingVersion, wantsWebcam, audioMuted
            );
         } else {
            // The account name is looked up only for this log line, and the raw account id is used
            // when no name is available.
            ZELog.chat.warn("User "
               + Optional.of(mProvisioning.getAccountById(accountId))
               .map(Account::getName)
               .orElse(accountId) + " does not have a compatible client for centralized meetings");
            final CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(new RuntimeException(
               "meetingVersion not compatible with centralized"));
            return future;
         }
      }
      // Peer-to-peer joins run synchronously, so their SQL and service errors are thrown to the
      // caller instead of being carried in the future.
      newPeerToPeerSession(
         meetingId, accountId, sessionId, clientSessionId,
         use_sessions_ice_servers, meetingVersion
      );
      return CompletableFuture.completedFuture(null);
   }

   /**
    * Creates the centralized meeting at most once per meeting id through computeIfAbsent on the
    * pending map, and lets every joiner attach to that same stage. When the stage completes, the
    * meeting is published in the resolved map and the session is added on the media server. Then
    * the joined event and the desiderata go out, the returned future completes, and only after
    * that does negotiation for this session start.
    */
   private CompletableFuture<Void> newCentralizedSession(
      final String meetingId,
      final String accountId,
      final String sessionId,
      final String clientSessionId,
      final boolean use_sessions_ice_servers,
      final int meetingVersion,
      final boolean wantsWebcam,
      final boolean audioMuted
   ) {
      final CompletableFuture<Void> newCentralizedSessionFuture = new CompletableFuture<>();
      // Captured before any asynchronous step, so a start time set by this join is the time of the
      // join request rather than the time of the server's reply.
      final long now = mClock.now();
      // Set only inside the computeIfAbsent lambda, so it is true just for the join that created
      // the meeting; it later triggers the new_meeting notice.
      final AtomicBoolean isNew = new AtomicBoolean(false);
      mVideoServerMeetingPending.computeIfAbsent(meetingId, k -> {
         isNew.set(true);
         // The listener needs the meeting's stage, which does not exist until the factory returns.
         // The listener therefore shares this reference and reads it when callbacks arrive.
         final AtomicReference<CompletionStage<VideoServerMeeting>>
            videoServerMeetingCompletionStage =
            new AtomicReference<>();
         // Built with the joining account, which becomes the sender id on several events the
         // listener emits.
         final CentralizedEventsListener centralizedEventsListener =
            new CentralizedEventsListener(
               videoServerMeetingCompletionStage,
               accountId
            );
         try {
            final Optional<RoomType> roomType = mRoomStatements.getRoomType(meetingId);
            // For an instant meeting with at least one room owner, the meeting is created for the
            // first owner. In every other case the reference stays empty and the fallback below
            // uses the joiner.
            if (roomType.hasValue() && roomType.get().equals(RoomType.InstantMeeting)) {
               final List<String> owners = mRoomStatements.getOwners(meetingId);
               if (!owners.isEmpty()) {
                  videoServerMeetingCompletionStage.set(
                     mVideoServerMeetingFactory.create(
                        owners.get(0),
                        meetingId,
                        centralizedEventsListener,
                        mProvisioning.getLocalServer()
                           .getName()
                     ));
               }
            }
         } catch (final Exception e) {
            // A lookup or creation failure is logged and fails the caller's future. The reference
            // is then still empty, which leads to the fallback below.
            ZELog.chat.warn("Unable to create centralized meeting: " + e.getMessage());
            ZELog.chat.warn(Utils.exceptionToString(e));
            newCentralizedSessionFuture.completeExceptionally(e);
         }
         // Fallback for non-instant rooms, rooms without owners and failed lookups: the meeting is
         // created for the joining account.
         if (videoServerMeetingCompletionStage.get() == null) {
            videoServerMeetingCompletionStage.set(
               mVideoServerMeetingFactory.create(
                  accountId,
                  meetingId,
                  centralizedEventsListener,
                  mProvisioning.getLocalServer()
                     .getName()
               ));
         }
         return videoServerMeetingCompletionStage.get();
      }).thenAccept((meeting) -> {
         // Every joiner's callback puts the same meeting under the same key, so the repeated puts
         // agree. This put is what makes the meeting visible to getMeeting.
         mVideoServerMeeting.put(meetingId, meeting);
         // The returned status carries the session's webcam, screen and mute wishes, which
         // notifyDesiderata broadcasts.
         meeting.addSession(accountId, sessionId, wantsWebcam, audioMuted)
            .thenAccept((status) -> {
               try {
                  startAndNotifyMeeting(
                     meetingId, accountId, sessionId, clientSessionId,
                     use_sessions_ice_servers, meetingVersion, now, isNew, meeting
                  );
                  notifyDesiderata(meetingId, meeting, status);
                  // The caller learns that the join succeeded before negotiation starts for this
                  // session.
                  newCentralizedSessionFuture.complete(null);
                  meeting.startNegotiations(sessionId);
               } catch (final Exception e) {
                  ZELog.chat.warn("Exception: " + Utils.exceptionToString(e));
                  newCentralizedSessionFuture.completeExceptionally(e);
               }
            })
            .exceptionally(e -> {
               newCentralizedSessionFuture.completeExceptionally(e);
               return null;
            });
      }).exceptionally(e -> {
         // A failed stage removes the pending entry, so the next join calls the factory again
         // instead of reusing the failed stage.
         mVideoServerMeetingPending.remove(meetingId);
         newCentralizedSessionFuture.completeExceptionally(e);
         return null;
      });
      return newCentralizedSessionFuture;
   }

   /**
    * Synchronous counterpart of newCentralizedSession. The meeting is created once per id inside
    * computeIfAbsent. The owner is the first room owner of an instant meeting, or the joining
    * account when the room is not instant, has no owners, or the lookup throws; such errors are
    * swallowed.
    */
   private void newPeerToPeerSession(
      final String meetingId,
      final String accountId,
      final String sessionId,
      final String clientSessionId,
      final boolean use_sessions_ice_servers,
      final int meetingVersion
   ) throws SQLException, ServiceUnavailableException {
      final long now = mClock.now();
      final AtomicBoolean isNew = new AtomicBoolean(false);
      final LegacyMeeting peerToPeerMeeting = mPeerToPeerMeeting.computeIfAbsent(meetingId, k -> {
         isNew.set(true);
         try {
            final Optional<RoomType> roomType = mRoomStatements.getRoomType(meetingId);
            if (roomType.hasValue() && roomType.get().equals(RoomType.InstantMeeting)) {
               final List<String> owners = mRoomStatements.getOwners(meetingId);
               if (!owners.isEmpty()) {
                  return new PeerToPeerMeeting(owners.get(0));
               }
            }
         } catch (final Exception ignored) {
         }
         return new PeerToPeerMeeting(accountId);
      });
      this.startAndNotifyMeeting(
         meetingId, accountId, sessionId, clientSessionId,
         use_sessions_ice_servers, meetingVersion, now, isNew, peerToPeerMeeting
      );
   }

   /**
    * Shared by both meeting kinds once the session exists. It registers the chat session in the
    * metadata, records a start time when the meeting reaches two participants, and sends the
    * joining account a meeting_joined event describing the meeting. After that, in order, come the
    * joined answer, the new_meeting notice for a new meeting, the MeetingStarted message and the
    * session list.
    */
   private void startAndNotifyMeeting(
      final String meetingId,
      final String accountId,
      final String chatSessionId,
      final String clientSessionId,
      final boolean sendDefaultStuns,
      final int meetingVersion,
      final long now,
      final AtomicBoolean isNew,
      final LegacyMeeting legacyMeeting
   ) throws SQLException, ServiceUnavailableException {
      final MeetingMetadata meetingMetadata = legacyMeeting.getMeetingMetadata();
      // Only a false return from addSession leads to the session-list broadcast at the end.
      final boolean alreadyExisting =
         meetingMetadata.addSession(accountId, chatSessionId, mClock.now());

      // The meeting counts as started the first time the participant history holds exactly two
      // entries. The first joiner gives size 1 and no start. The second gives size 2 and sets the
      // start to now. A third gives size 3, and the time already set stays.
      final boolean justStarted = meetingMetadata.getParticipantsHistory().size() == 2
                                  && !meetingMetadata.getStartTime().hasValue();
      if (justStarted) {
         meetingMetadata.setStartTime(Optional.of(now));
      }

      // Read after the possible update, so the second participant's event already reports started.
      final Optional<Long> startDate = meetingMetadata.getStartTime();

      final Container meetingEvent = new ContainerImpl();
      meetingEvent.putString(
         "status", startDate.hasValue() ? "started" : "not_yet_started"
      );
      meetingEvent.putString("id", meetingId);
      meetingEvent.putString("conversation_id", meetingId);

      final Container sessions = new ContainerImpl();
      // active_sessions maps each account id to its session ids. It is rebuilt from the metadata,
      // which now includes this session.
      for (final Map.Entry<String, Set<String>> entry : getCurrentParticipantsIdSessionMap(
         meetingId).entrySet()) {
         sessions.putListString(entry.getKey(), entry.getValue());
      }
      meetingEvent.putContainer("active_sessions", sessions);

      // started_date is present only once the meeting has started, matching the status field
      // above.
      if (startDate.hasValue()) {
         meetingEvent.putLong("started_date", startDate.getValue());
      }
      // sendDefaultStuns is the caller's use_sessions_ice_servers flag. The ICE list is built for
      // the meeting owner, not for the joining account.
      meetingEvent.putListContainer(
         "ice_servers",
         mIceServersProvider.createIceServersList(
            meetingMetadata.getOwnerId(), sendDefaultStuns
         )
      );

      final Collection<MeetingSessionStatus> sessionsStatus = legacyMeeting.getSessionsStatus();
      // Only centralized meetings report per-session wishes and media connection states, each
      // keyed by session id.
      if (legacyMeeting.getMeetingTypeName().equals("centralized")) {
         final Container desiderata = new ContainerImpl();
         sessionsStatus.forEach(meetingSessionStatus -> {
            final Container sessionDesiderata = new ContainerImpl();
            sessionDesiderata.putBoolean("webcam", meetingSessionStatus.wantsWebcam());
            sessionDesiderata.putBoolean("screen", meetingSessionStatus.wantsScreen());
            sessionDesiderata.putBoolean("audio_muted", meetingSessionStatus.isAudioMuted());
            desiderata.putContainer(meetingSessionStatus.getSessionId(), sessionDesiderata);
         });
         meetingEvent.putContainer("desiderata", desiderata);

         final Container connections = new ContainerImpl();
         sessionsStatus.forEach(meetingSessionStatus -> {
            final Container connection = new ContainerImpl();
            connection.putBoolean(
               "webcam_connected",
               meetingSessionStatus.isVideoConnected()
            );
            connection.putBoolean(
               "audio_connected",
               meetingSessionStatus.isAudioConnected()
            );
            connection.putBoolean(
               "screen_connected",
               meetingSessionStatus.isScreenConnected()
            );
            connections.putContainer(meetingSessionStatus.getSessionId(), connection);
         });
         meetingEvent.putContainer("connections", connections);
      }
      meetingEvent.putString("type", legacyMeeting.getMeetingTypeName());

      // Wrapper event: temporary_client_meeting_id lets the client match this reply to its own
      // join request, and target_session_id names the session that joined.
      final Container event = new ContainerImpl();
      event.putString("type", "meeting_joined");
      event.putString("temporary_client_meeting_id", clientSessionId);
      event.putString("target_session_id", chatSessionId);
      event.putContainer("meeting", meetingEvent);

      // meeting_joined goes only to the joining account.
      mEventRouter.notifyEvent(new ChatEvent(
         Optional.of(accountId), accountId, 1, 18, false, event
      ));

      // if no session of this account has joined yet, send the joined answer
      // to the account's other sessions and mark all of them as joined
      if (meetingVersion >= 7 && meetingMetadata.getAllSessionsForUser(accountId).stream()
         .noneMatch(answer -> MeetingSession.AnswerType.JOINED.equals(answer.getAnswerType()))
      ) {
         // The answer is routed through the request router as if this account had sent
         // send_meeting_answer from the joining session.
         final Container meetingAnswerRequestBody = new ContainerImpl();
         meetingAnswerRequestBody.putString("user_id", accountId);
         meetingAnswerRequestBody.putString("meeting_id", meetingId);
         meetingAnswerRequestBody.putString(
            "answer",
            MeetingSession.AnswerType.JOINED.toString().toLowerCase()
         );
         // from_session identifies the session that caused the answer.
         meetingAnswerRequestBody.putString("from_session", chatSessionId);
         try {
            mRequestRouter.processRequest(new Request(
               mProvisioning.getLocalServer().getName(),
               mProvisioning.getLocalServer().getName(),
               accountId,
               15,
               "send_meeting_answer",
               true,
               meetingAnswerRequestBody
            ));
         } catch (final TimeoutError
            | SQLException
            | ServiceUnavailableException
            | ContainerDecoderException ignored) {
            // A routing failure is only logged and the join continues; the local sessions are
            // still marked as joined below.
            ZELog.chat.warn(
               "Failed to notify " + accountId + " sessions about meeting " + meetingId
               + " answered. His sessions will continue to ring");
         }

         // emulate local notification for local clients
         meetingMetadata.getAllSessionsForUser(accountId)
            .forEach(s -> s.setAnswerType(MeetingSession.AnswerType.JOINED));
      }

      // Only the join that created the meeting announces it to the room members and to the other
      // servers.
      if (isNew.get()) {
         notifyMeetingCreated(accountId, meetingId);
      }

      // The MeetingStarted history message is written once, by the join that made the meeting
      // start. It is sent as the owner, at the captured join time.
      if (justStarted) {
         final Container info = new ContainerImpl();
         info.putString("meeting_id", meetingId);
         writeMessageAndNotify(
            meetingId, meetingMetadata.getOwnerId(), now, info, EventType.MeetingStarted
         );
      }

      if (!alreadyExisting) {
         notifySessionList(meetingId, legacyMeeting);
      }
   }

   /**
    * Removes one chat session. When the metadata reports a change, the remaining accounts get the
    * new session list, and the meeting is purged if no sessions remain. Unknown meetings and
    * unchanged sessions are ignored.
    */
   public void removeSession(
      final String meetingId,
      final String accountId,
      final String chatSessionId
   ) throws SQLException, ServiceUnavailableException {
      final LegacyMeeting meeting = getMeeting(meetingId);
      if (meeting != null
          && meeting.removeSession(accountId, chatSessionId)) {
         notifySessionList(meetingId, meeting);
         // Not forced, so purgeMeeting ends the meeting only when the account-to-session map is
         // empty.
         purgeMeeting(meetingId, meeting, false);
      }
   }

   /**
    * Ends a meeting when it has no sessions left or when forced. It removes the meeting from all
    * three maps, writes a MeetingEnded message if the meeting had started, and announces
    * meeting_closed. For an instant meeting it also removes the anonymous users and the
    * conversation. Finally it closes the meeting. A meeting that still has sessions and is not
    * forced is left untouched.
    */
   private void purgeMeeting(
      final String meetingId,
      final LegacyMeeting meeting,
      final boolean forced
   ) throws SQLException, ServiceUnavailableException {
      final MeetingMetadata meetingMetadata = meeting.getMeetingMetadata();
      if (meetingMetadata.getAccountIdSessionMap().size() == 0 || forced) {
         mDestroyMeetingLock.lock();
         try {
            // Checked under the lock, so two concurrent purges of the same meeting, such as the
            // expiry sweep and a close callback, do not both send the end messages. The second
            // purge finds neither map holding the id and returns.
            if (!mVideoServerMeeting.containsKey(meetingId)
                && !mPeerToPeerMeeting.containsKey(meetingId)) {
               return;
            }
            // All three maps are cleared together, so hasMeeting, getMeeting and the media methods
            // stop finding the meeting at the same point.
            mPeerToPeerMeeting.remove(meetingId);
            mVideoServerMeetingPending.remove(meetingId);
            mVideoServerMeeting.remove(meetingId);
         } finally {
            mDestroyMeetingLock.unlock();
         }

         // A meeting that never reached two participants ends without a MeetingEnded message.
         if (meetingMetadata.getStartTime().hasValue()) {
            final Container info = new ContainerImpl();
            info.putListString("participants", meetingMetadata.getParticipantsHistory());
            info.putString("meeting_id", meetingId);
            // Duration is in clock units: a meeting started at 1000 and purged at 61000 reports
            // 60000. participants lists everyone in the history, not only those still present.
            info.putLong("duration", mClock.now() - meetingMetadata.getStartTime().getValue());
            writeMessageAndNotify(
               meetingId, meetingMetadata.getOwnerId(), mClock.now(),
               info, EventType.MeetingEnded
            );
         }

         // Sent to all room members and to the other servers, even when the meeting never started.
         notifyMeetingClosed(meetingId);
         final Optional<RoomType> roomType = mRoomStatements.getRoomType(meetingId);
         // Instant meetings are torn down completely. Every account in the participant history is
         // removed as an anonymous user and announced to the other servers, and the conversation
         // is deleted on behalf of the owner.
         if (roomType.hasValue() && roomType.get().equals(RoomType.InstantMeeting)) {
            ZELog.chat.debug("Pruning old instant peerToPeerMeeting " + meetingId);
            final Set<String> participantsHistory =
               meeting.getMeetingMetadata().getParticipantsHistory();
            for (final String user : participantsHistory) {
               mUserProvider.removeAnonymous(user);
               final Container event = new ContainerImpl();
               event.putString("type", "remove_anonymous_user");
               event.putString("anonymous_user_id", user);
               // A failed internal notification is logged and reported, and the loop continues
               // with the next participant.
               try {
                  mEventRouter.notifyInternalEvent(new InternalChatEvent(
                     mProvisioning.getLocalServer().getName(),
                     1,
                     18,
                     event
                  ));
               } catch (ServiceUnavailableException e) {
                  ZELog.chat.err(ZEUtils.exceptionToString(e));
                  mTeamReportManager.doReport(e);
               }
            }
            try {
               final Container request = new ContainerImpl();
               request.putString("conversation_id", meetingId);
               mRequestRouter.processRequest(new Request(
                  mProvisioning.getLocalServer().getName(),
                  mProvisioning.getLocalServer().getName(),
                  meeting.getMeetingMetadata().getOwnerId(),
                  1,
                  "deleteConversation",
                  false,
                  request
               ));
            } catch (Exception ex) {
               // A failure to delete the conversation is only logged; the meeting is still closed
               // below.
               ZELog.chat.err(ZEUtils.exceptionToString(ex));
            }
         }
         // Closing comes last, after every notification has used the meeting's metadata.
         ZEUtils.closeQuietly(meeting);
      }
   }

   /**
    * Expiry sweep run by the timer. It asks each meeting's metadata to drop the sessions that are
    * stale at the current time. For every meeting that changed, it sends the session list and
    * tries an unforced purge. Peer-to-peer meetings are handled inline; centralized ones only once
    * their pending stage has completed.
    */
   @VisibleForTesting
   public void removeSessionIfExpired() throws SQLException, ServiceUnavailableException {
      // Iterating a ConcurrentHashMap while purgeMeeting removes entries from it does not throw,
      // because its iterators are weakly consistent.
      for (final Map.Entry<String, PeerToPeerMeeting> value : mPeerToPeerMeeting.entrySet()) {
         final LegacyMeeting meeting = value.getValue();
         final boolean updateList = meeting.getMeetingMetadata()
            .removeSessionIfExpired(mClock.now(), value.getValue());
         if (updateList) {
            notifySessionList(value.getKey(), meeting);
            purgeMeeting(value.getKey(), value.getValue(), false);
         }
      }
      for (final Map.Entry<String, CompletionStage<VideoServerMeeting>>
         value : mVideoServerMeetingPending.entrySet()) {
         // May run later if the stage is not yet complete. Purge failures are wrapped because the
         // lambda cannot throw checked exceptions, so they end in the discarded stage and do not
         // reach the timer's catch.
         value.getValue().thenAccept((meeting) -> {
            final MeetingMetadata meetingMetadata = meeting.getMeetingMetadata();
            final boolean updateListPending =
               meetingMetadata.removeSessionIfExpired(mClock.now(), meeting);
            if (updateListPending) {
               notifySessionList(value.getKey(), meeting);
               try {
                  purgeMeeting(value.getKey(), meeting, false);
               } catch (SQLException | ServiceUnavailableException exception) {
                  throw new RuntimeException(exception);
               }
            }
         });
      }
   }

   /**
    * Tells each member returned by getMemberIdToNotify that accountId opened a meeting. Then it
    * tells the other servers through an internal event that carries this server's name.
    */
   private void notifyMeetingCreated(
      final String accountId,
      final String meetingId
   ) throws SQLException, ServiceUnavailableException {
      final Container event = new ContainerImpl();
      event.putString("type", "new_meeting");
      event.putString("meeting_id", meetingId);
      event.putString("conversation_id", meetingId);
      event.putString("from", accountId);

      // The same event object is sent to every member; only the recipient changes.
      for (final String member : getMemberIdToNotify(meetingId)) {
         mEventRouter.notifyEvent(new ChatEvent(
            Optional.of(accountId), member, 1, 18, false, event
         ));
      }

      final Container serverEvent = new ContainerImpl();
      serverEvent.putString("type", "new_meeting");
      serverEvent.putString("server", mProvisioning.getLocalServer().getName());
      serverEvent.putString("meeting_id", meetingId);
      mEventRouter.notifyInternalEvent(new InternalChatEvent(
         mProvisioning.getLocalServer().getName(), 1, 18, serverEvent
      ));
   }

   /**
    * A single-conversation id gets its members from TeamUtils, derived from the id itself. Any
    * other id is treated as a room, and its members are read through the room statements.
    */
   public List<String> getMemberIdToNotify(final String meetingId) throws SQLException {
      if (TeamUtils.isSingleConversationId(meetingId)) {
         return TeamUtils.getMembers(meetingId);
      } else {
         return mRoomStatements.getMembers(meetingId);
      }
   }

   /**
    * Broadcasts the current map of accounts to session ids to the accounts in the meeting, not to
    * every room member. One event object is shared by all recipients.
    */
   private void notifySessionList(final String meetingId, final LegacyMeeting meeting) {
      final Container event = new ContainerImpl();
      event.putString("type", "meeting_session_list");
      event.putString("meeting_id", meetingId);

      final Container accountsList = new ContainerImpl();
      for (final Map.Entry<String, Set<MeetingSession>> entry : meeting.getMeetingMetadata()
         .getAccountIdSessionMap()
         .entrySet()) {
         final List<String> sessions = new ArrayList<>();
         for (final MeetingSession session : entry.getValue()) {
            sessions.add(session.getSessionId());
         }
         accountsList.putListString(entry.getKey(), sessions);
      }
      event.putContainer("active_sessions", accountsList);

      for (final String accountId : meeting.getMeetingMetadata()
         .getAccountIdSessionMap()
         .keySet()) {
         mEventRouter.notifyEvent(new ChatEvent(
            Optional.empty(), accountId, 1, 18, false, event
         ));
      }
   }

   /**
    * Uses the same fan-out as notifyMeetingCreated: every room member gets meeting_closed with the
    * current time, then the other servers get an internal event.
    */
   private void notifyMeetingClosed(final String meetingId)
      throws SQLException, ServiceUnavailableException {
      final Container event = new ContainerImpl();
      event.putString("type", "meeting_closed");
      event.putString("conversation_id", meetingId);
      event.putString("meeting_id", meetingId);
      event.putLong("date", mClock.now());

      for (final String member : getMemberIdToNotify(meetingId)) {
         mEventRouter.notifyEvent(new ChatEvent(
            Optional.empty(), member, 1, 18, false, event
         ));
      }

      final Container serverEvent = new ContainerImpl();
      serverEvent.putString("type", "meeting_closed");
      serverEvent.putString("meeting_id", meetingId);
      serverEvent.putString("server", mProvisioning.getLocalServer().getName());
      mEventRouter.notifyInternalEvent(new InternalChatEvent(
         mProvisioning.getLocalServer().getName(), 1, 18, serverEvent
      ));
   }

   /**
    * Stores a meeting event as a chat message and then pushes it to every member as new_message.
    * An unknown room type is treated as a single chat with the Chat target.
    */
   private void writeMessageAndNotify(
      final String meetingId,
      final String senderId,
      final long timestamp,
      final Container info,
      final EventType eventType
   ) throws SQLException {
      final RoomType roomType = mRoomStatements.getRoomType(meetingId).optValue(null);
      final TargetType target = roomType == null ? TargetType.Chat : roomType.toTargetType();
      final boolean singleConversationId = TeamUtils.isSingleConversationId(meetingId);
      final ImMessage message;
      // Room messages go from the sender to the meeting id. Both timestamps are one below the
      // given time, so a call at 1000 stores 999.
      if (!singleConversationId) {
         message = new ImMessage(
            UUID.randomUUID().toString(),
            timestamp - 1,
            timestamp - 1,
            eventType,
            target,
            (short) 0,
            senderId,
            meetingId,
            false,
            Optional.empty(),
            Optional.empty(),
            "",
            "",
            info.toJsonString()
         );
      } else {
         // In a single conversation the two account ids are stored in lexicographic order whatever
         // the sender. With sender bob and buddy alice, bob.compareTo(alice) is positive, so alice
         // fills the first slot and bob the second.
         final String buddyId = TeamUtils.getBuddy(senderId, meetingId);
         if (senderId.compareTo(buddyId) < 0) {
            message = new ImMessage(
               UUID.randomUUID().toString(),
               timestamp - 1,
               timestamp - 1,
               eventType,
               target,
               (short) 0,
               senderId,
               buddyId,
               false,
               Optional.empty(),
               Optional.empty(),
               "",
               "",
               info.toJsonString()
            );
         } else {
            message = new ImMessage(
               UUID.randomUUID().toString(),
               timestamp - 1,
               timestamp - 1,
               eventType,
               target,
               (short) 0,
               buddyId,
               senderId,
               false,
               Optional.empty(),
               Optional.empty(),
               "",
               "",
               info.toJsonString()
            );
         }
      }
      // The insert comes first, so a SQL failure throws before any member is notified.
      mImMessageStatements.insert(message);

      final Container convertedMessage =
         mMessageConverter.convertConversationMessage(meetingId, message);
      final Container eventWrapping = new ContainerImpl();
      eventWrapping.putString("type", "new_message");
      // Rooms report their team name; a missing room type is reported as single.
      eventWrapping.putString("conversation_type", roomType == null ? "single" : roomType.toTeam());
      eventWrapping.putContainer("message", convertedMessage);
      for (final String member : getMemberIdToNotify(meetingId)) {
         mEventRouter.notifyEvent(new ChatEvent(
            Optional.empty(),
            member,
            1,
            18,
            false,
            eventWrapping
         ));
      }
   }

   /**
    * Media calls use the pending map, so a call that arrives while the meeting is still being
    * created waits for the stage and then forwards the offer. With no entry, the result is an
    * already failed stage. offerWebcam, offerScreen, answerVideoInputs, restartVideoInput,
    * closeWebcam and closeScreen follow the same pattern with different messages.
    */
   public CompletionStage<RtcSessionDescription> offerAudio(
      final String meetingId,
      final String targetSessionId,
      final RtcSessionDescription rtcSessionDescription
   ) {
      return Optional.of(mVideoServerMeetingPending.get(meetingId))
         .map(meetingFuture -> meetingFuture.thenCompose(
            meeting -> meeting.offerAudio(
               targetSessionId,
               rtcSessionDescription
            )
         ))
         .orElseGet(() -> {
            final CompletableFuture<RtcSessionDescription> future = new CompletableFuture<>();
            future.completeExceptionally(new RuntimeException(
               "No meeting id "
               + meetingId
               + " was found when offering audio for session "
               + targetSessionId
            ));
            return future;
         });
   }

   public CompletionStage<RtcSessionDescription> offerWebcam(
      final String meetingId,
      final String targetSessionId,
      final RtcSessionDescription rtcSessionDescription
   ) {
      return Optional.of(mVideoServerMeetingPending.get(meetingId))
         .map(meetingFuture -> meetingFuture.thenCompose(
            meeting -> meeting.offerWebcam(
               targetSessionId,
               rtcSessionDescription
            )
         ))
         .orElseGet(() -> {
            final CompletableFuture<RtcSessionDescription> future = new CompletableFuture<>();
            future.completeExceptionally(new RuntimeException(
               "No meeting id "
               + meetingId
               + " was found when offering video for session "
               + targetSessionId
            ));
            return future;
         });
   }

   public CompletionStage<RtcSessionDescription> offerScreen(
      final String meetingId,
      final String targetSessionId,
      final RtcSessionDescription rtcSessionDescription
   ) {
      return Optional.of(mVideoServerMeetingPending.get(meetingId))
         .map(meetingFuture -> meetingFuture.thenCompose(
            meeting -> meeting.offerScreen(
               targetSessionId,
               rtcSessionDescription
            )
         ))
         .orElseGet(() -> {
            final CompletableFuture<RtcSessionDescription> future = new CompletableFuture<>();
            future.completeExceptionally(new RuntimeException(
               "No meeting id "
               + meetingId
               + " was found when offering screen for session "
               + targetSessionId
            ));
            return future;
         });
   }

   public CompletionStage<Void> answerVideoInputs(
      final String meetingId,
      final String targetSessionId,
      final RtcSessionDescription rtcSessionDescription
   ) {
      return Optional.of(mVideoServerMeetingPending.get(meetingId))
         .map(meetingFuture -> meetingFuture.thenCompose(
            meeting -> meeting.answerVideoInputs(
               targetSessionId,
               rtcSessionDescription
            )
         ))
         .orElseGet(() -> {
            final CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(new RuntimeException(
               "No meeting id "
               + meetingId
               + " was found when offering an answer for video inputs for session "
               + targetSessionId
            ));
            return future;
         });
   }

   /**
    * Unlike the offer methods, mute has no fallback: the meeting id must have a pending entry. The
    * mute itself runs once the stage completes.
    */
   public CompletionStage<Void> mute(
      final String meetingId,
      final String requesterTeamSessionId,
      final String teamSessionId,
      final boolean muted
   ) {
      return mVideoServerMeetingPending.get(meetingId).thenApply(meeting -> {
         meeting.mute(requesterTeamSessionId, teamSessionId, muted);
         return null;
      });
   }

   /**
    * Schedules the expiry sweep with the two class constants. SQL and service errors from a sweep
    * are logged and not rethrown.
    */
   @Override
   public void start() throws ServiceStartException {
      mSessionCleanerTimer = mActivityManager.scheduleActivityAtFixedRate(
         () -> {
            try {
               removeSessionIfExpired();
            } catch (SQLException | ServiceUnavailableException e) {
               ZELog.chat.err(ZEUtils.exceptionToString(e));
            }
         },
         sSessionTimeout,
         sSessionCleanupTiming,
         "Meeting Manager Cleanup"
      );
   }

   /**
    * Requires a prior start, since the timer is assigned only there.
    */
   @Override
   public void stop() {
      mSessionCleanerTimer.cancel();
   }

   /**
    * Checks the peer-to-peer and pending maps, so a centralized meeting counts as existing from
    * its first join, before the video server has answered.
    */
   public boolean hasMeeting(final String meetingId) {
      return mPeerToPeerMeeting.containsKey(meetingId)
             || mVideoServerMeetingPending.containsKey(meetingId);
   }

   /**
    * Builds a new map of accounts to session ids from the meeting metadata. An unknown meeting, or
    * a centralized one whose stage is still pending, gives an empty map.
    */
   public Map<String, Set<String>> getCurrentParticipantsIdSessionMap(
      final String meetingId
   ) {
      final Map<String, Set<String>> participants = new HashMap<>();
      final LegacyMeeting meeting = getMeeting(meetingId);
      if (meeting != null) {
         for (final Map.Entry<String, Set<MeetingSession>> entry : meeting
            .getMeetingMetadata()
            .getAccountIdSessionMap()
            .entrySet()) {
            final Set<String> sessions =
               participants.computeIfAbsent(entry.getKey(), f -> new HashSet<>());
            for (final MeetingSession meetingSession : entry.getValue()) {
               sessions.add(meetingSession.getSessionId());
            }
         }
      }

      return participants;
   }

   /**
    * This method sets the answer type on all the sessions of the user in the meeting.
    *
    * @param accountId the account id of the answering user.
    * @param meetingId the meeting id.
    * @param answerType the answer to set.
    * @return an Optional with the peer-to-peer meeting, or empty if there is none.
    */
   public Optional<PeerToPeerMeeting> setMeetingAnswer(
         final String accountId,
         final String meetingId,
         final MeetingSession.AnswerType answerType) {
      final List<String> sessionIds = new ArrayList<>();
      Optional<PeerToPeerMeeting> optMeeting;
      // The lock makes the lookup and the marking of all of this account's sessions one step with
      // respect to other answer updates.
      mDismissLock.lock();
      try {
         // Only peer-to-peer meetings are looked up, so a centralized meeting id gives an empty
         // result and changes nothing.
         optMeeting = Optional.of(mPeerToPeerMeeting.get(meetingId));
         optMeeting.ifPresent(peerToPeerMeeting -> peerToPeerMeeting
            .getMeetingMetadata()
            .getAllSessionsForUser(accountId)
            .forEach(session -> {
               session.setAnswerType(answerType);
               sessionIds.add(session.getSessionId());
            }));
      } finally {
         mDismissLock.unlock();
      }

      return optMeeting;
   }

   public CompletionStage<Void> restartVideoInput(
      final String meetingId,
      final String sessionId
   ) {
      return Optional.of(mVideoServerMeetingPending.get(meetingId))
         .map(meetingFuture -> meetingFuture.thenCompose(
            meeting -> meeting.restartVideoInput(sessionId)
         ))
         .orElseGet(() -> {
            final CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(new RuntimeException("Meeting not found"));
            return future;
         });
   }

   public CompletionStage<Void> closeWebcam(
      final String meetingId,
      final String sessionId
   ) {
      return Optional.of(mVideoServerMeetingPending.get(meetingId))
         .map(meetingFuture -> meetingFuture.thenCompose(
            meeting -> meeting.closeWebcam(sessionId)
         ))
         .orElseGet(() -> {
            final CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(new RuntimeException("Meeting not found"));
            return future;
         });
   }

   public CompletionStage<Void> closeScreen(
      final String meetingId,
      final String sessionId
   ) {
      return Optional.of(mVideoServerMeetingPending.get(meetingId))
         .map(meetingFuture -> meetingFuture.thenCompose(
            meeting -> meeting.closeScreen(sessionId)
         ))
         .orElseGet(() -> {
            final CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(new RuntimeException("Meeting not found"));
            return future;
         });
   }

   /**
    * Sends one session's webcam, screen and mute wishes to every session of every account in the
    * meeting.
    */
   private void notifyDesiderata(
      final String meetingId,
      final LegacyMeeting legacyMeeting,
      final MeetingSessionStatus meetingSessionStatus
   ) {
      final Container event = new ContainerImpl();
      event.putString("type", "meeting_session_desiderata");
      event.putString("meeting_id", meetingId);
      event.putString("session_id", meetingSessionStatus.getSessionId());
      event.putBoolean("webcam", meetingSessionStatus.wantsWebcam());
      event.putBoolean("audio_muted", meetingSessionStatus.isAudioMuted());
      event.putBoolean("screen", meetingSessionStatus.wantsScreen());

      legacyMeeting.getMeetingMetadata().getAccountIdSessionMap().forEach(
         (accountId, meetingSessions) ->
            meetingSessions.forEach(meetingSession -> {
               // Each recipient gets a deep copy, so the target_session_id written for one session
               // does not overwrite another's in an event already handed out.
               final Container eventForSession = DeepCopy.cloneContainer(event);
               eventForSession.putString("target_session_id", meetingSession.getSessionId());
               mEventRouter.notifyEvent(new ChatEvent(
                  Optional.empty(),
                  accountId,
                  8,
                  18,
                  false,
                  eventForSession
               ));
            }));
   }

   /**
    * Receives video-server callbacks for one centralized meeting and turns them into chat events.
    * It reaches the meeting through the shared reference that newCentralizedSession fills, and
    * most handlers act only after that stage completes. mAccountId, the account whose join created
    * the meeting, is the sender on several events.
    */
   private class CentralizedEventsListener implements RtcEventsListener {
      private final AtomicReference<CompletionStage<VideoServerMeeting>>
         mVideoServerMeetingCompletionStage;
      private final String mAccountId;

      CentralizedEventsListener(
         final AtomicReference<CompletionStage<VideoServerMeeting>>
            videoServerMeetingCompletionStage,
         final String accountId
      ) {
         mVideoServerMeetingCompletionStage = videoServerMeetingCompletionStage;
         mAccountId = accountId;
      }

      /**
       * Wraps the server's offer and its track map in a meeting_video_input_offer addressed to
       * sessionId. The track map links each media id to the feed's session id and type.
       */
      @Override
      public void onVideoInputs(
         final String meetingId,
         final String accountId,
         final String sessionId,
         final RtcSessionDescription offer,
         final Map<String, FeedId> trackMap
      ) {
         final Container trackMapContainer = new ContainerImpl();
         trackMap.forEach((mid, feedId) -> {
            final Container feed = new ContainerImpl();
            feed.putString("session_id", feedId.getTeamSessionId());
            feed.putString("type", feedId.getType());
            trackMapContainer.putContainer(mid, feed);
         });

         final Container container = new ContainerImpl();
         container.putString("type", "meeting_video_input_offer");
         container.putString("meeting_id", meetingId);
         container.putString("target_session_id", sessionId);
         container.putContainer("rtc_session_description", offer.encode());
         container.putContainer("track_map", trackMapContainer);

         // One container goes to every account in the meeting, not per session; target_session_id
         // still names the session being offered.
         mVideoServerMeetingCompletionStage.get().thenAccept(
            meeting -> meeting
               .getMeetingMetadata()
               .getAccountIdSessionMap()
               .forEach(
                  (key, value) -> mEventRouter.notifyEvent(new ChatEvent(
                     Optional.of(mAccountId),
                     key,
                     8,
                     18,
                     false,
                     container
                  ))
               )
         );
      }

      /**
       * Announces that sessionId started or stopped talking.
       */
      @Override
      public void onUserVoice(
         final String meetingId,
         final String accountId,
         final String sessionId,
         final boolean talking
      ) {
         final Container event = new ContainerImpl();
         event.putString("type", "meeting_user_talking");
         event.putString("meeting_id", meetingId);
         event.putBoolean("talking", talking);
         event.putString("session_id", sessionId);

         // Cloned per target session, as in notifyDesiderata, so each copy carries its own
         // target_session_id.
         mVideoServerMeetingCompletionStage.get().thenAccept(meeting -> meeting
            .getMeetingMetadata()
            .getAccountIdSessionMap()
            .forEach((sessionUserId, meetingSessions) ->
               meetingSessions.forEach(meetingSession -> {
                  final Container eventForSession = DeepCopy.cloneContainer(event);
                  eventForSession.putString("target_session_id", meetingSession.getSessionId());
                  mEventRouter.notifyEvent(new ChatEvent(
                     Optional.of(mAccountId),
                     sessionUserId,
                     8,
                     18,
                     false,
                     eventForSession
                  ));
               })
            ));
      }

      /**
       * Forces a purge even when sessions remain, so a close from the media server ends the
       * meeting for everyone; errors are only logged.
       */
      @Override
      public void onMeetingClosed(
         final String meetingId
      ) {
         mVideoServerMeetingCompletionStage.get().thenAccept(meeting -> {
            try {
               purgeMeeting(meetingId, meeting, true);
            } catch (Exception e) {
               ZELog.chat.warn("Error in purging centralized meeting");
               ZELog.chat.warn(Utils.exceptionToString(e));
            }
         });
      }

      /**
       * A dropped media-server connection is handled the same way as a close from the server.
       */
      @Override
      public void onMeetingServerConnectionDropped(final String meetingId) {
         mVideoServerMeetingCompletionStage.get().thenAccept(meeting -> {
            try {
               purgeMeeting(meetingId, meeting, true);
            } catch (Exception e) {
               ZELog.chat.warn("Error in purging centralized meeting");
               ZELog.chat.warn(Utils.exceptionToString(e));
            }
         });
      }

      /**
       * The full connection status goes to all accounts unless onlySelf is set. The account that
       * owns the session always gets its own status, which also includes the incoming video state.
       */
      @Override
      public void onConnectionsChanged(
         final String meetingId,
         final String accountId,
         final String sessionId,
         final MeetingSessionStatus meetingSessionStatus,
         final boolean onlySelf
      ) {
         mVideoServerMeetingCompletionStage.get().thenAccept(meeting -> {
            if (!onlySelf) {
               notifyConnections(meetingId, meeting, meetingSessionStatus);
            }
            notifySelfConnection(meetingId, meeting, meetingSessionStatus);
         });
      }

      @Override
      public void onAudioConnectionChanged(
         final String meetingId,
         final String accountId,
         final String sessionId,
         final boolean audioConnected
      ) {
      }

      @Override
      public void onWebcamConnectionChanged(
         final String meetingId,
         final String accountId,
         final String sessionId,
         final boolean webcamConnected
      ) {
      }

      @Override
      public void onScreenConnectionChanged(
         final String meetingId,
         final String accountId,
         final String sessionId,
         final boolean screenConnected
      ) {
      }

      @Override
      public void onVideoInConnectionChanged(
         final String meetingId,
         final String accountId,
         final String sessionId,
         final boolean videoInConnected
      ) {
      }

      /**
       * Forwards changed wishes through the same broadcast used on join.
       */
      @Override
      public void onDesiderataChanged(
         final String meetingId,
         final String accountId,
         final String sessionId,
         final MeetingSessionStatus meetingSessionStatus
      ) {
         mVideoServerMeetingCompletionStage.get().thenAccept(
            meeting -> notifyDesiderata(meetingId, meeting, meetingSessionStatus)
         );
      }

      /**
       * Only the account owning the muted session is told, with muted_by naming the requesting
       * session. If no account holds that session, nothing is sent.
       */
      @Override
      public void onMutedChanged(
         final String requesterTeamSessionId,
         final String meetingId,
         final String accountId,
         final String sessionId,
         final boolean muted
      ) {
         mVideoServerMeetingCompletionStage.get().thenAccept(meeting -> {
            final Container event = new ContainerImpl();
            event.putString("type", "meeting_muted");
            event.putString("meeting_id", meetingId);
            event.putString("target_session_id", sessionId);
            event.putString("muted_by", requesterTeamSessionId);
            event.putBoolean("muted", muted);

            reverseUserIdLookup(meeting, sessionId).ifPresent(sessionUserId ->
               mEventRouter.notifyEvent(new ChatEvent(
                  Optional.empty(),
                  sessionUserId,
                  8,
                  18,
                  false,
                  event
               )));
         });
      }

      @Override
      public void onSessionTimeout(
         final String meetingId,
         final String accountId,
         final String teamSessionId
      ) {

      }

      /**
       * One event with no target session, sent once per account in the meeting.
       */
      private void notifyConnections(
         final String meetingId,
         final VideoServerMeeting meeting,
         final MeetingSessionStatus meetingSessionStatus
      ) {
         final Container event = new ContainerImpl();
         event.putString("type", "meeting_session_connection_status");
         event.putString("meeting_id", meetingId);
         event.putString("session_id", meetingSessionStatus.getSessionId());
         event.putBoolean("webcam_connected", meetingSessionStatus.isVideoConnected());
         event.putBoolean("audio_connected", meetingSessionStatus.isAudioConnected());
         event.putBoolean("screen_connected", meetingSessionStatus.isScreenConnected());

         meeting.getMeetingMetadata().getAccountIdSessionMap().keySet().forEach(
            accountId ->
               mEventRouter.notifyEvent(new ChatEvent(
                  Optional.empty(),
                  accountId,
                  8,
                  18,
                  false,
                  event
               ))
         );
      }

      /**
       * Sent only to the account that owns the session, found through reverseUserIdLookup.
       */
      private void notifySelfConnection(
         final String meetingId,
         final VideoServerMeeting meeting,
         final MeetingSessionStatus meetingSessionStatus
      ) {
         final Container event = new ContainerImpl();
         event.putString("type", "meeting_self_connection_status");
         event.putString("meeting_id", meetingId);
         event.putString("target_session_id", meetingSessionStatus.getSessionId());
         event.putBoolean("webcam_connected", meetingSessionStatus.isVideoConnected());
         event.putBoolean("video_in_connected", meetingSessionStatus.isVideoInConnected());
         event.putBoolean("screen_connected", meetingSessionStatus.isScreenConnected());
         event.putBoolean("audio_connected", meetingSessionStatus.isAudioConnected());

         reverseUserIdLookup(meeting, meetingSessionStatus.getSessionId())
            .ifPresent(sessionUserId ->
               mEventRouter.notifyEvent(new ChatEvent(
                  Optional.empty(),
                  sessionUserId,
                  8,
                  18,
                  false,
                  event
               )));
      }

      /**
       * Finds the account whose session set holds sessionId, or returns empty when none does. It
       * builds a MeetingSession carrying the id and relies on Set.contains, so the match depends
       * on how MeetingSession defines equality.
       */
      private java.util.Optional<String> reverseUserIdLookup(
         final VideoServerMeeting meeting,
         final String sessionId
      ) {
         final MeetingSession fakeMeetingSession = new MeetingSession(
            sessionId,
            0L,
            MeetingSession.AnswerType.NEVER_ANSWERED
         );
         // findFirst returns the first matching account in the map's iteration order if more than
         // one account holds the id.
         return meeting
            .getMeetingMetadata()
            .getAccountIdSessionMap()
            .entrySet()
            .stream()
            .filter(
               entry -> entry.getValue().contains(fakeMeetingSession)
            )
            .map(Map.Entry::getKey)
            .findFirst();
      }
   }
}
