/*
 * Reads the request parameters, builds a coherency check through the factory and queues it with
 * the operation manager. It returns without waiting, replying with the operation id, the current
 * server and a monitor command for that id. checkZimbra and fixBackup default to false, and
 * fixDoubleGzip defaults to none.
 */
package com.jalretia.modules.backup.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.backup.cli.DoCoherencyCheck;
import com.jalretia.modules.backup.operations.coherency.CoherencyCheck;
import com.jalretia.modules.backup.operations.coherency.CoherencyCheckFactory;

import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

/**
 * Queues a coherency check of the backup at the given path (all its accounts, or those listed)
 * and answers at once with the operation id.
 */
public class DoCoherencyCheckHandler extends ZEPAPIHandler
{
  private final CoherencyCheckFactory mCoherencyCheckFactory;
  private final OperationManager      mOperationManager;

  @Inject
  public DoCoherencyCheckHandler(CoherencyCheckFactory coherencyCheckFactory, OperationManager operationManager)
  {
    mCoherencyCheckFactory = coherencyCheckFactory;
    mOperationManager = operationManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // "all", the command's default, leaves the list empty: the whole backup is checked
    Set<String> accounts = context.getSet("accounts");
    accounts.remove("all");

    // fixDoubleGzip is upper-cased with Locale.ROOT before valueOf, so "none" becomes NONE
    // whatever the default locale. A value matching no constant makes valueOf throw
    // IllegalArgumentException, and nothing is queued.
    CoherencyCheck operation = mCoherencyCheckFactory.create(
      context.getOrigin(),
      context.getAuthAccount().getName(),
      context.getParameter("backupPath"),
      accounts,
      context.getSet("notificationMails"),
      context.getBoolean("checkZimbra", false),
      context.getBoolean("fixBackup", false),
      DoCoherencyCheck.FixDoubleGzipParameter.valueOf(context.getParameter("fixDoubleGzip", "none").toUpperCase(Locale.ROOT))
    );
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    response.put("operationId", operation.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    // Example: operation id X gives "zxsuite backup monitor X".
    response.put("monitorCommand", "zxsuite backup monitor " + operation.getOperationInfo().getId().toString());
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
