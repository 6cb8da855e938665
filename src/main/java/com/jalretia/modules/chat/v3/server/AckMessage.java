/*
 * Immutable acknowledgement record holding a sender, a destination, a timestamp and a message id,
 * with value equality over all four fields so equal acks collapse in hash-based collections.
 */
package com.jalretia.modules.chat.v3.server;

import java.util.Objects;

public class AckMessage
{
  private final String mSender;
  private final String mDestination;
  private final long   mTimestamp;
  private final String mMessageId;

  public AckMessage(String sender, String destination, long timestamp, String messageId)
  {
    mSender = sender;
    mDestination = destination;
    mTimestamp = timestamp;
    mMessageId = messageId;
  }

  public String getSender()
  {
    return mSender;
  }

  public String getDestination()
  {
    return mDestination;
  }

  public long getTimestamp()
  {
    return mTimestamp;
  }

  public String getMessageId()
  {
    return mMessageId;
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
    AckMessage that = (AckMessage) o;
    // The strings are compared with their own equals, so sender, destination and message id must
    // be non-null on the receiver; hashCode, by contrast, accepts nulls through Objects.hash.
    return mTimestamp == that.mTimestamp && mSender.equals( that.mSender ) && mDestination.equals(
        that.mDestination ) && mMessageId.equals( that.mMessageId );
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( mSender, mDestination, mTimestamp, mMessageId );
  }
}
