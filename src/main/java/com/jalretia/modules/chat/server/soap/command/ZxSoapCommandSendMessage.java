/*
 * Sends a text message from the sender to a buddy or a room. The id and timestamp are fixed while
 * the list is built and written into the SOAP response, so the client gets them in the reply,
 * while the message event itself is only produced when the single operation runs.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openzal.zal.lib.Clock;
import org.openzal.zal.soap.SoapResponse;

/**
 * A text message of a SOAP client to a buddy or a room; the response carries the id and time it
 * was given.
 */
public class ZxSoapCommandSendMessage extends SoapCommand
{
  private final SoapResponse mSoapResponse;
  private final Clock        mClock;

  public ZxSoapCommandSendMessage(SoapResponse soapResponse, SpecificAddress senderAddress, Map<String, String> parameters, Clock clock)
  {
    super(senderAddress, parameters);
    mSoapResponse = soapResponse;
    mClock = clock;
  }

  @Override
  public List<ChatOperation> createOperationList() throws MissingParameterException, InvalidParameterException
  {
    SpecificAddress target = getTargetAddress();
    // A missing or empty "message" fails here, after the target check and before any id is drawn.
    String message = getParameter("message");
    // Without "type" the message is of type Chat; any other name goes to TargetType.fromString,
    // and a failure there is not caught in this method.
    TargetType type = TargetType.fromString(mParameterMap.getOrDefault("type", TargetType.Chat.name()));
    EventId id = EventId.randomUUID();
    // One clock reading feeds both the response and the event, so the client's date matches the
    // event's.
    long timestamp = mClock.now();
    mSoapResponse.setValue("message_id", id.toString());
    // The date is written as the decimal text of the clock value.
    mSoapResponse.setValue("message_date", String.valueOf(timestamp));
    return Collections.singletonList((sessionManager, userProvider) ->
      Collections.singletonList(new EventMessage(id, mSenderAddress, new Target(target), message, timestamp, type))
    );
  }
}
