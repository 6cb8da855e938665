/*
 * Immutable value holding a session id and seven media flags: webcam and screen wishes, audio
 * mute, and four connection states. It is compared by value over all eight fields, so two
 * snapshots of the same state are equal.
 */
package com.jalretia.modules.chat.v3.server;

import java.util.Objects;

public class MeetingSessionStatus
{
  private final String  mSessionId;
  private final boolean mWantsWebcam;
  private final boolean mWantsScreen;
  private final boolean mAudioMuted;
  private final boolean mVideoConnected;
  private final boolean mScreenConnected;
  private final boolean mAudioConnected;
  private final boolean mVideoInConnected;

  /**
   * The seven booleans are positional, in the order wantsWebcam, wantsScreen, audioMuted,
   * videoConnected, screenConnected, audioConnected, videoInConnected. Swapping two still
   * compiles, so callers must match this order, which differs from the getter order below.
   */
  public MeetingSessionStatus(
      String sessionId,
      boolean wantsWebcam,
      boolean wantsScreen,
      boolean audioMuted,
      boolean videoConnected,
      boolean screenConnected,
      boolean audioConnected,
      boolean videoInConnected
  )
  {
    mSessionId = sessionId;
    mWantsWebcam = wantsWebcam;
    mWantsScreen = wantsScreen;
    mAudioMuted = audioMuted;
    mVideoConnected = videoConnected;
    mScreenConnected = screenConnected;
    mAudioConnected = audioConnected;
    mVideoInConnected = videoInConnected;
  }

  public String getSessionId()
  {
    return mSessionId;
  }

  public boolean wantsWebcam()
  {
    return mWantsWebcam;
  }

  public boolean wantsScreen()
  {
    return mWantsScreen;
  }

  public boolean isScreenConnected()
  {
    return mScreenConnected;
  }

  public boolean isVideoInConnected()
  {
    return mVideoInConnected;
  }

  public boolean isAudioMuted()
  {
    return mAudioMuted;
  }

  public boolean isVideoConnected()
  {
    return mVideoConnected;
  }

  public boolean isAudioConnected()
  {
    return mAudioConnected;
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }
    MeetingSessionStatus that = (MeetingSessionStatus) o;
    // The session id is compared null-safely and last, after the boolean checks; hashCode covers
    // the same eight fields so equal objects hash alike.
    return mWantsWebcam == that.mWantsWebcam && mWantsScreen == that.mWantsScreen
        && mAudioMuted == that.mAudioMuted && mVideoConnected == that.mVideoConnected
        && mScreenConnected == that.mScreenConnected && mAudioConnected == that.mAudioConnected
        && mVideoInConnected == that.mVideoInConnected && Objects.equals( mSessionId, that.mSessionId );
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( mSessionId, mWantsWebcam, mWantsScreen, mAudioMuted, mVideoConnected, mScreenConnected, mAudioConnected, mVideoInConnected );
  }
}
