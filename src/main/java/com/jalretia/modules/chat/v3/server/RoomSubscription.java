/*
 * Value object describing one address's subscription to a group address: optional join and leave
 * timestamps plus optional banned, archive-access and temporary flags, compared by value across
 * all seven fields.
 */
package com.jalretia.modules.chat.v3.server;

import com.jalretia.lib.Optional;

import java.util.Objects;

public class RoomSubscription
{

  /**
   * Fields are not final, but nothing in the class reassigns them after the constructor.
   */
  private String            mAddress;
  private String            mGroupAddress;
  /**
   * An empty Optional here is a separate state from a present false or zero; equals compares these
   * wrappers through their own equals, so equality depends on how that Optional type defines it.
   */
  private Optional<Long>    mJoinedTimestamp;
  private Optional<Long>    mLeftTimestamp;
  private Optional<Boolean> mBanned;
  private Optional<Boolean> mCanAccessArchive;
  private Optional<Boolean> mTemporary;

  public RoomSubscription(
      String address,
      String groupAddress,
      Optional<Long> joinedTimestamp,
      Optional<Long> leftTimestamp,
      Optional<Boolean> banned,
      Optional<Boolean> canAccessArchive,
      Optional<Boolean> temporary
  )
  {
    mAddress = address;
    mGroupAddress = groupAddress;
    mJoinedTimestamp = joinedTimestamp;
    mLeftTimestamp = leftTimestamp;
    mBanned = banned;
    mCanAccessArchive = canAccessArchive;
    mTemporary = temporary;
  }

  public String getAddress()
  {
    return mAddress;
  }

  public String getGroupAddress()
  {
    return mGroupAddress;
  }

  public Optional<Long> getJoinedTimestamp()
  {
    return mJoinedTimestamp;
  }

  public Optional<Long> getLeftTimestamp()
  {
    return mLeftTimestamp;
  }

  public Optional<Boolean> getBanned()
  {
    return mBanned;
  }

  public Optional<Boolean> getCanAccessArchive()
  {
    return mCanAccessArchive;
  }

  public Optional<Boolean> getTemporary()
  {
    return mTemporary;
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
    RoomSubscription that = (RoomSubscription) o;
    // A null address or group address is tolerated because every field goes through
    // Objects.equals.
    return Objects.equals( mAddress, that.mAddress ) && Objects.equals( mGroupAddress, that.mGroupAddress ) && Objects.equals( mJoinedTimestamp, that.mJoinedTimestamp ) && Objects.equals( mLeftTimestamp, that.mLeftTimestamp ) && Objects.equals( mBanned, that.mBanned ) && Objects.equals( mCanAccessArchive, that.mCanAccessArchive ) && Objects.equals( mTemporary, that.mTemporary );
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( mAddress, mGroupAddress, mJoinedTimestamp, mLeftTimestamp, mBanned, mCanAccessArchive, mTemporary );
  }
}
