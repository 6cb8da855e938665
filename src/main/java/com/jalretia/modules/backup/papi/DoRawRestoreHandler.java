/*
 * Reads the options for a raw restore from a PAPI request, has the injected factory build a raw
 * restore operation from them, and queues that operation with the operation manager. The reply
 * describes the queued operation, not the result of the restore: its id, the current server, and a
 * monitor command built from the same id.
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
import com.jalretia.modules.backup.operations.restore.RawRestoreOperation;
import com.jalretia.modules.backup.operations.restore.RawRestoreOperationFactory;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.openzal.zal.Provisioning;

public class DoRawRestoreHandler extends ZEPAPIHandler {

  private final ConfigProvider mConfigProvider;
  private final Provisioning                   mProvisioning;
  private final RawRestoreOperationFactory     mRawRestoreOperationFactory;
  private final OperationManager               mOperationManager;

  @Inject
  public DoRawRestoreHandler(
      ConfigProvider configProvider,
      Provisioning provisioning,
      RawRestoreOperationFactory rawRestoreOperationFactory,
      OperationManager operationManager
  ) {
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mRawRestoreOperationFactory = rawRestoreOperationFactory;
    mOperationManager = operationManager;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException {
    // The backup path is read without a default and is passed to the factory unchanged, unlike the
    // flags and thread count below, which all have fallbacks.
    String backupPath = context.getParameter("backupPath");
    // Each boolean option falls back to false when the request omits it, so an empty request asks
    // for a plain restore.
    boolean skipProvisioning = context.getBoolean("skipProvisioning", false);
    boolean deleteWhenConflict = context.getBoolean("deleteWhenConflict", false);
    boolean skipVolumes = context.getBoolean("skipVolumes", false);
    // Four worker threads are used unless the caller sets another count.
    int threads = context.getInteger("threads", 4);
    Set<String> domains = context.getSet("domains");
    // A missing domains set is replaced with an empty set, so the factory never receives null for
    // it.
    if ( Objects.isNull(domains)) {
      domains = Collections.emptySet();
    }


    // The factory takes domains before threads, which is not the order they were read above. Keep
    // the two in this order when editing the call.
    RawRestoreOperation operation = mRawRestoreOperationFactory.create(
        backupPath, skipProvisioning, deleteWhenConflict, skipVolumes, domains, threads
    );

    mOperationManager.queueOperation(operation);

    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject response = new JSONObject();
    // The id is read twice from the same operation info, so operationId and the monitor command
    // always name the same operation, e.g. "zxsuite backup monitor " followed by that id.
    response.put("operationId", operation.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", "zxsuite backup monitor " + operation.getOperationInfo().getId().toString());
    resp.json().put("response", response);

    resp.setOk();
    return resp;
  }
}
