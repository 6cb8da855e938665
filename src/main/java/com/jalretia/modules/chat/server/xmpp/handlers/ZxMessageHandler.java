/*
 * Parses one message stanza with ZxMessageParser and turns what it finds into events from the
 * session's exposed address. The order is fixed: room invitations, a subject change, a chat state,
 * then the body. Each part is checked on its own, so one stanza can give several events or none.
 */
package com.jalretia.modules.chat.server.xmpp.handlers;

import com.jalretia.lib.EmailTransport;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventInviteToRoom;
import com.jalretia.modules.chat.server.events.EventIsWriting;
import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.events.EventRoomTopic;
import com.jalretia.modules.chat.server.room.RoomInvite;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.xmpp.StanzaHandler;
import com.jalretia.modules.chat.server.xmpp.parsers.ZxMessageParser;
import com.jalretia.modules.chat.server.xmpp.xml.SchemaProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * A message of the client: the invitations to a room it carries, a new room subject, whether the
 * user is writing, and its text.
 */
public class ZxMessageHandler implements StanzaHandler
{
  private final Session mSession;

  public ZxMessageHandler(Provisioning provisioning, EmailTransport emailTransport, Session session, Clock clock)
  {
    mSession = session;
  }

  @Override
  public List<Event> handle(String xml) throws XMLStreamException
  {
    ZxMessageParser parser = new ZxMessageParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new SchemaProvider());
    // Parsing finishes before any event is built, so an XMLStreamException from it leaves no
    // events.
    parser.parse();
    SpecificAddress sender = mSession.getExposedAddress();
    SpecificAddress to = new SpecificAddress(parser.getTo());
    // Only the message event uses this id: the stanza's own, or a random one when it is empty.
    EventId id = parser.getId().isEmpty() ? EventId.randomUUID() : EventId.fromString(parser.getId());
    List<Event> events = new ArrayList<>();
    if( parser.isInvite() )
    {
      for( RoomInvite invite : parser.getInvites() )
      {
        // One event per invite, each targeted at an address built from the room's bare address and
        // that invitee, and naming the room by its bare address.
        events.add(new EventInviteToRoom(
          invite.getRoomType(),
          sender,
          new Target(new SpecificAddress(to.withoutResource().toString(), invite.getInvitee())),
          to.withoutResource(),
          invite.getReason()
        ));
      }
    }
    if( parser.isSubjectChange() )
    {
      events.add(new EventRoomTopic(sender, new Target(to), parser.getSubject(), parser.getOwner(), parser.getLink()));
    }
    // Any chat state produces the writing event, but only composing sets it to true. Active,
    // inactive and gone all mean not writing. The event always gets a fresh id, never the
    // stanza's.
    if( parser.isComposing() || parser.isActive() || parser.isInactive() || parser.isGone() )
    {
      events.add(new EventIsWriting(EventId.randomUUID(), sender, new Target(to), parser.isComposing()));
    }
    // A stanza with no body text, such as a bare chat state, adds no message event.
    if( !parser.getBody().isEmpty() )
    {
      events.add(new EventMessage(id, sender, new Target(to), parser.getBody(), parser.getType()));
    }
    return events;
  }
}
