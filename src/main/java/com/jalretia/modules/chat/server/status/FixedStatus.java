/*
 * Holds an immutable presence value; the three shared constants have empty text and no meeting.
 * onlyMeeting derives how the status looks in one room. Equality counts the meeting while the hash
 * leaves it out, which stays consistent because equal values still hash alike.
 */
package com.jalretia.modules.chat.server.status;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.address.SpecificAddress;

import java.util.Objects;

/**
 * A presence with an optional text and, while the user is in a meeting, that meeting's room.
 */
public class FixedStatus implements Status
{
  public static final FixedStatus Available    = new FixedStatus(StatusType.AVAILABLE, "", Optional.empty());
  public static final FixedStatus Offline      = new FixedStatus(StatusType.OFFLINE, "", Optional.empty());
  public static final FixedStatus Unsubscribed = new FixedStatus(StatusType.UNSUBSCRIBED, "", Optional.empty());

  private final StatusType                mType;
  private final String                    mText;
  private final Optional<SpecificAddress> mMeeting;

  public FixedStatus(StatusType type, String text, Optional<SpecificAddress> meeting)
  {
    mType = type;
    mText = text;
    mMeeting = meeting;
  }

  @Override
  public StatusType getType()
  {
    return mType;
  }

  @Override
  public String getText()
  {
    return mText;
  }

  @Override
  public boolean isInvisible()
  {
    return mType == StatusType.INVISIBLE;
  }

  @Override
  public Status onlyMeeting(SpecificAddress roomAddress)
  {
    // With no meeting, the same instance is returned for every room.
    if( !mMeeting.hasValue() )
    {
      return this;
    }
    // Example: a status whose meeting is room R shows in R as BUSY and still names R; in any other
    // room it keeps its own type and the meeting is dropped.
    return mMeeting.get().equals(roomAddress)
      ? new FixedStatus(StatusType.BUSY, mText, mMeeting)
      : new FixedStatus(mType, mText, Optional.empty());
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;
    FixedStatus that = (FixedStatus) o;
    return mType == that.mType
      && mText.equals(that.mText)
      && Objects.equals(mMeeting.optValue(null), that.mMeeting.optValue(null));
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mType, mText);
  }

  @Override
  public String toString()
  {
    // Yields available when the text is empty and away:lunch for an away status with text lunch.
    return mType.name().toLowerCase() + (mText.isEmpty() ? "" : ":" + mText);
  }
}
