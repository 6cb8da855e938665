/*
 * Builds a VideoServerMeetingImpl on a node picked from the VideoServer pool by chaining
 * asynchronous setup steps. The steps register a session, create an audiobridge handle and then a
 * videoroom handle, and create an audio room and then a video room using preferences for the named
 * server. Each step starts only after the previous one succeeds, and a failure at any step fails
 * the returned stage. Both create overloads share this path and differ only in the events listener
 * passed on.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.google.inject.Inject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.RtcEventsListener;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;

public class VideoServerMeetingFactoryImpl implements VideoServerMeetingFactory
{
  private final VideoServerPoolService mVideoServerPoolService;
  private final VideoServerPreferencesFactory mVideoServerPreferencesFactory;
  private final RtcEventsListener mRtcEventsListener;

  @Inject
  public VideoServerMeetingFactoryImpl(
      VideoServerPoolService videoServerPoolService,
      VideoServerPreferencesFactory videoServerPreferencesFactory,
      RtcEventsListener rtcEventsListener
  )
  {
    mVideoServerPoolService = videoServerPoolService;
    mVideoServerPreferencesFactory = videoServerPreferencesFactory;
    mRtcEventsListener = rtcEventsListener;
  }

  @Override
  public boolean isVideoServerAvailable()
  {
    return mVideoServerPoolService.hasActiveConnection();
  }

  @Override
  public CompletionStage<VideoServerMeeting> create(String ownerId,
                                                    String meetingId,
                                                    RtcEventsListener rtcEventsListener,
                                                    String serverName)
  {
    return createVideoServerMeeting(ownerId, meetingId, serverName, rtcEventsListener);
  }

  @Override
  public CompletionStage<VideoServerMeeting> create(String ownerId, String meetingId,
                                                    String serverName)
  {
    // The injected listener is used when the caller gives none.
    return createVideoServerMeeting(ownerId, meetingId, serverName, mRtcEventsListener);
  }

  private CompletionStage<VideoServerMeeting> createVideoServerMeeting(
      String ownerId,
      String meetingId,
      String serverName,
      RtcEventsListener rtcEventsListener
  )
  {
    // This check throws straight from the call instead of failing the returned stage, so callers
    // must handle both failure paths.
    if (!isVideoServerAvailable()) {
      throw new RuntimeException("No VideoServer connection is available");
    }

    return mVideoServerPoolService.selectNode().thenCompose(
        optionalClient -> {
          // The pool may still yield no node after the check above. Throwing inside thenCompose
          // fails the returned stage, with the exception wrapped in a CompletionException.
          if (!optionalClient.hasValue()) {
            throw new RuntimeException("No VideoServer connection is available");
          }
          final VideoServerClient videoServerClient = optionalClient.get();
          // These holders let later stages read ids produced by earlier ones, since lambda
          // captures must be effectively final. Each holder is set before the next stage that
          // reads it runs.
          final AtomicReference<String> videoServerSessionId = new AtomicReference<>();
          final AtomicReference<String> audioHandle = new AtomicReference<>();
          final AtomicReference<String> videoHandle = new AtomicReference<>();
          final AtomicReference<String> audioRoomId = new AtomicReference<>();
          return videoServerClient.registerNewSession().thenCompose(
              sessionIdFuture -> {
                videoServerSessionId.set(sessionIdFuture);
                ZELog.chat.info("New meeting on VideoServer client: " + videoServerClient.getVideoServerAddress());
                return videoServerClient.createHandleFor(
                    videoServerSessionId.get(),
                    "janus.plugin.audiobridge");
              }

          ).thenCompose(audioHandleFuture -> {
            audioHandle.set(audioHandleFuture);
            return videoServerClient.createHandleFor(
                videoServerSessionId.get(),
                "janus.plugin.videoroom");

          }).thenCompose(videoHandleFuture -> {
            videoHandle.set(videoHandleFuture);
            // The audio room is created through the audiobridge handle and the video room through
            // the videoroom handle, each with preferences chosen by serverName.
            return videoServerClient.createAudioRoom(
                videoServerSessionId.get(),
                audioHandle.get(),
                mVideoServerPreferencesFactory.createAudioRoomPreferences(serverName));
          }).thenCompose(audioRoomIdFuture -> {
            audioRoomId.set(audioRoomIdFuture);
            return videoServerClient.createVideoRoom(
                videoServerSessionId.get(),
                videoHandle.get(),
                mVideoServerPreferencesFactory.createVideoRoomPreferences(serverName));
          }).thenApply(videoRoomId -> {
            // The video room id comes straight from the last stage; the other ids come from the
            // holders.
            return new VideoServerMeetingImpl(
                ownerId,
                meetingId,
                videoServerClient,
                rtcEventsListener,
                videoServerSessionId.get(),
                audioRoomId.get(),
                videoRoomId,
                audioHandle.get(),
                videoHandle.get(),
                mVideoServerPreferencesFactory);
          });
        }
    );
  }
}
