/*
 * Resolves a user room link hash to the user id and, when one is stored, the address of that
 * user's room. The hash is decoded into a user id, and the account is looked up. The account's
 * mail host decides where the answer is built: the local server reads the room address, and any
 * other host gets the request forwarded with the partial flag set to false.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v17.ResolveUserRoomLinkRequest;
import com.jalretia.modules.chat.v3.api.dto.v17.ResolveUserRoomLinkRequestDecoder;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;

import java.sql.SQLException;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class ResolveUserRoomLinkApi implements Api {

  private final ResolveUserRoomLinkRequestDecoder   mResolveUserRoomLinkRequestDecoder;
  private final Provisioning                        mProvisioning;
  private final RequestRouter                       mRequestRouter;
  private final RoomStatements                      mRoomStatements;

  @Inject
  public ResolveUserRoomLinkApi(
      ResolveUserRoomLinkRequestDecoder resolveUserRoomLinkRequestDecoder,
      Provisioning provisioning,
      RequestRouter requestRouter,
      RoomStatements roomStatements
  ) {
    mResolveUserRoomLinkRequestDecoder = resolveUserRoomLinkRequestDecoder;
    mProvisioning = provisioning;
    mRequestRouter = requestRouter;
    mRoomStatements = roomStatements;
  }

  @Override
  public Answer execute(Request request)
      throws TimeoutError, SQLException, ServiceUnavailableException, ForbiddenException,
      ContainerDecoderException {

    // Forwarded requests set the partial flag to false, so a partial request has no handling here.
    if (request.isPartial()) {
      throw new UnsupportedOperationException();
    }
    ResolveUserRoomLinkRequest resolveUserRoomLinkRequest =
        mResolveUserRoomLinkRequestDecoder.decode(request.getBody());

    String userId;
    try {
      // The hash is expected to encode a user id, as the hashes made by ResetUserRoomHashApi do.
      // Any RuntimeException from decoding becomes a 400.
      userId = TeamUtils.decodeUuidHash(resolveUserRoomLinkRequest.getHash());
    } catch (RuntimeException rte) {
      ZELog.chat.debug("Could not decode room hash: " + rte.getMessage());
      return new BadRequestException("hash_could_not_be_decoded", "Hash could not be decoded")
          .fillRequestAnswer(request);
    }

    // A hash that decodes but names no account ends in a 404 user_not_found.
    Account userAccount = mProvisioning.getAccountById(userId);

    if (userAccount != null){

      // The account's mail host must match the local server name exactly. On the host that
      // receives the forward, this check passes and the room is read there.
      if (mProvisioning.getLocalServer().getName().equals(userAccount.getMailHost())){
        Optional<String> roomAddressByUserId = mRoomStatements.getRoomAddressByUserId(userId);
        Container response = new ContainerImpl();
        response.putString("user_id", userId);
        // user_id is always in the answer, while conversation_id is added only when an address is
        // stored. A user with no room still gets 200 with just user_id.
        roomAddressByUserId.ifPresent(address -> response.putString("conversation_id", address));
        return request.answer(200, response);
      } else {
        // Sent to the mail host with the local server name as the second argument and the partial
        // flag set to false, and the answer is adapted with from(request).
        return mRequestRouter.processRequest(new Request(
            userAccount.getMailHost(),
            mProvisioning.getLocalServer().getName(),
            request.getUserId(),
            request.getApiVersion(),
            request.getApiName(),
            false,
            request.getBody())).from(request);
      }
    } else {
      return new NotFoundException("user_not_found", "User was not found")
          .fillRequestAnswer(request);
    }
  }
}
