/*
 * Schedules a daily SmartScan of the backup store and a set of archive operations that run
 * alongside it. refresh builds a cron expression listing every weekday at the configured start
 * hour, and start registers the service afterwards. When it fires, run first checks the default
 * store's consistency; a blocking failure sends a warning notification and skips the run. If
 * scheduling is enabled, it then queues a SmartScan followed by archive operations for server
 * customizations, LDAP, chat, cluster data and disaster-recovery auth. Each queue call is wrapped
 * separately, so one failure does not stop the others.
 */
package com.jalretia.modules.backup.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.BackupNotInitializedError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.PathDoesNotExistsError;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.backup.BackupArchiveOperationFactory;
import com.jalretia.modules.backup.BackupAuthForDisasterRecovery;
import com.jalretia.modules.backup.BackupChat;
import com.jalretia.modules.backup.BackupChecker;
import com.jalretia.modules.backup.BackupCluster;
import com.jalretia.modules.backup.BackupLDAP;
import com.jalretia.modules.backup.ServerCustomizationsArchive;
import com.jalretia.modules.backup.analytics.SmartScanAnalytics;
import com.jalretia.modules.backup.operations.FilterDeletedAccountsFactory;
import com.jalretia.modules.backup.operations.FilterDeletedItemsFactory;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.backup.operations.scan.ScanVisitorFactory;
import com.jalretia.modules.backup.operations.scan.SmartScanOperation;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.legacybackupstore.JSONExceptionHandlerTryToFixBackupFileFactory;
import com.jalretia.modules.chat.ChatModule;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.PackageVendor;

import java.util.Collections;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * One shared instance, so mId and mCronString are the state the scheduler and the notification
 * helper both read.
 */
@Singleton
public class SmartScanCronService implements CronOperation, Service {
  private final Provisioning                              mProvisioning;
  private final CronSchedulerService                      mCronSchedulerService;
  private final OperationManager                          mOperationManager;
  private final MailboxManager                            mMailboxManager;
  private final OperationStopperFactory                   mOperationStopperFactory;
  private final ZimbraAccessorFactory                     mZimbraAccessorFactory;
  private final LegacyBackupStoreProvider           mLegacyBackupStoreProvider;
  private final FilterDeletedAccountsFactory              mFilterDeletedAccountsFactory;
  private final FilterDeletedItemsFactory                 mFilterDeletedItemsFactory;
  private final BackupArchiveOperationFactory             mBackupArchiveOperationFactory;
  private final ScanVisitorFactory                        mScanVisitorFactory;
  private final JSONExceptionHandlerTryToFixBackupFileFactory
                                                          mJsonExceptionHandlerFactory;
  private final BackupChecker                             mBackupChecker;
  private final ServerCustomizationsArchive               mServerCustomizationsArchive;
  private final BackupLDAP                                mBackupLDAP;
  private final ServerConfig                              mServerConfig;
  private final BackupChat                                mBackupChat;
  private final ChatModule                                mChatModule;
  private final BackupCluster                             mBackupClusterData;
  private final ZENotifier                                mNotifier;
  private final PackageVendor                             mPackageVendor;
  private final MetadataOnRemoteVolume                    mMetadataOnRemoteVolume;
  private final ConfigProvider                            mConfigProvider;
  private final BackupAuthForDisasterRecovery             mBackupAuthForDisasterRecovery;

  /**
   * mId is null until setId is called, and it is also the id attached to skip notifications.
   */
  private String                                          mId         = null;
  private String                                          mCronString = null;
  private final SmartScanAnalytics jalretiaCliAnalytic;

  @Inject
  public SmartScanCronService(
      Provisioning provisioning,
      CronSchedulerService cronSchedulerService,
      OperationManager operationManager,
      MailboxManager mailboxManager,
      OperationStopperFactory operationStopperFactory,
      ZimbraAccessorFactory zimbraAccessorFactory,
      LegacyBackupStoreProvider legacyBackupStoreProvider,
      FilterDeletedAccountsFactory filterDeletedAccountsFactory,
      FilterDeletedItemsFactory filterDeletedItemsFactory,
      BackupArchiveOperationFactory backupArchiveOperationFactory,
      ScanVisitorFactory scanVisitorFactory,
      JSONExceptionHandlerTryToFixBackupFileFactory jsonExceptionHandlerFactory,
      BackupChecker backupChecker,
      ServerCustomizationsArchive serverCustomizationsArchive,
      BackupLDAP backupLDAP,
      ConfigProvider configProvider,
      BackupChat backupChat,
      ChatModule chatModule,
      BackupCluster backupClusterData,
      ZENotifier notifier,
      PackageVendor packageVendor,
      BackupAuthForDisasterRecovery backupAuthForDisasterRecovery,
      MetadataOnRemoteVolume metadataOnRemoteVolume,
      SmartScanAnalytics jalretiaCliAnalytic) {
    mProvisioning = provisioning;
    mCronSchedulerService = cronSchedulerService;
    mOperationManager = operationManager;
    mMailboxManager = mailboxManager;
    mOperationStopperFactory = operationStopperFactory;
    mZimbraAccessorFactory = zimbraAccessorFactory;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mFilterDeletedAccountsFactory = filterDeletedAccountsFactory;
    mFilterDeletedItemsFactory = filterDeletedItemsFactory;
    mBackupArchiveOperationFactory = backupArchiveOperationFactory;
    mScanVisitorFactory = scanVisitorFactory;
    mJsonExceptionHandlerFactory = jsonExceptionHandlerFactory;
    mBackupChecker = backupChecker;
    mServerCustomizationsArchive = serverCustomizationsArchive;
    mBackupLDAP = backupLDAP;
    // Server config is fetched once here and reused by refresh and run.
    mServerConfig = configProvider.getServerConfig();
    mConfigProvider = configProvider;
    mBackupChat = backupChat;
    mChatModule = chatModule;
    mBackupClusterData = backupClusterData;
    mNotifier = notifier;
    mPackageVendor = packageVendor;
    mBackupAuthForDisasterRecovery = backupAuthForDisasterRecovery;
    mMetadataOnRemoteVolume = metadataOnRemoteVolume;
    this.jalretiaCliAnalytic = jalretiaCliAnalytic;
  }

  @Override
  public void start()
      throws ServiceStartException {
    // refresh sets mCronString first, so updateCronOperation never registers a null expression.
    refresh();
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop() {
    mCronSchedulerService.removeCronOperation(this);
  }

  /**
   * Builds the minute field 1, the start hour, two wildcards and the weekday list. With start hour
   * 3 the result is "1 3 * * 0,1,2,3,4,5,6".
   */
  public void refresh() {
    int startTime = mServerConfig.getSyncStartHour(mProvisioning.getLocalServer()).intValue();
    String cronSmartScan = "1 " + startTime + " * * ";

    // Appends "0," through "6," one at a time, leaving a trailing comma after the 6.
    for (int n = 0; n < 7; n++) {
      cronSmartScan = cronSmartScan + String.valueOf(n) + ",";
    }
    // Drops only that final comma; the string always ends in ",", so the cut is never empty.
    mCronString = cronSmartScan.substring(0, cronSmartScan.length() - 1);
    // Hands the new expression to the scheduler; hour changes apply only after another refresh.
    mCronSchedulerService.refresh(this);
  }

  @Override
  public ModuleName getModule() {
    return ModuleName.BACKUP;
  }

  @Override
  public String getName() {
    return "SmartScan";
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

    try {
      // The check runs before the scheduling flag is read, so skip notifications can go out even
      // when scheduled scans are disabled.
      mLegacyBackupStoreProvider.getDefaultStoreAccessor()
          .check(CheckType.CONSISTENCY);
    } catch (UnableToCheckCaseSensitiveError unableToCheckCaseSensitiveError) {
      // A case-sensitivity failure is logged with its full exception text and the scan continues.
      ZELog.backup.warn(ZEUtils.exceptionToString(unableToCheckCaseSensitiveError));
    } catch (PathDoesNotExistsError doesNotExist) {
      // The path error's own message is embedded in the sentence, and the run stops after
      // notifying and logging.
      String message =
          "Scheduled SmartScan skipped: " + doesNotExist.getMessage() + " or cannot be accessed.";
      notifyBackupNotInitialized(message);
      ZELog.backup.warn(message);
      return;
    } catch (BackupNotInitializedError operationBlockingError) {
      // A missing or unreadable backupstat file is reported with a fixed message before the run
      // stops.
      String
          message =
          "Scheduled SmartScan skipped because the backup path is not initialized: backupstat file does not exist or cannot be accessed.";
      notifyBackupNotInitialized(message);
      ZELog.backup.warn(message);
      return;
    } catch (OperationBlockingError operationBlockingError) {
      String
          message =
          "Scheduled SmartScan skipped: " + ZEUtils.exceptionToString(operationBlockingError);
      notifyBackupNotInitialized(message);
      ZELog.backup.warn(message);
      return;
    }

    // Everything below runs only while scheduling is enabled. A disabled flag leaves the check
    // above as the only work done.
    if (mServerConfig.isSmartScanSchedulingEnabled(mProvisioning.getLocalServer())) {
      // Starts empty so the operations below can still be built if the user lookup throws.
      String requester = "";
      try {
        requester = mProvisioning.getZimbraUser().getName();
      } catch (ZimbraException e) {
        // the requester stays empty when the Zimbra user cannot be resolved
      }

      // The scan uses origin "Cron", an empty set, a most-recent-date selector and a JSON handler
      // set to continue after exceptions. Metadata archiving follows the server's scheduled
      // setting.
      SmartScanOperation scanOperation = new SmartScanOperation(
          mMailboxManager,
          mProvisioning,
          mOperationStopperFactory,
          mZimbraAccessorFactory,
          mLegacyBackupStoreProvider.getDefaultStoreAccessor(),
          new MostRecentDateSelector(),
          "Cron",
          requester,
          Collections.emptySet(),
          mFilterDeletedAccountsFactory,
          mFilterDeletedItemsFactory,
          mScanVisitorFactory,
          mConfigProvider,
          false,
          mJsonExceptionHandlerFactory
              .create(mLegacyBackupStoreProvider.getDefaultStoreAccessor())
              .setContinueAfterException(true),
          false,
          mNotifier,
          mPackageVendor,
          mMetadataOnRemoteVolume,
          mServerConfig.scheduledMetadataArchivingEnabled(mProvisioning.getLocalServer()),
          false,
          jalretiaCliAnalytic
      );
      try {
        // A failed queue is logged as an error, and the archive operations below are still
        // attempted.
        mOperationManager.queueOperation(scanOperation);
      } catch (UnableToQueueOperationError ex) {
        ZELog.backup.err(ex.getMessage());
      }

      // Cached local server, passed to several of the metadata-archiving reads below.
      Server localServer = mProvisioning.getLocalServer();
      // Server customizations are archived only when that option is enabled.
      if (mServerConfig.isBackupCustomizationEnabled(mProvisioning.getLocalServer())) {
        // The factory is reconfigured with requester and origin before every create, so each
        // archive operation carries both values.
        Operation operation = mBackupArchiveOperationFactory
            .setRequesterAddress(requester)
            .setOrigin("Cron")
            .create(
                mServerCustomizationsArchive,
                mServerConfig.scheduledMetadataArchivingEnabled(localServer));
        try {
          mOperationManager.queueOperation(operation);
        } catch (UnableToQueueOperationError ex) {
          ZELog.backup.err(ex.getMessage());
        }
      }

      // The LDAP dump is queued only when it is enabled.
      if (mServerConfig.isLdapDumpEnabled(mProvisioning.getLocalServer())) {
        Operation operation = mBackupArchiveOperationFactory
            .setRequesterAddress(requester)
            .setOrigin("Cron")
            .create(
                mBackupLDAP,
                mServerConfig.scheduledMetadataArchivingEnabled(localServer));
        try {
          mOperationManager.queueOperation(operation);
        } catch (UnableToQueueOperationError ex) {
          ZELog.backup.err(ex.getMessage());
        }
      }

      // Chat is archived only when the chat module is initialized and chat backup is enabled;
      // either check failing skips it.
      if (mChatModule.isInitialized() && mServerConfig.isBackupChatEnabled(localServer)) {
        Operation operation = mBackupArchiveOperationFactory
            .setRequesterAddress(requester)
            .setOrigin("Cron")
            .create(
                mBackupChat,
                mServerConfig.scheduledMetadataArchivingEnabled(localServer));
        try {
          mOperationManager.queueOperation(operation);
        } catch (UnableToQueueOperationError ex) {
          ZELog.backup.err(ex.getMessage());
        }
      }

      // Cluster data is queued on every enabled run, with no extra flag.
      Operation operation = mBackupArchiveOperationFactory
          .setRequesterAddress(requester)
          .setOrigin("Cron")
          .create(
              mBackupClusterData,
              mServerConfig.scheduledMetadataArchivingEnabled(localServer));
      try {
        mOperationManager.queueOperation(operation);
      } catch (UnableToQueueOperationError ex) {
        ZELog.backup.err(ex.getMessage());
      }


      // The disaster-recovery auth archive is also queued unconditionally, as the last operation.
      Operation operationBackupAuthToken = mBackupArchiveOperationFactory
          .setRequesterAddress(requester)
          .setOrigin("Cron")
          .create(
              mBackupAuthForDisasterRecovery,
              mServerConfig.scheduledMetadataArchivingEnabled(mProvisioning.getLocalServer()));
      try {
        mOperationManager.queueOperation(operationBackupAuthToken);
      } catch (UnableToQueueOperationError ex) {
        ZELog.backup.err(ex.getMessage());
      }
    }
  }

  private void notifyBackupNotInitialized(String message) {
    // Builds a warning in the backup group titled with the module's commercial name plus " Backup
    // not initialized". The body is the caller's message and the source is getId(), which is null
    // if setId was never called.
    ZESimpleNotification simpleNotification = new ZESimpleNotification(
        NotificationGroup.BACKUP,
        ModuleName.BACKUP.getCommercialName() + " Backup not initialized",
        message,
        SeverityLevel.WARNING,
        getId(),
        Collections.emptySet()
    );

    // Sent once per skipped run, from each of the three blocking branches in run.
    mNotifier.notify(simpleNotification);
  }
}
