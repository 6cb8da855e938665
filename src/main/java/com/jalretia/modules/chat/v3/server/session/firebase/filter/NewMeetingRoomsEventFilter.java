/*
 * Drops some new_meeting events when meeting rooms are enabled and passes every other event
 * unchanged, so it acts as a drop rule rather than a whitelist.
 */
package com.jalretia.modules.chat.v3.server.session.firebase.filter;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

public class NewMeetingRoomsEventFilter implements EventFilter
{
  private final boolean mMeetingRoomsFeaturesEnabled;

  public NewMeetingRoomsEventFilter( final boolean meetingRoomsFeaturesEnabled )
  {
    mMeetingRoomsFeaturesEnabled = meetingRoomsFeaturesEnabled;
  }

  @Override public Optional<ChatEvent> filter( final ChatEvent event )
  {
    final String eventType = event.getBody().getString( "type" );
    // All four must hold to drop; e.g. new_meeting, enabled, min API 17, conversation type "group"
    // is dropped, while "user_room" or min API 16 passes.
    if( "new_meeting".equals( eventType )
      && mMeetingRoomsFeaturesEnabled
      && event.getMinApiVersion() >= 17
      && !event.getBody().getString("conversation_type").equals("user_room")
    )
    {
      return Optional.empty();
    }
    return Optional.of( event );
  }
}
