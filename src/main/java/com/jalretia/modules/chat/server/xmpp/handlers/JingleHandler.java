/*
 * Turns a client's call iq into one call event, sent from the client's exposed address to the
 * stanza's addressee. The action attribute of the jingle child selects the event kind, and every
 * kind carries the stanza id, the initiator and the session id. Every kind except session
 * termination also carries the whole stanza, escaped as a JSON string; termination carries a
 * reason found among the stanza's children instead.
 */
package com.jalretia.modules.chat.server.xmpp.handlers;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventJingleSessionAccept;
import com.jalretia.modules.chat.server.events.EventJingleSessionInitiate;
import com.jalretia.modules.chat.server.events.EventJingleSessionNegotiation;
import com.jalretia.modules.chat.server.events.EventJingleSessionTerminate;
import com.jalretia.modules.chat.server.events.EventJingleTransportInfo;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.xmpp.StanzaHandler;
import com.jalretia.modules.chat.server.xmpp.jingle.Action;
import com.jalretia.modules.chat.server.xmpp.jingle.Reason;
import com.jalretia.modules.chat.server.xmpp.netty.StanzaProcessor;

import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A call request of the client, sent on to the other party: starting, accepting, negotiating,
 * ending a call, or the network candidates of its media. The jingle element travels whole, as a
 * JSON string.
 */
public class JingleHandler implements StanzaHandler
{
  private final StanzaProcessor.XmppConnectionHandler mConnection;

  public JingleHandler(StanzaProcessor.XmppConnectionHandler connection)
  {
    mConnection = connection;
  }

  @Override
  public List<Event> handle(String xml) throws XMLStreamException, InvalidParameterException
  {
    StanzaReader stanza = new StanzaReader(xml);
    StanzaReader.Element jingle = stanza.child("jingle");
    SpecificAddress sender = mConnection.getSession().getExposedAddress();
    Target target = new Target(new SpecificAddress(stanza.attribute("to")));
    String id = stanza.attribute("id");
    // An empty id is replaced by a random one.
    EventId eventId = id.isEmpty() ? EventId.randomUUID() : EventId.fromString(id);
    String initiator = jingle.attribute("initiator");
    String sid = jingle.attribute("sid");
    // The entire received stanza, not just the jingle element, is escaped and wrapped in double
    // quotes, so the payload forms a JSON string literal.
    String payload = "\"" + StringEscapeUtils.escapeJson(xml) + "\"";
    Action action;
    try
    {
      // An action string that Action.fromString rejects becomes an InvalidParameterException
      // naming the action parameter and the raw value.
      action = Action.fromString(jingle.attribute("action"));
    }
    catch( IllegalArgumentException e )
    {
      throw new InvalidParameterException("action", jingle.attribute("action"));
    }
    switch( action )
    {
      case SESSION_INITIATE:
        return Collections.singletonList(new EventJingleSessionInitiate(eventId, sender, target, action, initiator, sid, payload));
      case SESSION_ACCEPT:
        return Collections.singletonList(new EventJingleSessionAccept(eventId, sender, target, action, initiator, sid, payload));
      case SESSION_TERMINATE:
      {
        // The first Reason in enum order whose text names a child of the stanza is used, so enum
        // order decides when several reasons appear.
        for( Reason candidate : Reason.values() )
        {
          if( stanza.child(candidate.toString()) != null )
          {
            return Collections.singletonList(new EventJingleSessionTerminate(eventId, sender, target, action, initiator, sid, candidate));
          }
        }
        // A termination with no recognized reason is reported as SUCCESS.
        return Collections.singletonList(new EventJingleSessionTerminate(eventId, sender, target, action, initiator, sid, Reason.SUCCESS));
      }
      case TRANSPORT_INFO:
        return Collections.singletonList(new EventJingleTransportInfo(eventId, sender, target, action, initiator, sid, payload));
      default:
        // Any action other than the four handled above counts as negotiation and keeps the
        // payload.
        return Collections.singletonList(new EventJingleSessionNegotiation(eventId, sender, target, action, initiator, sid, payload));
    }
  }
}
