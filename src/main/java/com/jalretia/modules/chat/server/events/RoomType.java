/*
 * Maps each room kind to the target type used for its events.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.v3.server.events.TargetType;

public enum RoomType
{
  Group( TargetType.GroupChat ),
  Channel( TargetType.Channel ),
  Space( TargetType.Space ),
  InstantMeeting( TargetType.InstantMeeting ),
  ;

  private final TargetType mEventType;

  RoomType( TargetType eventType )
  {
    mEventType = eventType;
  }

  public TargetType toEventType()
  {
    return mEventType;
  }

  /**
   * Matches names ignoring case, so "channel" yields Channel. A null or unknown name falls back to
   * Group instead of failing.
   */
  public static RoomType fromName( String name )
  {
    for( RoomType roomType : RoomType.values() )
    {
      if( roomType.name().equalsIgnoreCase( name ) )
      {
        return roomType;
      }
    }
    return Group;
  }
}
