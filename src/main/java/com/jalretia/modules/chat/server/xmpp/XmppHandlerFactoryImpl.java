/*
 * Builds handlers for the iq and presence requests a client sends once its session is up.
 * createHandler reads the stanza's header once, before looking at the type. It returns a lambda
 * that ignores its own argument and builds a single event from values already captured: the
 * client's exposed address, the stanza id, and either the addressee or the query namespace. Types
 * outside the switch throw UnkownStanza, but only after the header has been parsed, so a malformed
 * stanza fails first with XMLStreamException.
 */
package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.EventGetPrivacy;
import com.jalretia.modules.chat.server.events.EventGetRelationships;
import com.jalretia.modules.chat.server.events.EventIQQuery;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventStatusProbe;
import com.jalretia.modules.chat.server.events.EventXmppPing;
import com.jalretia.modules.chat.server.xmpp.netty.StanzaProcessor;

import java.io.StringReader;
import java.util.Collections;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The handlers of the core XMPP requests a client makes once its session is up: a ping, a
 * presence probe, its buddy list, its privacy lists and the queries the server answers. Stream,
 * TLS, authentication and binding belong to setting the connection up and are not handled here.
 */
public class XmppHandlerFactoryImpl
{
  private static final XMLInputFactory sInputFactory = RewindableXmlStreamReader.createInputFactory();

  public StanzaHandler createHandler(
    StanzaRecognizer.StanzaType type,
    StanzaProcessor.XmppConnectionHandler connection,
    String xml
  ) throws UnkownStanza, XMLStreamException
  {
    SpecificAddress client = connection.getSession().getExposedAddress();
    Header header = new Header(xml);
    // A stanza without an id gets a random one; a non-empty id is passed to EventId.fromString as
    // it stands.
    EventId id = header.mId.isEmpty() ? EventId.randomUUID() : EventId.fromString(header.mId);
    switch( type )
    {
      case Ping:
        // A ping is turned round: the event comes from the stanza's addressee and goes to the
        // client itself.
        return stanza -> Collections.singletonList(new EventXmppPing(id, header.mTo, new Target(client)));
      case StatusProbe:
        // A probe goes the other way, from the client to the address being probed.
        return stanza -> Collections.singletonList(new EventStatusProbe(id, client, new Target(header.mTo)));
      case IQRoster:
        // Buddy list and privacy requests are both addressed to the client's own address.
        return stanza -> Collections.singletonList(new EventGetRelationships(id, client, new Target(client)));
      case Privacy:
        return stanza -> Collections.singletonList(new EventGetPrivacy(id, client, new Target(client)));
      case LastActivity:
      case Query:
      case MessageHistory:
      case MessageHistoryLast:
      case LastMessageInfo:
        // Every query-like type yields the same event kind, distinguished only by the namespace in
        // header.mQuery.
        return stanza -> Collections.singletonList(new EventIQQuery(id, client, new Target(client), header.mQuery));
      default:
        throw new UnkownStanza("The " + type + " stanza belongs to setting up an XMPP connection");
    }
  }

  /**
   * The id and addressee of the stanza and the namespace of its query.
   */
  private static class Header
  {
    final String          mId;
    final SpecificAddress mTo;
    final String          mQuery;

    Header(String xml) throws XMLStreamException
    {
      XMLStreamReader sr = sInputFactory.createXMLStreamReader(new StringReader(xml));
      String id = "";
      String to = "";
      String query = "";
      boolean root = true;
      // The whole stanza is read. Only the root's id and to attributes are kept, along with the
      // namespace of the first later start element whose namespace is non-empty.
      while( sr.hasNext() )
      {
        if( sr.next() != XMLStreamConstants.START_ELEMENT )
        {
          continue;
        }
        if( root )
        {
          id = valueOf(sr.getAttributeValue(null, "id"));
          to = valueOf(sr.getAttributeValue(null, "to"));
          root = false;
        }
        else if( query.isEmpty() )
        {
          query = valueOf(sr.getNamespaceURI());
        }
      }
      mId = id;
      mTo = new SpecificAddress(to);
      mQuery = query;
    }

    private static String valueOf(String value)
    {
      // Absent attributes and namespaces become empty strings, which is why callers test isEmpty
      // rather than null.
      return value == null ? "" : value;
    }
  }
}
