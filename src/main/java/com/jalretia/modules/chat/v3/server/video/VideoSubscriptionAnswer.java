package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;

import java.util.Set;

/**
 * What a session receives after a subscription change: its streams, and the offer to negotiate
 * them with.
 */
public class VideoSubscriptionAnswer
{
  private final Set<VideoServerSubscriptionStream> mStreams;
  private final RtcSessionDescription              mRtcSessionDescription;

  VideoSubscriptionAnswer(Set<VideoServerSubscriptionStream> streams, RtcSessionDescription rtcSessionDescription)
  {
    mStreams = streams;
    mRtcSessionDescription = rtcSessionDescription;
  }

  Set<VideoServerSubscriptionStream> getStreams()
  {
    return mStreams;
  }

  RtcSessionDescription getRtcSessionDescription()
  {
    return mRtcSessionDescription;
  }
}
