package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Containerable;

/**
 * One stream a publisher sends, as the video room lists it.
 */
public class VideoServerPublisherStream implements Containerable
{
  private final String mType;
  private final long   mMindex;
  private final String mMid;
  private final String mCodec;

  VideoServerPublisherStream(String type, long mindex, String mid, String codec)
  {
    mType = type;
    mMindex = mindex;
    mMid = mid;
    mCodec = codec;
  }

  public String getType()
  {
    return mType;
  }

  public long getMindex()
  {
    return mMindex;
  }

  public String getMid()
  {
    return mMid;
  }

  public String getCodec()
  {
    return mCodec;
  }
}
