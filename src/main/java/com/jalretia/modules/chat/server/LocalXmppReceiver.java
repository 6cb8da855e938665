/*
 * Reads the from attribute of a stanza's first element and wraps that address in a session that
 * cannot receive events. It then passes the original stanza text to StanzaProcessor with that
 * session as the sender. The text is read here by a StAX reader only to find the sender; the whole
 * string then goes to the processor unchanged.
 */
package com.jalretia.modules.chat.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.session.SessionUUID;
import com.jalretia.modules.chat.server.xmpp.RewindableXmlStreamReader;
import com.jalretia.modules.chat.server.xmpp.netty.StanzaProcessor;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Takes a stanza another server routes here for its local users, as if the client named in its
 * "from" had sent it on this server.
 */
@Singleton
public class LocalXmppReceiver
{
  /**
   * Built once by RewindableXmlStreamReader and shared by every call to from.
   */
  private static final XMLInputFactory sInputFactory = RewindableXmlStreamReader.createInputFactory();

  private final StanzaProcessor mStanzaProcessor;

  @Inject
  public LocalXmppReceiver(StanzaProcessor stanzaProcessor)
  {
    mStanzaProcessor = stanzaProcessor;
  }

  public void processStanza(String stanza) throws ChatException, XMLStreamException
  {
    Session sender = new RemoteSession(new SpecificAddress(from(stanza)));
    mStanzaProcessor.process(() -> sender, stanza);
  }

  private static String from(String stanza) throws XMLStreamException
  {
    XMLStreamReader sr = sInputFactory.createXMLStreamReader(new StringReader(stanza));
    while( sr.hasNext() )
    {
      int event = sr.next();
      // A document type declaration ends parsing with an error before any element is read.
      if( event == XMLStreamConstants.DTD )
      {
        throw new XMLStreamException("A routed stanza must not declare a document type");
      }
      if( event == XMLStreamConstants.START_ELEMENT )
      {
        // Only the first start element, the stanza's root, is inspected; attributes of nested
        // elements are never reached.
        String from = sr.getAttributeValue(null, "from");
        if( from == null || from.isEmpty() )
        {
          throw new XMLStreamException("A routed stanza must name its sender");
        }
        return from;
      }
    }
    // Reached when the text holds no element, for example an empty string or only whitespace.
    throw new XMLStreamException("Empty stanza");
  }

  /**
   * The client of another server a routed stanza comes from; nothing is delivered to it here.
   */
  private static class RemoteSession extends Session
  {
    RemoteSession(SpecificAddress address)
    {
      // The lambda answers true for any event, target and session.
      super(SessionUUID.randomUUID(), address, (event, target, session) -> true);
    }

    @Override
    protected boolean send(Event event)
    {
      return false;
    }

    @Override
    public void close()
    {
    }
  }
}
