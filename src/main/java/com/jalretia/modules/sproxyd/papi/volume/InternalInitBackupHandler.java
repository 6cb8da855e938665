/*
 * Internal request handler that queues a MigrateBackupVolumeOperation for the local server. The
 * operation writes to sproxyd backup storage built from the local server's configuration. It reads
 * the origin and requester from the request and builds a store descriptor for the local server. It
 * then creates the operation with that descriptor and the filesystem built from it. It replies
 * with the queued operation's id, or with ok=false and the error text if building or queueing
 * fails.
 */
package com.jalretia.modules.sproxyd.papi.volume;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.externalbackup.BackupAccountIdProvider;
import com.jalretia.modules.backup.operations.externalbackup.MigrateBackupVolumeOperation;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.backup.v2.legacybackupstore.BackupBlobWriter;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.sproxyd.papi.StoreConfigurationContainerProvider;

import java.util.HashSet;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;

public class InternalInitBackupHandler extends ZEPAPIHandler {

  /**
   * Request and response keys; handle reads ORIGIN and REQUESTER and writes OPERATION_ID on
   * success or ERROR on failure.
   */
  public static final String REQUEST           = "internalInitBackup";
  public static final String ERROR             = "error";
  public static final String ORIGIN            = "origin";
  public static final String REQUESTER         = "requester";
  public static final String VOLUME_NAME       = "volumeName";
  public static final String STORE_TYPE        = "storeType";
  public static final String CENTRALIZED       = "centralized";
  public static final String VOLUME_PREFIX     = "volumePrefix";
  public static final String OPERATION_ID      = "operationId";
  public static final String MIGRATION         = "migration";

  private final ActivityManager  activityManager;
  private final OperationManager operationManager;
  private final Provisioning provisioning;
  private final BackupBlobWriter backupBlobWriter;
  private final FSFactory fsFactory;
  private final StoreConfigurationContainerProvider storeConfigurationContainerProvider;
  private final MetadataOnRemoteVolume metadataOnRemoteVolume;

  private final BackupAccountIdProvider backupAccountIdProvider;

  private final ServerConfig serverConfig;

  @Inject public InternalInitBackupHandler(
    ActivityManager activityManager,
    OperationManager operationManager,
    Provisioning provisioning,
    ConfigProvider configProvider,
    BackupBlobWriter backupBlobWriter,
    FSFactory fsFactory,
    StoreConfigurationContainerProvider storeConfigurationContainerProvider,
    MetadataOnRemoteVolume metadataOnRemoteVolume,
    BackupAccountIdProvider backupAccountIdProvider
  ) {
    this.activityManager = activityManager;
    this.operationManager = operationManager;
    this.provisioning = provisioning;

    // The server configuration is fetched once at construction and reused by every request.
    this.serverConfig = configProvider.getServerConfig();
    this.backupBlobWriter = backupBlobWriter;
    this.fsFactory = fsFactory;
    this.storeConfigurationContainerProvider = storeConfigurationContainerProvider;
    this.metadataOnRemoteVolume = metadataOnRemoteVolume;
    this.backupAccountIdProvider = backupAccountIdProvider;
  }

  @Override
  public boolean needsModuleEnabled() {
    return true;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Origin and requester are passed to the operation exactly as received.
    String origin = context.getParameter(ORIGIN);
    String requester = context.getParameter(REQUESTER);



    // Built outside the try, so an exception here propagates to the caller instead of becoming an
    // ERROR response.
    Container storeDescriptor =
      storeConfigurationContainerProvider.createSproxydConfigurationContainerForBackup(provisioning.getLocalServer());
    try {

      // The operation receives an empty server set, the local server's backup blobs volume, and
      // the "items" sub-filesystem of the store built from storeDescriptor. The descriptor itself
      // is passed as well, so the filesystem and the operation use the same store configuration.
      MigrateBackupVolumeOperation migrateBackupVolumeOperation =
        new MigrateBackupVolumeOperation(
          origin,
          requester,
          new HashSet<>(),
          activityManager,
          new OperationStopperFactory(),
          4,
          backupBlobWriter,
          serverConfig.getBackupBlobsVolume(provisioning.getLocalServer()),
          fsFactory.build(storeDescriptor).subFS("items"),
          storeDescriptor,
          provisioning,
          serverConfig,
          false,
          fsFactory,
          metadataOnRemoteVolume,
          backupAccountIdProvider
        );
      // On success the reply is marked ok and carries only the queued operation's id.
      operationManager.queueOperation(migrateBackupVolumeOperation);
      resp.setOk().json()
          .put(OPERATION_ID, migrateBackupVolumeOperation.getOperationInfo().getId().toString());
    } catch (Exception e) {
      // Any exception from building or queueing is returned as ok=false with its text under ERROR
      // rather than thrown.
      resp.setOk(false).json().put(ERROR, ZEUtils.exceptionToString(e));
    }
    return resp;
  }
}
