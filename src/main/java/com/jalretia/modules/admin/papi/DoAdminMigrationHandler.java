/*
 * Handles a request to start the admin settings migration. It first requires an authenticated
 * caller, then checks the stored admin version so a finished migration is not repeated unless the
 * caller forces it. It builds the operation from the factory, hands it to the operation manager
 * and returns without waiting. The JSON answer pairs the operation id with the current server
 * name.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.admin.operations.AdminMigrationOperationFactory;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Account;

/**
 * Queues the admin migration and answers at once with its id. Once the admin settings have been
 * migrated it runs again only when forced.
 */
public class DoAdminMigrationHandler extends ZEPAPIHandler
{
  private final OperationManager               mOperationManager;
  private final AdminMigrationOperationFactory mAdminMigrationOperationFactory;
  /**
   * The global config object is fetched once, at construction, and reused by every request.
   */
  private final GlobalConfig                   mGlobalConfig;

  @Inject
  public DoAdminMigrationHandler(
          OperationManager operationManager,
          AdminMigrationOperationFactory adminMigrationOperationFactory,
          ConfigProvider configProvider
  )
  {
    mOperationManager = operationManager;
    mAdminMigrationOperationFactory = adminMigrationOperationFactory;
    mGlobalConfig = configProvider.getGlobalConfig();
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    Account authAccount = context.getAuthAccount();
    if (authAccount == null)
      return encodeError(new AuthenticationError());

    // "force" defaults to false, and an admin version of 1 or more counts as migrated. For
    // example, version 0 always passes; version 1 is refused without force=true and queued again
    // with it.
    if (!context.getBoolean("force", false) && mGlobalConfig.getAdminVersion() >= 1)
    {
      return encodeError(new GenericError("Admin settings already migrated, use force true to migrate them again"));
    }

    // The operation carries the caller's account name, which the check above guarantees is
    // available.
    Operation operation = mAdminMigrationOperationFactory.create("AdminMigration", authAccount.getName());
    // The queued operation is not awaited, so the migration may still be running when the response
    // is sent.
    mOperationManager.queueOperation(operation);

    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.setResponse(
        new JSONObject()
            .put("operationId", operation.getOperationInfo().getId().toString())
            .put("server", ZEConfig.getCurrentServer())
    );
    resp.setOk();
    return resp;
  }
}
