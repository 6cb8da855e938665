/*
 * Turns a client's service discovery iq into one EventDiscovery, sent from the client's exposed
 * address to the stanza's addressee. It asks for items when the query child carries the items
 * namespace and for info otherwise.
 */
package com.jalretia.modules.chat.server.xmpp.handlers;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventDiscovery;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.xmpp.JabberProtocol;
import com.jalretia.modules.chat.server.xmpp.StanzaHandler;

import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * A service discovery request of the client, for the features or the items of an address.
 */
public class DiscoveryHandler implements StanzaHandler
{
  private final Session mSession;

  public DiscoveryHandler(Session session)
  {
    mSession = session;
  }

  @Override
  public List<Event> handle(String xml) throws XMLStreamException
  {
    StanzaReader stanza = new StanzaReader(xml);
    StanzaReader.Element query = stanza.child("query");
    // Any namespace other than the items one, including the info namespace, yields info.
    EventDiscovery.DiscoveryQuery discoveryQuery = JabberProtocol.DISCO_ITEMS.equals(query.mNamespace)
      ? EventDiscovery.DiscoveryQuery.items
      : EventDiscovery.DiscoveryQuery.info;
    String id = stanza.attribute("id");
    // Both lists start empty and the stanza's type attribute passes through unchanged; a missing
    // id is replaced by a random one.
    return Collections.singletonList(new EventDiscovery(
      id.isEmpty() ? EventId.randomUUID() : EventId.fromString(id),
      mSession.getExposedAddress(),
      new Target(new SpecificAddress(stanza.attribute("to"))),
      stanza.attribute("type"),
      Collections.emptyList(),
      Collections.emptyList(),
      discoveryQuery
    ));
  }
}
