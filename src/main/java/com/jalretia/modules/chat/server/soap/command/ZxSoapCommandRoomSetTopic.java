/*
 * Sets the topic of the room given by the target address without its resource, by sending one
 * room-topic event from the sender. Only the target is required.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.EventRoomTopic;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The client gives a room a new topic, from its "topic" parameter.
 */
public class ZxSoapCommandRoomSetTopic extends SoapCommand
{
  public ZxSoapCommandRoomSetTopic(SpecificAddress senderAddress, Map<String, String> parameters)
  {
    super(senderAddress, parameters);
  }

  @Override
  public List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException
  {
    SpecificAddress room = getTargetAddress().withoutResource();
    // An absent "topic" sends an empty topic rather than failing.
    String topic = mParameterMap.getOrDefault("topic", "");
    return Collections.singletonList((sessionManager, userProvider) ->
      Collections.singletonList(new EventRoomTopic(mSenderAddress, new Target(room), topic))
    );
  }
}
