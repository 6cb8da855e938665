package com.jalretia.modules.chat.v3.server.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalretia.lib.Optional;

import java.util.Set;

import org.junit.jupiter.api.Test;

class VideoServerSessionsHolderTest
{
  private final VideoServerSessionsHolder mHolder = new VideoServerSessionsHolder(
    "1", "user", Optional.empty(), Optional.empty(), Optional.empty(), Optional.of("2"), false, false);

  @Test
  void aSubscriptionChangeAskedWhileOneRunsIsRunAfterIt()
  {
    assertTrue(mHolder.performJoin());
    assertFalse(mHolder.performJoin());
    assertTrue(mHolder.joinFinished());
    assertTrue(mHolder.performJoin());
    assertFalse(mHolder.joinFinished());
  }

  @Test
  void aNewVideoInHandleStartsUnjoinedWithNoStreams()
  {
    FeedId webcam = new FeedId("other", FeedId.Type.webcam);
    mHolder.setJoinedAsSubscriber(true);
    mHolder.setVideoInConnected(true);
    mHolder.setSubscribedVideoStreams(Set.of(new VideoServerSubscriptionStream(webcam, Optional.of("0"))));

    mHolder.setVideoInHandleId(Optional.of("3"));

    assertFalse(mHolder.isJoinedAsSubscriber());
    assertFalse(mHolder.isVideoInConnected());
    assertEquals(Set.of(), mHolder.getSubscribedVideoStreams());
  }

  @Test
  void wishesReportWhetherTheyChanged()
  {
    assertTrue(mHolder.wantsWebcam(true));
    assertFalse(mHolder.wantsWebcam(true));
    assertFalse(mHolder.setAudioMuted(false));
    assertTrue(mHolder.setAudioMuted(true));
  }
}
