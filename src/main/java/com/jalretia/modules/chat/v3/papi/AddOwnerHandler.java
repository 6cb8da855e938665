/*
 * Makes an existing account an owner of an existing conversation. The handler looks the account up
 * by name. It returns a response with ok set to false, without throwing, when the account is
 * missing, is already an owner, or when the conversation is unknown here or is a channel or user
 * room. On success it writes an owner row and a subscription row through the room statements. It
 * then routes an invitation request so the new owner also joins the conversation.
 */
package com.jalretia.modules.chat.v3.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.v3.api.Request;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;

import java.sql.SQLException;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class AddOwnerHandler extends ZEPAPIHandler
{
  private final RoomStatements       mRoomStatements;
  private final Provisioning         mProvisioning;
  private final RequestRouter        mRequestRouter;
  private final Clock                mClock;

  @Inject
  public AddOwnerHandler(
    final RoomStatements roomStatements,
    final Provisioning provisioning,
    final RequestRouter requestRouter,
    final Clock clock
  )
  {
    this.mRoomStatements = roomStatements;
    this.mProvisioning = provisioning;
    this.mRequestRouter = requestRouter;
    this.mClock = clock;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext zepApiContext) throws ZxError, JSONException
  {
    final String conversationId = zepApiContext.getParameter("conversation_id");
    final String owner          = zepApiContext.getParameter("owner");

    final ZEPAPIResponse response = new ZEPAPIResponse();

    try {
      final Account ownerAccount = mProvisioning.getAccountByName(owner);
      if(ownerAccount == null) {
        response.setMessage("account " + owner + " not found");
        response.setOk(false);
        return response;
      }

      // The duplicate-owner check runs before the room-type lookup, so re-adding an existing owner
      // reports "already an owner" whatever the room's type.
      if(mRoomStatements.getOwners(conversationId).contains(ownerAccount.getId())) {
        response.setMessage(owner + " is already an owner of " + conversationId);
        response.setOk(false);
        return response;
      }

      // An empty type means the room is not found in this server's room data, which is why the
      // message names the local server.
      final Optional<RoomType> type = mRoomStatements.getRoomType(conversationId);
      if(!type.hasValue())
      {
        response.setMessage("Room " + conversationId + " doesn't exist (or it's not hosted on " + mProvisioning.getLocalServer().getName() + ")");
        response.setOk(false);
        return response;
      }

      if(RoomType.Channel.equals(type.get()) || RoomType.UserRoom.equals(type.get())) {
        response.setMessage("invalid room type, this is only allowed for IMs, groups and spaces");
        response.setOk(false);
        return response;
      }

      mRoomStatements.insertOwner(
        conversationId,
        ownerAccount.getId()
      );
      // The subscription starts at the current clock time and carries fixed flag values; their
      // meaning is defined by insertSubscription.
      mRoomStatements.insertSubscription(
        conversationId,
        ownerAccount.getId(),
        Optional.of(mClock.now()),
        Optional.empty(),
        Optional.of(false),
        Optional.of(true),
        Optional.of(false)
      );

      // This runs only after both rows are written, and it sends the request with only_add_join
      // set.
      this.addUserRoomJoin(conversationId, ownerAccount);
    } catch (SQLException | ServiceUnavailableException | ContainerDecoderException ex) {
      // Checked failures are wrapped unchecked, so the caller gets an exception rather than a
      // response with ok set to false.
      throw new RuntimeException(ex);
    }
    response.setMessage("ok");
    response.setOk();
    return response;
  }

  /**
   * Builds an inviteToConversation request addressed to the owner's mail host and sent from the
   * local server in the owner's name. The body holds the conversation id, the owner's email and
   * id, and the only_add_join flag. The values 1 and true are passed to Request as given.
   */
  private void addUserRoomJoin(String spaceId, Account ownerAccount) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    final Container body = new ContainerImpl();
    body.putString("conversation_id", spaceId);
    body.putBoolean("only_add_join", true);
    body.putString("email", ownerAccount.getName());
    body.putString("user_id", ownerAccount.getId());
    mRequestRouter.processRequest(
      new Request(
        ownerAccount.getMailHost(),
        this.mProvisioning.getLocalServer().getName(),
        ownerAccount.getName(),
        1,
        "inviteToConversation",
        true,
        body
      )
    );
  }
}
