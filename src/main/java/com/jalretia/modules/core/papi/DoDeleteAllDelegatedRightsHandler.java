/*
 * Checks, in this order, that the caller is authenticated and that confirm is true. It then builds
 * the operation from DeleteAllDelegatedRightsOperationFactory, passing the caller's account name,
 * and queues it on the OperationManager. The response carries the operation id and the current
 * server, so the caller can follow the queued operation afterwards.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.admin.operations.DeleteAllDelegatedRightsOperationFactory;

import org.openzal.zal.Account;

/**
 * Queues the removal of every delegation and domain setting once the request carries confirm
 * true, and answers at once with the operation's id.
 */
public class DoDeleteAllDelegatedRightsHandler extends ZEPAPIHandler
{
  private final OperationManager                         mOperationManager;
  private final DeleteAllDelegatedRightsOperationFactory mDeleteAllDelegatedRightsOperationFactory;

  @Inject
  public DoDeleteAllDelegatedRightsHandler(
    OperationManager operationManager,
    DeleteAllDelegatedRightsOperationFactory deleteAllDelegatedRightsOperationFactory
  )
  {
    mOperationManager = operationManager;
    mDeleteAllDelegatedRightsOperationFactory = deleteAllDelegatedRightsOperationFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // A missing auth account ends the request with an AuthenticationError before confirm is even
    // read.
    Account authAccount = context.getAuthAccount();
    if (authAccount == null)
    {
      return encodeError(new AuthenticationError());
    }
    // confirm defaults to false, so leaving it out is a refusal, not a deletion.
    if (!context.getBoolean("confirm", false))
    {
      return ZEPAPIResponse.fail("The delegated rights are deleted only with confirm true");
    }
    Operation operation = mDeleteAllDelegatedRightsOperationFactory.create("DeleteAllDelegatedRights", authAccount.getName());
    mOperationManager.queueOperation(operation);
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The response is built only after queueOperation returns, so the id it reports belongs to an
    // operation already queued.
    resp.setResponse(
      new JSONObject()
        .put("operationId", operation.getOperationInfo().getId().toString())
        .put("server", ZEConfig.getCurrentServer())
    );
    return resp.setOk();
  }
}
