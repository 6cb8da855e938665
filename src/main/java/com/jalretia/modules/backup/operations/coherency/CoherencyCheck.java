/*
 * Runs a backup-store coherency check as an operation. exec first checks the destination store,
 * then visits either the listed account ids or all accounts accepted by the filter through a
 * visitor chain. After the visits it checks the COS and domain configurations gathered during the
 * visit, checks the used digests against the store, and uploads metadata for modified accounts to
 * the remote volume. Failures gather in a shared exception receiver, which ends the run with a
 * blocking error at fixed checkpoints. The constructor wires the account and item visitor chains
 * that count entries, update feedback and react to stop requests.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.modules.backup.operations.LogOperationForAccountsVisitor;
import com.jalretia.modules.backup.operations.UpdateFeedbackOperationVisitor;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.backup.operations.visitors.CheckOperationStoppedVisitor;
import com.jalretia.modules.backup.operations.visitors.CountAccountsVisitor;
import com.jalretia.modules.backup.operations.visitors.CountItemsVisitor;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.CoherencyCheckStatistics;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.BackupAccountLogInitializerVisitor;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Filter;

public class CoherencyCheck extends BaseOperation
{
  public final static String OPERATION_NAME = "doCoherencyCheck";

  /**
   * This accessor is the one checked and visited; the default accessor below is only used to
   * register and unregister the digest listener.
   */
  private final BackupStoreAccessor                    mDestinationAccessorWithMetadataStateChecker;
  private final BackupStoreAccessor                    mDefaultDestinationAccessor;
  private final LegacyBackupStoreProvider               mLegacyBackupStoreProvider;
  private final CoherencyCheckAccountVisitor            mAccountVisitor;
  private final Filter<BackupAccount>                  mAccountFilter;
  /**
   * When non-empty, only these accounts are visited and mAccountFilter is ignored.
   */
  private final Set<String>                            mAccountIds;
  private final CoherencyCheckServerConfigurations      mServerConfigurations;
  private final CoherencyCheckDigests                   mDigestsCheck;
  private final CoherencyCheckItemVisitor               mItemVisitor;
  private final CoherencyCheckExceptionReceiver         mExceptionReceiver;
  private final GenericOperationStopper                 mOperationStopper;
  private final FeedbackProviderImpl                    mFeedbackProvider;
  private final NewDigestsListener                      mNewDigestsListener;
  private final MetadataOnRemoteVolume                  mMetadataOnRemoteVolume;
  private final CoherencyCheckStatistics                mCoherencyCheckStatistics;
  private final BackupAccountVisitor                     mCoherencyCheckAccountVisitor;
  private final AccountCounter                         mAccountCounter;
  /**
   * Metadata for these accounts is uploaded to the remote volume at the end of exec, and only when
   * the set is non-empty.
   */
  private final Set<String>                            mModifiedAccountIds;
  /**
   * If false just check errors, if true try to fix errors.
   */
  private final boolean                               mFixBackup;

  private final ConfigProvider                         mConfigProvider;
  private final Provisioning                             mProvisioning;

  /**
   * Both notification builder factories receive this progress text, whose placeholder names match
   * the progress figures shown in it.
   */
  public static final String sProgressTemplate =
      " -- \n"
      + " Scanning account: ${0,numCheckedAccounts}/${??,numActiveBackupedAccounts}\n"
      + " Scanning item:    ${0,numCheckedItems}\n"
      + " Last account:     ${,lastAccount}\n"
      + " Checked digest:   ${0,numCheckedDigests}\n"
      + " Anomalies:        ${0,errors}";

  public CoherencyCheck(
      final BackupStoreAccessor defaultDestinationAccessor,
      final BackupStoreAccessor destinationAccessorWithMetadataStateChecker,
      final LegacyBackupStoreProvider legacyBackupStoreProvider,
      final CoherencyCheckExceptionReceiver exceptionReceiver,
      final Set<String> additionalNotificationAddresses,
      final String origin,
      final String requesterAddress,
      final GenericOperationStopper operationStopper,
      final Filter<BackupAccount> accountFilter,
      final Set<String> accountIds,
      final AccountCounter accountCounter,
      final CoherencyCheckDigests coherencyCheckDigests,
      final FeedbackProviderImpl feedbackProvider,
      final CoherencyCheckStatistics coherencyCheckStatistics,
      final NewDigestsListener newDigestsListener,
      final CoherencyCheckAccountVisitor accountVisitor,
      final CoherencyCheckItemVisitor itemVisitor,
      final MetadataOnRemoteVolume metadataOnRemoteVolume,
      final Set<String> modifiedAccountIds,
      final ConfigProvider configProvider,
      final Provisioning provisioning,
      final boolean fixBackup
  )
  {
    // Wraps the arguments in a new OperationInfo with a fresh id, the coherency operation name and
    // label, the backup module and the coherency operation group.
    this(
        new OperationInfo(
            new OperationId(),
            OPERATION_NAME,
            "Coherency Check",
            ModuleName.BACKUP,
            true,
            true,
            additionalNotificationAddresses,
            origin,
            requesterAddress,
            new OperationGroupSet(OperationGroup.COHERENCY),
            true,
            true
        ),
        defaultDestinationAccessor,
        destinationAccessorWithMetadataStateChecker,
        legacyBackupStoreProvider,
        exceptionReceiver,
        operationStopper,
        accountFilter,
        accountIds,
        accountCounter,
        coherencyCheckDigests,
        feedbackProvider,
        coherencyCheckStatistics,
        newDigestsListener,
        accountVisitor,
        itemVisitor,
        metadataOnRemoteVolume,
        modifiedAccountIds,
        configProvider,
        provisioning,
        fixBackup);
  }

  public CoherencyCheck(
      final OperationInfo operationInfo,
      final BackupStoreAccessor defaultDestinationAccessor,
      final BackupStoreAccessor destinationAccessorWithMetadataStateChecker,
      final LegacyBackupStoreProvider legacyBackupStoreProvider,
      final CoherencyCheckExceptionReceiver exceptionReceiver,
      final GenericOperationStopper operationStopper,
      final Filter<BackupAccount> accountFilter,
      final Set<String> accountIds,
      final AccountCounter accountCounter,
      final CoherencyCheckDigests coherencyCheckDigests,
      final FeedbackProviderImpl feedbackProvider,
      final CoherencyCheckStatistics coherencyCheckStatistics,
      final NewDigestsListener newDigestsListener,
      final CoherencyCheckAccountVisitor accountVisitor,
      final CoherencyCheckItemVisitor itemVisitor,
      final MetadataOnRemoteVolume metadataOnRemoteVolume,
      final Set<String> modifiedAccountIds,
      final ConfigProvider configProvider,
      final Provisioning provisioning,
      final boolean fixBackup
  )
  {
    super(operationInfo);

    mDefaultDestinationAccessor = defaultDestinationAccessor;
    mDestinationAccessorWithMetadataStateChecker = destinationAccessorWithMetadataStateChecker;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mAccountFilter = accountFilter;
    mAccountIds = accountIds;
    mAccountCounter = accountCounter;
    mDigestsCheck = coherencyCheckDigests;
    mFeedbackProvider = feedbackProvider;
    mCoherencyCheckStatistics = coherencyCheckStatistics;
    mNewDigestsListener = newDigestsListener;

    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mFixBackup = fixBackup;
    mOperationStopper = operationStopper;
    mMetadataOnRemoteVolume = metadataOnRemoteVolume;
    mModifiedAccountIds = modifiedAccountIds;

    // Both counting visitors write into the same statistics object that is later used for
    // feedback.
    CountAccountsVisitor countAccountsVisitor = new CountAccountsVisitor(mCoherencyCheckStatistics);
    //noinspection unchecked
    CountItemsVisitor countItemsVisitor = new CountItemsVisitor(mCoherencyCheckStatistics);

    mExceptionReceiver = exceptionReceiver;
    mServerConfigurations = new CoherencyCheckServerConfigurations(
        mDestinationAccessorWithMetadataStateChecker,
        mExceptionReceiver,
        mOperationStopper
    );
    mItemVisitor = itemVisitor;
    // Hanging the counter under the supplied item visitor makes items reach the counting, feedback
    // and stop-check visitors after the item check.
    mItemVisitor.setChild(countItemsVisitor);

    // The account chain runs log initializer, operation logger, the coherency account visitor,
    // counter, feedback update and stop check, in that order; the links are set piece by piece
    // below.
    BackupAccountVisitor logAccountVisitor = new LogOperationForAccountsVisitor(getOperationInfo());
    mAccountVisitor = accountVisitor;
    logAccountVisitor.setChild(mAccountVisitor);
    mAccountVisitor.setChild(countAccountsVisitor);
    UpdateFeedbackOperationVisitor<BackupAccount> updateFeedbackOperationAccountVisitor =
        new UpdateFeedbackOperationVisitor<BackupAccount>(
        mFeedbackProvider, 10
      );
    countAccountsVisitor.setChild(updateFeedbackOperationAccountVisitor);

    CheckOperationStoppedVisitor<BackupAccount> checkOperationStoppedAccountVisitor =
        new CheckOperationStoppedVisitor<BackupAccount>(mOperationStopper);

    CheckOperationStoppedVisitor<BackupItem> checkOperationStoppedItemVisitor =
        new CheckOperationStoppedVisitor<BackupItem>(mOperationStopper);

    UpdateFeedbackOperationVisitor<BackupItem> updateFeedbackOperationItemVisitor =
        new UpdateFeedbackOperationVisitor<BackupItem>(
            mFeedbackProvider, 500
        );

    countItemsVisitor.setChild(updateFeedbackOperationItemVisitor);
    // The item chain ends with the stop check, so a stop request is noticed while items are being
    // visited.
    updateFeedbackOperationItemVisitor.setChild(checkOperationStoppedItemVisitor);
    updateFeedbackOperationAccountVisitor.setChild(checkOperationStoppedAccountVisitor);

    // This log-initializing visitor is the head of the account chain and is the visitor handed to
    // the store in exec.
    mCoherencyCheckAccountVisitor = new BackupAccountLogInitializerVisitor();
    mCoherencyCheckAccountVisitor.setChild(logAccountVisitor);
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    // Exports the notification addresses, origin, requester, the name of the checked store and the
    // fix flag.
    OperationInfo operationInfo = getOperationInfo();
    Container container = new ContainerImpl();
    container.putListString("additionalNotificationAddresses", operationInfo.getAdditionalNotificationAddresses());
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    container.putString("store", mDestinationAccessorWithMetadataStateChecker.getName());
    container.putBoolean("fixBackup", mFixBackup);
    return container;
  }

  @Override
  @Nonnull
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Override
  @Nonnull
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    // mFixBackup and the receiver's collected exceptions go into the notifications so they can
    // reflect what the run found.
    return new CoherencyCheckNotificationBuilderFactory(
        this,
        sProgressTemplate,
        mExceptionReceiver,
        mLegacyBackupStoreProvider,
        mConfigProvider,
        mProvisioning,
        mFixBackup,
        severityLevel
    );
  }

  @Override
  @Nonnull
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new CoherencyCheckNotificationForFeedbackBuilderFactory(
        this,
        sProgressTemplate,
        mExceptionReceiver,
        mLegacyBackupStoreProvider,
        mConfigProvider,
        mProvisioning,
        mFixBackup,
        includeSensitiveData
    );
  }

  @Override
  public void exec()
  throws OperationBlockingError
  {
    // A dedicated log context is begun and frozen for this run; the outer finally ends it even
    // when a blocking error escapes.
    CurrentZeLogContext.begin()
                       .setDedicatedLog(true)
                       .freeze();
    try
    {
      try
      {
        // Checks the store for readability, consistency and case sensitivity; only a failed
        // case-sensitivity check is downgraded to a recorded exception, and any other error leaves
        // exec at once.
        mDestinationAccessorWithMetadataStateChecker.check(
            CheckType.READ,
            CheckType.CONSISTENCY,
            CheckType.CASE_SENSITIVE
        );
      }
      catch (UnableToCheckCaseSensitiveError unableToCheckCaseSensitiveError)
      {
        mExceptionReceiver.continueAfterException(unableToCheckCaseSensitiveError);
      }
      // The receiver decides whether the exceptions gathered so far are serious enough to stop the
      // operation here.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();

      try
      {
        // The digest listener is registered only when the checked store is the default store,
        // judged by its root path and blob file system.
        if (
            mLegacyBackupStoreProvider.isDefaultStore(
                mDestinationAccessorWithMetadataStateChecker.getRoot().getPath().toString(),
                mDestinationAccessorWithMetadataStateChecker.getBlobsVFS()
            )
        )
        {
          // Events from the default accessor reach mNewDigestsListener during the visits, and the
          // same listener is later handed to the digest check.
          mDefaultDestinationAccessor.registerListener(mNewDigestsListener);
        }

        try
        {
          // A failure to count local active accounts is only logged; the statistic stays unset and
          // the check carries on.
          mCoherencyCheckStatistics.setCountLocalActiveAccounts(mAccountCounter.count());
        }
        catch (RuntimeException e)
        {
          ZELog.backup.warn(ZEUtils.exceptionToString(e));
        }

        mFeedbackProvider.update();
        if (!mAccountIds.isEmpty())
        {
          for (String accountId : mAccountIds)
          {
            // Each id is visited on its own, with a fresh selector covering all dates.
            mDestinationAccessorWithMetadataStateChecker.visitAccountById(
                mCoherencyCheckAccountVisitor,
                mExceptionReceiver,
                new AllDatesSelector(),
                new ZimbraId(accountId)
            );
          }
        } else
        {
          mDestinationAccessorWithMetadataStateChecker.visitAccounts(
              mCoherencyCheckAccountVisitor,
              mExceptionReceiver,
              new AllDatesSelector(),
              mAccountFilter
          );
        }
        // After the visits the run stops on blocking errors or on a stop request, before any
        // configuration checks begin.
        mExceptionReceiver.throwsBlockingErrorIfNeeded();
        mOperationStopper.checkIfOperationIsStopping();
        // The COS and domain lists come from the account visitor, so they are filled only by the
        // visits above.
        mServerConfigurations.check(mAccountVisitor.getCosList(), mAccountVisitor.getDomainList());
        mFeedbackProvider.update();

        // The digests referenced by visited items are merged with those the exception receiver
        // gathered, and the merged set is checked together with the listener.
        Set<String> usedDigests = mItemVisitor.getDigestList();
        usedDigests.addAll(mExceptionReceiver.getNewDigests());
        mDigestsCheck.check(usedDigests, mNewDigestsListener);

        mFeedbackProvider.update();
        mExceptionReceiver.throwsBlockingErrorIfNeeded();

        try
        {
          // A failed remote upload is logged and recorded in the receiver but does not abort the
          // run; the finally blocks still execute.
          if (!mModifiedAccountIds.isEmpty())
          {
            mMetadataOnRemoteVolume.addAccountsMetadata(mModifiedAccountIds, getOperationStopper());
          }
        }
        catch (Exception e)
        {
          ZELog.backup.warn("Unable to upload metadata on remote archive\n"
                            + ZEUtils.exceptionToString(e));
          mExceptionReceiver.continueAfterException(e);
        }
      }
      finally
      {
        // Unregistering runs unconditionally, including when the store was not the default and no
        // listener was registered.
        mDefaultDestinationAccessor.unregisterListener(mNewDigestsListener);
      }
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  public List<Throwable> getExceptionList()
  {
    // Returns the receiver's collected exceptions, which include those recorded by the account and
    // item visits.
    return mExceptionReceiver.getExceptionList();
  }

}
