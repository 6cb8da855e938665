package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Containerable;

import java.util.List;

/**
 * A participant publishing in a video room: its feed and the streams it sends.
 */
public class VideoServerPublisher implements Containerable
{
  VideoServerPublisher(FeedId feedId, String display, List<VideoServerPublisherStream> streams)
  {
  }
}
