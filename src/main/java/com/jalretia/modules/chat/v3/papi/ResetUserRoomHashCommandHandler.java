/*
 * Forwards a request to reset a user's room hash to the server that hosts that user's mailbox. The
 * account is looked up by id, and a missing account yields a failure response. Otherwise a
 * resetUserRoomHash request with an empty body is routed, sent from the local server under the
 * user's id. Checked routing and database errors are wrapped unchecked. Success is reported once
 * routing returns.
 */
package com.jalretia.modules.chat.v3.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.v3.api.Request;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;

import java.sql.SQLException;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

@SuppressWarnings("unused")
public class ResetUserRoomHashCommandHandler extends ZEPAPIHandler
{
  private final Provisioning      mProvisioning;
  private final RequestRouter     mRequestRouter;

  @Inject
  public ResetUserRoomHashCommandHandler(
    final Provisioning provisioning,
    final RequestRouter requestRouter
  )
  {
    this.mProvisioning = provisioning;
    this.mRequestRouter = requestRouter;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext zepApiContext) throws ZxError, JSONException
  {
    // The parameter is an account id, not a name, which is why getAccountById is used.
    final String userId = zepApiContext.getParameter("user_id");
    final ZEPAPIResponse response = new ZEPAPIResponse();

    try {
      final Account userAccount = mProvisioning.getAccountById(userId);
      if (userAccount == null)
      {
        response.setMessage("User " + userId + " not found");
        response.setOk(false);
        return response;
      }

      // The request is addressed to the account's mail host, so the reset is handled there even
      // when that is another server. The values 18 and true are passed to Request as given.
      this.mRequestRouter.processRequest(
        new Request(
          userAccount.getMailHost(),
          this.mProvisioning.getLocalServer().getName(),
          userAccount.getId(),
          18,
          "resetUserRoomHash",
          true,
          new ContainerImpl()
        )
      );
    } catch (SQLException | ServiceUnavailableException | ContainerDecoderException ex) {
      throw new RuntimeException(ex);
    }
    response.setMessage("ok");
    response.setOk();
    return response;
  }
}
