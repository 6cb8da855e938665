/*
 * Accepts a request to move blobs under HSM policies and queues the move as a background
 * operation. It reads the request flags and checks the custom policy input, which comes either as
 * one policy string or as a JSON array. It then makes sure some destination exists: either a
 * current secondary volume, or a destination volume named by at least one policy. Most injected
 * dependencies are only handed on to each new ZEMoveBlobOperation. The operation is wrapped in a
 * LegacyOperationProxy and queued on the OperationManager, so the response holds only identifiers
 * for tracking the move, not its result.
 */
package com.jalretia.modules.powerstore.papi;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.InvalidCustomPolicyError;
import com.jalretia.lib.Error.NoSecondaryStoreSetError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.modules.powerstore.analytics.MoveBlobsAnalytics;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiverFactory;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMPolicy;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.modules.powerstore.operations.ZEMoveBlobOperation;
import com.jalretia.utils.PackageVendor;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraConnectionProvider;

public class DoMoveBlobsHandler extends ZEPAPIHandler {
  private final Provisioning                    mProvisioning;
  private final StoreAccessorProvider           mStoreAccessorProvider;
  private final  VolumeManager                  mVolumeManager;
  private final MailboxManager                  mMailboxManager;
  private final BlobMoverExceptionReceiverFactory mExceptionReceiverFactory;
  private final ConfigAccessor                  mConfigAccessor;
  private final OperationManager                mOperationManager;
  private final ActivityManager                 mActivityManager;
  private final GzipStreamWrapper mGzipStreamWrapper;
  private final PackageVendor mPackageVendor;
  private final DriveBlobsMoverFactory mDriveBlobsMoverFactory;
  private final ServerConfig mServerConfig;
  private final HSMPolicyHandler mHsmPolicyHandler;
  private final BackupRealTime mBackupRealTime;
  private final DatabaseAccessor mDatabaseAccessor;
  private ZENotifier mZeNotifier;
  private final ZimbraConnectionProvider zimbraConnectionProvider;
  private final MoveBlobsAnalytics      matomo;

  private final ReplicaDataAccessor replicaDataAccessor;


  @Inject
  public DoMoveBlobsHandler(
    Provisioning provisioning,
    StoreAccessorProvider storeAccessorProvider,
    VolumeManager volumeManager,
    MailboxManager mailboxManager,
    BlobMoverExceptionReceiverFactory exceptionReceiverFactory,
    ConfigAccessor configAccessor,
    OperationManager operationManager,
    ActivityManager activityManager,
    GzipStreamWrapper gzipStreamWrapper,
    PackageVendor packageVendor,
    DriveBlobsMoverFactory driveBlobsMoverFactory,
    ConfigProvider configProvider,
    HSMPolicyHandler hsmPolicyHandler,
    BackupRealTime backupRealTime,
    DatabaseAccessor databaseAccessor,
    ZENotifier zeNotifier,
    ZimbraConnectionProvider zimbraConnectionProvider,
    MoveBlobsAnalytics matomo,
    ReplicaDataAccessor replicaDataAccessor)
  {
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeManager = volumeManager;
    mMailboxManager = mailboxManager;
    mExceptionReceiverFactory = exceptionReceiverFactory;
    mConfigAccessor = configAccessor;
    mOperationManager = operationManager;
    mActivityManager = activityManager;
    mGzipStreamWrapper = gzipStreamWrapper;
    mPackageVendor = packageVendor;
    mDriveBlobsMoverFactory = driveBlobsMoverFactory;
    // The server config is fetched once, at construction, rather than on each request, so every
    // operation this handler builds receives the same ServerConfig object.
    mServerConfig = configProvider.getServerConfig();
    mHsmPolicyHandler = hsmPolicyHandler;
    mBackupRealTime = backupRealTime;
    mDatabaseAccessor = databaseAccessor;
    mZeNotifier = zeNotifier;
    this.zimbraConnectionProvider = zimbraConnectionProvider;
    this.matomo = matomo;
    this.replicaDataAccessor = replicaDataAccessor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    boolean ignoreMissingSecondary = context.getBoolean( "ignoreMissingSecondary", false );
    // A missing readErrorThreshold defaults to null, and ofNullable turns that into
    // Optional.empty, which is handed unchanged to the operation.
    Optional<Integer> readErrorThreshold = Optional.ofNullable(context.getInteger("readErrorThreshold", null));
    boolean performDeduplicate             = context.getBoolean("performDeduplicate", false);

    // With ignoreMissingSecondary set and no current secondary volume, the handler returns OK with
    // only the server name and queues nothing. The policy-destination check further down is then
    // never reached, and the response has no operationId.
    if (ignoreMissingSecondary) {
      StoreVolume secondaryVolume = mVolumeManager.getCurrentSecondaryMessageVolume();
      if (secondaryVolume == null) {
        JSONObject response = new JSONObject();
        response.put("server", ZEConfig.getCurrentServer());
        resp.json().put("response", response);
        return resp.setOk();
      }
    }

    // The empty list stays in place on the single-policy path when the parameter is absent or is
    // "none".
    List<String> customHSMPolicies = Collections.emptyList();
    if (context.getBoolean("isSinglePolicy", false)) {
      String customHSMPolicy = context.getParameter("customHSMPolicy", null);
      // A null value or "none" in any letter case means no custom policy. An empty string falls
      // through to the check below and is rejected.
      if (Objects.nonNull(customHSMPolicy) && !customHSMPolicy.equalsIgnoreCase("none")) {
        // The empty string is tested before HSMPolicy is built, so only non-empty strings reach
        // isValid.
        if (customHSMPolicy.isEmpty() || !new HSMPolicy(customHSMPolicy).isValid()) {
          return encodeError(new InvalidCustomPolicyError());
        } else {
          customHSMPolicies = Collections.singletonList(customHSMPolicy);
        }
      }
    } else {
      // On the multi-policy path, each array element is converted with toString. The entries are
      // not checked with HSMPolicy.isValid here, unlike on the single-policy path.
      customHSMPolicies = context.getJSONArray("customHSMPolicy").stream()
                                                                .map(Object::toString)
                                                                .collect(Collectors.toList());
    }


    // When there is no current secondary volume, the move can only go ahead if a policy names its
    // own destination volume.
    StoreVolume destinationVolume = mVolumeManager.getCurrentSecondaryMessageVolume();
    if (destinationVolume == null) {
      ZEPowerstoreHSMPolicies hsmPolicies = new ZEPowerstoreHSMPolicies(mProvisioning.getLocalServer(), customHSMPolicies);
      boolean destinationOnPolicy = false;
      for (Iterator<HSMPolicy> iterator = hsmPolicies.iterator(); iterator.hasNext() && !destinationOnPolicy;) {
        HSMPolicy policy = iterator.next();
        Optional<String> secondaryVolume = policy.getDestinationVolume();
        destinationOnPolicy = secondaryVolume.isPresent();
      }
      if (!destinationOnPolicy) {
        return encodeError(new NoSecondaryStoreSetError());
      }
    }

    // A new exception receiver is created for each operation, so errors are collected separately
    // per run.
    ZEMoveBlobOperation syncOp = new ZEMoveBlobOperation(
      context.getAuthAccount(),
      context.getOrigin(),
      mProvisioning,
      mStoreAccessorProvider,
      mMailboxManager,
      mActivityManager,
      mExceptionReceiverFactory.create(),
      mConfigAccessor,
      mGzipStreamWrapper,
      mPackageVendor,
      mDriveBlobsMoverFactory,
      mServerConfig,
      mBackupRealTime,
      readErrorThreshold,
      mHsmPolicyHandler,
      mDatabaseAccessor,
      mZeNotifier,
      matomo,
      performDeduplicate,
      zimbraConnectionProvider,
      replicaDataAccessor);
    // The custom policies are set after construction but before queuing, so the queued operation
    // already carries them. An empty list means none were given.
    syncOp.setCustomPolicy(customHSMPolicies);
    Operation operation = new LegacyOperationProxy(syncOp);
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    response.put("operationId", syncOp.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    // The log path is added only when the operation writes a dedicated log. Otherwise the key is
    // left out of the response.
    if (syncOp.dedicatedLog()) {
      response.put("log path", ZELogWriterOperation.getLogPath(syncOp));
    }
    response.put("monitorCommand", syncOp.getMonitorCommand());

    resp.json().put("response", response);
    return resp.setOk();
  }

}
