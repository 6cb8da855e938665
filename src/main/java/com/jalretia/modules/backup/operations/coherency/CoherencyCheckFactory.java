/*
 * Builds a fully wired CoherencyCheck for one backup path. It first creates the operation info, a
 * stopper and a store accessor whose metadata extractor checks deleted state. It then picks the
 * metadata checker, exception handling, account counter and digest checker from three inputs:
 * whether Zimbra validation was asked for, whether fixing is on, and whether an account list was
 * given. The visitors, the feedback and the returned check share one exception receiver, one
 * statistics object and one account-id set, so whatever the visitors collect shows up in the
 * feedback and in the check. Injected fields are only read, and create builds fresh per-call
 * objects.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.feedback.FeedbackBuilder;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.modules.backup.cli.DoCoherencyCheck;
import com.jalretia.modules.backup.operations.AccountFilterFactory;
import com.jalretia.modules.backup.operations.GenericOperationStopperFactory;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.backup.operations.scan.ScanOperationBackupItemSync;
import com.jalretia.modules.backup.v2.BackupStatistics;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BlobNotFoundForNewItemExceptionBuilder;
import com.jalretia.modules.backup.v2.CoherencyCheckStatistics;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.ModifiedItemVisitor;
import com.jalretia.modules.backup.v2.legacybackupstore.CorruptedBackupFilesHandlerFactory;
import com.jalretia.modules.backup.v2.legacybackupstore.CorruptedExportFilesHandlerFactory;
import com.jalretia.modules.backup.v2.legacybackupstore.JSONExceptionHandlerFactory;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupStoreMetadataExtractorCheckDeletedStateFactory;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.Provisioning;

@Singleton
public class CoherencyCheckFactory
{

  private final Provisioning mProvisioning;
  private final AccountFilterFactory mAccountFilterFactory;
  private final ZimbraAccessorFactory mZimbraAccessorFactory;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final JSONExceptionHandlerFactory mJsonExceptionHandlerFactory;
  private final CorruptedBackupFilesHandlerFactory mCorruptedBackupFilesHandlerFactory;
  private final CorruptedExportFilesHandlerFactory mCorruptedExportFilesHandlerFactory;
  private final DoNothingCorruptedBackupFilesHandler mDoNothingCorruptedBackupFilesHandler;
  private final BackupStatistics mBackupStatistics;
  private final LegacyBackupMetadataPathProvider mLegacyBackupMetadataPathProvider;
  private final ConfigProvider mConfigProvider;
  private final CoherencyCheckReportHelper mCoherencyCheckReportHelper;
  private final MetadataOnRemoteVolume mMetadataOnRemoteVolume;
  private final BlobNotFoundForNewItemExceptionBuilder blobNotFoundForNewItemExceptionBuilder;

  @Inject
  public CoherencyCheckFactory(
      Provisioning provisioning,
      AccountFilterFactory accountFilterFactory,
      ZimbraAccessorFactory zimbraAccessorFactory,
      LegacyBackupStoreProvider legacyBackupStoreProvider,
      JSONExceptionHandlerFactory JSONExceptionHandlerFactory,
      CorruptedBackupFilesHandlerFactory corruptedBackupFilesHandlerFactory,
      CorruptedExportFilesHandlerFactory corruptedExportFilesHandlerFactory,
      DoNothingCorruptedBackupFilesHandler doNothingCorruptedBackupFilesHandler,
      BackupStatistics backupStatistics,
      LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
      ConfigProvider configProvider,
      CoherencyCheckReportHelper coherencyCheckReportHelper,
      MetadataOnRemoteVolume metadataOnRemoteVolume,
      BlobNotFoundForNewItemExceptionBuilder blobNotFoundForNewItemExceptionBuilder)
  {
    mProvisioning = provisioning;
    mAccountFilterFactory = accountFilterFactory;
    mZimbraAccessorFactory = zimbraAccessorFactory;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mJsonExceptionHandlerFactory = JSONExceptionHandlerFactory;
    mCorruptedBackupFilesHandlerFactory = corruptedBackupFilesHandlerFactory;
    mCorruptedExportFilesHandlerFactory = corruptedExportFilesHandlerFactory;
    mDoNothingCorruptedBackupFilesHandler = doNothingCorruptedBackupFilesHandler;
    mBackupStatistics = backupStatistics;
    mLegacyBackupMetadataPathProvider = legacyBackupMetadataPathProvider;
    mConfigProvider = configProvider;
    mCoherencyCheckReportHelper = coherencyCheckReportHelper;
    mMetadataOnRemoteVolume = metadataOnRemoteVolume;
    this.blobNotFoundForNewItemExceptionBuilder = blobNotFoundForNewItemExceptionBuilder;
  }

  /**
   * A null or empty accountList means the whole backup is scanned. That choice drives the account
   * counter, the digest checker and the account filter.
   */
  public CoherencyCheck create(
      String origin,
      String accountName,
      String backupPath,
      Set<String> accountList,
      Set<String> additionalNotificationMails,
      boolean checkZimbra,
      boolean fix,
      DoCoherencyCheck.FixDoubleGzipParameter fixDoubleGzipCommand)
      throws ZxError
  {
    // This single statistics object is filled by the digest checker and the account visitor, read
    // by the feedback builder, and handed to CoherencyCheck.
    CoherencyCheckStatistics coherencyCheckStatistics = new CoherencyCheckStatistics();
    // The operation is named doCoherencyCheck and placed in the COHERENCY group. Its id keys the
    // stopper below, and the same info goes to the default-store corrupted-file handler and to
    // CoherencyCheck.
    OperationInfo operationInfo = new OperationInfo(
        new OperationId(),
        "doCoherencyCheck",
        "Coherency Check",
        ModuleName.BACKUP,
        true,
        true,
        additionalNotificationMails, origin, accountName,
        new OperationGroupSet(OperationGroup.COHERENCY),
        true,
        true
    );
    // The stopper is keyed on this operation's id and is shared by the digest checker and the
    // check.
    GenericOperationStopper operationStopper = new GenericOperationStopperFactory()
        .buildGenericOperationStopper(operationInfo.getId());

    // Every checker, visitor and handler below works through this one accessor, so all of them see
    // the same deleted-state-aware metadata.
    BackupStoreAccessor destinationAccessorWithMetadataStateChecker
        = mLegacyBackupStoreProvider.buildCustomStoreAccessor(
        backupPath,
        new LegacyBackupStoreMetadataExtractorCheckDeletedStateFactory()
    );

    CoherencyCheckMetadataFactory coherencyCheckMetadataFactory;
    // Zimbra validation needs both checkZimbra and a backupPath that is the default store for the
    // local server's backup blobs volume. For example, checkZimbra true with an export path falls
    // to the plain factory. When checkZimbra is false, isDefaultStore is not evaluated at all.
    if (checkZimbra &&
        mLegacyBackupStoreProvider.isDefaultStore(
            backupPath,
            mConfigProvider.getServerConfig().getBackupBlobsVolume(mProvisioning.getLocalServer())
        ))
    {
      coherencyCheckMetadataFactory = new CoherencyCheckMetadataValidateZimbraFactory(
          mLegacyBackupMetadataPathProvider,
          mZimbraAccessorFactory.createZimbraAccessor()
      );
    }
    else
    {
      coherencyCheckMetadataFactory = new CoherencyCheckMetadataFactory(
          mLegacyBackupMetadataPathProvider
      );
    }

    CoherencyCheckExceptionReceiver exceptionReceiver;
    // Fix mode builds a repair chain. Without it, the receiver gets no report helper and a handler
    // that leaves corrupted files alone.
    if (fix)
    {
      // Errors raised during resync go to a separate EmptyExceptionReceiver rather than to the
      // check's receiver, so they are not counted in the errors feedback below.
      ModifiedItemVisitor modifiedItemVisitor = new ModifiedItemVisitor(
          mZimbraAccessorFactory.createZimbraAccessor(),
          destinationAccessorWithMetadataStateChecker,
          new EmptyExceptionReceiver(),
          mBackupStatistics,
          mConfigProvider.getServerConfig().bloblessMode(mProvisioning.getLocalServer()),
          blobNotFoundForNewItemExceptionBuilder
      );
      // This sync object is used only by the default-store corrupted-file handler. In the export
      // branch it is built but not passed on.
      ScanOperationBackupItemSync backupItemSync = new ScanOperationBackupItemSync(
          mZimbraAccessorFactory.createZimbraAccessor(),
          destinationAccessorWithMetadataStateChecker,
          modifiedItemVisitor,
          mConfigProvider,
          mProvisioning
      );
      CorruptedBackupFilesHandler corruptedBackupFilesHandler;
      // Repeats the default-store test without the checkZimbra condition. The default store gets a
      // handler that can resync items from Zimbra; any other path gets the export handler, which
      // only sees the store accessor.
      if (mLegacyBackupStoreProvider.isDefaultStore(
          backupPath,
          mConfigProvider.getServerConfig().getBackupBlobsVolume(mProvisioning.getLocalServer())
      ))
      {
        corruptedBackupFilesHandler = mCorruptedBackupFilesHandlerFactory.create(
            destinationAccessorWithMetadataStateChecker,
            mZimbraAccessorFactory.createZimbraAccessor(),
            backupItemSync,
            operationInfo
        );
      }
      else
      {
        corruptedBackupFilesHandler = mCorruptedExportFilesHandlerFactory.create(
            destinationAccessorWithMetadataStateChecker
        );
      }
      // The report helper is present only in fix mode. In both branches the JSON handler is set to
      // continue after an exception.
      exceptionReceiver = new CoherencyCheckExceptionReceiver(
          Optional.of(mCoherencyCheckReportHelper),
          corruptedBackupFilesHandler,
          mJsonExceptionHandlerFactory.create(
              destinationAccessorWithMetadataStateChecker
          )
          .setContinueAfterException(true),
          mProvisioning
      );
    }
    else
    {
      exceptionReceiver = new CoherencyCheckExceptionReceiver(
          Optional.empty(),
          mDoNothingCorruptedBackupFilesHandler,
          mJsonExceptionHandlerFactory.create(
              destinationAccessorWithMetadataStateChecker
          )
          .setContinueAfterException(true),
          mProvisioning
      );
    }


    // The default store accessor is passed to CoherencyCheck alongside the path-specific accessor
    // built above.
    BackupStoreAccessor defaultDestinationAccessor = mLegacyBackupStoreProvider
        .getDefaultStoreAccessor();

    AccountCounter accountCounter;

    // Without an account list, the counter counts accounts in the backup store. With one, it
    // returns the list size, for example 3 for three names.
    if (accountList == null || accountList.isEmpty())
    {
      accountCounter = new BackupAccountCounter(
          destinationAccessorWithMetadataStateChecker
      );
    }
    else
    {
      accountCounter = new AccountCounter()
      {
        @Override
        public int count()
        {
          return accountList.size();
        }
      };
    }

    // The feedback is built again on every call: the current statistics plus an errors entry
    // holding the current size of the receiver's exception list.
    FeedbackProviderImpl feedbackProvider = new FeedbackProviderImpl(
        new FeedbackBuilder()
        {
          @Override
          public Container buildFeedback( )
          {
            Container container = coherencyCheckStatistics.getStatistics();
            container.putLong("errors", exceptionReceiver.getExceptionList().size());
            return container;
          }
        }
    );

    CoherencyCheckDigests coherencyCheckDigests;
    // This is the same whole-backup condition as the account-counter choice. Only then are blob
    // digests checked from the blobs VFS root; with an account list the checker is a no-op.
    if (accountList == null || accountList.size() == 0)
    {
      coherencyCheckDigests = new CoherencyCheckDigestsImpl(
          destinationAccessorWithMetadataStateChecker.getBlobsVFS().getRoot(),
          exceptionReceiver,
          feedbackProvider,
          coherencyCheckStatistics,
          operationStopper
      );
    }
    else
    {
      // Digests are only checked when the whole backup is scanned
      coherencyCheckDigests = new CoherencyCheckDigests()
      {
        @Override
        public void check(
            Set<String> usedDigests, NewDigestsListener newDigestsListener)
        {
        }
      };
    }
    // The item checker comes from whichever metadata factory was chosen above and also receives
    // the double-gzip fix parameter.
    CoherencyCheckMetadataItem checkMetadataItem = coherencyCheckMetadataFactory
        .buildCheckMetadataItem(
            destinationAccessorWithMetadataStateChecker,
            exceptionReceiver,
            fixDoubleGzipCommand
        );
    // Shared mutable set handed to the item visitor, the account visitor and CoherencyCheck, so
    // the account ids they record end up in one place.
    Set<String> accountIds = new HashSet<>();
    CoherencyCheckItemVisitor itemVisitor = new CoherencyCheckItemVisitor(
        checkMetadataItem,
        destinationAccessorWithMetadataStateChecker,
        exceptionReceiver,
        fix,
        accountIds
    );
    // The account visitor pairs the item visitor with an account-level metadata checker from the
    // same factory, so both levels apply the same Zimbra-or-plain choice.
    CoherencyCheckAccountVisitor accountVisitor = new CoherencyCheckAccountVisitor(
        destinationAccessorWithMetadataStateChecker,
        exceptionReceiver,
        itemVisitor,
        coherencyCheckMetadataFactory.buildCheckMetadataAccount(
            destinationAccessorWithMetadataStateChecker,
            exceptionReceiver
        ),
        coherencyCheckStatistics,
        fix,
        accountIds
    );
    // The account filter is derived from accountList, and each check gets a new
    // NewDigestsListener.
    return new CoherencyCheck(
        operationInfo,
        defaultDestinationAccessor,
        destinationAccessorWithMetadataStateChecker,
        mLegacyBackupStoreProvider,
        exceptionReceiver,
        operationStopper,
        mAccountFilterFactory.getFilter(accountList),
        accountList,
        accountCounter,
        coherencyCheckDigests,
        feedbackProvider,
        coherencyCheckStatistics,
        new NewDigestsListener(),
        accountVisitor,
        itemVisitor,
        mMetadataOnRemoteVolume,
        accountIds,
        mConfigProvider,
        mProvisioning,
        fix
    );
  }

}
