/*
 * Holds one immutable buddy entry of a user, with the request state kept as a RelationshipType
 * whose short codes convert both ways.
 */
package com.jalretia.modules.chat.server.relationship;

import com.jalretia.modules.chat.server.address.SpecificAddress;

/**
 * A buddy of a user: the buddy's address, the name and group the user gave it, and how far the
 * buddy request went.
 */
public class Relationship
{
  /**
   * Each state has a fixed short code, so toShort and fromShort round-trip: ACCEPTED is 0 and
   * BLOCKED is 3.
   */
  public enum RelationshipType
  {
    ACCEPTED((short) 0),
    PENDING((short) 1),
    NEED_RESPONSE((short) 2),
    BLOCKED((short) 3);

    private final short mCode;

    RelationshipType(short code)
    {
      mCode = code;
    }

    public short toShort()
    {
      return mCode;
    }

    /**
     * Scans the four constants in order; fromShort(2) gives NEED_RESPONSE, and a code outside 0 to
     * 3 throws IllegalArgumentException rather than returning null.
     */
    public static RelationshipType fromShort(short code)
    {
      for( RelationshipType type : values() )
      {
        if( type.mCode == code )
        {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown relationship type " + code);
    }
  }

  private final SpecificAddress  mBuddyAddress;
  private final RelationshipType mType;
  private final String           mBuddyNickname;
  private final String           mGroup;

  public Relationship(SpecificAddress buddyAddress, RelationshipType type, String buddyNickname, String group)
  {
    mBuddyAddress = buddyAddress;
    mType = type;
    mBuddyNickname = buddyNickname;
    mGroup = group;
  }

  public SpecificAddress getBuddyAddress()
  {
    return mBuddyAddress;
  }

  public RelationshipType getType()
  {
    return mType;
  }

  public String getBuddyNickname()
  {
    return mBuddyNickname;
  }

  public String getGroup()
  {
    return mGroup;
  }
}
