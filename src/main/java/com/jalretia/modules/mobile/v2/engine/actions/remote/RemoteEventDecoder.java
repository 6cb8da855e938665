package com.jalretia.modules.mobile.v2.engine.actions.remote;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.KindObjectMapper;
import com.jalretia.modules.mobile.v2.as.events.Event;

import java.io.IOException;

/**
 * Reads and writes the events a server of a shared folder sends back for a remote action: one
 * event a packet, as JSON with its class.
 */
public class RemoteEventDecoder
{
  static final String EVENT = "event";

  private static final ObjectMapper sMapper;

  static
  {
    PolymorphicTypeValidator typeValidator = BasicPolymorphicTypeValidator.builder()
      .allowIfSubType("com.jalretia.")
      .allowIfSubType("java.util.")
      .allowIfSubType("java.lang.")
      .allowIfSubType("java.time.")
      .allowIfSubTypeIsArray()
      .build();
    sMapper = new KindObjectMapper().activateDefaultTyping(typeValidator);
  }

  public Event decode(ZELinkStream stream) throws IOException
  {
    return sMapper.readValue(stream.getJSON().getString(EVENT), Event.class);
  }

  static String encode(Event event) throws IOException
  {
    return sMapper.writeValueAsString(event);
  }
}
