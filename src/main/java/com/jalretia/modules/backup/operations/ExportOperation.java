/*
 * Runs an export as a backup operation. exec first prepares and checks the destination store. It
 * then visits the source accounts at their most recent date, several at a time, through a filter
 * on domain and class of service. Each account that passes is written to the destination, and
 * unless items are skipped, a ModifiedItemVisitor copies its items. The server configuration is
 * written after the accounts, and the scan statistics after that. One ScanStatistics instance is
 * shared by the destination wrapper, the visitors, the feedback and the notifications. One
 * exception receiver collects all errors and is asked twice whether they block the operation.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToWriteOnFolderError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterPassAll;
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
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStatistics;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.BlobNotFoundForNewItemExceptionBuilder;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.ModifiedItemVisitor;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.modules.backup.v2.ServerConfig;
import com.jalretia.modules.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

/**
 * Copies the live accounts, and unless told to skip them their items and contents, into a backup
 * store at a path of its own, to be imported elsewhere: only the accounts of the listed domains and
 * classes of service when lists are given, then the server configuration.
 */
public class ExportOperation extends BaseOperation
{
  public static final String OPERATION_NAME = "doExport";
  /**
   * Passed to the exception receiver as its read error threshold, unless setReadErrorThreshold
   * replaces it.
   */
  public static final int    DEFAULT_READ_ERROR_THRESHOLD = 100;

  /**
   * Handed to both notification factories together with the scan statistics and the exception
   * receiver.
   */
  public final static String sProgressTemplate = " -- \n" +
                                                 " Account exported:                 ${0,numNewAccounts}\n" +
                                                 " Account skipped by COS:           ${0,numSkippedAccountsByCOS}\n" +
                                                 " Item checked/exported:            ${0,numCheckedItems}/${0,numNewItems}\n" +
                                                 " Files exported:                   ${0,numContentFiles}\n";

  private final BackupStoreReadOnlyAccessor            mSourceAccessor;
  private final SmartScanOperationStoreAccessorWrapper mDestinationAccessor;
  private final Provisioning                           mProvisioning;
  private final ConfigProvider                         mConfigProvider;
  private final BlobNotFoundForNewItemExceptionBuilder mBlobNotFoundBuilder;
  private final ScanStatistics                         mScanStatistics;
  private final ExportOperationExceptionReceiver       mExceptionReceiver;
  private final GenericOperationStopper                mOperationStopper;
  private final FeedbackProviderImpl                   mFeedbackProvider;
  /**
   * By default, items of all accounts are exported. These options are read while exec runs, so the
   * setters must be called before it.
   */
  private       boolean                                mSkipItems;
  private       Set<String>                            mDomainList;
  private       Set<String>                            mCosList;

  public ExportOperation(
    BackupStoreReadOnlyAccessor sourceAccessor,
    BackupStoreAccessor destinationAccessor,
    String origin,
    String requesterAddress,
    Set<String> additionalNotificationAddresses,
    MailboxManager mailboxManager,
    Provisioning provisioning,
    ConfigProvider configProvider,
    String backupPath,
    BlobNotFoundForNewItemExceptionBuilder blobNotFoundBuilder
  )
  {
    super(
      new OperationInfo(
        new OperationId(),
        OPERATION_NAME,
        "Export",
        ModuleName.BACKUP,
        true,
        true,
        additionalNotificationAddresses,
        origin,
        requesterAddress,
        new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.EXTERNAL),
        true,
        true
      )
    );
    mSourceAccessor = sourceAccessor;
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
    mBlobNotFoundBuilder = blobNotFoundBuilder;
    mScanStatistics = new ScanStatistics();
    // Set here so that exportParameters can report a path before exec runs; exec later replaces it
    // with the name of the destination.
    mScanStatistics.setBackupPath(backupPath);
    // The wrapper shares mScanStatistics with the exception receiver, the feedback and the
    // notifications, and gets a new empty set of its own.
    mDestinationAccessor = new SmartScanOperationStoreAccessorWrapper(
      this,
      destinationAccessor,
      mScanStatistics,
      new HashSet<String>()
    );
    mExceptionReceiver = new ExportOperationExceptionReceiver(DEFAULT_READ_ERROR_THRESHOLD, mScanStatistics, provisioning);
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
    // The statistics are fetched from getStatistics each time the provider builds feedback.
    mFeedbackProvider = new FeedbackProviderImpl(mScanStatistics::getStatistics);
    mSkipItems = false;
    mDomainList = Collections.emptySet();
    mCosList = Collections.emptySet();
  }

  /**
   * Exports the accounts alone, without their items.
   */
  public void setSkipItems(boolean skipItems)
  {
    mSkipItems = skipItems;
  }

  /**
   * Domains whose accounts are exported; all when empty.
   */
  public void setDomainList(Set<String> domainList)
  {
    mDomainList = domainList;
  }

  /**
   * Classes of service, by name or id, whose accounts are exported; all when empty.
   */
  public void setCosList(Set<String> cosList)
  {
    mCosList = cosList;
  }

  /**
   * Forwards to the receiver, which exists from construction on.
   */
  public void setReadErrorThreshold(int readErrorThreshold)
  {
    mExceptionReceiver.setReadErrorThreshold(readErrorThreshold);
  }

  @Nonnull
  @Override
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    OperationInfo info = getOperationInfo();
    container.putListString("additionalNotificationAddresses", info.getAdditionalNotificationAddresses());
    container.putString("origin", info.getOrigin());
    container.putString("requesterAddress", info.getRequesterAddress());
    // Before exec this is the path given to the constructor; after exec starts, it is the name of
    // the destination.
    container.putString("backupPath", mScanStatistics.getBackupPath());
    container.putBoolean("skipItems", mSkipItems);
    container.putListString("domainList", mDomainList);
    container.putListString("cosList", mCosList);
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
    return new ExportNotificationBuilderFactory(this, sProgressTemplate, mScanStatistics, mExceptionReceiver);
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new ExportNotificationBuilderFactory(this, sProgressTemplate, mScanStatistics, mExceptionReceiver);
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try
    {
      try
      {
        // The destination must be initialized before it is checked or written. A file-system error
        // here is reported as a folder that cannot be written, with the original error kept as its
        // cause.
        mDestinationAccessor.initialize().syncAndGet();
      }
      catch (VfsError ex)
      {
        UnableToWriteOnFolderError error = new UnableToWriteOnFolderError(mDestinationAccessor.getRoot().getPath().toString());
        error.initCause(ex);
        throw error;
      }
      // Done after initialize and before the first write, so the checks see the prepared
      // destination but no exported data yet.
      mDestinationAccessor.check(CheckType.READ, CheckType.WRITE, CheckType.THRESHOLD, CheckType.CASE_SENSITIVE);
      // Statistics start from zero for this run. The path is set after the reset, so the
      // statistics of this run carry the name of the destination.
      mScanStatistics.reset();
      mScanStatistics.setBackupPath(mDestinationAccessor.getName());

      // Accounts are visited with as many threads as the configuration of the local server gives.
      // The visitors below may therefore run on several accounts at once while sharing the
      // statistics and the receiver.
      mSourceAccessor.visitMultiAccounts(
        new ExportAccountVisitor(),
        mExceptionReceiver,
        MostRecentDateSelector.sInstance,
        new ExportAccountFilter(),
        mConfigProvider.getServerConfig().getThreadsNumberForAccounts(mProvisioning.getLocalServer())
      );
      // Checked before the server configuration, so a blocking error among the accounts ends the
      // export without writing the configuration.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();

      try
      {
        // The configuration is read as of now and written under the time it carries.
        ServerConfig serverConfig = mSourceAccessor.readServerConfigurations(System.currentTimeMillis());
        mDestinationAccessor.writeServerConfig(serverConfig.getTime(), serverConfig).syncAndGet();
      }
      catch (Exception e)
      {
        // A failure here is handed to the receiver and logged, and the export goes on to write its
        // statistics.
        mExceptionReceiver.continueAfterException(e);
        ZELog.backup.err(ZEUtils.exceptionToString(e));
      }
      mScanStatistics.update();
      mFeedbackProvider.update();
      // The "success" status is written whenever the run gets this far, even if the receiver
      // raises a blocking error on the next line.
      mDestinationAccessor.writeScanStatistics("success");
      // Asked again so that errors recorded during the configuration step can still fail the
      // operation.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  private class ExportAccountVisitor extends BackupAccountVisitor
  {
    @Override
    protected void _visit(BackupAccount account, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
    {
      // Each account starts with a stop check, so a stop request takes effect between accounts as
      // well as between items.
      mOperationStopper.checkIfOperationIsStopping();
      mScanStatistics.incrementCheckedAccounts();
      // The account is written, and the write awaited, before any of its items.
      mDestinationAccessor.writeBackupAccount(account).syncAndGet();
      if (!mSkipItems)
      {
        // A new visitor is built for each account, with its own BackupStatistics and with the
        // blobless mode read from the server configuration at that moment.
        ModifiedItemVisitor itemVisitor = new ModifiedItemVisitor(
          mSourceAccessor,
          mDestinationAccessor,
          mExceptionReceiver,
          new BackupStatistics(),
          mConfigProvider.getServerConfig().bloblessMode(mProvisioning.getLocalServer()),
          mBlobNotFoundBuilder
        );
        // Visits the items of this account alone, at their most recent date and with no item
        // filter.
        mSourceAccessor.visitItems(
          new ExportItemVisitor(itemVisitor),
          mExceptionReceiver,
          MostRecentDateSelector.sInstance,
          new FilterPassAll<BackupItem>(),
          account.getId().getAccountId()
        );
      }
      // Statistics and feedback are refreshed after each account, whether or not its items were
      // copied.
      mScanStatistics.update();
      mFeedbackProvider.update();
    }
  }

  /**
   * Counts the items checked, then hands each to the visitor that copies it.
   */
  private class ExportItemVisitor extends BackupItemVisitor
  {
    private final ModifiedItemVisitor mItemVisitor;

    ExportItemVisitor(ModifiedItemVisitor itemVisitor)
    {
      mItemVisitor = itemVisitor;
    }

    @Override
    protected void _visit(BackupItem item, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
    {
      // A stop check on each item lets a stop request end the export even inside a large account.
      mOperationStopper.checkIfOperationIsStopping();
      mScanStatistics.incrementCheckedItems();
      mItemVisitor.visit(item, contentAccessorFactory, readInfo);
    }
  }

  /**
   * Leaves out the accounts outside the listed domains and classes of service.
   */
  private class ExportAccountFilter implements Filter<BackupAccount>
  {
    @Override
    public boolean filterOut(BackupAccount backupAccount)
    {
      // With both lists empty every account passes, without a lookup in provisioning.
      if (mDomainList.isEmpty() && mCosList.isEmpty())
      {
        return false;
      }
      try
      {
        // The live account is looked up by the id of the backup account, and an account no longer
        // present is left out.
        Account account = mProvisioning.getAccountById(backupAccount.getId().getAccountId().getId());
        if (account == null)
        {
          return true;
        }
        // The domain test runs first, so an account outside the listed domains is not counted as
        // skipped by class of service.
        if (!mDomainList.isEmpty() && !mDomainList.contains(account.getDomainName()))
        {
          return true;
        }
        if (!mCosList.isEmpty())
        {
          Cos cos = account.getCOS();
          // A class of service matches by name or by id. When a list is given, an account without
          // a class of service is left out, and only accounts left out at this step are counted as
          // skipped by class of service.
          if (cos == null || !(mCosList.contains(cos.getName()) || mCosList.contains(cos.getId())))
          {
            mScanStatistics.incrementSkippedAccountsByCOS();
            return true;
          }
        }
      }
      catch (ZimbraException e)
      {
        // A provisioning error leaves the account out after a warning, instead of failing the
        // export.
        ZELog.backup.warn(ZEUtils.exceptionToString(e));
        return true;
      }
      return false;
    }

    @Override
    public void setChildFilter(Filter<BackupAccount> filter)
    {
    }
  }
}
