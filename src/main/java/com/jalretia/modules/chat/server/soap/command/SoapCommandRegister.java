/*
 * Builds the presence update for a SOAP login or logout: one operation that, when run, tells each
 * accepted buddy of the sender the new status of the session address. The session id comes from
 * the "session_id" parameter in createOperationList, or from the caller through
 * createSetStatusLoginOrLogout. Other register commands call that method to reuse the status step
 * alone.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.properties.ZxChatProperties;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventStatusChanged;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.operations.LastMessageInfoOperationFactory;
import com.jalretia.modules.chat.server.relationship.Relationship;
import com.jalretia.modules.chat.server.session.SessionUUID;
import com.jalretia.modules.chat.server.session.SoapEventFilter;
import com.jalretia.modules.chat.server.soap.SoapSessionFactory;
import com.jalretia.modules.chat.server.soap.encoders.SoapEncoderFactory;
import com.jalretia.modules.chat.server.status.FixedStatus;
import com.jalretia.modules.chat.server.status.Status;
import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

/**
 * The presence a SOAP session brings: logging in, the user is available to its buddies ("status"
 * "logout" makes it offline).
 */
public class SoapCommandRegister extends SoapCommand
{
  public SoapCommandRegister(
    SoapResponse soapResponse,
    SoapEncoderFactory soapEncoderFactory,
    SpecificAddress senderAddress,
    Map<String, String> parameters,
    SoapSessionFactory soapSessionFactory,
    Provisioning provisioning,
    ZimbraContext zimbraContext,
    ZxChatProperties chatProperties,
    LastMessageInfoOperationFactory lastMessageInfoOperationFactory,
    SoapEventFilter soapEventFilter
  )
  {
    super(senderAddress, parameters);
  }

  @Override
  public List<ChatOperation> createOperationList() throws MissingParameterException
  {
    // A missing or empty "session_id" fails with MissingParameterException before any operation
    // exists.
    return Collections.singletonList(createSetStatusLoginOrLogout(SessionUUID.fromString(getParameter("session_id"))));
  }

  public ChatOperation createSetStatusLoginOrLogout(SessionUUID sessionId)
  {
    // Only the exact value "logout" gives Offline; an absent value or any other value, even
    // "Logout", gives Available.
    Status status = "logout".equals(mParameterMap.get("status")) ? FixedStatus.Offline : FixedStatus.Available;
    // The address pairs the sender's address without its resource with the session id, so buddies
    // are told about this session and not the sender's original resource.
    SpecificAddress sessionAddress = new SpecificAddress(mSenderAddress.withoutResource().toString(), sessionId.toString());
    return (sessionManager, userProvider) -> {
      List<Event> events = new ArrayList<>();
      // Relationships are read when the operation runs, not when it is built.
      for( Relationship relationship : userProvider.getUser(mSenderAddress).getRelationships() )
      {
        // Only accepted relationships are told; other kinds get nothing, and a user with no
        // accepted buddies yields an empty event list.
        if( relationship.getType() == Relationship.RelationshipType.ACCEPTED )
        {
          events.add(new EventStatusChanged(sessionAddress, new Target(relationship.getBuddyAddress()), status, TargetType.Chat));
        }
      }
      return events;
    };
  }
}
