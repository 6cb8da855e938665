/*
 * Starts a deduplication job over a list of named volumes and returns how to follow it. handle
 * builds the operation from the request's account and origin, applies the dryrun flag, and checks
 * that each named volume exists before attaching the list. The operation is wrapped for the
 * operation manager and queued, and the reply carries its id, the current server and the command
 * for monitoring it.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.UnknownVolumeError;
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
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.operations.ZEDeduplicateOperation;
import com.jalretia.utils.PackageVendor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;

/**
 * This class is used to create and check a deduplication operation.
 */
public class DoDeduplicateHandler extends ZEPAPIHandler {

  private Provisioning mProvisioning;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final VolumeManager mVolumeManager;
  private final ConfigAccessor mConfigAccessor;
  private final OperationManager mOperationManager;
  private final PackageVendor mPackageVendor;
  private final ServerConfig mServerConfig;
  private final ReplicaDataAccessor replicaDataAccessor;
  private final MailboxManager mailboxManager;

  @Inject
  public DoDeduplicateHandler(Provisioning provisioning, StoreAccessorProvider storeAccessorProvider,
                              VolumeManager volumeManager, ConfigAccessor configAccessor, OperationManager operationManager,
    PackageVendor packageVendor, ConfigProvider configProvider, ReplicaDataAccessor replicaDataAccessor,
    MailboxManager mailboxManager) {
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeManager = volumeManager;
    mConfigAccessor = configAccessor;
    mOperationManager = operationManager;
    mPackageVendor = packageVendor;
    mServerConfig = configProvider.getServerConfig();
    this.replicaDataAccessor = replicaDataAccessor;
    this.mailboxManager = mailboxManager;
  }

  /**
   * Start a new deduplication operation
   * @param context Context of http request
   * @return An operationId and the monitor command
   */
  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject response = new JSONObject();
    List<String> volumeNameList = new ArrayList<String>(16);
    // Each element of the array becomes one volume name, kept in request order.
    String[] volumeNameArray = context.getArray("volumeNameList");
    // Dry run is off unless the request asks for it.
    boolean dryrun = context.getBoolean("dryrun", false);

    Collections.addAll(volumeNameList, volumeNameArray);
    // The operation is built before the volumes are checked, but it is queued only after every
    // name passes.
    ZEDeduplicateOperation dedupOp = new ZEDeduplicateOperation(
      context.getAuthAccount(),
      context.getOrigin(),
      mProvisioning,
      mStoreAccessorProvider,
      mConfigAccessor,
      mPackageVendor,
      mServerConfig,
      replicaDataAccessor,
      mailboxManager
    );
    dedupOp.setDryrun(dryrun);

    // Check that every requested volume exists.
    for (String volumeName : volumeNameList) {
      // Checks stop at the first unknown name, so nothing is queued; duplicate names pass and stay
      // in the list.
      if (mVolumeManager.getVolumeByName(volumeName) == null) {
        throw new UnknownVolumeError(volumeName);
      }
    }
    dedupOp.setVolumeNameList(volumeNameList);
    // The deduplication operation is wrapped in a LegacyOperationProxy so the operation manager
    // can queue it as an Operation.
    Operation operation = new LegacyOperationProxy(dedupOp);
    mOperationManager.queueOperation(operation);
    // The operation id lets the caller track the queued job; monitorCommand gives the command for
    // checking its progress.
    response.put("operationId", dedupOp.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", dedupOp.getMonitorCommand());
    resp.json().put("response", response);
    return resp.setOk();
  }

}
