/*
 * Holds one participant's mutable state. Every mutable field is read and written under the
 * holder's monitor; the session id, user id and queue are fixed at creation. Setting a handle
 * clears its connected flag, and the wish setters return whether anything changed. performJoin and
 * joinFinished form a gate that merges subscription changes: a call that finds one running only
 * records the request, and the running change learns at its end that it must run again.
 * createMeetingSessionStatus reads all flags under a single lock.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

/**
 * One participant of a centralized meeting: its video server session, the handle of each of its
 * peer connections and whether that connection is up, what it asked for, and the feeds it
 * receives. Operations on it run one at a time through its queue. A replaced handle starts
 * disconnected; a new video-in handle has joined nothing yet.
 */
class VideoServerSessionsHolder
{
  private final String                             mVideoServerSessionId;
  private final String                             mUserId;
  /**
   * The queue orders whole asynchronous operations. synchronized alone cannot do this, since the
   * lock is released before a returned stage completes.
   */
  private final VideoServerAsyncQueue              mQueue;
  private Optional<String>                         mAudioHandleId;
  private Optional<String>                         mWebcamHandleId;
  private Optional<String>                         mScreenHandleId;
  private Optional<String>                         mVideoInHandleId;
  private boolean                                  mWantsWebcam;
  private boolean                                  mWantsScreen;
  private boolean                                  mAudioMuted;
  private boolean                                  mAudioConnected;
  private boolean                                  mWebcamConnected;
  private boolean                                  mScreenConnected;
  private boolean                                  mVideoInConnected;
  private boolean                                  mJoinedAsSubscriber;
  /**
   * Always an unmodifiable set that is replaced, never changed, so a set handed out earlier stays
   * as it was.
   */
  private Set<VideoServerSubscriptionStream>       mSubscribedVideoStreams;
  /**
   * True while a subscription change runs, between a performJoin that returns true and the
   * matching joinFinished.
   */
  private boolean                                  mJoining;
  /**
   * Records at most one pending request, however many calls arrive while a change runs.
   */
  private boolean                                  mJoinRequested;

  VideoServerSessionsHolder(
    String videoServerSessionId,
    String userId,
    Optional<String> audioHandleId,
    Optional<String> webcamHandleId,
    Optional<String> screenHandleId,
    Optional<String> videoInHandleId,
    boolean wantsWebcam,
    boolean audioMuted
  )
  {
    mVideoServerSessionId = videoServerSessionId;
    mUserId = userId;
    mQueue = new VideoServerAsyncQueue();
    mAudioHandleId = audioHandleId;
    mWebcamHandleId = webcamHandleId;
    mScreenHandleId = screenHandleId;
    mVideoInHandleId = videoInHandleId;
    mWantsWebcam = wantsWebcam;
    // Screen sharing always starts unwanted. All connected flags, and the subscriber join, start
    // false as Java defaults.
    mWantsScreen = false;
    mAudioMuted = audioMuted;
    mSubscribedVideoStreams = Collections.emptySet();
  }

  <T> CompletionStage<T> queue(Supplier<CompletionStage<T>> action)
  {
    return mQueue.queue(action);
  }

  String getVideoServerSessionId()
  {
    return mVideoServerSessionId;
  }

  String getUserId()
  {
    return mUserId;
  }

  synchronized Optional<String> getAudioHandleId()
  {
    return mAudioHandleId;
  }

  synchronized void setAudioHandleId(Optional<String> audioHandleId)
  {
    mAudioHandleId = audioHandleId;
    // This also happens when the handle is set to empty.
    mAudioConnected = false;
  }

  synchronized Optional<String> getWebcamHandleId()
  {
    return mWebcamHandleId;
  }

  synchronized void setWebcamHandleId(Optional<String> webcamHandleId)
  {
    mWebcamHandleId = webcamHandleId;
    mWebcamConnected = false;
  }

  synchronized Optional<String> getScreenHandleId()
  {
    return mScreenHandleId;
  }

  synchronized void setScreenHandleId(Optional<String> screenHandleId)
  {
    mScreenHandleId = screenHandleId;
    mScreenConnected = false;
  }

  synchronized Optional<String> getVideoInHandleId()
  {
    return mVideoInHandleId;
  }

  synchronized void setVideoInHandleId(Optional<String> videoInHandleId)
  {
    mVideoInHandleId = videoInHandleId;
    mVideoInConnected = false;
    mJoinedAsSubscriber = false;
    // Clearing the streams along with the join keeps readers from seeing feeds that belonged to
    // the old handle.
    mSubscribedVideoStreams = Collections.emptySet();
  }

  /**
   * Returns whether the wish changed.
   */
  synchronized boolean wantsWebcam(boolean wantsWebcam)
  {
    // For example, a wish of true set to false returns true; setting false again returns false.
    boolean changed = mWantsWebcam != wantsWebcam;
    mWantsWebcam = wantsWebcam;
    return changed;
  }

  synchronized boolean setWantsScreen(boolean wantsScreen)
  {
    boolean changed = mWantsScreen != wantsScreen;
    mWantsScreen = wantsScreen;
    return changed;
  }

  synchronized boolean setAudioMuted(boolean audioMuted)
  {
    boolean changed = mAudioMuted != audioMuted;
    mAudioMuted = audioMuted;
    return changed;
  }

  synchronized boolean isAudioConnected()
  {
    return mAudioConnected;
  }

  synchronized void setAudioConnected(boolean audioConnected)
  {
    mAudioConnected = audioConnected;
  }

  synchronized boolean isWebcamConnected()
  {
    return mWebcamConnected;
  }

  synchronized void setWebcamConnected(boolean webcamConnected)
  {
    mWebcamConnected = webcamConnected;
  }

  synchronized boolean isScreenConnected()
  {
    return mScreenConnected;
  }

  synchronized void setScreenConnected(boolean screenConnected)
  {
    mScreenConnected = screenConnected;
  }

  synchronized boolean isVideoInConnected()
  {
    return mVideoInConnected;
  }

  synchronized void setVideoInConnected(boolean videoInConnected)
  {
    mVideoInConnected = videoInConnected;
  }

  synchronized boolean isJoinedAsSubscriber()
  {
    return mJoinedAsSubscriber;
  }

  synchronized void setJoinedAsSubscriber(boolean joinedAsSubscriber)
  {
    mJoinedAsSubscriber = joinedAsSubscriber;
  }

  synchronized Set<VideoServerSubscriptionStream> getSubscribedVideoStreams()
  {
    // The set is unmodifiable and later setters replace it, so callers get a stable snapshot.
    return mSubscribedVideoStreams;
  }

  synchronized void setSubscribedVideoStreams(Collection<VideoServerSubscriptionStream> streams)
  {
    // Copied so that later changes to the caller's collection do not reach the holder; duplicates
    // collapse by the streams' equals.
    mSubscribedVideoStreams = Collections.unmodifiableSet(new HashSet<>(streams));
  }

  synchronized void removeSubscribedVideoStream(FeedId feedId)
  {
    // Copy-on-write: builds a new set and swaps it in, leaving any set already returned untouched.
    Set<VideoServerSubscriptionStream> streams = new HashSet<>(mSubscribedVideoStreams);
    // Removes every stream of that feed. An unknown feed leaves the contents as they were.
    streams.removeIf(stream -> stream.getFeedId().equals(feedId));
    mSubscribedVideoStreams = Collections.unmodifiableSet(streams);
  }

  /**
   * Starts a subscription change. While one runs, another request is only remembered, and this
   * returns false.
   */
  synchronized boolean performJoin()
  {
    if( mJoining )
    {
      // For example, if three calls arrive during one change, the first returns true, and the next
      // two return false and set this flag once.
      mJoinRequested = true;
      return false;
    }
    mJoining = true;
    return true;
  }

  /**
   * Ends the running subscription change; returns whether another was asked for meanwhile, in
   * which case the caller runs it.
   */
  synchronized boolean joinFinished()
  {
    mJoining = false;
    boolean requested = mJoinRequested;
    // Reset here, so the remembered request is reported to exactly one finishing change. The next
    // performJoin then starts it.
    mJoinRequested = false;
    return requested;
  }

  synchronized MeetingSessionStatus createMeetingSessionStatus(String teamSessionId)
  {
    // Built under the lock, so all flags in the status come from the same moment.
    return new MeetingSessionStatus(
      teamSessionId,
      mWantsWebcam,
      mWantsScreen,
      mAudioMuted,
      mWebcamConnected,
      mScreenConnected,
      mAudioConnected,
      mVideoInConnected
    );
  }
}
