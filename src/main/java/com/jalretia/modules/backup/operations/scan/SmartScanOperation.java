/*
 * Runs a backup scan that brings a backup store up to date with the live mail server. The
 * constructor builds one ScanStatistics object, an exception receiver and a wrapper around the
 * destination accessor, and shares them with the filters and visitors it creates. exec locks and
 * checks the destination, initializing it if allowed. It then walks stored accounts with the
 * deleted-account visitor, visits backup-enabled live accounts on several threads, and writes the
 * server configuration and scan statistics. Last, it can copy metadata to a remote volume. The
 * wrapper and the remote upload share the set of modified account ids.
 */
package com.jalretia.modules.backup.operations.scan;

import com.google.common.collect.Lists;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.lib.Error.UnableToWriteOnFolderError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.SynchronizedContainer;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterBackupEnabledAccounts;
import com.jalretia.lib.filters.FilterDeletedAccounts;
import com.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackBuilder;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.analytics.SmartScanAnalytics;
import com.jalretia.modules.backup.operations.FilterBackupEnabledAccountsWithStatisticsUpdate;
import com.jalretia.modules.backup.operations.FilterDeletedAccountsFactory;
import com.jalretia.modules.backup.operations.FilterDeletedItemsFactory;
import com.jalretia.modules.backup.operations.JSONExceptionHandlerTryToFixBackupFile;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.modules.backup.v2.ServerConfig;
import com.jalretia.modules.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupStoreServerConfiguration;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.PackageVendor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Filter;

public class SmartScanOperation extends BaseOperation
{
  /**
   * Also passed as the operation name in the OperationInfo built by the constructor.
   */
  public static final String            OPERATION_NAME              = "SmartScan";
  public static final int               DEFAULT_MAX_TRIVIAL_ALLOWED = 100;
  /**
   * Read-only source created by the factory; exec uses it to count active accounts, visit live
   * accounts and read the server configuration.
   */
  private final BackupStoreReadOnlyAccessor mZimbraAccessor;
  /**
   * All destination access goes through this wrapper, which is given this operation, the shared
   * statistics and the modified-account set.
   */
  private final SmartScanOperationStoreAccessorWrapper mDestinationAccessor;
  private final GenericOperationStopper mOperationStopper;
  /**
   * Used both to select account states while visiting and, in uploadMetadataArchives, to pick the
   * latest local metadata state to compare with the uploaded archive.
   */
  private final DateSelector              mMostRecentDateSelector;
  private final ScanVisitorFactory        mScanVisitorFactory;
  private final ConfigProvider            mConfigProvider;
  /**
   * Chooses the exec branch: true initializes the store and skips the CONSISTENCY check, false
   * runs CONSISTENCY along with the other checks.
   */
  private final boolean                         mCanInitializeBackup;
  private final FilterDeletedAccounts           mFilterDeletedAccounts;
  private final ScanOperationExceptionReceiver  mExceptionReceiver;
  private final BackupAccountVisitor            mDeleteAccountVisitor;
  private final FilterBackupEnabledAccountsWithStatisticsUpdate mFilterBackupEnabledAccounts;
  private final ScanStatistics                         mScanStatistics;
  private final BackupAccountVisitor                   mBackupAccountZimbraVisitor;
  /**
   * Passed to the live-account visitor, exported as isDeep, and decides whether exec writes deep
   * or normal scan statistics.
   */
  private final boolean                                mDeep;
  private final ZENotifier                             mNotifier;
  private final PackageVendor                          mPackageVendor;
  private final MetadataOnRemoteVolume                 mMetadataOnRemoteVolume;
  /**
   * Remote upload runs only when this flag is true and the remote volume reports metadata as
   * enabled.
   */
  private final boolean                                mRemoteMetadataUploadIfEnabled;
  /**
   * Exported as createFakeBlob and handed to the exception receiver and to both notification
   * builder factories.
   */
  private final boolean                                createFakeBlob;
  private final Provisioning                           mProvisioning;
  /**
   * Filled through the destination wrapper and by uploadMetadataArchives; its contents decide
   * which accounts' metadata is sent to the remote volume.
   */
  private final Set<String>                            mModifiedAccounts;
  private final SmartScanAnalytics                     jalretiaCliAnalytic;


  /**
   * The same progress layout is given to both notification builder factories.
   */
  public final static String sProgressTemplate = " -- \n" +
                                                 " Account scanned:                  ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n" +
                                                 " Account updated/new:              ${0,numUpAccounts}/${0,numNewAccounts}\n" +
                                                 " Item scanned:                     ${0,numCheckedItems}\n" +
                                                 " Item updated/new/unique:          ${0,numUpItems}/${0,numNewItems}/${0,numContentFiles}\n";

  /**
   * Its builder reads mScanStatistics on each call, not at construction, so feedback reflects the
   * statistics current at that moment.
   */
  private final FeedbackProviderImpl    mFeedbackProvider;

  /**
   * Builds every collaborator up front so exec only runs the phases; the statistics object must
   * exist before the wrapper, receiver, filters and visitors that take it are created.
   */
  public SmartScanOperation(
      final MailboxManager                                 mailboxManager,
      final Provisioning                                   provisioning,
      final OperationStopperFactory operationStopperFactory,
      final ZimbraAccessorFactory            zimbraAccessorFactory,
      final BackupStoreAccessor              destinationAccessor,
      final MostRecentDateSelector           mostRecentDateSelector,
      final String origin,
      final String requesterAddress,
      final Set<String>                                    additionalNotificationAddresses,
      final FilterDeletedAccountsFactory filterDeletedAccountsFactory,
      final FilterDeletedItemsFactory    filterDeletedItemsFactory,
      final ScanVisitorFactory                             scanVisitorFactory,
      final ConfigProvider                                 configProvider,
      final boolean                                        canInitializeBackup,
      final JSONExceptionHandlerTryToFixBackupFile          jsonExceptionHandler,
      final boolean                                        isDeep,
      final ZENotifier                                     notifier,
      final PackageVendor packageVendor,
      final MetadataOnRemoteVolume metadataOnRemoteVolume,
      final boolean remoteMetadataUploadIfEnabled,
      final boolean createFakeBlob,
      final SmartScanAnalytics jalretiaCliAnalytic)
  {
    // The operation belongs to three groups: BACKUP, SCAN and SMART_SCAN.
    super(
        new OperationInfo(
            new OperationId(),
            OPERATION_NAME,
            "Smart Scan",
            ModuleName.BACKUP,
            true,
            true,
            additionalNotificationAddresses,
            origin,
            requesterAddress,
            new OperationGroupSet(
                OperationGroup.BACKUP,
                OperationGroup.SCAN,
                OperationGroup.SMART_SCAN
            ),
            true,
            false
        )
    );

    mMostRecentDateSelector = mostRecentDateSelector;
    mScanVisitorFactory = scanVisitorFactory;
    mConfigProvider = configProvider;
    mCanInitializeBackup = canInitializeBackup;
    mProvisioning = provisioning;

    // The stopper is keyed by the id created in the OperationInfo passed to super.
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    mZimbraAccessor = zimbraAccessorFactory.createZimbraAccessor();
    mDeep = isDeep;
    mNotifier = notifier;
    mPackageVendor = packageVendor;
    mMetadataOnRemoteVolume = metadataOnRemoteVolume;
    mRemoteMetadataUploadIfEnabled = remoteMetadataUploadIfEnabled;
    this.createFakeBlob = createFakeBlob;
    this.jalretiaCliAnalytic = jalretiaCliAnalytic;

    // The anonymous builder reads the field lazily, so it can be created before mScanStatistics is
    // assigned further down; calling it before that assignment would find the field unset.
    mFeedbackProvider = new FeedbackProviderImpl( new FeedbackBuilder()
    {
      @Override
      public Container buildFeedback()
      {
        return mScanStatistics.getStatistics();
      }
    } );

    // Begins from the statistics already stored in the destination so the scan adds to earlier
    // totals.
    ScanStatistics scanStatistics;
    try
    {
      scanStatistics = destinationAccessor.readScanStatistics();
    }
    catch( Exception e )
    {
      // Any failure to read, such as an unreadable statistics file, falls back to empty statistics
      // instead of failing construction.
      scanStatistics = new ScanStatistics();
    }
    mScanStatistics = scanStatistics;
    this.mModifiedAccounts = new HashSet<>();
    mDestinationAccessor = new SmartScanOperationStoreAccessorWrapper(
        this,
        destinationAccessor, mScanStatistics,
        mModifiedAccounts
    );

    // The backup path is set from the wrapper's name before reset is called on the statistics.
    mScanStatistics.setBackupPath(mDestinationAccessor.getName());

    mScanStatistics.reset();

    // Collects errors from every phase and decides whether exec must stop; it shares the wrapper
    // and statistics used by the visitors.
    mExceptionReceiver = new ScanOperationExceptionReceiver(
        mDestinationAccessor,
        mScanStatistics,
        mProvisioning,
        mailboxManager,
        jsonExceptionHandler,
        createFakeBlob);

    // Wraps the plain backup-enabled filter so that filtering live accounts also updates the
    // shared statistics.
    mFilterBackupEnabledAccounts = new FilterBackupEnabledAccountsWithStatisticsUpdate(
        new FilterBackupEnabledAccounts(provisioning),
        mScanStatistics
    );

    // Used in exec on the accounts already stored in the backup, paired with
    // mDeleteAccountVisitor.
    mFilterDeletedAccounts = filterDeletedAccountsFactory.createFilter(
        mExceptionReceiver, mScanStatistics
    );

    mDeleteAccountVisitor = mScanVisitorFactory.buildDeletedAccountVisitor(
      mDestinationAccessor
    );

    // Builds the visitor for live accounts, giving it the stopper, feedback, statistics and
    // receiver so the threaded pass can report progress and errors.
    mBackupAccountZimbraVisitor = mScanVisitorFactory.buildZimbraAccountScanVisitor(
      mDestinationAccessor,
      mZimbraAccessor,
        mOperationStopper,
      mFeedbackProvider,
      mScanStatistics,
      getOperationInfo(),
      mExceptionReceiver,
      mDeep,
      mConfigProvider.getServerConfig().bloblessMode(mProvisioning.getLocalServer())
    );
  }

  /**
   * Exports only origin, requester, extra notification addresses, isDeep and createFakeBlob; the
   * injected collaborators are not part of the parameters.
   */
  @Nonnull
  @Override
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    OperationInfo info = getOperationInfo();
    container.putListString(
        "additionalNotificationAddresses",
        info.getAdditionalNotificationAddresses()
    );
    container.putString("origin", info.getOrigin());
    container.putString("requesterAddress", info.getRequesterAddress());
    container.putBoolean("isDeep", mDeep);
    container.putBoolean("createFakeBlob", createFakeBlob);

    return container;
  }

  @Override
  public @Nonnull FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Override
  public @Nonnull OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Override
  public @Nonnull NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel level)
  {
    // A new factory is built on every call, with the root path read from the wrapper at call time.
    return new SmartScanOperationNotificationBuilderFactory(
      this,
      sProgressTemplate,
      mExceptionReceiver,
      mScanStatistics,
      mDestinationAccessor.getRoot().getPath().toString(),
      level,
      createFakeBlob,
        jalretiaCliAnalytic,
        mConfigProvider,
        mProvisioning
    );
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    // Same inputs as the severity-based factory, except that the sensitive-data flag takes the
    // place of the severity level.
    return new SmartScanOperationNotificationForFeedbackBuilderFactory(
        this,
        sProgressTemplate,
        mExceptionReceiver,
        mScanStatistics,
        mDestinationAccessor.getRoot().getPath().toString(),
        includeSensitiveData,
        createFakeBlob,
        jalretiaCliAnalytic,
        mConfigProvider,
        mProvisioning
    );
  }

  /**
   * Runs the phases in a fixed order: lock, initialize or consistency check, the other checks,
   * account count, deleted-account pass, live-account pass, server configuration, statistics
   * write, remote upload. A blocking error found after either account pass stops the later phases.
   */
  @Override
  public void exec() throws OperationBlockingError
  {
    // Ties log lines to this operation; the finally block ends the context on every exit,
    // including thrown errors.
    CurrentZeLogContext.begin()
                       .setOperation(this)
                       .freeze();

    try
    {
      // Only the lock is checked before any initialization or other check runs.
      mDestinationAccessor.check(
          CheckType.LOCK
      );

      if(mCanInitializeBackup)
      {
        try
        {
          // The value from syncAndGet is cast to boolean; true is treated as the first
          // initialization of this store.
          final boolean firstInitialization = (boolean)mDestinationAccessor.initialize().syncAndGet();
          if(firstInitialization)
          {
            // On first initialization the redo-log delete-on-rollover attribute of the local
            // server is set to TRUE.
            Map<String, Object> attr = new HashMap<>();
            Server server = mProvisioning.getLocalServer();
            attr.put(ProvisioningImp.A_zimbraRedoLogDeleteOnRollover, "TRUE");
            mProvisioning.modifyAttrs(server, attr);
            // Stays -1 if the process cannot be started or the wait is interrupted, so either case
            // leads to the warning with value -1.
            int exitValue = -1;
            try
            {
              Process p = Runtime.getRuntime().exec(
                  "/opt/zimbra/bin/zmschedulebackup -F" // cleanup legacy backup schedule
              );
              exitValue = p.waitFor();
            } catch (IOException | InterruptedException e) {
              ; //ignore error exception
            }
            // Any non-zero exit, or the -1 default, is only logged; initialization still counts as
            // done.
            if(exitValue != 0)
            {
              ZELog.backup.warn("Unable to cleanup legacy backup schedule: "+exitValue);
            }
          }
          else if("FALSE".equals(mProvisioning.getLocalServer().getAttr(
              ProvisioningImp.A_zimbraRedoLogDeleteOnRollover,
              "TRUE"
          ))) {
            // Because the attribute is read with default "TRUE", this warning is sent only when
            // the value is explicitly "FALSE".
            mNotifier.notify(
                new ZESimpleNotification(
                    NotificationGroup.BACKUP,
                    mPackageVendor.getCommercialName() + " Notification, 'zimbraRedoLogDeleteOnRollover' is set to FALSE",
                    "NG Backup is initialized but 'zimbraRedoLogDeleteOnRollover' attribute is set to FALSE. " +
                        "When NG backup is enabled, the 'zimbraRedoLogDeleteOnRollover' should be set TRUE to " +
                        "avoid piling up redo archived logs and run out of space.",
                    SeverityLevel.WARNING,
                    "",
                    new String[0])
            );
          }
        }
        catch ( VfsError ex )
        {
          // A VfsError during initialization is reported as a folder-write error on the root path,
          // with the original error kept as its cause.
          UnableToWriteOnFolderError newEx = new UnableToWriteOnFolderError( mDestinationAccessor.getRoot().getPath().toString() );
          newEx.initCause( ex );
          throw newEx;
        }
        // After initialization the CONSISTENCY check is skipped; the else branch adds it for a
        // store that is not initialized here.
        mDestinationAccessor.check(
            CheckType.READ,
            CheckType.WRITE,
            CheckType.THRESHOLD,
            CheckType.CASE_SENSITIVE
        );
      }
      else
      {
        mDestinationAccessor.check(
            CheckType.CONSISTENCY,
            CheckType.READ,
            CheckType.WRITE,
            CheckType.THRESHOLD,
            CheckType.CASE_SENSITIVE
        );
      }

      try
      {
        // A runtime failure while counting is only logged, so the scan continues without that
        // count.
        mScanStatistics.setCountLocalActiveAccounts(mZimbraAccessor.countLocalActiveAccounts());
      }
      catch( RuntimeException e )
      {
        ZELog.backup.warn(ZEUtils.exceptionToString(e));
      }
      // Statistics are recomputed before feedback is refreshed, because the feedback builder reads
      // them.
      mScanStatistics.update();
      mFeedbackProvider.update();

      // Goes over accounts stored in the backup with the deleted-account filter, before any live
      // account is visited.
      mDestinationAccessor.visitAccounts(
          mDeleteAccountVisitor,
          mExceptionReceiver,
          mMostRecentDateSelector,
          mFilterDeletedAccounts
      );

      // Lets the receiver abort the operation after the deleted-account pass if the errors it has
      // collected call for it.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();

      // The thread count comes from the local server's configuration and is used only for the
      // live-account pass.
      int numberOfThreads = mConfigProvider.getServerConfig().getThreadsNumberForAccounts(mProvisioning.getLocalServer());
      mZimbraAccessor.visitMultiAccounts(
          mBackupAccountZimbraVisitor,
          mExceptionReceiver,
          mMostRecentDateSelector,
          mFilterBackupEnabledAccounts,
          numberOfThreads
      );

      // Checked again so that a blocking error from the threaded pass stops the run before
      // configuration and statistics are written.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();

      // Stays null if any step below fails, and uploadServerConfig then skips the upload.
      File localServerConfiguration = null;
      try
      {
        // The same timestamp is used to read the configuration and to name the local configuration
        // file.
        final long serverConfigurationTime = System.currentTimeMillis();
        final ServerConfig serverConfig = mZimbraAccessor.readServerConfigurations(
            serverConfigurationTime
        );
        ZELog.backup.info( "Starting SmartScan for zimbra configurations." );
        mDestinationAccessor.writeServerConfig(
            serverConfig.getTime(),
            serverConfig
        );

        // Resolves the file under the root's server directory, named by
        // LegacyBackupStoreServerConfiguration from the timestamp.
        localServerConfiguration = mDestinationAccessor.getRoot().resolveDirectory("server")
                                                            .resolveFile(
                                                                LegacyBackupStoreServerConfiguration
                                                                .getFileName(
                                                                    serverConfigurationTime
                                                                )
                                                            );
      }
      catch ( Exception e )
      {
        // Configuration errors go to the receiver and the log but do not stop the run, so
        // statistics are still written.
        mExceptionReceiver.continueAfterException( e );
        ZELog.backup.err(ZEUtils.exceptionToString(e));
      }
      mFeedbackProvider.update();

      // Statistics are written with status success on either branch; deep scans use a separate
      // writer.
      if(mDeep)
      {
        mDestinationAccessor.writeDeepScanStatistics("success");
      }
      else
      {
        mDestinationAccessor.writeScanStatistics("success");
      }
      // Runs after the statistics write, so a failure before that point skips the remote upload.
      remoteUpload(localServerConfiguration);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  /**
   * Both conditions must hold. The steps run in order: server config, metadata archives, map
   * files, backup stats.
   */
  private void remoteUpload(File localServerConfiguration)
  {
    if(mMetadataOnRemoteVolume.isRemoteMetadataEnabled() && mRemoteMetadataUploadIfEnabled) {
      this.uploadServerConfig(localServerConfiguration);
      this.uploadMetadataArchives();
      this.uploadMapFiles();
      this.uploadBackupStats();
    }
    else {
      ZELog.backup.debug("Backup on external volume is not active");
    }
  }

  /**
   * The file is null when the configuration step in exec failed.
   */
  private void uploadServerConfig(final File serverConfiguration) {
    if(Objects.nonNull(serverConfiguration)) {
      mMetadataOnRemoteVolume.uploadServerConfig(serverConfiguration);
    }
  }


  /**
   * Any failure is only logged, so the backup stats upload after it still runs.
   */
  private void uploadMapFiles() {
    ZELog.backup.debug("Uploading map files");
    try
    {
      mMetadataOnRemoteVolume.uploadMapFiles(
          getMapFileIterator(mDestinationAccessor),
          getOperationStopper()
      );
    } catch ( final Exception e )
    {
      ZELog.backup.err(Utils.exceptionToString(e));
    }
  }

  /**
   * Unlike the map-file step, this step has no catch of its own.
   */
  private void uploadBackupStats() {
    ZELog.backup.debug("Uploading backup stats file");
    final File backupStats = mDestinationAccessor.getRoot().resolveFile("backupstat");
    mMetadataOnRemoteVolume.uploadBackupStats(backupStats);
  }


  /**
   * Adds to mModifiedAccounts each archived account whose local metadata changed after its last
   * remote archive, then uploads metadata for every account in the set. Example: archive timestamp
   * 1000 and local state start 1500 marks the account; a start of 900 does not.
   */
  private void uploadMetadataArchives() {
    ZELog.backup.debug("Uploading metadata archives");
    try
    {
      // The container maps account ids to lists of archived file names on the remote metadata
      // volume.
      final SynchronizedContainer archivedMetadata = mMetadataOnRemoteVolume
          .retrieveBackupFile(mConfigProvider.getServerConfig().buildArchivingMetadataVolume(mProvisioning.getLocalServer()));
      // Errors while visiting single accounts here are dropped rather than counted in the scan's
      // receiver.
      final EmptyExceptionReceiver emptyExceptionReceiver = new EmptyExceptionReceiver();
      for(final String accountId: archivedMetadata.keySet()) {
        // Accounts already marked during the scan are skipped, since they will be uploaded anyway.
        if(!mModifiedAccounts.contains(accountId)) {
          List<String> filenames = Lists.newArrayList(archivedMetadata.getListString(accountId));
          // An account with no archived names is left as it is.
          if(!filenames.isEmpty()){
            // Takes the first name returned by retrieveFilenamesFromNewer and reads that account's
            // archive timestamp from it.
            String newer = MetadataOnRemoteVolume.retrieveFilenamesFromNewer(filenames).get(0);
            long uploadedTimestamp = MetadataOnRemoteVolume.getTimestampFromName(accountId, newer);
            // mark the account as modified when its local metadata is newer than the uploaded archive
            mDestinationAccessor
                .visitAccountByIdIgnoreNotFound(
                    new BackupAccountVisitor() {
                      @Override
                      protected void _visit(
                          final BackupAccount entry,
                          final ContentAccessorFactory                      contentAccessorFactory,
                          final ReadInfo readInfo
                      ) {
                        // Checking for a state first means get is called only when the selector
                        // finds one; the catch leaves the account unmarked if it still fails.
                        if(entry.getMetadata().hasStateOn(mMostRecentDateSelector)) {
                          try {
                            MetadataState state = entry.getMetadata().get(mMostRecentDateSelector).get(0);
                            if(uploadedTimestamp < state.getStart()) {
                              mModifiedAccounts.add(accountId);
                            }
                          } catch ( final UnableToFindStateInDateError ignore ) {
                            // ignore
                          }
                        }
                      }
                    },
                    emptyExceptionReceiver,
                    mMostRecentDateSelector,
                    new ZimbraId(accountId)
                );
          }
        }
      }
    }
    catch (
    final ZxError err) {
      // A ZxError ends the loop early, but accounts collected so far are still uploaded below.
      ZELog.backup.warn(Utils.exceptionToString(err));
    }

    // Nothing is sent when no account was modified during the scan or found newer than its
    // archive.
    if(!mModifiedAccounts.isEmpty()) {
      mMetadataOnRemoteVolume.addAccountsMetadata(
          mModifiedAccounts,
          getOperationStopper()
      );
    }
  }

  private static
  Iterator<File> getMapFileIterator(
      final SmartScanOperationStoreAccessorWrapper destinationAccessor
  )
  throws VfsError {
    // Lists the backup root and keeps only names starting with map_; for example map_x passes and
    // backupstat is filtered out.
    return new FilteredIterator<>(new Filter<File>() {
      @Override
      public boolean filterOut(final File fileInfo) {
        return !fileInfo.getName().startsWith("map_");
      }

      // Child filters are ignored by this filter.
      @Override
      public void setChildFilter(final Filter<File> filter) {
      }
    }, destinationAccessor.getRoot().fileIterator().syncAndGet());
  }

  public void setReadErrorThreshold(int readErrorThreshold)
  {
    // Delegates to the receiver, which applies the threshold to read errors.
    mExceptionReceiver.setReadErrorThreshold(readErrorThreshold);
  }

  /**
   * Only needed by internal tests!
   */
  @VisibleForTesting
  public List<Throwable> getExceptions()
  {
    // The receiver's list is copied into a new list, and the powerstore exceptions are appended
    // after it, so callers can change the result without touching the receiver.
    List<Throwable> exceptionList = mExceptionReceiver.getExceptionList();
    List<Throwable> toReturn = new ArrayList<>(exceptionList);
    toReturn.addAll(mExceptionReceiver.getPowerstoreExceptions());
    return toReturn;
  }

  @VisibleForTesting
  public ScanStatistics getStatistics() {
    // Returns the live shared statistics object, not a snapshot.
    return mScanStatistics;
  }
}
