/*
 * Triggers the rooms cleanup procedure. It returns the number of removed rooms together with the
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
import com.jalretia.modules.chat.v3.server.procedures.RoomsCleanupProcedure;

import org.openzal.zal.Provisioning;

public class DoRoomsCleanupCommandHandler extends ZEPAPIHandler
{

  private final RoomsCleanupProcedure mRoomsCleanupProcedure;
  private final Provisioning mProvisioning;

  @Inject
  public DoRoomsCleanupCommandHandler(
    final RoomsCleanupProcedure roomsCleanupProcedure,
    final Provisioning provisioning
  )
  {
    this.mRoomsCleanupProcedure = roomsCleanupProcedure;
    this.mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext zepApiContext) throws ZxError, JSONException
  {
    final JSONObject body = new JSONObject();
    body.put("server", mProvisioning.getLocalServer().getName());
    // executeCleanup runs synchronously, after the server name has been put, and its return value
    // is stored under removedRooms as given.
    body.put("removedRooms", mRoomsCleanupProcedure.executeCleanup());

    final ZEPAPIResponse response = new ZEPAPIResponse();
    response.json().put("response", body);
    response.setOk();
    return response;
  }
}
