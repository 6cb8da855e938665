/*
 * Creates a channel inside an existing space. The space is the bare target address, the server
 * holding it is looked up, and the channel address is formed from the name and the space. All
 * parameters are validated when the list is built, and the single operation then emits one
 * create-channel event addressed to that server.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.ZxCreateRoomEvent;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.room.PassiveRoomResolverDestination;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A channel named "name" in the space the request is for, created on the server of that space.
 */
public class ZxSoapCommandChannelCreate extends SoapCommand
{
  private final PassiveRoomResolverDestination mPassiveRoomResolverDestination;

  public ZxSoapCommandChannelCreate(
    SpecificAddress senderAddress,
    Map<String, String> parameters,
    PassiveRoomResolverDestination passiveRoomResolverDestination
  )
  {
    super(senderAddress, parameters);
    mPassiveRoomResolverDestination = passiveRoomResolverDestination;
  }

  @Override
  public List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException
  {
    // The resource is dropped, so the target names the space itself.
    SpecificAddress space = getTargetAddress().withoutResource();
    String name = getParameter("name");
    // An unresolvable space gives null here, which is reported as an invalid target_address
    // showing the bare space.
    String server = mPassiveRoomResolverDestination.resolveServer(space).optValue(null);
    if( server == null )
    {
      throw new InvalidParameterException("target_address", space.toString());
    }
    // The name and the space are joined with "#", e.g. name "news" in space "team@d" gives
    // "news#team@d".
    SpecificAddress channel = new SpecificAddress(name + "#" + space);
    // Invitees are parsed after the server lookup, so an unknown space is reported before a
    // malformed invitee list.
    Collection<SpecificAddress> invitees = RoomCreation.invitees(mParameterMap);
    String topic = mParameterMap.getOrDefault("topic", "");
    String message = mParameterMap.getOrDefault("message", "");
    return Collections.singletonList((sessionManager, userProvider) ->
      Collections.singletonList(ZxCreateRoomEvent.makeCreateChannelEvent(
        mSenderAddress, topic, new Target(new SpecificAddress(server)), invitees, message, channel))
    );
  }
}
