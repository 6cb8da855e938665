/*
 * Callbacks for VideoServer events, each with an empty default body, so a listener overrides only
 * the ones it needs. WebRtcFailure classifies why a peer connection ended.
 */
package com.jalretia.modules.chat.v3.server.video;

public interface VideoServerEventsListener
{

  enum WebRtcFailure
  {
    Closed,
    IceFailed,
    Unknown,
  }

  default void onPeerConnectionFailure(String handleId, WebRtcFailure reason) {}
  default void onPeerConnectionActive(String handleId) {}
  default void onMediaChange(String handleId, boolean on) {}
  default void onVideoRoomUpdated(VideoSubscriptionAnswer sessionDescription) {}
  default void onUserTalking(String videoServerSessionId, boolean isTalking) {}
  default void onUserMuted(String videoServerSessionId, boolean muted){ }

}
