/*
 * Queues a purge of a backup store and replies with the queued operation's id. Items retention and
 * accounts retention default to the local server's configuration, but a single purgeDays parameter
 * overrides both. An items retention of zero returns a failed response without queuing anything,
 * while a negative one throws. Otherwise the handler picks the default or a custom store accessor
 * for dataPath, builds a PurgeOperation from its injected services and hands it to the operation
 * manager.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.backup.analytics.PurgeAnalytics;
import com.jalretia.modules.backup.operations.InvalidPurgeRetention;
import com.jalretia.modules.backup.operations.OperationBlockingErrorHandler;
import com.jalretia.modules.backup.operations.PurgeDaysSelector;
import com.jalretia.modules.backup.operations.PurgeOperation;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.PowerstoreEnablement;
import com.jalretia.modules.backup.v2.legacybackupstore.JSONExceptionHandlerFactory;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;

import java.util.Collections;

import org.openzal.zal.Provisioning;

public class DoPurgeHandler extends ZEPAPIHandler
{
  private final OperationManager                             mOperationManager;
  private final LegacyBackupStoreProvider                    mLegacyBackupStoreProvider;
  private final OperationBlockingErrorHandler                mOperationBlockingErrorHandler;
  private final JSONExceptionHandlerFactory                  mJSONExceptionHandlerFactory;
  private final Provisioning                                 mProvisioning;
  private final ServerConfig                                 mServerConfig;
  private final BlobsRetentionHandler                        mBlobsRetentionHandler;
  private final StoreAccessorProvider                        mStoreAccessorProvider;
  private final DriveStoreProvider                           mDriveStoreProvider;
  private final MetadataOnRemoteVolume                       mMetadataOnRemoteVolume;
  private final PowerstoreEnablement mPowerstoreEnablement;
  private final PurgeAnalytics       jalretiaCliAnalytic;

  @Inject
  public DoPurgeHandler(
    OperationManager operationManager,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    OperationBlockingErrorHandler operationBlockingErrorHandler,
    JSONExceptionHandlerFactory jsonExceptionHandlerFactory,
    Provisioning provisioning,
    ConfigProvider configProvider,
    BlobsRetentionHandler blobsRetentionHandler,
    StoreAccessorProvider storeAccessorProvider,
    DriveStoreProvider driveStoreProvider,
    MetadataOnRemoteVolume metadataOnRemoteVolume,
    PowerstoreEnablement powerstoreEnablement, PurgeAnalytics jalretiaCliAnalytic
  )
  {
    mOperationManager = operationManager;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mOperationBlockingErrorHandler = operationBlockingErrorHandler;
    mJSONExceptionHandlerFactory = jsonExceptionHandlerFactory;
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
    mBlobsRetentionHandler = blobsRetentionHandler;
    mStoreAccessorProvider = storeAccessorProvider;
    mDriveStoreProvider = driveStoreProvider;
    mMetadataOnRemoteVolume = metadataOnRemoteVolume;
    mPowerstoreEnablement = powerstoreEnablement;
    this.jalretiaCliAnalytic = jalretiaCliAnalytic;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    JSONObject      response  = new JSONObject();
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // The configured values are used only as fallbacks for purgeDays.
    int accountsPurgeDays = mServerConfig.getAccountsRetentionDays(mProvisioning.getLocalServer()).intValue();
    int itemsPurgeDays = mServerConfig.getItemsRetentionDays(mProvisioning.getLocalServer()).intValue();

    // The same purgeDays parameter feeds both values: purgeDays=30 sets items and accounts
    // retention to 30 each, and without it each keeps its own configured number.
    int accountsPurgeDaysValue = context.getInteger("purgeDays", accountsPurgeDays);
    int itemsPurgeDaysValue = context.getInteger("purgeDays", itemsPurgeDays);

    String backupPath = context.getParameter("dataPath", mServerConfig.getBackupPath(mProvisioning.getLocalServer()));

    // Only the items value is checked, and the accounts value is passed on unchecked. A configured
    // items retention of 0 stops the purge unless purgeDays supplies another value, e.g. config 0
    // with purgeDays=15 proceeds.
    if(itemsPurgeDaysValue == 0)
    {
      String invalidPurgeMsg = "Purge has been disabled in the configuration, "
                                          + "as retention period is set to 0. "
                                          + "To force the purge operation, please specify a valid retention period.";
      ZELog.backup.warn(invalidPurgeMsg);
      resp = ZEPAPIResponse.fail(invalidPurgeMsg);
      return resp;
    }
    else if(itemsPurgeDaysValue < 0)
    {
      throw new InvalidPurgeRetention(itemsPurgeDaysValue);
    }

    BackupStoreAccessor destinationAccessor;
    // Unlike the search handler, the default-store check here takes only the path.
    if(mLegacyBackupStoreProvider.isDefaultStore(backupPath))
    {
      destinationAccessor = mLegacyBackupStoreProvider.getDefaultStoreAccessor();
    }
    else
    {
      destinationAccessor = mLegacyBackupStoreProvider.buildCustomStoreAccessor(backupPath);
    }
    // Items and accounts get separate day selectors built from their own values, and the exception
    // handler is created for the same accessor the purge runs on.
    PurgeOperation op = new PurgeOperation(
      destinationAccessor,
      context.getOrigin(),
      context.getAuthAccount().getName(),
      Collections.<String>emptySet(),
      new PurgeDaysSelector(itemsPurgeDaysValue),
      new PurgeDaysSelector(accountsPurgeDaysValue),
      mOperationBlockingErrorHandler,
      mJSONExceptionHandlerFactory.create(destinationAccessor),
      mBlobsRetentionHandler,
      mStoreAccessorProvider,
      mDriveStoreProvider,
      mMetadataOnRemoteVolume,
      mPowerstoreEnablement,
      jalretiaCliAnalytic
    );
    // The operation is set not to continue after an exception before it is queued. The response
    // then carries only its id, the current server and a monitor command built from that id.
    op.setContinueAfterException(false);
    mOperationManager.queueOperation(op);

    response.put("operationId", op.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", "zxsuite backup monitor " + op.getOperationInfo().getId().toString());

    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
