package com.jalretia.modules.chat.server.events;

/**
 * Kind of a stored conversation message. The short code is what the MESSAGE_TYPE column holds, so
 * existing codes must never change.
 */
public enum EventType
{
  Message( (short) 0 ),
  SharedFile( (short) 1 ),
  ConversationCreated( (short) 2 ),
  ConversationDeleted( (short) 3 ),
  ConversationNameChanged( (short) 4 ),
  ConversationTopicChanged( (short) 5 ),
  ConversationPictureChanged( (short) 6 ),
  ConversationMemberJoined( (short) 7 ),
  ConversationMemberLeft( (short) 8 ),
  ConversationMemberKicked( (short) 9 ),
  MeetingStarted( (short) 10 ),
  MeetingEnded( (short) 11 ),
  ;

  private final short mCode;

  EventType( short code )
  {
    mCode = code;
  }

  public short toShort()
  {
    return mCode;
  }

  /**
   * Throws IllegalArgumentException for a code no constant carries.
   */
  public static EventType fromShort( short code )
  {
    for( EventType eventType : values() )
    {
      if( eventType.mCode == code )
      {
        return eventType;
      }
    }
    throw new IllegalArgumentException( "Unknown event type " + code );
  }
}
