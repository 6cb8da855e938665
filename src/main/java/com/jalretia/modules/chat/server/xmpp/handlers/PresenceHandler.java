/*
 * Turns one presence stanza from a client's connection into events: a status change from the
 * session's exposed address to the named address, or to the sender's own bare address when "to" is
 * absent, and a capabilities event when the status is available. The status is built from the
 * stanza's type attribute and its show and status children, all read through StanzaReader. The
 * caller dispatches the returned list.
 */
package com.jalretia.modules.chat.server.xmpp.handlers;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.UserCapabilitiesProvider;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventStatusChanged;
import com.jalretia.modules.chat.server.events.EventUserCapabilities;
import com.jalretia.modules.chat.server.status.FixedStatus;
import com.jalretia.modules.chat.server.status.Status;
import com.jalretia.modules.chat.server.xmpp.StanzaHandler;
import com.jalretia.modules.chat.server.xmpp.netty.StanzaProcessor;
import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.openzal.zal.Provisioning;

/**
 * A presence of the client: its new status for the address it names, a room or a buddy, or for
 * the client's own user when it names none; an available client also tells what it can do.
 */
public class PresenceHandler implements StanzaHandler
{
  private final StanzaProcessor.XmppConnectionHandler mConnection;
  private final Provisioning                          mProvisioning;
  private final UserCapabilitiesProvider              mUserCapabilitiesProvider;

  public PresenceHandler(
    StanzaProcessor.XmppConnectionHandler connection,
    Provisioning provisioning,
    UserCapabilitiesProvider userCapabilitiesProvider
  )
  {
    mConnection = connection;
    mProvisioning = provisioning;
    mUserCapabilitiesProvider = userCapabilitiesProvider;
  }

  @Override
  public List<Event> handle(String xml) throws XMLStreamException
  {
    StanzaReader stanza = new StanzaReader(xml);
    SpecificAddress sender = mConnection.getSession().getExposedAddress();
    String to = stanza.attribute("to");
    // The attribute reader gives "" for a missing "to". That makes the presence the sender's own,
    // aimed at its address without the resource.
    SpecificAddress target = to.isEmpty() ? sender.withoutResource() : new SpecificAddress(to);
    Status status = status(stanza);
    List<Event> events = new ArrayList<>();
    // The type is Chat when there is no "to" or when the target's bare address names a known
    // account. Any other target, such as a room, is GroupChat.
    events.add(new EventStatusChanged(sender, new Target(target), status,
      to.isEmpty() || mProvisioning.getAccountByName(target.withoutResource().toString()) != null ? TargetType.Chat : TargetType.GroupChat));
    // Only an available status adds capabilities. A presence with show "away" or "dnd", or of type
    // "unavailable", yields the status event alone.
    if( status.getType() == Status.StatusType.AVAILABLE )
    {
      events.add(new EventUserCapabilities(sender, new Target(target), mUserCapabilitiesProvider.getCapabilities(sender)));
    }
    return events;
  }

  private Status status(StanzaReader stanza)
  {
    // A missing type reads as "", so these exact, case-sensitive comparisons need no null check.
    // Types other than the three below fall through to the show element.
    String type = stanza.attribute("type");
    if( "unavailable".equals(type) )
    {
      return FixedStatus.Offline;
    }
    if( "unsubscribe".equals(type) || "unsubscribed".equals(type) )
    {
      return FixedStatus.Unsubscribed;
    }
    StanzaReader.Element show = stanza.child("show");
    StanzaReader.Element text = stanza.child("status");
    Status.StatusType statusType = Status.StatusType.AVAILABLE;
    // With no show element, or a value outside those below (for example "chat"), the status stays
    // AVAILABLE. The show text is trimmed, and "xa" counts as AWAY.
    if( show != null )
    {
      switch( show.text().trim() )
      {
        case "away":
        case "xa":
          statusType = Status.StatusType.AWAY;
          break;
        case "dnd":
          statusType = Status.StatusType.BUSY;
          break;
        case "invisible":
          statusType = Status.StatusType.INVISIBLE;
          break;
        default:
          break;
      }
    }
    // The status child's text is kept untrimmed. Without that child the text is empty.
    return new FixedStatus(statusType, text == null ? "" : text.text(), Optional.empty());
  }
}
