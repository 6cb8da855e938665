/*
 * Extends the encoder factory contract with overloads that turn ping, room-invite and room-topic
 * events into encoders, chosen by the event's static type.
 */
package com.jalretia.modules.chat.server.encoding;

import com.jalretia.modules.chat.server.events.EventInviteToRoom;
import com.jalretia.modules.chat.server.events.EventRoomTopic;
import com.jalretia.modules.chat.server.events.EventXmppPing;

public interface ZxEncoderFactory extends EncoderFactory
{
  Encoder createEncoder( EventXmppPing event );

  Encoder createEncoder( EventInviteToRoom event );

  Encoder createEncoder( EventRoomTopic eventRoomTopic );
}
