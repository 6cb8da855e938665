/*
 * Turns an iq result from the client into one event aimed at its "to" address. The event carries
 * the first query element's namespace and the var of every feature element, all read through
 * StanzaReader.
 */
package com.jalretia.modules.chat.server.xmpp.handlers;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.ZxEventIqResult;
import com.jalretia.modules.chat.server.xmpp.StanzaHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * The result the client answers a request with, and the features it lists, passed to whoever sent
 * the request.
 */
public class SendResultIqHandler implements StanzaHandler
{
  private final SpecificAddress mSender;

  public SendResultIqHandler(SpecificAddress sender)
  {
    mSender = sender;
  }

  @Override
  public List<Event> handle(String xml) throws XMLStreamException
  {
    StanzaReader stanza = new StanzaReader(xml);
    StanzaReader.Element query = stanza.child("query");
    List<String> features = new ArrayList<>();
    // Feature elements are collected at any depth below the root, in document order. One without
    // var adds an empty string.
    for( StanzaReader.Element feature : stanza.children("feature") )
    {
      features.add(feature.attribute("var"));
    }
    String id = stanza.attribute("id");
    // The stanza's id is kept when present, otherwise a random one is made. A result without a
    // query element gets an empty namespace.
    return Collections.singletonList(new ZxEventIqResult(
      id.isEmpty() ? EventId.randomUUID() : EventId.fromString(id),
      mSender,
      new Target(new SpecificAddress(stanza.attribute("to"))),
      query == null ? "" : query.mNamespace,
      features
    ));
  }
}
