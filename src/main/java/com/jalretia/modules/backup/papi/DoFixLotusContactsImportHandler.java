/*
 * Queues a legacy ZEFixLotusContactsImport operation for the accounts named in the accounts
 * parameter, run as the requesting account and with the request's origin. The operation is wrapped
 * in a LegacyOperationProxy before being handed to OperationManager. The reply returns the wrapped
 * operation's UUID and the current server.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.operations.ZEFixLotusContactsImport;

import org.openzal.zal.Provisioning;

public class DoFixLotusContactsImportHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final ChatBackupHelper mChatBackupHelper;
  private final OperationManager mOperationManager;
  private final ConfigAccessor mConfigAccessor;

  @Inject
  public DoFixLotusContactsImportHandler(
      final Provisioning provisioning,
      final ChatBackupHelper chatBackupHelper,
      final OperationManager operationManager,
      final ConfigAccessor configAccessor
  )
  {
    mProvisioning = provisioning;
    mChatBackupHelper = chatBackupHelper;
    mOperationManager = operationManager;
    mConfigAccessor = configAccessor;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // accounts is read as one string and handed to the operation without being split or checked
    // here; it defaults to empty when absent.
    String accountName = context.getParameter("accounts", "");

    ZEFixLotusContactsImport fixOp = new ZEFixLotusContactsImport(
        context.getAuthAccount()
      , context.getOrigin()
      , mProvisioning
      , mChatBackupHelper
      , accountName
      , mConfigAccessor
    );

    // The proxy is what gets queued, while the id in the reply is read from fixOp itself.
    Operation operation = new LegacyOperationProxy(fixOp);
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    response.put("operationId", fixOp.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());

    resp.json().put("response", response);
    // The reply is marked ok only after the response object has been filled in.
    resp.setOk();
    return resp;
  }
}
