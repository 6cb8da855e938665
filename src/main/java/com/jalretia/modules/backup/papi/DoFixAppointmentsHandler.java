/*
 * Queues an appointment-fixing operation that works on two backup stores: the default store and a
 * custom store at importPath. DoFixAppointmentsOperationFactory creates the operation from
 * sourceId and both accessors. The reply holds the string form of the operation info and the
 * current server.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.backup.operations.DoFixAppointmentsOperation;
import com.jalretia.modules.backup.operations.DoFixAppointmentsOperationFactory;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;

public class DoFixAppointmentsHandler extends ZEPAPIHandler
{
  private final OperationManager                      mOperationManager;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final DoFixAppointmentsOperationFactory     mDoFixAppointmentsOperationFactory;

  @Inject
  public DoFixAppointmentsHandler(
      final OperationManager operationManager,
      final LegacyBackupStoreProvider legacyBackupStoreProvider,
      final DoFixAppointmentsOperationFactory doFixAppointmentsOperationFactory
  )
  {
    mOperationManager = operationManager;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mDoFixAppointmentsOperationFactory = doFixAppointmentsOperationFactory;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String sourceId = context.getParameter("sourceId");
    String importPath = context.getParameter("importPath");

    // The default store accessor is passed first and the importPath accessor second. The import
    // accessor uses the single-argument buildCustomStoreAccessor, so unlike the export handler no
    // space threshold provider is given here.
    final BackupStoreAccessor backupAccessor = mLegacyBackupStoreProvider.getDefaultStoreAccessor();
    final BackupStoreAccessor importAccessor = mLegacyBackupStoreProvider.buildCustomStoreAccessor(
      importPath
    );

    // sourceId is passed exactly as read from the request.
    DoFixAppointmentsOperation op = mDoFixAppointmentsOperationFactory.create(sourceId, backupAccessor, importAccessor);

    mOperationManager.queueOperation(op);

    JSONObject response = new JSONObject();
    // The whole operation info is converted with toString here, not its id alone.
    response.put("operationId", op.getOperationInfo().toString());
    response.put("server", ZEConfig.getCurrentServer());

    resp.json().put("response", response);
    return resp;
  }

}
