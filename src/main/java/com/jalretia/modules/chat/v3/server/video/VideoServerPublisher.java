package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Containerable;

import java.util.List;

/**
 * A participant publishing in a video room: its feed and the streams it sends.
 */
public class VideoServerPublisher implements Containerable
{
  private final FeedId                           mFeedId;
  private final String                           mDisplay;
  private final List<VideoServerPublisherStream> mStreams;

  VideoServerPublisher(FeedId feedId, String display, List<VideoServerPublisherStream> streams)
  {
    mFeedId = feedId;
    mDisplay = display;
    mStreams = streams;
  }

  public FeedId getFeedId()
  {
    return mFeedId;
  }

  public String getDisplay()
  {
    return mDisplay;
  }

  public List<VideoServerPublisherStream> getStreams()
  {
    return mStreams;
  }
}
