/*
 * Creates a space whose address is the given name in the sender's domain, after checking that no
 * room already resolves to a server at that address. The new space is placed on a server picked
 * from the host set, and the single operation emits one create-space event carrying the topic,
 * invitees and optional message.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.ChatDbAddressConverter;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.ZxCreateRoomEvent;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.room.PassiveRoomResolverDestination;
import com.jalretia.modules.chat.v3.server.providers.ServerHostSetProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A space named "name" in the sender's domain, with a "topic" and its "invitees", created on the
 * next server that stores rooms; a space of that name that already exists is refused.
 */
public class ZxSoapCommandSpaceCreate extends SoapCommand
{
  private final ChatDbAddressConverter         mChatDbAddressConverter;
  private final ServerHostSetProvider          mServerHostSetProvider;
  private final PassiveRoomResolverDestination mPassiveRoomResolverDestination;

  public ZxSoapCommandSpaceCreate(
    SpecificAddress senderAddress,
    Map<String, String> parameters,
    ChatDbAddressConverter chatDbAddressConverter,
    ServerHostSetProvider serverHostSetProvider,
    PassiveRoomResolverDestination passiveRoomResolverDestination
  )
  {
    super(senderAddress, parameters);
    mChatDbAddressConverter = chatDbAddressConverter;
    mServerHostSetProvider = serverHostSetProvider;
    mPassiveRoomResolverDestination = passiveRoomResolverDestination;
  }

  @Override
  public List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException
  {
    String name = getParameter("name");
    // The sender's domain is converted with fromDb before use, e.g. name "team" gives "team@"
    // followed by the converted domain.
    SpecificAddress space = new SpecificAddress(name + "@" + mChatDbAddressConverter.fromDb(mSenderAddress.getDomain()));
    // A resolvable address means the space already exists, so the name is refused as an invalid
    // "name".
    if( mPassiveRoomResolverDestination.resolveServer(space).hasValue() )
    {
      throw new InvalidParameterException("name", name);
    }
    // Invitees are parsed only after the name check, so a taken name is reported before a
    // malformed invitee list.
    Collection<SpecificAddress> invitees = RoomCreation.invitees(mParameterMap);
    String topic = mParameterMap.getOrDefault("topic", "");
    String message = mParameterMap.getOrDefault("message", "");
    // The server is picked when the list is built; another call may pick a different server.
    Target server = new Target(new SpecificAddress(mServerHostSetProvider.selectNextServer()));
    return Collections.singletonList((sessionManager, userProvider) ->
      Collections.singletonList(ZxCreateRoomEvent.makeCreateSpaceEvent(mSenderAddress, topic, server, invitees, message, space))
    );
  }
}
