/*
 * Answers a client's roster delimiter request with one event addressed back to the requesting
 * connection.
 */
package com.jalretia.modules.chat.server.xmpp.handlers;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.ZxEventRosterDelimiter;
import com.jalretia.modules.chat.server.xmpp.StanzaHandler;

import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * The client asks the delimiter of nested buddy groups; it is answered to the client itself.
 */
public class RoasterDelimeterHandler implements StanzaHandler
{
  private final SpecificAddress mSender;

  public RoasterDelimeterHandler(SpecificAddress sender)
  {
    mSender = sender;
  }

  @Override
  public List<Event> handle(String xml) throws XMLStreamException
  {
    String id = new StanzaReader(xml).attribute("id");
    // The request's id is reused, or a random one is made when it has none. The event comes from
    // the sender's bare address and targets the full address with its resource, so only the asking
    // resource is addressed.
    return Collections.singletonList(new ZxEventRosterDelimiter(
      id.isEmpty() ? EventId.randomUUID() : EventId.fromString(id),
      mSender.withoutResource(),
      new Target(mSender)
    ));
  }
}
