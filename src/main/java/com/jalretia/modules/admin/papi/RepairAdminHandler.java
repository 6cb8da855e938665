/*
 * Queues a background repair operation for the authenticated admin and answers at once, without
 * waiting for the operation to finish. The factory builds the operation tagged with the caller's
 * account name, the operation manager queues it, and the response returns the new operation id
 * with the current server name so the caller can track it.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.admin.operations.RepairFromClusterToLdapAdminOperationFactory;

import org.openzal.zal.Account;

public class RepairAdminHandler extends ZEPAPIHandler
{
  private OperationManager mOperationManager;
  private RepairFromClusterToLdapAdminOperationFactory mRepairFromClusterToLdapAdminOperationFactory;

  @Inject
  @SuppressWarnings({"SameParameterValue", "unused"})
  public RepairAdminHandler(
          OperationManager operationManager,
          RepairFromClusterToLdapAdminOperationFactory repairFromClusterToLdapAdminOperationFactory
  )
  {
    mOperationManager = operationManager;
    mRepairFromClusterToLdapAdminOperationFactory = repairFromClusterToLdapAdminOperationFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse zepapiResponse = new ZEPAPIResponse();
    Account authAccount = context.getAuthAccount();
    Operation repairFromClusterToLdapAdminOperation = mRepairFromClusterToLdapAdminOperationFactory.create("Repair Admin", authAccount.getName());
    // Unlike the domain settings handlers, this does not wait on the exit status, so an ok
    // response means only that the operation was queued.
    mOperationManager.queueOperation(repairFromClusterToLdapAdminOperation);

    // The operation id is sent as a string, next to the server on which it was queued.
    zepapiResponse.setResponse(
        new JSONObject()
            .put("operationId", repairFromClusterToLdapAdminOperation.getOperationInfo().getId().toString())
            .put("server", ZEConfig.getCurrentServer())
    );
    zepapiResponse.setOk();
    return zepapiResponse;
  }
}
