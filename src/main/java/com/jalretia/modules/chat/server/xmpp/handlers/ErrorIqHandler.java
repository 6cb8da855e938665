/*
 * Reads a client's error answer and turns it into one ZxEventIqError. The event goes from the
 * sender given at construction to the stanza's addressee and lists each known error condition
 * found in the stanza.
 */
package com.jalretia.modules.chat.server.xmpp.handlers;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.IqError;
import com.jalretia.modules.chat.server.events.ZxEventIqError;
import com.jalretia.modules.chat.server.xmpp.StanzaHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * An error the client answers a request with, passed to whoever sent the request.
 */
public class ErrorIqHandler implements StanzaHandler
{
  private final SpecificAddress mSender;

  public ErrorIqHandler(SpecificAddress sender)
  {
    mSender = sender;
  }

  @Override
  public List<Event> handle(String xml) throws XMLStreamException
  {
    StanzaReader stanza = new StanzaReader(xml);
    List<IqError> errors = new ArrayList<>();
    // Each IqError whose tag appears as a child is added in enum order, so several conditions can
    // be reported together, and a stanza with none of them gives an empty list.
    for( IqError error : IqError.values() )
    {
      if( stanza.child(error.getTag()) != null )
      {
        errors.add(error);
      }
    }
    String id = stanza.attribute("id");
    // Without an error element, the error type falls back to cancel.
    StanzaReader.Element error = stanza.child("error");
    return Collections.singletonList(new ZxEventIqError(
      id.isEmpty() ? EventId.randomUUID() : EventId.fromString(id),
      mSender,
      new Target(new SpecificAddress(stanza.attribute("to"))),
      error == null ? "cancel" : error.attribute("type"),
      errors
    ));
  }
}
