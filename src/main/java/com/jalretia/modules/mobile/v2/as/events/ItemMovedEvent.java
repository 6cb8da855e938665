/*
 * Holds the outcome of moving one item: the source id, a numeric status and a destination id that
 * may be absent. Jackson builds it from the like-named properties, and encode passes it to the
 * Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;

import java.io.IOException;

/**
 * Result of moving one item.
 */
public class ItemMovedEvent implements Event
{
  private final String mSrcMsgId;
  /**
   * The status is a plain int that the constructor stores without any range check.
   */
  private final int mStatus;
  /**
   * Unlike the source id, the destination id may be missing, so readers must test the Optional
   * before using the string.
   */
  private final Optional<String> mDstMsgId;

  @JsonCreator
  public ItemMovedEvent(
    @JsonProperty("srcMsgId") String srcMsgId,
    @JsonProperty("status") int status,
    @JsonProperty("dstMsgId") Optional<String> dstMsgId
  )
  {
    mSrcMsgId = srcMsgId;
    mStatus = status;
    mDstMsgId = dstMsgId;
  }

  public String getSrcMsgId()
  {
    return mSrcMsgId;
  }

  public int getStatus()
  {
    return mStatus;
  }

  public Optional<String> getDstMsgId()
  {
    return mDstMsgId;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
