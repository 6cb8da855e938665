/*
 * Drives one meeting through a media server: every participant gets its own server session,
 * holding separate handles for audio, webcam publishing, screen publishing and receiving the other
 * participants' video. addSession registers a participant and must run before offerAudio, mute,
 * offerWebcam, offerScreen, the close calls, startNegotiations, restartVideoInput or
 * answerVideoInputs; each of those throws at once for an unknown team session id. Per-participant
 * state lives in a VideoServerSessionsHolder stored in a concurrent map, and most server work for
 * a participant is handed to that holder's queue. The inner Listener turns server events back into
 * map updates and RtcEventsListener notifications, and triggers resubscription of the other
 * participants when a feed goes live.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.RtcEventsListener;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;
import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;
import com.jalretia.modules.chat.v3.server.websockets.MeetingMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.openzal.zal.Utils;

/**
 * A meeting backed by a shared audio bridge and video room, both owned by one meeting-level
 * backend session; participant sessions are created and destroyed alongside them.
 */
public class VideoServerMeetingImpl implements VideoServerMeeting
{
  @Deprecated
  private final MeetingMetadata mMeetingMetadata;
  /**
   * Identifier passed with every RtcEventsListener notification so listeners can tell meetings
   * apart.
   */
  private final String mMeetingId;
  private final VideoServerClient mVideoServerClient;
  private final RtcEventsListener mRtcEventsListener;
  /**
   * Keyed by team session id; the single source of which participants are in the meeting, read by
   * every public method and by Listener callbacks.
   */
  private final Map<String, VideoServerSessionsHolder>
    mTeamSessionToVideoServerSessionsMap;
  /**
   * Reverse lookup from media server session id to team session id, filled in addSession.
   */
  private final Map<String, String> mVideoServerToTeam;
  /**
   * Meeting-level server session that owns the audio and video room handles; used for mute and
   * unmute and destroyed before any participant session in destroy.
   */
  private final String mBackendSessionId;
  private final String mAudioBridgeId;
  private final String mVideoRoomId;
  private final String mBackendAudioHandle;
  private final String mBackendVideoHandle;
  /**
   * Flips to true once, shared by close and the connection-loss path, so only the first of the two
   * runs its teardown or notification.
   */
  private final AtomicBoolean mClosed;
  private final VideoServerPreferencesFactory mVideoServerPreferencesFactory;

  /**
   * Package-private; the rooms and backend handles named by the arguments are expected to exist
   * already, since this class only uses and later destroys them.
   */
  VideoServerMeetingImpl(
    String ownerId,
    String meetingId,
    VideoServerClient videoServerClient,
    RtcEventsListener rtcEventsListener,
    String backendSessionId,
    String audioBridgeId,
    String videoRoomId,
    String backendAudioHandle,
    String backendVideoHandle,
    VideoServerPreferencesFactory videoServerPreferencesFactory
  )
  {
    // Metadata starts with just the owner; removeSession consults it before touching the session
    // map.
    mMeetingMetadata = new MeetingMetadata(ownerId);
    mMeetingId = meetingId;
    mVideoServerClient = videoServerClient;
    mRtcEventsListener = rtcEventsListener;
    mBackendSessionId = backendSessionId;
    mAudioBridgeId = audioBridgeId;
    mVideoRoomId = videoRoomId;
    mBackendAudioHandle = backendAudioHandle;
    mBackendVideoHandle = backendVideoHandle;

    mTeamSessionToVideoServerSessionsMap = new ConcurrentHashMap<>();
    mVideoServerToTeam = new ConcurrentHashMap<>();

    // Must be set before the close callback is registered below, because a close future that is
    // already complete runs closeAfterConnectionLoss immediately.
    mClosed = new AtomicBoolean(false);

    // When the client connection ends, the meeting is marked closed and listeners hear about a
    // dropped connection rather than a normal close.
    videoServerClient.closeFuture()
      .thenRun(this::closeAfterConnectionLoss);

    mVideoServerPreferencesFactory = videoServerPreferencesFactory;
  }

  /**
   * Registers a participant in four server steps: create its session (wired to a new Listener),
   * create a videoroom handle that becomes its video-in handle, store a holder, then report the
   * holder's status. Webcam, screen and audio handles start empty and are only created by the
   * offer methods.
   */
  @Override
  public CompletionStage<MeetingSessionStatus> addSession(
    String userId, String teamSessionId, boolean wantsWebcam, boolean audioMuted
  )
  {
    // Lambdas cannot assign locals, so the ids produced by the earlier stages are carried to later
    // stages in these references.
    AtomicReference<String> videoServerSessionId = new AtomicReference<>();
    AtomicReference<String> videoInHandleId = new AtomicReference<>();

    // If any stage fails, the later thenApply stages are skipped and the returned stage completes
    // exceptionally, leaving nothing in either map.
    return mVideoServerClient.registerNewSession(
      new Listener(
        userId, teamSessionId
      ), teamSessionId
    ).thenApply(
      s -> {
        videoServerSessionId.set(s);

        return null;
      }
    ).thenCompose(
      o -> mVideoServerClient.createHandleFor(
        videoServerSessionId.get(), "janus.plugin.videoroom"
      )
    ).whenComplete(
      (s, ex) -> {
        // A failure in registerNewSession leaves the id null and nothing to clean up; a failure in
        // createHandleFor comes after the session exists, so that session is destroyed here. The
        // exception still passes on to the caller.
        if(ex != null && videoServerSessionId.get() != null) {
          mVideoServerClient.destroySession(videoServerSessionId.get());
        }
      }
    ).thenApply(
      s -> {
        videoInHandleId.set(s);

        return null;
      }
    ).thenApply(
      unused -> {
        // A second add for the same team session id replaces the stored holder without destroying
        // the previous server session.
        mTeamSessionToVideoServerSessionsMap.put(
          teamSessionId, new VideoServerSessionsHolder(
            videoServerSessionId.get(),
            userId,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.of(videoInHandleId.get()),
            wantsWebcam,
            audioMuted
          )
        );
        mVideoServerToTeam.put(videoServerSessionId.get(), teamSessionId);

        return null;
      }
    ).thenApply(
      unused -> mTeamSessionToVideoServerSessionsMap.get(teamSessionId)
        .createMeetingSessionStatus(teamSessionId)
    );
  }

  /**
   * Removes the session status and destroys the related video server session.
   *
   * @param userId user id
   * @param teamSessionId team session id
   */
  @Override
  public boolean removeSession(String userId, String teamSessionId)
  {
    // Metadata decides whether the session existed; when it reports false, the video server side
    // is left as it is and false is returned.
    final boolean existed = getMeetingMetadata().removeSession(userId, teamSessionId);
    if (existed) {
      final VideoServerSessionsHolder videoServerSessionsHolder = mTeamSessionToVideoServerSessionsMap
        .get(teamSessionId);
      // The holder may be missing even when metadata knew the session, for example if addSession
      // never completed; then only the metadata entry is removed.
      if (videoServerSessionsHolder != null) {
        mTeamSessionToVideoServerSessionsMap.remove(teamSessionId);
        removeSessionFromVideoIn(new FeedId(teamSessionId, FeedId.Type.webcam));
        removeSessionFromVideoIn(new FeedId(teamSessionId, FeedId.Type.screen));

        // Fire-and-forget: failures are only logged, and the method returns without waiting for
        // the server.
        mVideoServerClient.destroySession(videoServerSessionsHolder.getVideoServerSessionId())
          .exceptionally(ex -> {
            ZELog.chat.warn("Cannot cleanup video server sessions: " + ex.getMessage());
            ZELog.chat.debug(Utils.exceptionToString(ex));
            return null;
          });
      }
    }

    return existed;
  }

  /**
   * Tears down in a fixed order: audio room, video room and the backend session first, then every
   * participant session, each one through its holder's queue.
   */
  private CompletionStage<Void> destroy()
  {
    // The participant step runs only after the backend session is destroyed; a failure anywhere
    // earlier skips it and fails the returned stage.
    return mVideoServerClient.destroyRoom(mBackendSessionId, mBackendAudioHandle, mAudioBridgeId)
      .thenCompose(
        voidFuture -> mVideoServerClient.destroyRoom(
          mBackendSessionId, mBackendVideoHandle, mVideoRoomId
        )
      )
      .thenCompose(voidFuture -> mVideoServerClient.destroySession(mBackendSessionId))
      .thenCompose(
        voidFuture -> mTeamSessionToVideoServerSessionsMap.values()
          .stream()
          .map(
            videoServerSessionsHolder -> videoServerSessionsHolder.queue(
              () -> mVideoServerClient.destroySession(
                videoServerSessionsHolder.getVideoServerSessionId()
              )
            )
          )
          .reduce(
            (stage1, stage2) -> CompletableFuture.allOf(
              stage1.toCompletableFuture(), stage2.toCompletableFuture()
            )
          )
          .orElseGet(() -> CompletableFuture.completedFuture(null))
      );
  }

  /**
   * Only the first of close or a connection loss gets through; a later close call does nothing.
   */
  @Override
  public void close()
  {
    if(mClosed.compareAndSet(false, true)) {
      // Listeners get onMeetingClosed whether teardown succeeds or fails; the failure path only
      // adds log lines.
      destroy()
        .thenAccept(empty -> {
          mRtcEventsListener.onMeetingClosed(mMeetingId);
        })
        .exceptionally(ex -> {
          ZELog.chat.warn("Cannot properly close centralized meeting");
          ZELog.chat.debug(Utils.exceptionToString(ex));
          mRtcEventsListener.onMeetingClosed(mMeetingId);
          return null;
        });
    }
  }

  /**
   * Runs from the client's close future; no server cleanup is tried because the connection is
   * already gone.
   */
  private void closeAfterConnectionLoss()
  {
    if(mClosed.compareAndSet(false,true)) {
      mRtcEventsListener.onMeetingServerConnectionDropped(mMeetingId);
    }
  }

  /**
   * Replaces any existing audio handle with a fresh one and joins the audio bridge with the
   * client's offer; the resolved value is the server's answer.
   */
  @Override
  public CompletionStage<RtcSessionDescription> offerAudio(
    String teamSessionId, RtcSessionDescription rtcSessionDescription
  )
  {
    VideoServerSessionsHolder videoServerSessionHolder = mTeamSessionToVideoServerSessionsMap.get(
      teamSessionId
    );
    if(videoServerSessionHolder == null) {
      throw new VideoServerRuntimeException("Team session id was not added to the meeting yet");
    }

    // On failure the stage completes with null instead of failing, so callers must treat a null
    // description as a failed negotiation.
    return videoServerSessionHolder.queue(
      () -> recreateAudioHandler(videoServerSessionHolder).thenCompose(
        audioHandle -> mVideoServerClient.joinAudioRoom(
          mAudioBridgeId,
          teamSessionId,
          videoServerSessionHolder.getVideoServerSessionId(),
          audioHandle,
          rtcSessionDescription
        )
      ).exceptionally(ex -> {
        ZELog.chat.warn("Cannot offer audio: " + ex.getMessage());
        ZELog.chat.debug(Utils.exceptionToString(ex));
        return null;
      })
    );
  }

  /**
   * Destroys the old audio handle if there is one, creates a new audiobridge handle and stores it
   * before returning its id, so later connection events match the new handle.
   */
  private CompletionStage<String> recreateAudioHandler(
    VideoServerSessionsHolder videoServerSessionsHolder
  )
  {
    return destroyHandleIfPresent(
      videoServerSessionsHolder.getVideoServerSessionId(),
      videoServerSessionsHolder.getAudioHandleId()
    ).thenCompose(
      voidFuture -> mVideoServerClient.createHandleFor(
        videoServerSessionsHolder.getVideoServerSessionId(), "janus.plugin.audiobridge"
      )
    ).thenApply(handleId -> {
      videoServerSessionsHolder.setAudioHandleId(Optional.of(handleId));
      return handleId;
    });
  }

  /**
   * Records the desired mute state and then mutes or unmutes the participant in the audio bridge
   * through the meeting's backend session and audio handle, not the participant's own handles.
   */
  @Override
  public CompletionStage<Void> mute(
    String requesterTeamSessionId, String teamSessionId, boolean muted
  )
  {
    VideoServerSessionsHolder videoServerSessionHolder = mTeamSessionToVideoServerSessionsMap.get(
      teamSessionId
    );
    if(videoServerSessionHolder == null) {
      throw new VideoServerRuntimeException("Team session id was not added to the meeting yet");
    }
    // setAudioMuted returning true is taken to mean the state changed; only then do listeners get
    // the new status and the mute change with its requester.
    if(videoServerSessionHolder.setAudioMuted(muted)) {
      mRtcEventsListener.onDesiderataChanged(
        mMeetingId,
        videoServerSessionHolder.getUserId(),
        teamSessionId,
        videoServerSessionHolder.createMeetingSessionStatus(teamSessionId)
      );
      // The requester id is passed separately because one participant may mute another.
      mRtcEventsListener.onMutedChanged(
        requesterTeamSessionId,
        mMeetingId,
        videoServerSessionHolder.getUserId(),
        teamSessionId,
        muted
      );
    }

    // After a mute completes, a "not talking" voice event is sent so a talking indicator does not
    // stay on; unmuting sends no voice event.
    if(muted) {
      return videoServerSessionHolder.queue(
        () -> mVideoServerClient.muteUser(
            mAudioBridgeId, teamSessionId, mBackendSessionId, mBackendAudioHandle
        ).thenAccept(
          unused -> mRtcEventsListener.onUserVoice(
            mMeetingId, videoServerSessionHolder.getUserId(), teamSessionId, false
          )
        )
      );
    } else {
      return videoServerSessionHolder.queue(
        () -> mVideoServerClient.unmuteUser(
          mAudioBridgeId, teamSessionId, mBackendSessionId, mBackendAudioHandle
        )
      );
    }
  }

  /**
   * Marks the webcam as wanted, rebuilds the webcam publisher handle and publishes the client's
   * offer under the webcam feed id with the configured webcam bitrate; failures resolve to null as
   * in offerAudio.
   */
  @Override
  public CompletionStage<RtcSessionDescription> offerWebcam(
    String teamSessionId, RtcSessionDescription rtcSessionDescription
  )
  {
    VideoServerSessionsHolder videoServerSessionHolder = mTeamSessionToVideoServerSessionsMap.get(
      teamSessionId
    );
    if(videoServerSessionHolder == null) {
      throw new VideoServerRuntimeException("Team session id was not added to the meeting yet");
    }
    // wantsWebcam(true) returning true triggers the status broadcast; a false return sends none.
    if(videoServerSessionHolder.wantsWebcam(true)) {
      mRtcEventsListener.onDesiderataChanged(
        mMeetingId,
        videoServerSessionHolder.getUserId(),
        teamSessionId,
        videoServerSessionHolder.createMeetingSessionStatus(teamSessionId)
      );
    }

    return videoServerSessionHolder.queue(
      () -> recreateWebcamHandler(videoServerSessionHolder, teamSessionId).thenCompose(
        webcamHandle -> mVideoServerClient.joinVideoRoomAsPublisher(
          mVideoRoomId,
          new FeedId(teamSessionId, FeedId.Type.webcam),
          videoServerSessionHolder.getVideoServerSessionId(),
          webcamHandle,
          rtcSessionDescription,
          Optional.of(mVideoServerPreferencesFactory.getWebcamBitratePreference())
        )
      ).exceptionally(ex -> {
        ZELog.chat.warn("Cannot offer video: " + ex.getMessage());
        ZELog.chat.debug(Utils.exceptionToString(ex));
        return null;
      })
    );
  }

  /**
   * Before the new handle exists, the old webcam feed is removed from every holder's subscription
   * set, including this session's own, so no subscriber still lists the feed being replaced.
   */
  private CompletionStage<String> recreateWebcamHandler(
    VideoServerSessionsHolder videoServerSessionsHolder,
    String teamSessionId
  )
  {
    removeSessionFromVideoIn(new FeedId(teamSessionId, FeedId.Type.webcam));

    // Destroys the old handle before creating the new one; if destruction fails, no new handle is
    // created and the offer stage fails.
    return destroyHandleIfPresent(
      videoServerSessionsHolder.getVideoServerSessionId(),
      videoServerSessionsHolder.getWebcamHandleId()
    ).thenCompose(
      unused -> mVideoServerClient.createHandleFor(
        videoServerSessionsHolder.getVideoServerSessionId(), "janus.plugin.videoroom"
      )
    ).thenApply(handleId -> {
      // The new handle id is stored before the events are sent so the reported status already
      // reflects it; the webcam connection flag is read from the holder as it stands, since
      // activation arrives later through onPeerConnectionActive.
      videoServerSessionsHolder.setWebcamHandleId(Optional.of(handleId));
      mRtcEventsListener.onConnectionsChanged(
        mMeetingId,
        videoServerSessionsHolder.getUserId(),
        teamSessionId,
        videoServerSessionsHolder.createMeetingSessionStatus(teamSessionId),
        false
      );
      mRtcEventsListener.onWebcamConnectionChanged(
        mMeetingId,
        videoServerSessionsHolder.getUserId(),
        teamSessionId,
        videoServerSessionsHolder.isWebcamConnected()
      );
      return handleId;
    });
  }

  /**
   * Clears the webcam wish, then through the queue destroys the webcam handle, clears its id and
   * notifies listeners with the holder's current connection state.
   */
  @Override
  public CompletionStage<Void> closeWebcam(String teamSessionId)
  {
    VideoServerSessionsHolder videoServerSessionHolder = mTeamSessionToVideoServerSessionsMap.get(
      teamSessionId
    );
    if(videoServerSessionHolder == null) {
      throw new VideoServerRuntimeException("Team session id was not added to the meeting yet");
    }
    // wantsWebcam(false) returning true triggers the status broadcast, mirroring offerWebcam.
    if(videoServerSessionHolder.wantsWebcam(false)) {
      mRtcEventsListener.onDesiderataChanged(
        mMeetingId,
        videoServerSessionHolder.getUserId(),
        teamSessionId,
        videoServerSessionHolder.createMeetingSessionStatus(teamSessionId)
      );
    }

    // Unlike offerWebcam, no exceptionally handler is attached, so a failed handle destruction
    // fails the returned stage and the handle id is kept.
    return videoServerSessionHolder.queue(
      () -> destroyHandleIfPresent(
        videoServerSessionHolder.getVideoServerSessionId(),
        videoServerSessionHolder.getWebcamHandleId()
      ).thenAccept(voidFuture -> {
        videoServerSessionHolder.setWebcamHandleId(Optional.empty());
        mRtcEventsListener.onConnectionsChanged(
          mMeetingId,
          videoServerSessionHolder.getUserId(),
          teamSessionId,
          videoServerSessionHolder.createMeetingSessionStatus(teamSessionId),
          false
        );
        mRtcEventsListener.onWebcamConnectionChanged(
          mMeetingId,
          videoServerSessionHolder.getUserId(),
          teamSessionId,
          videoServerSessionHolder.isWebcamConnected()
        );
      })
    );
  }

  /**
   * Same flow as offerWebcam for the screen feed, using the screen handle and the screen bitrate
   * preference; failures resolve to null.
   */
  @Override
  public CompletionStage<RtcSessionDescription> offerScreen(
    String teamSessionId, RtcSessionDescription rtcSessionDescription
  )
  {
    VideoServerSessionsHolder videoServerSessionHolder = mTeamSessionToVideoServerSessionsMap.get(
      teamSessionId
    );
    if(videoServerSessionHolder == null) {
      throw new VideoServerRuntimeException("Team session id was not added to the meeting yet");
    }
    // setWantsScreen returning true triggers the status broadcast; a false return sends none.
    if(videoServerSessionHolder.setWantsScreen(true)) {
      mRtcEventsListener.onDesiderataChanged(
        mMeetingId,
        videoServerSessionHolder.getUserId(),
        teamSessionId,
        videoServerSessionHolder.createMeetingSessionStatus(teamSessionId)
      );
    }

    return videoServerSessionHolder.queue(
      () -> recreateScreenHandler(videoServerSessionHolder, teamSessionId).thenCompose(
        handleId -> mVideoServerClient.joinVideoRoomAsPublisher(
          mVideoRoomId,
          new FeedId(teamSessionId, FeedId.Type.screen),
          videoServerSessionHolder.getVideoServerSessionId(),
          handleId,
          rtcSessionDescription,
          Optional.of(mVideoServerPreferencesFactory.getScreenBitratePreference())
        )
      ).exceptionally(ex -> {
        ZELog.chat.warn("Cannot offer screen video: " + ex.getMessage());
        ZELog.chat.debug(Utils.exceptionToString(ex));
        return null;
      })
    );
  }

  /**
   * Screen counterpart of recreateWebcamHandler: drop the old screen feed from all subscriptions,
   * swap the handle, store it and notify.
   */
  private CompletionStage<String> recreateScreenHandler(
    VideoServerSessionsHolder videoServerSessionsHolder,
    String teamSessionId
  )
  {
    removeSessionFromVideoIn(new FeedId(teamSessionId, FeedId.Type.screen));

    return destroyHandleIfPresent(
      videoServerSessionsHolder.getVideoServerSessionId(),
      videoServerSessionsHolder.getScreenHandleId()
    ).thenCompose(
      unused -> mVideoServerClient.createHandleFor(
        videoServerSessionsHolder.getVideoServerSessionId(), "janus.plugin.videoroom"
      )
    ).thenApply(handleId -> {
      videoServerSessionsHolder.setScreenHandleId(Optional.of(handleId));
      mRtcEventsListener.onConnectionsChanged(
        mMeetingId,
        videoServerSessionsHolder.getUserId(),
        teamSessionId,
        videoServerSessionsHolder.createMeetingSessionStatus(teamSessionId),
        false
      );
      mRtcEventsListener.onScreenConnectionChanged(
        mMeetingId,
        videoServerSessionsHolder.getUserId(),
        teamSessionId,
        videoServerSessionsHolder.isScreenConnected()
      );
      return handleId;
    });
  }

  /**
   * Screen counterpart of closeWebcam; a failed handle destruction also fails the returned stage
   * here.
   */
  @Override
  public CompletionStage<Void> closeScreen(String teamSessionId)
  {
    VideoServerSessionsHolder videoServerSessionHolder = mTeamSessionToVideoServerSessionsMap.get(
      teamSessionId
    );
    if(videoServerSessionHolder == null) {
      throw new VideoServerRuntimeException("Team session id was not added to the meeting yet");
    }
    if(videoServerSessionHolder.setWantsScreen(false)) {
      mRtcEventsListener.onDesiderataChanged(
        mMeetingId,
        videoServerSessionHolder.getUserId(),
        teamSessionId,
        videoServerSessionHolder.createMeetingSessionStatus(teamSessionId)
      );
    }

    return videoServerSessionHolder.queue(
      () -> destroyHandleIfPresent(
        videoServerSessionHolder.getVideoServerSessionId(),
        videoServerSessionHolder.getScreenHandleId()
      ).thenAccept(voidFuture -> {
        videoServerSessionHolder.setScreenHandleId(Optional.empty());
        mRtcEventsListener.onConnectionsChanged(
          mMeetingId,
          videoServerSessionHolder.getUserId(),
          teamSessionId,
          videoServerSessionHolder.createMeetingSessionStatus(teamSessionId),
          false
        );
        mRtcEventsListener.onScreenConnectionChanged(
          mMeetingId,
          videoServerSessionHolder.getUserId(),
          teamSessionId,
          videoServerSessionHolder.isScreenConnected()
        );
      })
    );
  }

  @Override
  public String getVideoServerAddress()
  {
    return mVideoServerClient.getVideoServerAddress();
  }

  /**
   * Entry point for building or updating this participant's incoming video subscriptions.
   */
  @Override
  public void startNegotiations(String teamSessionId)
  {
    subscribeToAllVideoInputs(teamSessionId);
  }

  /**
   * Guards against concurrent runs with performJoin and joinFinished: a run that finds work in
   * progress returns early, and each path ends by calling joinFinished, starting another full run
   * when it returns true.
   */
  private void subscribeToAllVideoInputs(String teamSessionId)
  {
    // Computes a set of all VideoServerSubscriptionStreams which have to be subscribed
    VideoServerSessionsHolder videoServerSessionHolder = mTeamSessionToVideoServerSessionsMap.get(
      teamSessionId
    );
    // Checked synchronously, so an unknown id throws to the caller; nested calls from completed
    // futures surface it in those futures instead.
    if(videoServerSessionHolder == null) {
      throw new VideoServerRuntimeException("Team session id was not added to the meeting yet");
    }
    // Subscribed streams without a subscriber join mean the holder is inconsistent, so the method
    // refuses to continue.
    if(
      !videoServerSessionHolder.isJoinedAsSubscriber() &&
      !videoServerSessionHolder.getSubscribedVideoStreams().isEmpty()
    ) {
      throw new VideoServerRuntimeException("Un-joined session has active streams!");
    }
    // Only feeds whose publisher connection is active are offered, and the participant's own feeds
    // are skipped. Example: A asks while B has webcam and screen up and C only webcam, giving
    // three streams, none with a mid yet.
    Set<VideoServerSubscriptionStream> availableStreams = mTeamSessionToVideoServerSessionsMap
      .entrySet()
      .stream()
      .filter(entry -> !teamSessionId.equals(entry.getKey()))
      .flatMap(entry -> {
        ArrayList<VideoServerSubscriptionStream> list = new ArrayList<>(2);
        if(entry.getValue().isWebcamConnected()) {
          list.add(
            new VideoServerSubscriptionStream(
              new FeedId(entry.getKey(), FeedId.Type.webcam), Optional.empty()
            )
          );
        }
        if(entry.getValue().isScreenConnected()) {
          list.add(
            new VideoServerSubscriptionStream(
              new FeedId(entry.getKey(), FeedId.Type.screen), Optional.empty()
            )
          );
        }
        return list.stream();
      })
      .collect(Collectors.toSet());

    // A false return means another run is in progress; the current request is dropped here and the
    // joinFinished result at the end of that run decides whether to run again.
    if(!videoServerSessionHolder.performJoin()) {
      return;
    }
    // An existing subscription is extended, while a first subscription sends a full join.
    if(videoServerSessionHolder.isJoinedAsSubscriber()) {
      updateAlreadyJoinedVideoInputs(teamSessionId, videoServerSessionHolder, availableStreams);
    } else {
      joinToVideoInputs(teamSessionId, videoServerSessionHolder, availableStreams);
    }
  }

  /**
   * Adds the newly available streams to an existing subscription and forwards the server's
   * renegotiation offer; this path only adds streams.
   */
  private void updateAlreadyJoinedVideoInputs(
    String teamSessionId,
    VideoServerSessionsHolder videoServerSessionsHolder,
    Set<VideoServerSubscriptionStream> availableStreams
  )
  {
    // joinFinished is called before each throw so a failed run does not leave the join marked as
    // in progress.
    if(!videoServerSessionsHolder.isJoinedAsSubscriber()) {
      videoServerSessionsHolder.joinFinished();
      throw new VideoServerRuntimeException("Excepted session to be already joined");
    }
    if(!videoServerSessionsHolder.getVideoInHandleId().hasValue()) {
      videoServerSessionsHolder.joinFinished();
      throw new VideoServerRuntimeException("No handler found for video in");
    }

    // With no other feeds available, the subscription set is cleared locally and no server request
    // is made.
    if(availableStreams.isEmpty()) {
      videoServerSessionsHolder.setSubscribedVideoStreams(Collections.emptySet());
      if(videoServerSessionsHolder.joinFinished()) {
        subscribeToAllVideoInputs(teamSessionId);
      }
    } else {
      // Only streams missing from the current set are sent; with none missing the method makes no
      // server call and just finishes the join.
      Collection<VideoServerSubscriptionStream> streamsToAdd = availableStreams.stream()
        .filter(
          stream -> !videoServerSessionsHolder.getSubscribedVideoStreams()
            .contains(stream)
        )
        .collect(Collectors.toList());

      if(!streamsToAdd.isEmpty()) {
        mVideoServerClient.subscribeVideoStreams(
          mVideoRoomId,
          videoServerSessionsHolder.getVideoServerSessionId(),
          videoServerSessionsHolder.getVideoInHandleId().get(),
          streamsToAdd
        ).thenAccept(
          videoSubscriptionAnswer -> {
            // The answer's stream list replaces the local set; its entries carry the mids used by
            // computeTrackMap.
            videoServerSessionsHolder.setSubscribedVideoStreams(videoSubscriptionAnswer.getStreams());
            mRtcEventsListener.onVideoInputs(
              mMeetingId,
              videoServerSessionsHolder.getUserId(),
              teamSessionId,
              videoSubscriptionAnswer.getRtcSessionDescription(),
              computeTrackMap(videoServerSessionsHolder.getSubscribedVideoStreams())
            );
            if(videoServerSessionsHolder.joinFinished()) {
              subscribeToAllVideoInputs(teamSessionId);
            }
          }
        ).exceptionally(ex -> {
          // Completion stages usually wrap failures in a CompletionException, so the cause is
          // checked as well. Other errors are logged and retried only when joinFinished asks for
          // it.
          if(!(ex instanceof TimeoutException || ex.getCause() instanceof TimeoutException)) {
            ZELog.chat.err("Unable to subscribe to video inputs: " + ex.getMessage());
            ZELog.chat.err(Utils.exceptionToString(ex));
            if(videoServerSessionsHolder.joinFinished()) {
              subscribeToAllVideoInputs(teamSessionId);
            }
          } else {
            // After a timeout the subscription is always retried, whatever joinFinished returns.
            videoServerSessionsHolder.joinFinished();
            subscribeToAllVideoInputs(teamSessionId);
          }

          return null;
        });
      } else {
        // Nothing new to add; finishing still has to happen so the in-progress mark is cleared.
        if(videoServerSessionsHolder.joinFinished()) {
          subscribeToAllVideoInputs(teamSessionId);
        }
      }
    }
  }

  /**
   * First subscription for this participant's video-in handle: joins the video room as subscriber
   * to all available streams and forwards the server's offer to the client.
   */
  private void joinToVideoInputs(
    String teamSessionId,
    VideoServerSessionsHolder videoServerSessionsHolder,
    Set<VideoServerSubscriptionStream> streamsAvailable
  )
  {
    // The guards mirror updateAlreadyJoinedVideoInputs, including the joinFinished call before
    // each throw.
    if(videoServerSessionsHolder.isJoinedAsSubscriber()) {
      videoServerSessionsHolder.joinFinished();
      throw new VideoServerRuntimeException("Excepted session to be un-joined");
    }
    if(!videoServerSessionsHolder.getVideoInHandleId().hasValue()) {
      videoServerSessionsHolder.joinFinished();
      throw new VideoServerRuntimeException("No handler found for video in");
    }

    // With nothing to subscribe to, no join is sent and the session stays un-joined, so the next
    // run takes this path again.
    if(!streamsAvailable.isEmpty()) {
      mVideoServerClient.joinVideoRoomAsSubscriber(
        mVideoRoomId,
        videoServerSessionsHolder.getVideoServerSessionId(),
        videoServerSessionsHolder.getVideoInHandleId().get(),
        streamsAvailable
      ).thenAccept(
        videoSubscriptionAnswer -> {
          // Marked joined only once the server has answered, so a failed join leaves the next run
          // on the join path.
          videoServerSessionsHolder.setJoinedAsSubscriber(true);
          videoServerSessionsHolder.setSubscribedVideoStreams(videoSubscriptionAnswer.getStreams());
          mRtcEventsListener.onVideoInputs(
            mMeetingId,
            videoServerSessionsHolder.getUserId(),
            teamSessionId,
            videoSubscriptionAnswer.getRtcSessionDescription(),
            computeTrackMap(videoServerSessionsHolder.getSubscribedVideoStreams())
          );
          if(videoServerSessionsHolder.joinFinished()) {
            subscribeToAllVideoInputs(teamSessionId);
          }
        }
      ).exceptionally(ex -> {
        // Same error handling as the update path: other errors retry only when joinFinished asks
        // for it, timeouts always retry.
        if(!(ex instanceof TimeoutException || ex.getCause() instanceof TimeoutException)) {
          ZELog.chat.err("Unable to subscribe to video inputs: " + ex.getMessage());
          ZELog.chat.err(Utils.exceptionToString(ex));
          if(videoServerSessionsHolder.joinFinished()) {
            subscribeToAllVideoInputs(teamSessionId);
          }
        } else {
          videoServerSessionsHolder.joinFinished();
          subscribeToAllVideoInputs(teamSessionId);
        }

        return null;
      });
    } else {
      if(videoServerSessionsHolder.joinFinished()) {
        subscribeToAllVideoInputs(teamSessionId);
      }
    }
  }

  /**
   * Starts the video input over: through the queue, replaces the video-in handle, resets the
   * joined flag and the subscription set, then runs a new subscription, which will take the join
   * path.
   */
  @Override
  public CompletionStage<Void> restartVideoInput(String teamSessionId)
  {
    VideoServerSessionsHolder videoServerSessionsHolder = mTeamSessionToVideoServerSessionsMap.get(
      teamSessionId
    );
    if(videoServerSessionsHolder == null) {
      throw new VideoServerRuntimeException("Team session id was not added to the meeting yet");
    }

    return videoServerSessionsHolder.queue(
      () -> destroyHandleIfPresent(
        videoServerSessionsHolder.getVideoServerSessionId(),
        videoServerSessionsHolder.getVideoInHandleId()
      ).thenCompose(
        unused -> mVideoServerClient.createHandleFor(
          videoServerSessionsHolder.getVideoServerSessionId(), "janus.plugin.videoroom"
        )
      ).thenApply(handleId -> {
        // All three resets must happen before subscribeToAllVideoInputs, which otherwise would see
        // a joined holder with stale streams and try an update on the new handle.
        videoServerSessionsHolder.setVideoInHandleId(Optional.of(handleId));
        videoServerSessionsHolder.setJoinedAsSubscriber(false);
        videoServerSessionsHolder.setSubscribedVideoStreams(Collections.emptySet());
        // Exceptions thrown by the subscription run, such as the guard failures, are caught by the
        // exceptionally below and only logged.
        subscribeToAllVideoInputs(teamSessionId);
        return (Void) null;
      }).exceptionally(ex -> {
        ZELog.chat.warn("Cannot re-negotiate video inputs: " + ex.getMessage());
        ZELog.chat.debug(Utils.exceptionToString(ex));
        return null;
      })
    );
  }

  /**
   * Sends the client's answer to the server's subscriber offer on the video-in handle.
   */
  @Override
  public CompletionStage<Void> answerVideoInputs(
    String teamSessionId, RtcSessionDescription rtcSessionDescription
  )
  {
    VideoServerSessionsHolder videoServerSessionsHolder = mTeamSessionToVideoServerSessionsMap.get(
      teamSessionId
    );
    if(videoServerSessionsHolder == null) {
      throw new VideoServerRuntimeException("Team session id was not added to the meeting yet");
    }
    // A missing video-in handle fails synchronously, after clearing any in-progress join mark.
    if(!videoServerSessionsHolder.getVideoInHandleId().hasValue()) {
      videoServerSessionsHolder.joinFinished();
      throw new VideoServerRuntimeException("No handler found for video in");
    }

    // Any failure sending the answer triggers a full restartVideoInput instead of failing the
    // returned stage, which resolves to null.
    return videoServerSessionsHolder.queue(
      () -> mVideoServerClient.answerToVideoOffer(
          videoServerSessionsHolder.getVideoServerSessionId(),
          videoServerSessionsHolder.getVideoInHandleId().get(),
          rtcSessionDescription
        )
        .exceptionally(
          ex -> {
            // restartVideoInput queues its own work on the same holder, so the restart follows
            // this task rather than running inside it.
            restartVideoInput(teamSessionId);
            ZELog.chat.warn("Cannot re-negotiate video inputs: " + ex.getMessage());
            ZELog.chat.debug(Utils.exceptionToString(ex));
            return null;
          }
        )
    );
  }

  /**
   * Removes one feed from every participant's subscription set, the publisher's own included; the
   * server is not contacted.
   */
  private void removeSessionFromVideoIn(FeedId feedId)
  {
    mTeamSessionToVideoServerSessionsMap.values()
      .forEach(
        videoServerSessionsHolder ->
          videoServerSessionsHolder.removeSubscribedVideoStream(feedId)
      );
  }

  /**
   * Returns an already-completed stage when there is no handle, so callers can chain the same way
   * in both cases.
   */
  private CompletionStage<Void> destroyHandleIfPresent(
    String videoServerSessionId,
    Optional<String> handleId
  )
  {
    if(handleId.hasValue()) {
      return mVideoServerClient.destroyHandle(videoServerSessionId, handleId.get());
    } else {
      final CompletableFuture<Void> mockFuture = new CompletableFuture<>();
      mockFuture.complete(null);
      return mockFuture;
    }
  }

  /**
   * Builds the mid-to-feed map clients need to match incoming tracks to publishers. Every stream
   * must carry a mid, since getMid().get() is called on each. Example: mids "0" and "1" for B's
   * webcam and C's screen give {"0": B/webcam, "1": C/screen}.
   */
  private Map<String, FeedId> computeTrackMap(
    Set<VideoServerSubscriptionStream> videoInActiveStreams
  )
  {
    Map<String, FeedId> midToTeamSessionId = new HashMap<>();
    videoInActiveStreams.forEach(
      videoServerSubscriptionStream ->
        midToTeamSessionId.put(
          videoServerSubscriptionStream.getMid().get(), videoServerSubscriptionStream.getFeedId()
        )
    );
    return midToTeamSessionId;
  }

  @Override
  public MeetingMetadata getMeetingMetadata()
  {
    return mMeetingMetadata;
  }

  @Override
  public String getMeetingTypeName()
  {
    return "centralized";
  }

  /**
   * Builds a fresh list of each participant's status from the holders present when it runs.
   */
  @Override
  public Collection<MeetingSessionStatus> getSessionsStatus()
  {
    return mTeamSessionToVideoServerSessionsMap.entrySet().stream()
      .map(
        entry ->
          entry.getValue()
            .createMeetingSessionStatus(entry.getKey())
      )
      .collect(Collectors.toList());
  }

  /**
   * Thin wrapper that fills in the meeting id; onlySelf is passed through to the listener, which
   * the video-in events set to true.
   */
  private void sendConnectionChanged(
    String userId,
    String teamSessionId,
    MeetingSessionStatus userMeetingSessionStatus,
    boolean onlySelf
  )
  {
    mRtcEventsListener.onConnectionsChanged(
      mMeetingId, userId, teamSessionId, userMeetingSessionStatus, onlySelf
    );
  }

  /**
   * One instance per participant, created in addSession; server events for that participant's
   * session arrive here and are mapped to its holder by team session id.
   */
  private class Listener implements VideoServerEventsListener
  {
    private final String mTeamSessionId;

    private final String mUserId;

    public Listener(
      String userId,
      String teamSessionId
    )
    {
      mUserId = userId;
      mTeamSessionId = teamSessionId;
    }

    /**
     * Media direction changes are received but not acted upon.
     */
    @Override
    public void onMediaChange(
      String handleId,
      boolean receiving
    )
    {
    }

    /**
     * Server-started renegotiation of the subscriber feed: the server's stream list replaces the
     * local one and its offer is forwarded with a fresh track map.
     */
    @Override
    public void onVideoRoomUpdated(
      VideoSubscriptionAnswer videoSubscriptionAnswer
    )
    {
      // Events for a participant no longer in the map are ignored.
      getVideoServerSessionsHolder(mTeamSessionId).ifPresent(
        videoServerSessionsHolder -> {
          videoServerSessionsHolder.setSubscribedVideoStreams(videoSubscriptionAnswer.getStreams());
          mRtcEventsListener.onVideoInputs(
            mMeetingId,
            mUserId,
            mTeamSessionId,
            videoSubscriptionAnswer.getRtcSessionDescription(),
            computeTrackMap(videoServerSessionsHolder.getSubscribedVideoStreams())
          );
        }
      );
    }

    /**
     * Matches the activated handle against webcam, screen, audio and video-in, in that order, and
     * marks the matching connection active.
     */
    @Override
    public void onPeerConnectionActive(String handleId)
    {
      getVideoServerSessionsHolder(mTeamSessionId).ifPresent(
        videoServerSessionsHolder -> {
          // Absent handle ids are compared against a fallback value through orElse, so only a
          // handle the holder currently has can match.
          if(handleId.equals(videoServerSessionsHolder.getWebcamHandleId().orElse(""))) {
            videoServerSessionsHolder.setWebcamConnected(true);
            // A newly active publisher feed can now be offered, so every other participant
            // resubscribes before listeners are told.
            resubscribeVideoInputs(mTeamSessionId);
            sendConnectionChanged(
              mUserId,
              mTeamSessionId,
              videoServerSessionsHolder.createMeetingSessionStatus(mTeamSessionId),
              false
            );
            mRtcEventsListener.onWebcamConnectionChanged(
              mMeetingId,
              videoServerSessionsHolder.getUserId(),
              mTeamSessionId,
              videoServerSessionsHolder.isWebcamConnected()
            );
          } else if(handleId.equals(videoServerSessionsHolder.getScreenHandleId().orElse(""))) {
            videoServerSessionsHolder.setScreenConnected(true);
            resubscribeVideoInputs(mTeamSessionId);
            sendConnectionChanged(
              mUserId,
              mTeamSessionId,
              videoServerSessionsHolder.createMeetingSessionStatus(mTeamSessionId),
              false
            );
            mRtcEventsListener.onScreenConnectionChanged(
              mMeetingId,
              videoServerSessionsHolder.getUserId(),
              mTeamSessionId,
              videoServerSessionsHolder.isScreenConnected()
            );
          } else if(handleId.equals(videoServerSessionsHolder.getAudioHandleId().orElse(""))) {
            videoServerSessionsHolder.setAudioConnected(true);
            sendConnectionChanged(
              mUserId,
              mTeamSessionId,
              videoServerSessionsHolder.createMeetingSessionStatus(mTeamSessionId),
              false
            );
            mRtcEventsListener.onAudioConnectionChanged(
              mMeetingId,
              videoServerSessionsHolder.getUserId(),
              mTeamSessionId,
              videoServerSessionsHolder.isAudioConnected()
            );
          } else if(handleId.equals(videoServerSessionsHolder.getVideoInHandleId().orElse(""))) {
            // Video-in state matters only to the participant itself, hence onlySelf is true here.
            videoServerSessionsHolder.setVideoInConnected(true);
            sendConnectionChanged(
              mUserId,
              mTeamSessionId,
              videoServerSessionsHolder.createMeetingSessionStatus(mTeamSessionId),
              true
            );
            mRtcEventsListener.onVideoInConnectionChanged(
              mMeetingId,
              videoServerSessionsHolder.getUserId(),
              mTeamSessionId,
              videoServerSessionsHolder.isVideoInConnected()
            );
          } else {
            // A handle that matches none of the holder's handles throws from the server event
            // callback.
            throw new RuntimeException();
          }
        }
      );
    }

    /**
     * Marks the failed connection inactive and notifies; for the two publisher feeds it also drops
     * the feed from everyone's subscriptions and releases the handle.
     */
    @Override
    public void onPeerConnectionFailure(
      String handleId,
      VideoServerEventsListener.WebRtcFailure failure
    )
    {
      getVideoServerSessionsHolder(mTeamSessionId).ifPresent(
        videoServerSessionsHolder -> {
          // The feed is removed from subscriptions synchronously, while the handle destruction
          // waits for the holder's queue.
          if(handleId.equals(videoServerSessionsHolder.getWebcamHandleId().orElse(""))) {
            videoServerSessionsHolder.setWebcamConnected(false);
            removeSessionFromVideoIn(new FeedId(mTeamSessionId, FeedId.Type.webcam));
            sendConnectionChanged(
              mUserId,
              mTeamSessionId,
              videoServerSessionsHolder.createMeetingSessionStatus(mTeamSessionId),
              false
            );
            mRtcEventsListener.onWebcamConnectionChanged(
              mMeetingId,
              videoServerSessionsHolder.getUserId(),
              mTeamSessionId,
              videoServerSessionsHolder.isWebcamConnected()
            );
            // The webcam handle id is cleared only after destruction completes, so a later
            // offerWebcam that runs first on the queue would destroy and replace it instead.
            videoServerSessionsHolder.queue(
              () ->
                destroyHandleIfPresent(
                  videoServerSessionsHolder.getVideoServerSessionId(),
                  videoServerSessionsHolder.getWebcamHandleId()
                ).thenAccept(
                  voidFuture ->
                    videoServerSessionsHolder.setWebcamHandleId(Optional.empty())
                )
            );
          } else if(handleId.equals(videoServerSessionsHolder.getScreenHandleId().orElse(""))) {
            videoServerSessionsHolder.setScreenConnected(false);
            removeSessionFromVideoIn(new FeedId(mTeamSessionId, FeedId.Type.screen));
            sendConnectionChanged(
              mUserId,
              mTeamSessionId,
              videoServerSessionsHolder.createMeetingSessionStatus(mTeamSessionId),
              false
            );
            mRtcEventsListener.onScreenConnectionChanged(
              mMeetingId,
              videoServerSessionsHolder.getUserId(),
              mTeamSessionId,
              videoServerSessionsHolder.isScreenConnected()
            );
            videoServerSessionsHolder.queue(
              () ->
                destroyHandleIfPresent(
                  videoServerSessionsHolder.getVideoServerSessionId(),
                  videoServerSessionsHolder.getScreenHandleId()
                ).thenAccept(
                  voidFuture ->
                    videoServerSessionsHolder.setScreenHandleId(Optional.empty())
                )
            );
          } else if(handleId.equals(videoServerSessionsHolder.getAudioHandleId().orElse(""))) {
            // Audio and video-in failures only update the state and notify; their handles are
            // kept.
            videoServerSessionsHolder.setAudioConnected(false);
            sendConnectionChanged(
              mUserId,
              mTeamSessionId,
              videoServerSessionsHolder.createMeetingSessionStatus(mTeamSessionId),
              false
            );
            mRtcEventsListener.onAudioConnectionChanged(
              mMeetingId,
              videoServerSessionsHolder.getUserId(),
              mTeamSessionId,
              videoServerSessionsHolder.isAudioConnected()
            );
            // TODO: Handle this fail case
          } else if(handleId.equals(videoServerSessionsHolder.getVideoInHandleId().orElse(""))) {
            videoServerSessionsHolder.setVideoInConnected(false);
            sendConnectionChanged(
              mUserId,
              mTeamSessionId,
              videoServerSessionsHolder.createMeetingSessionStatus(mTeamSessionId),
              true
            );
            mRtcEventsListener.onVideoInConnectionChanged(
              mMeetingId,
              videoServerSessionsHolder.getUserId(),
              mTeamSessionId,
              videoServerSessionsHolder.isVideoInConnected()
            );
            // TODO: Handle this fail case
          } else {
            // As in onPeerConnectionActive, an unknown handle throws from the callback.
            throw new RuntimeException();
          }
        }
      );
    }

    /**
     * Voice activity is forwarded only when the map holds the id given by the server, and that id
     * is passed on as the team session id.
     */
    @Override
    public void onUserTalking(String videoServerSessionId, boolean talking)
    {
      if(mTeamSessionToVideoServerSessionsMap.containsKey(videoServerSessionId)) {
        mRtcEventsListener.onUserVoice(mMeetingId, mUserId, videoServerSessionId, talking);
      }
    }

    /**
     * Wraps the map lookup so callbacks can skip work for a participant that has been removed.
     */
    private Optional<VideoServerSessionsHolder> getVideoServerSessionsHolder(String teamSessionId)
    {
      VideoServerSessionsHolder holder = mTeamSessionToVideoServerSessionsMap.get(teamSessionId);
      if(holder == null) {
        return Optional.empty();
      }
      return Optional.of(holder);
    }

    /**
     * Runs the subscription pass for every participant except the one whose feed changed, each
     * guarded by its own performJoin and joinFinished.
     */
    private void resubscribeVideoInputs(String teamSessionId)
    {
      mTeamSessionToVideoServerSessionsMap.entrySet().stream()
        .filter(entry -> !teamSessionId.equals(entry.getKey()))
        .forEach(entry -> subscribeToAllVideoInputs(entry.getKey()));
    }
  }
}
