package com.jalretia.modules.chat.server.encoding;

import com.jalretia.modules.chat.server.events.Event;

/**
 * Gives the encoder of an event for one kind of client.
 */
public interface EncoderFactory
{
  Encoder createEncoder(Event event);
}
