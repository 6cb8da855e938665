/*
 * Drops certain user_joined_room events when meeting rooms are enabled and passes every other
 * event unchanged.
 */
package com.jalretia.modules.chat.v3.server.session.firebase.filter;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

public class UserRoomJoinedEventsFilter implements EventFilter
{
  private final boolean mMeetingRoomsFeaturesEnabled;

  public UserRoomJoinedEventsFilter( final boolean meetingRoomsFeaturesEnabled )
  {
    mMeetingRoomsFeaturesEnabled = meetingRoomsFeaturesEnabled;
  }

  @Override public Optional<ChatEvent> filter( final ChatEvent event )
  {
    final String eventType = event.getBody().getString( "type" );
    final Container body = event.getBody();
    // Read with false as the fallback value.
    final boolean temporary = body.optBoolean( "temporary", false );
    // Dropped only if all hold; e.g. with the feature on and min API 17, temporary true drops even
    // a user_room join, and a non-temporary join is dropped unless its conversation_type is
    // user_room.
    if( "user_joined_room".equals( eventType )
      && mMeetingRoomsFeaturesEnabled
      && event.getMinApiVersion() >= 17
      && ( temporary || !body.getString( "conversation_type" ).equals( "user_room" ) )
    )
    {
      return Optional.empty();
    }
    return Optional.of( event );
  }
}
