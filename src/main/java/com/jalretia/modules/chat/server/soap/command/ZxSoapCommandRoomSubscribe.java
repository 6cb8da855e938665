/*
 * Builds a single InviteToRoom operation in which the sender is both inviter and invitee,
 * subscribing the caller to the command's target room with the configured room type.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.lib.EmailTransport;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.RoomType;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.operations.InviteToRoom;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Provisioning;

public class ZxSoapCommandRoomSubscribe extends SoapCommand
{
  private final Provisioning       mProvisioning;
  private final EmailTransport mEmailTransport;
  private final RoomType           mRoomType;

  public ZxSoapCommandRoomSubscribe(
      Provisioning provisioning,
      EmailTransport emailTransport,
      SpecificAddress senderAddress,
      Map<String, String> parameters,
      RoomType roomType
  )
  {
    super(senderAddress, parameters);
    mProvisioning = provisioning;
    mEmailTransport = emailTransport;
    mRoomType = roomType;
  }

  @Override
  public List<ChatOperation> createOperationList()
    throws MissingParameterException, InvalidParameterException
  {
    SpecificAddress roomAddress = getTargetAddress();

    // mSenderAddress is passed twice, as inviter and as invitee; the last argument is empty, as in
    // the other invite commands.
    return Collections.<ChatOperation>singletonList(new InviteToRoom(
      mProvisioning,
      mEmailTransport,
      mRoomType,
      mSenderAddress,
      mSenderAddress,
      roomAddress,
      ""
    ));
  }

}
