/*
 * Handles a public API request that starts a smart scan of the default backup store. It reads the
 * scan flags from the request and builds a SmartScanOperation from them and the injected
 * collaborators. It queues the operation and answers at once with the operation id, the current
 * server and a monitor command, without waiting for the scan to finish.
 */
package com.jalretia.modules.backup.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.backup.BackupChecker;
import com.jalretia.modules.backup.analytics.SmartScanAnalytics;
import com.jalretia.modules.backup.operations.FilterDeletedAccountsFactory;
import com.jalretia.modules.backup.operations.FilterDeletedItemsFactory;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.backup.operations.scan.ScanVisitorFactory;
import com.jalretia.modules.backup.operations.scan.SmartScanOperation;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.legacybackupstore.JSONExceptionHandlerTryToFixBackupFileFactory;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.PackageVendor;

import javax.inject.Inject;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class DoSmartScanHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final OperationManager mOperationManager;
  private final MailboxManager mMailboxManager;
  private final OperationStopperFactory mOperationStopperFactory;
  private final ZimbraAccessorFactory mZimbraAccessorFactory;
  private final FilterDeletedAccountsFactory mFilterDeletedAccountsFactory;
  private final FilterDeletedItemsFactory mFilterDeletedItemsFactory;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final ScanVisitorFactory mScanVisitorFactory;
  private final JSONExceptionHandlerTryToFixBackupFileFactory mJsonExceptionHandlerFactory;
  private final BackupChecker mBackupChecker;
  private final ConfigProvider mConfigProvider;
  private final ZENotifier mNotifier;
  private final PackageVendor mPackageVendor;
  private final MetadataOnRemoteVolume mMetadataOnRemoteVolume;
  private final SmartScanAnalytics jalretiaCliAnalytic;

  /**
   * Only stores the injected collaborators; all per-request data is read in handle.
   */
  @Inject
  public DoSmartScanHandler(Provisioning provisioning, OperationManager operationManager, MailboxManager mailboxManager, OperationStopperFactory operationStopperFactory, ZimbraAccessorFactory zimbraAccessorFactory, FilterDeletedAccountsFactory filterDeletedAccountsFactory, FilterDeletedItemsFactory filterDeletedItemsFactory, LegacyBackupStoreProvider legacyBackupStoreProvider, ScanVisitorFactory scanVisitorFactory, JSONExceptionHandlerTryToFixBackupFileFactory jsonExceptionHandlerFactory, BackupChecker backupChecker, ConfigProvider configProvider, ZENotifier notifier, PackageVendor packageVendor, MetadataOnRemoteVolume metadataOnRemoteVolume, SmartScanAnalytics jalretiaCliAnalytic)
  {
    mProvisioning = provisioning;
    mOperationManager = operationManager;
    mMailboxManager = mailboxManager;
    mOperationStopperFactory = operationStopperFactory;
    mZimbraAccessorFactory = zimbraAccessorFactory;
    mFilterDeletedAccountsFactory = filterDeletedAccountsFactory;
    mFilterDeletedItemsFactory = filterDeletedItemsFactory;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mScanVisitorFactory = scanVisitorFactory;
    mJsonExceptionHandlerFactory = jsonExceptionHandlerFactory;
    mBackupChecker = backupChecker;
    mConfigProvider = configProvider;
    mNotifier = notifier;
    mPackageVendor = packageVendor;
    mMetadataOnRemoteVolume = metadataOnRemoteVolume;
    this.jalretiaCliAnalytic = jalretiaCliAnalytic;
  }
  
  /**
   * Each call builds and queues a new operation, so flags from one request never carry over to
   * another scan.
   */
  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Off unless the request sets it. isDeep, remoteMetadataUpload and createFakeBlob below are
    // also read with a false default.
    boolean canBeFirstScan = context.getBoolean("canBeFirstScan", false);

    // The default store accessor is fetched from the provider twice: once for the operation and
    // once for the JSON exception handler. That handler is set to continue after an exception.
    // Each request also gets a new MostRecentDateSelector and the caller's notificationMails set.
    SmartScanOperation operation = new SmartScanOperation(
      mMailboxManager,
      mProvisioning,
      mOperationStopperFactory,
      mZimbraAccessorFactory,
      mLegacyBackupStoreProvider.getDefaultStoreAccessor(),
      new MostRecentDateSelector(),
      context.getOrigin(),
      context.getAuthAccount().getName(),
      context.getSet("notificationMails"),
      mFilterDeletedAccountsFactory,
      mFilterDeletedItemsFactory,
      mScanVisitorFactory,
      mConfigProvider,
      canBeFirstScan,
      mJsonExceptionHandlerFactory.create(mLegacyBackupStoreProvider.getDefaultStoreAccessor()).setContinueAfterException(true),
      context.getBoolean("isDeep",false),
      mNotifier,
      mPackageVendor,
      mMetadataOnRemoteVolume,
      context.getBoolean("remoteMetadataUpload",false),
      context.getBoolean("createFakeBlob",false),
      jalretiaCliAnalytic
    );
    // Defaults to 1000 when the request gives no readErrorThreshold. It is set before queueing, so
    // it is in place before the manager can run the operation.
    operation.setReadErrorThreshold(context.getInteger("readErrorThreshold", 1000));

    mOperationManager.queueOperation( operation );
    
    JSONObject response = new JSONObject();
    // The id comes from the operation's info and is repeated in the monitor command. The server
    // name comes from the static ZEConfig, not from an injected accessor.
    response.put("operationId", operation.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", "zxsuite backup monitor " + operation.getOperationInfo().getId().toString() );
    resp.json().put("response", response);
    // OK here means only that the scan was queued; the scan's own outcome is not part of this
    // response.
    resp.setOk();
    
    return resp;
  }
  
}
