/*
 * Immutable record saying a user has muted a destination of a given target type until a point in
 * time, compared by value over all four fields with null-safe string checks.
 */
package com.jalretia.modules.chat.v3.server;

import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.util.Objects;

public class MuteRecord
{

  private final String mUserId;
  private final String mDestination;

  private final TargetType mTargetType;
  /**
   * A point in time held as a long, whose unit comes from whoever builds the record; two records
   * differing only here are unequal, so a changed expiry counts as a distinct record.
   */
  private final long       mMutedUntil;

  public MuteRecord(
      String userId,
      String destination,
      TargetType targetType,
      long mutedUntil
  )
  {
    mUserId = userId;
    mDestination = destination;
    mTargetType = targetType;
    mMutedUntil = mutedUntil;
  }

  public String getUserId()
  {
    return mUserId;
  }

  public String getDestination()
  {
    return mDestination;
  }

  public TargetType getTargetType()
  {
    return mTargetType;
  }

  public long getMutedUntil()
  {
    return mMutedUntil;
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
    MuteRecord that = (MuteRecord) o;
    return mMutedUntil == that.mMutedUntil &&
        Objects.equals( mUserId, that.mUserId ) &&
        Objects.equals( mDestination, that.mDestination ) &&
        mTargetType == that.mTargetType;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( mUserId, mDestination, mTargetType, mMutedUntil );
  }
}
