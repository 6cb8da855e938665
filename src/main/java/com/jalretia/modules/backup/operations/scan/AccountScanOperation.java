/*
 * Backs up one account into the default store of LegacyBackupStoreProvider when exec runs, with
 * the work chosen by Mode. DELETE removes the account entry, ACCOUNT_INFO copies only the account
 * record through an inline visitor, and SCAN, like any other mode, runs an AccountScanVisitor over
 * the account and its items. The constructor creates the statistics, feedback, stopper and
 * exception receiver and shares them with that visitor. Errors the visit collects without stopping
 * are turned into a blocking error only after the visit ends. The logging context opened at the
 * start of exec is closed in its finally block.
 */
package com.jalretia.modules.backup.operations.scan;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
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
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.modules.backup.operations.BackupStoreExceptionReceiverImpl;
import com.jalretia.modules.backup.operations.OperationStopperFactory;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraId;

/**
 * The real-time backup of one account into the local server's backup: its changes since the last
 * scan (all of it when deep), only its account data, or its deletion.
 */
public class AccountScanOperation extends BaseOperation
{
  public enum Mode
  {
    SCAN,
    ACCOUNT_INFO,
    DELETE
  }

  /**
   * Progress text shared by both notification factories. Its placeholders name the counters shown.
   */
  public static final String sProgressTemplate = " -- \n" +
    " Item scanned:                     ${0,numCheckedItems}\n" +
    " Item updated/new/unique:          ${0,numUpItems}/${0,numNewItems}/${0,numContentFiles}\n";

  protected final ZimbraAccessorFactory     mZimbraAccessorFactory;
  protected final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  protected final ConfigProvider            mConfigProvider;
  protected final Provisioning              mProvisioning;
  protected final String                    mAccountId;
  protected final String                    mAccountName;
  protected final boolean                   mDeep;
  protected final Set<BackupItemId>         mItems;
  private final   Mode                      mMode;
  protected final GenericOperationStopper   mOperationStopper;
  protected final ScanStatistics            mScanStatistics;
  protected final BackupStoreExceptionReceiverImpl mExceptionReceiver;
  protected final FeedbackProviderImpl      mFeedbackProvider;

  public AccountScanOperation(
    ZimbraAccessorFactory zimbraAccessorFactory,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    ConfigProvider configProvider,
    Provisioning provisioning,
    OperationStopperFactory operationStopperFactory,
    String operationName,
    String origin,
    String requesterAddress,
    String accountId,
    String accountName,
    int mailboxId,
    boolean deep,
    Set<BackupItemId> items,
    boolean mustNotify,
    boolean visibleByUser,
    Mode mode
  )
  {
    // The description appends the account name to the operation name. The operation belongs to the
    // backup, scan and real-time scan groups.
    super(
      new OperationInfo(
        new OperationId(),
        operationName,
        operationName + " " + accountName,
        ModuleName.BACKUP,
        visibleByUser,
        true,
        Collections.<String>emptySet(),
        origin,
        requesterAddress,
        new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.SCAN, OperationGroup.REAL_TIME_SCAN),
        mustNotify,
        false
      )
    );
    mZimbraAccessorFactory = zimbraAccessorFactory;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
    mAccountId = accountId;
    mAccountName = accountName;
    mDeep = deep;
    mItems = items;
    mMode = mode;
    // The stopper is keyed by this operation's id, which exists only once super has built the
    // OperationInfo.
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    mScanStatistics = new ScanStatistics();
    mExceptionReceiver = new BackupStoreExceptionReceiverImpl();
    // The lambda reads the statistics on every update, so the feedback shows the current counts
    // instead of those at construction time.
    mFeedbackProvider = new FeedbackProviderImpl(() -> mScanStatistics.getStatistics());
  }

  protected boolean isBlobless()
  {
    // This is read each time a scanning visitor is built, for the local server.
    return mConfigProvider.getServerConfig().bloblessMode(mProvisioning.getLocalServer());
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // Log lines written during exec are attributed to this operation.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try
    {
      BackupStoreAccessor destination = mLegacyBackupStoreProvider.getDefaultStoreAccessor();
      switch (mMode)
      {
        case DELETE:
          // This waits for the delete, so a failed delete is wrapped as a blocking error below.
          destination.delete(new BackupAccountItemId(mAccountId)).syncAndGet();
          break;
        case ACCOUNT_INFO:
          scanAccount(destination, false);
          break;
        // This branch covers SCAN and any mode not listed above.
        default:
          scanAccount(destination, true);
          break;
      }
      // Errors the receiver gathered during the visit become a blocking error here, if the
      // receiver calls for one.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }
    catch (OperationBlockingError e)
    {
      // Blocking errors pass through unchanged instead of being wrapped a second time.
      throw e;
    }
    catch (Exception e)
    {
      // Any other failure is wrapped together with this operation's info.
      throw new OperationBlockingError(getOperationInfo(), e);
    }
    finally
    {
      // This runs on failure too, so the final counts are still published and the log context is
      // always ended.
      mFeedbackProvider.update();
      CurrentZeLogContext.end();
    }
  }

  /**
   * Copies the account, with its items too when asked.
   */
  private void scanAccount(final BackupStoreAccessor destination, boolean withItems)
  {
    // A new read-only accessor is made for each scan.
    final BackupStoreReadOnlyAccessor zimbraAccessor = mZimbraAccessorFactory.createZimbraAccessor();
    BackupAccountVisitor visitor;
    if (withItems)
    {
      visitor = new AccountScanVisitor(
        destination,
        zimbraAccessor,
        mOperationStopper,
        mFeedbackProvider,
        mScanStatistics,
        mExceptionReceiver,
        mDeep,
        isBlobless()
      );
    }
    else
    {
      // This writes only the account entry and waits for each write, so a store failure is thrown
      // from the visit.
      visitor = new BackupAccountVisitor()
      {
        @Override
        protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
        {
          destination.writeBackupAccount(entry).syncAndGet();
        }
      };
    }
    // Only the account with this id is visited, at its most recent state; per-entry errors go to
    // the receiver.
    zimbraAccessor.visitAccountById(visitor, mExceptionReceiver, new MostRecentDateSelector(), new ZimbraId(mAccountId));
  }

  @Nonnull
  @Override
  public Container exportParameters()
  {
    // These keys are the parameters exported for the operation: origin, requester, account id and
    // name, and the deep flag.
    Container container = new ContainerImpl();
    container.putString("origin", getOperationInfo().getOrigin());
    container.putString("requesterAddress", getOperationInfo().getRequesterAddress());
    container.putString("accountId", mAccountId);
    container.putString("accountName", mAccountName);
    container.putBoolean("isDeep", mDeep);
    return container;
  }

  @Nonnull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Nonnull
  @Override
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    // The same template is used whatever the severity.
    return new GenericNotificationBuilderFactory(this, sProgressTemplate);
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    // Sensitivity does not change the template.
    return new GenericNotificationBuilderFactory(this, sProgressTemplate);
  }
}
