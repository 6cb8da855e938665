/*
 * Turns a call-signalling request into a single event addressed to the target. The "action" name
 * picks the event class. A session-terminate event carries a reason in place of the payload, while
 * the other actions carry the JSON payload text as given. The event, with a fresh id, is built
 * when the list is made, and the one operation only returns it.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventJingle;
import com.jalretia.modules.chat.server.events.EventJingleSessionAccept;
import com.jalretia.modules.chat.server.events.EventJingleSessionInitiate;
import com.jalretia.modules.chat.server.events.EventJingleSessionNegotiation;
import com.jalretia.modules.chat.server.events.EventJingleSessionTerminate;
import com.jalretia.modules.chat.server.events.EventJingleTransportInfo;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.xmpp.jingle.Action;
import com.jalretia.modules.chat.server.xmpp.jingle.Reason;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A call request of a SOAP client, sent on to the other party: "action", "initiator", "sid", the
 * JSON "payload", and for an ending call its "reason".
 */
public class SoapCommandJingle extends SoapCommand
{
  public SoapCommandJingle(SpecificAddress senderAddress, Map<String, String> parameters)
  {
    super(senderAddress, parameters);
  }

  @Override
  public List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException
  {
    // The target is read first, so a missing or spaced target_address fails before the action is
    // checked.
    Target target = new Target(getTargetAddress());
    String actionName = getParameter("action");
    Action action;
    try
    {
      // Action.fromString rejects unknown names with IllegalArgumentException, which is reported
      // as an invalid "action" parameter.
      action = Action.fromString(actionName);
    }
    catch( IllegalArgumentException e )
    {
      throw new InvalidParameterException("action", actionName);
    }
    // Optional fields default to empty text and the payload to the empty JSON object "{}", so the
    // events never receive null for them.
    String initiator = mParameterMap.getOrDefault("initiator", "");
    String sid = mParameterMap.getOrDefault("sid", "");
    String payload = mParameterMap.getOrDefault("payload", "{}");
    EventJingle event;
    switch( action )
    {
      case SESSION_INITIATE:
        event = new EventJingleSessionInitiate(EventId.randomUUID(), mSenderAddress, target, action, initiator, sid, payload);
        break;
      case SESSION_ACCEPT:
        event = new EventJingleSessionAccept(EventId.randomUUID(), mSenderAddress, target, action, initiator, sid, payload);
        break;
      case SESSION_TERMINATE:
      {
        String reason = mParameterMap.getOrDefault("reason", Reason.SUCCESS.toString());
        // With no "reason" the call ends as SUCCESS; an unparsable reason, or any runtime failure
        // while constructing the event, is reported as an invalid "reason".
        try
        {
          event = new EventJingleSessionTerminate(EventId.randomUUID(), mSenderAddress, target, action, initiator, sid, Reason.fromString(reason));
        }
        catch( RuntimeException e )
        {
          throw new InvalidParameterException("reason", reason);
        }
        break;
      }
      case TRANSPORT_INFO:
        event = new EventJingleTransportInfo(EventId.randomUUID(), mSenderAddress, target, action, initiator, sid, payload);
        break;
      // Every action not named above becomes a generic negotiation event carrying the payload.
      default:
        event = new EventJingleSessionNegotiation(EventId.randomUUID(), mSenderAddress, target, action, initiator, sid, payload);
        break;
    }
    EventJingle jingle = event;
    // The operation ignores its session manager and user provider and returns this one prebuilt
    // event each time it runs.
    return Collections.singletonList((sessionManager, userProvider) -> Collections.singletonList(jingle));
  }
}
