/*
 * Creates a group from the optional "topic", "message" and "invitees". No parameter is required,
 * and the only error that can occur here is a malformed invitee list. The one operation emits a
 * create-group event addressed to a server picked from the host set.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.ZxCreateRoomEvent;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.v3.server.providers.ServerHostSetProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A group with a "topic" and its "invitees", created on the next server that stores rooms.
 */
public class ZxSoapCommandGroupCreate extends SoapCommand
{
  private final ServerHostSetProvider mServerHostSetProvider;

  public ZxSoapCommandGroupCreate(SpecificAddress senderAddress, Map<String, String> parameters, ServerHostSetProvider serverHostSetProvider)
  {
    super(senderAddress, parameters);
    mServerHostSetProvider = serverHostSetProvider;
  }

  @Override
  public List<ChatOperation> createOperationList() throws InvalidParameterException
  {
    Collection<SpecificAddress> invitees = RoomCreation.invitees(mParameterMap);
    String topic = mParameterMap.getOrDefault("topic", "");
    String message = mParameterMap.getOrDefault("message", "");
    // The server is picked when the list is built, not when the operation runs, so two calls may
    // target two different servers.
    Target server = new Target(new SpecificAddress(mServerHostSetProvider.selectNextServer()));
    return Collections.singletonList((sessionManager, userProvider) ->
      Collections.singletonList(ZxCreateRoomEvent.makeCreateGroupEvent(mSenderAddress, topic, server, invitees, message))
    );
  }
}
