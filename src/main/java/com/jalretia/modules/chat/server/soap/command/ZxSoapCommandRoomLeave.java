/*
 * Makes the sender leave a room by sending the room, addressed without its resource, a status
 * change to Unsubscribed marked as a group-chat target. Only target_address is read, and a missing
 * or spaced one fails before any operation is built.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.EventStatusChanged;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.status.FixedStatus;
import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The client leaves a room: the room is told its user unsubscribed.
 */
public class ZxSoapCommandRoomLeave extends SoapCommand
{
  public ZxSoapCommandRoomLeave(SpecificAddress senderAddress, Map<String, String> parameters)
  {
    super(senderAddress, parameters);
  }

  @Override
  public List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException
  {
    // Without the resource, the event names the room itself rather than one participant.
    SpecificAddress room = getTargetAddress().withoutResource();
    // Uses the group-chat target type, while the buddy presence in SoapCommandRegister uses the
    // chat type.
    return Collections.singletonList((sessionManager, userProvider) ->
      Collections.singletonList(new EventStatusChanged(mSenderAddress, new Target(room), FixedStatus.Unsubscribed, TargetType.GroupChat))
    );
  }
}
