/*
 * Acknowledges to the target that the sender received a given message. The message id and its
 * numeric date are checked when the list is built, and the one operation returns a single
 * message-ack event carrying them.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventMessageAck;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The client got the message of "message_id", sent at "message_date": its sender is told.
 */
public class SoapCommandMessageReceived extends SoapCommand
{
  public SoapCommandMessageReceived(SpecificAddress senderAddress, Map<String, String> parameters)
  {
    super(senderAddress, parameters);
  }

  @Override
  public List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException
  {
    SpecificAddress target = getTargetAddress();
    // EventId.fromString runs without a catch here, so its own failure propagates unchanged.
    EventId messageId = EventId.fromString(getParameter("message_id"));
    String date = getParameter("message_date");
    long timestamp;
    try
    {
      // The date must be a whole number within long range, e.g. "123" passes while "12.5" or "abc"
      // becomes an invalid "message_date".
      timestamp = Long.parseLong(date);
    }
    catch( NumberFormatException e )
    {
      throw new InvalidParameterException("message_date", date);
    }
    // The id and timestamp are captured now, so the operation adds no further checks when it runs.
    return Collections.singletonList(
      (sessionManager, userProvider) -> Collections.singletonList(new EventMessageAck(mSenderAddress, target, messageId, timestamp))
    );
  }
}
