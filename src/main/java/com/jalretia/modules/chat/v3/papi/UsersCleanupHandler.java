/*
 * Runs the users cleanup procedure on demand. It returns how many users were removed, with the
 * local server name, under a response key in the JSON reply.
 */
package com.jalretia.modules.chat.v3.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.v3.server.procedures.UsersCleanupProcedure;

import org.openzal.zal.Provisioning;

public class UsersCleanupHandler extends ZEPAPIHandler
{

  private final UsersCleanupProcedure mUsersCleanupProcedure;
  private final Provisioning mProvisioning;

  @Inject
  public UsersCleanupHandler(
    final UsersCleanupProcedure usersCleanupProcedure,
    final Provisioning provisioning
  )
  {
    this.mUsersCleanupProcedure = usersCleanupProcedure;
    this.mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext zepApiContext) throws ZxError, JSONException
  {
    // Cleanup runs before anything is added to the reply, so an exception from it propagates to
    // the caller and no response is built.
    final int removedusers = mUsersCleanupProcedure.executeCleanup();

    final JSONObject body = new JSONObject();
    body.put("server", mProvisioning.getLocalServer().getName());
    body.put("removedUsers", removedusers);

    final ZEPAPIResponse response = new ZEPAPIResponse();
    response.json().put("response", body);
    response.setOk();
    return response;
  }
}
