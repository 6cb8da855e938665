package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;

/**
 * A feed a session receives. The mid, the track id in the session's own negotiation, is known
 * only once the video server has answered; two streams of the same feed are equal whatever their
 * mid.
 */
class VideoServerSubscriptionStream implements ContainerEncoder
{
  private final FeedId           mFeedId;
  private final Optional<String> mMid;

  VideoServerSubscriptionStream(FeedId feedId, Optional<String> mid)
  {
    mFeedId = feedId;
    mMid = mid;
  }

  FeedId getFeedId()
  {
    return mFeedId;
  }

  Optional<String> getMid()
  {
    return mMid;
  }

  @Override
  public Container encode()
  {
    Container stream = new ContainerImpl();
    stream.putString(VideoServer.Field.FEED, mFeedId.toString());
    return stream;
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;
    return mFeedId.equals(((VideoServerSubscriptionStream) o).mFeedId);
  }

  @Override
  public int hashCode()
  {
    return mFeedId.hashCode();
  }
}
