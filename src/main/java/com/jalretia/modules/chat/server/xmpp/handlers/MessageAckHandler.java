/*
 * Turns a client's delivery receipt into one EventMessageAck, sent from the client's exposed
 * address to the stanza's addressee. The acknowledged message is identified by the id and
 * timestamp attributes of the received child.
 */
package com.jalretia.modules.chat.server.xmpp.handlers;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventMessageAck;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.xmpp.StanzaHandler;

import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * A receipt of the client for a message it got, sent back to the message's sender.
 */
public class MessageAckHandler implements StanzaHandler
{
  private final Session mSession;

  public MessageAckHandler(Session session)
  {
    mSession = session;
  }

  @Override
  public List<Event> handle(String xml) throws XMLStreamException
  {
    StanzaReader stanza = new StanzaReader(xml);
    StanzaReader.Element received = stanza.child("received");
    // The received id goes straight to EventId.fromString, with no random fallback. An empty
    // timestamp becomes 0 and any other value is parsed as a long, so a non-numeric timestamp
    // throws NumberFormatException.
    String timestamp = received.attribute("timestamp");
    return Collections.singletonList(new EventMessageAck(
      mSession.getExposedAddress(),
      new SpecificAddress(stanza.attribute("to")),
      EventId.fromString(received.attribute("id")),
      timestamp.isEmpty() ? 0L : Long.parseLong(timestamp)
    ));
  }
}
