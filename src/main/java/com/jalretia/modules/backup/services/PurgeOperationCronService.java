/*
 * Schedules and runs a weekly backup purge for the local server. refresh builds a cron expression
 * from the configured start hour and purge day and hands it to the scheduler, and start calls it
 * before registering the service, so the expression is never null at registration. When the
 * scheduler fires run, a purge is queued only if a retention period is set, the default backup
 * store passes its consistency check, and the scheduling flag is on. Any queue failure is only
 * logged.
 */
package com.jalretia.modules.backup.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ModuleName;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.backup.analytics.PurgeAnalytics;
import com.jalretia.modules.backup.operations.OperationBlockingErrorHandler;
import com.jalretia.modules.backup.operations.PurgeDaysSelector;
import com.jalretia.modules.backup.operations.PurgeOperation;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.PowerstoreEnablement;
import com.jalretia.modules.backup.v2.legacybackupstore.JSONExceptionHandlerFactory;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;

import java.util.Collections;

import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * One shared instance, so mId and mCronString are the scheduler-facing state that refresh, setId
 * and the getters all read and write.
 */
@Singleton
public class PurgeOperationCronService implements CronOperation, Service {
  private final Provisioning                    mProvisioning;
  private final CronSchedulerService            mCronSchedulerService;
  private final OperationManager                mOperationManager;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final OperationBlockingErrorHandler   mOperationBlockingErrorHandler;
  private final JSONExceptionHandlerFactory     mJSONExceptionHandlerFactory;
  private final ServerConfig                    mServerConfig;
  private final BlobsRetentionHandler           mBlobsRetentionHandler;
  private final StoreAccessorProvider           mStoreAccessorProvider;
  private final DriveStoreProvider              mDriveStoreProvider;
  private final MetadataOnRemoteVolume          mMetadataOnRemoteVolume;
  private final PowerstoreEnablement            mPowerstoreEnablement;

  /**
   * mId stays null until setId is called, and mCronString stays null until refresh runs.
   */
  private       String                          mId         = null;
  private       String                          mCronString = null;
  private final PurgeAnalytics jalretiaCliAnalytic;
  private final ConfigProvider configProvider;

  @Inject
  public PurgeOperationCronService(
      Provisioning provisioning,
      CronSchedulerService cronSchedulerService,
      OperationManager operationManager,
      LegacyBackupStoreProvider legacyBackupStoreProvider,
      OperationBlockingErrorHandler operationBlockingErrorHandler,
      JSONExceptionHandlerFactory jsonExceptionHandlerFactory,
      ConfigProvider configProvider,
      BlobsRetentionHandler blobsRetentionHandler,
      StoreAccessorProvider storeAccessorProvider,
      DriveStoreProvider driveStoreProvider,
      MetadataOnRemoteVolume metadataOnRemoteVolume,
      PowerstoreEnablement powerstoreEnablement,
      PurgeAnalytics jalretiaCliAnalytic,
      ConfigProvider configProvider1) {
    mProvisioning = provisioning;
    mCronSchedulerService = cronSchedulerService;
    mOperationManager = operationManager;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mOperationBlockingErrorHandler = operationBlockingErrorHandler;
    mJSONExceptionHandlerFactory = jsonExceptionHandlerFactory;
    // Server config is fetched once here from the first provider; the second injected provider is
    // kept separately in configProvider.
    mServerConfig = configProvider.getServerConfig();
    mBlobsRetentionHandler = blobsRetentionHandler;
    mStoreAccessorProvider = storeAccessorProvider;
    mDriveStoreProvider = driveStoreProvider;
    mMetadataOnRemoteVolume = metadataOnRemoteVolume;
    mPowerstoreEnablement = powerstoreEnablement;
    this.jalretiaCliAnalytic = jalretiaCliAnalytic;
    this.configProvider = configProvider1;
  }

  /**
   * Rebuilds the expression as 0, the hour, two wildcards and the purge day. With start hour 2 and
   * purge day 0 the result is "0 2 * * 0". Both values are read fresh from the local server's
   * config on each call.
   */
  public void refresh() {
    int startTime = mServerConfig.getSyncStartHour(mProvisioning.getLocalServer()).intValue();
    int purgeDay = mServerConfig.getPurgeScheduledDay(mProvisioning.getLocalServer());
    mCronString = "0 " + startTime + " * * " + purgeDay;
    // Pushes the rebuilt expression to the scheduler, so a config change takes effect only after
    // refresh is called again.
    mCronSchedulerService.refresh(this);
  }

  @Override
  public ModuleName getModule() {
    return ModuleName.BACKUP;
  }

  @Override
  public String getName() {
    return "Purge";
  }

  @Override
  public String getCronString() {
    return mCronString;
  }

  @Override
  public String getId() {
    return mId;
  }

  @Override
  public void setId(String id) {
    mId = id;
  }

  @Override
  public void run() {
    // Nothing happens unless items or accounts retention is positive. With both at 0 the run
    // returns without checking the store or queueing anything.
    if (mServerConfig.getItemsRetentionDays(mProvisioning.getLocalServer()) > 0
        || mServerConfig.getAccountsRetentionDays(mProvisioning.getLocalServer()) > 0) {

      try {
        // The consistency check on the default store decides whether the purge may go on at all.
        mLegacyBackupStoreProvider.getDefaultStoreAccessor().check(CheckType.CONSISTENCY);
      } catch (UnableToCheckCaseSensitiveError ex) {
        // A failed case-sensitivity check is only warned about, and the purge still proceeds.
        ZELog.backup.warn(ex.getMessage());
      } catch (OperationBlockingError operationBlockingError) {
        // Any other blocking error ends this run early, with no notification and no queued
        // operation.
        ZELog.backup.warn(
            "Scheduled Purge skipped because the backup path is not initialized.");
        return;
      }

      // The purge is queued only while the scheduling flag is enabled, even though the retention
      // check above has already passed.
      if (mServerConfig.isSmartScanSchedulingEnabled(mProvisioning.getLocalServer())) {
        // Starts empty so the operation can still be built when the user lookup below throws.
        String requester = "";
        try {
          requester = mProvisioning.getZimbraUser().getName();
        } catch (ZimbraException e) {
          // the requester stays empty when the Zimbra user cannot be resolved
        }

        BackupStoreAccessor storeAccessor =
            mLegacyBackupStoreProvider.getDefaultStoreAccessor();

        // Retention days are read again here, one selector for items and one for accounts. A value
        // of 0 for one of them still reaches its selector as 0.
        PurgeOperation purgeOperation = new PurgeOperation(
            storeAccessor,
            "Cron",
            requester,
            Collections.emptySet(),
            new PurgeDaysSelector(
                mServerConfig.getItemsRetentionDays(mProvisioning.getLocalServer()).intValue()),
            new PurgeDaysSelector(
                mServerConfig.getAccountsRetentionDays(mProvisioning.getLocalServer()).intValue()),
            mOperationBlockingErrorHandler,
            mJSONExceptionHandlerFactory.create(storeAccessor),
            mBlobsRetentionHandler,
            mStoreAccessorProvider,
            mDriveStoreProvider,
            mMetadataOnRemoteVolume,
            mPowerstoreEnablement,
            jalretiaCliAnalytic);
        try {
          // A queueing failure is logged at info level and the run simply ends; nothing retries
          // until the next scheduled firing.
          mOperationManager.queueOperation(purgeOperation);
        } catch (UnableToQueueOperationError ex) {
          ZELog.backup.info(ex.getMessage());
        }
      }
    }
  }

  @Override
  public void start()
      throws ServiceStartException {
    // refresh must come first so that the scheduler reads a built expression rather than null.
    refresh();
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop() {
    // Removes the scheduled entry; run can only be invoked again after start registers it anew.
    mCronSchedulerService.removeCronOperation(this);
  }
}
