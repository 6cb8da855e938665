/*
 * Validates a request to restore backed-up blobs into a store volume, then queues that restore as
 * a background operation. The checks run in this order: the storage module must be active, the
 * volume id must resolve through the store accessor provider, and the items value must parse as a
 * BlobType. If the caller gives a non-default backup path or a blobs archive, the source blobs
 * volume comes from the backup helper. Otherwise it is the server's configured backup blobs
 * volume. The operation is then given its backup path, wrapped for the operation manager and
 * queued, and its id is returned with a monitor command.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.BlobType;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.ModuleDisabledError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.operations.RestoreBlobsOperations;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.services.PowerstoreModuleSwitches;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.VolumeManager;

public class DoRestoreBlobsHandler extends ZEPAPIHandler
{
  private final Provisioning         mProvisioning;
  private final ChatBackupHelper     mChatBackupHelper;
  private final MailboxManager       mMailboxManager;
  private final OperationManager     mOperationManager;
  private final VolumeManager        mVolumeManager;
  private final ActivityManager      mActivityManager;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final ConfigAccessor       mConfigAccessor;
  private final ServerConfig         mServerConfig;
  private final DriveStatements      mDriveStatements;
  private final DriveStoreProvider   mDriveStoreProvider;
  private final BackupHandlerHelper  mBackupHandlerHelper;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final DatabaseAccessor         mDatabaseAccessor;
  private final PowerstoreModuleSwitches  mPowerstoreModuleSwitches;

  @Inject
  public DoRestoreBlobsHandler(
      Provisioning provisioning,
      ChatBackupHelper chatBackupHelper,
      DatabaseAccessor databaseAccessor,
      MailboxManager mailboxManager,
      OperationManager operationManager,
      VolumeManager volumeManager,
      ActivityManager activityManager,
      StoreAccessorProvider storeAccessorProvider,
      ConfigAccessor configAccessor,
      ConfigProvider configProvider,
      DriveStatements driveStatements,
      DriveStoreProvider driveStoreProvider,
      BackupHandlerHelper backupHandlerHelper,
      LegacyBackupStoreProvider legacyBackupStoreProvider,
      PowerstoreModuleSwitches powerstoreModuleSwitches
  )
  {
    mProvisioning = provisioning;
    mChatBackupHelper = chatBackupHelper;
    mDatabaseAccessor = databaseAccessor;
    mMailboxManager = mailboxManager;
    mOperationManager = operationManager;
    mVolumeManager = volumeManager;
    mActivityManager = activityManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mConfigAccessor = configAccessor;
    // Only the server config is kept from the provider. It is fetched once, when the handler is
    // built.
    mServerConfig = configProvider.getServerConfig();
    mDriveStatements = driveStatements;
    mDriveStoreProvider = driveStoreProvider;
    mBackupHandlerHelper = backupHandlerHelper;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mPowerstoreModuleSwitches = powerstoreModuleSwitches;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    final Server localServer = mProvisioning.getLocalServer();
    // Both conditions must hold: the module enabled at startup on the local server and the
    // override switch on. If either fails, a ModuleDisabledError carrying the module's command
    // name is thrown before any parameter is read.
    if(!mServerConfig.isPowerstoreModuleEnabledOnStartup(localServer) || !mPowerstoreModuleSwitches.getOverrideZimbraStoreManagerSwitch().isOn()) {
      throw new ModuleDisabledError(ModuleName.POWERSTORE.getModuleCommandName());
    }

    String volumeId = context.getParameter("volumeId");
    String backupPath = context.getParameter("backupPath", "");
    // A dry run is the default, so a request that omits dryrun only simulates the restore. The
    // caller must pass false explicitly to write blobs.
    boolean dryRun = context.getBoolean("dryrun", true);
    int threads = context.getInteger("threads", 4);
    // The default "all" still goes through BlobType.fromString below like any other value.
    String items = context.getParameter("items", "all");
    String blobsArchive = context.getParameter("blobsArchive", "");

    try {
      // The returned accessor is discarded and the call serves only as a check. Any exception
      // becomes an error response with ok set to false, naming the volume id, instead of
      // propagating.
      mStoreAccessorProvider.get(volumeId);
    } catch (Exception e) {
      ZEPAPIResponse resp = new ZEPAPIResponse();
      resp.setOk(false).json().put("error", "Invalid volume ID: " + volumeId);
      return resp;
    }

    final BlobType blobType;
    try {
      blobType = BlobType.fromString(items);
    } catch (IllegalArgumentException e) {
      final ZEPAPIResponse resp = new ZEPAPIResponse();
      // The message lists every BlobType value in lower case, joined by "', '". For example, two
      // values ONE and TWO give "allowed values are 'one', 'two'".
      resp.setOk(false).json().put(
          "error",
          "Invalid argument 'items': allowed values are '" +
              Arrays.stream(BlobType.values()).map(type -> type.toString().toLowerCase()).collect(Collectors.joining("', '")) +
              "'"
      );
      return resp;
    }

    // The operation is built before its source volume and backup path are known. The two setters
    // below must run before it is queued.
    RestoreBlobsOperations restoreBlobsOperations = new RestoreBlobsOperations(
        context.getAuthAccount(),
        context.getOrigin(),
        mProvisioning,
        mChatBackupHelper,
        mVolumeManager,
        mDatabaseAccessor,
        mMailboxManager,
        volumeId,
        mStoreAccessorProvider,
        mActivityManager,
        mConfigAccessor,
        mDriveStatements,
        mDriveStoreProvider,
        dryRun,
        threads,
        blobType
    );

    // Find the blob archive to use
    // Use default path if not provided
    if((!StringUtils.isBlank(backupPath) || !StringUtils.isBlank(blobsArchive)) && !mLegacyBackupStoreProvider.isDefaultPath(backupPath)) {
      // This branch is taken when backupPath or blobsArchive is non-blank and the legacy store
      // provider does not treat backupPath as the default path. For example, backupPath "/mnt/old"
      // with no archive gives a volume resolved by the helper from the blank archive and
      // "/mnt/old".
      restoreBlobsOperations.setBackupBlobsVolume(mBackupHandlerHelper.retrieveBlobVFS(blobsArchive, backupPath));
    } else {
      // This branch is taken when both inputs are blank or backupPath is the default one; the
      // local server's configured backup blobs volume is used instead.
      restoreBlobsOperations.setBackupBlobsVolume(mServerConfig.getBackupBlobsVolume(mProvisioning.getLocalServer()));
    }

    // Use default path if not provided
    if(StringUtils.isBlank(backupPath)) {
      // The default is filled in only after the volume choice above, so that test sees the
      // caller's original, possibly blank, path.
      backupPath = mServerConfig.getBackupPath(mProvisioning.getLocalServer());
    }

    restoreBlobsOperations.setBackupPath(backupPath);

    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The operation is queued inside a LegacyOperationProxy, and the id reported below comes from
    // the wrapped operation's getUUId rather than from an operation info.
    mOperationManager.queueOperation(new LegacyOperationProxy(restoreBlobsOperations));
    JSONObject response = new JSONObject();
    response.put("operationId", restoreBlobsOperations.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", "zxsuite backup monitor " + restoreBlobsOperations.getUUId().toString());
    resp.json().put("response", response);

    resp.setOk();
    return resp;
  }
}
