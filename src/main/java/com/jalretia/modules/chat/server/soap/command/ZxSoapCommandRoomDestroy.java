/*
 * Requests destruction of the room given by the target address without its resource, with an
 * optional "reason". The single operation emits one destroy-request event from the sender.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.ZxDestroyRoomEvent;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An owner of a room destroys it, giving an optional "reason".
 */
public class ZxSoapCommandRoomDestroy extends SoapCommand
{
  public ZxSoapCommandRoomDestroy(SpecificAddress senderAddress, Map<String, String> parameters)
  {
    super(senderAddress, parameters);
  }

  @Override
  public List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException
  {
    // The resource part is dropped so the event names the room itself; a missing or spaced target
    // fails first.
    SpecificAddress room = getTargetAddress().withoutResource();
    // An absent reason is sent as empty text, not null.
    String reason = mParameterMap.getOrDefault("reason", "");
    return Collections.singletonList((sessionManager, userProvider) ->
      Collections.singletonList(ZxDestroyRoomEvent.buildDestroyRoomRequestEvent(mSenderAddress, room, reason))
    );
  }
}
