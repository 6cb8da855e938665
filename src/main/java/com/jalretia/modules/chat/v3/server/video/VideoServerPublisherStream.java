package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Containerable;

/**
 * One stream a publisher sends, as the video room lists it.
 */
public class VideoServerPublisherStream implements Containerable
{
  VideoServerPublisherStream(String type, long mindex, String mid, String codec)
  {
  }
}
