/*
 * Walks the import store twice: first over its accounts at their most recent date, then over all
 * dates of the items of each account that is not deleted and has a mapped new id. A mailbox item
 * qualifies when its last state is an appointment or a task. If its mapped new id is missing from
 * the local backup, its content digests are copied and its states are rewritten with that id.
 * Three shared counters feed both the progress feedback and the closing log line. A single
 * exception receiver gathers failures and decides at the end whether the operation fails.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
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
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.modules.backup.ItemBackupMap;
import com.jalretia.modules.backup.ProvisioningBackupMap;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemImpl;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.openzal.zal.ZimbraId;

/**
 * After the accounts of another server were imported from its backup, gives this server's backup
 * the history of their appointments and tasks: each one the import restored, and the backup does
 * not hold yet, is written into the backup under its new account and id, with its contents, as the
 * imported backup kept it.
 */
public class DoFixAppointmentsOperation extends BaseOperation
{
  /**
   * Matched against the "type" field of the last metadata state of an item.
   */
  private static final List<String> sCALENDAR_TYPES = Arrays.asList("appointment", "task");

  private final String                  mSourceId;
  private final BackupStoreAccessor     mBackupAccessor;
  private final BackupStoreAccessor     mImportAccessor;
  private final String                  mBackupPath;
  private final GenericOperationStopper mOperationStopper;
  private final SingleExceptionReceiver mExceptionReceiver;
  /**
   * These counters are read by the feedback supplier below and by the closing log line.
   */
  private final AtomicLong              mCheckedItems = new AtomicLong();
  private final AtomicLong              mFixedItems = new AtomicLong();
  private final AtomicLong              mNotRestoredItems = new AtomicLong();
  private final FeedbackProviderImpl    mFeedbackProvider;

  public DoFixAppointmentsOperation(
    String sourceId,
    BackupStoreAccessor backupAccessor,
    BackupStoreAccessor importAccessor,
    String backupPath
  )
  {
    super(
      new OperationInfo(
        new OperationId(),
        "doFixAppointments",
        "Fix Appointments",
        ModuleName.BACKUP,
        true,
        true,
        Collections.emptySet(),
        "",
        "",
        new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.FIX),
        true,
        false
      )
    );
    mSourceId = sourceId;
    mBackupAccessor = backupAccessor;
    mImportAccessor = importAccessor;
    mBackupPath = backupPath;
    // Keyed by the id of this operation, so the checks inside the visitors observe stop requests
    // made for this operation.
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
    // Shared by every visit of accounts and items, and consulted once after the walk through
    // throwsBlockingErrorIfNeeded.
    mExceptionReceiver = new SingleExceptionReceiver();
    // The supplier reads the counters at call time, so each feedback update reports their current
    // values.
    mFeedbackProvider = new FeedbackProviderImpl(() -> {
      Container container = new ContainerImpl();
      container.putLong("checkedItems", mCheckedItems.get());
      container.putLong("fixedItems", mFixedItems.get());
      container.putLong("notRestoredItems", mNotRestoredItems.get());
      return container;
    });
  }

  @Nonnull
  @Override
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    container.putString("sourceId", mSourceId);
    // The import store is identified by the name of its accessor; the backup accessor and the
    // backup path are not exported.
    container.putString("importPath", mImportAccessor.getName());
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
    return new GenericNotificationBuilderFactory(this, "");
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new GenericNotificationBuilderFactory(this, "");
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // The log context is frozen with this operation for the whole run and is ended in the finally
    // block, even on failure.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try
    {
      // Used as a map from old account id to new account id: has tells whether the import created
      // a counterpart, and resolve gives that counterpart's id.
      final ProvisioningBackupMap accountMap = new ProvisioningBackupMap(mBackupPath, mSourceId);
      mImportAccessor.visitAccounts(
        new BackupAccountVisitor()
        {
          @Override
          protected void _visit(BackupAccount account, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
          {
            mOperationStopper.checkIfOperationIsStopping();
            String oldAccountId = account.getId().getAccountId().getId();
            // Deleted accounts, and accounts the map does not know, are skipped without changing
            // any counter.
            if (account.isDeleted() || !accountMap.has(oldAccountId))
            {
              return;
            }
            fixAccount(oldAccountId, accountMap.resolve(oldAccountId));
            // Feedback is refreshed once per fixed account, not once per item.
            mFeedbackProvider.update();
          }
        },
        mExceptionReceiver,
        MostRecentDateSelector.sInstance,
        new FilterPassAll<>()
      );
      // Raises the gathered errors, if the receiver judges them blocking, before the summary is
      // logged.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
      ZELog.backup.info("Fixed " + mFixedItems.get() + " appointments and tasks of " + mCheckedItems.get()
        + ", " + mNotRestoredItems.get() + " not restored by the import");
    }
    catch (OperationBlockingError e)
    {
      // Already the error type of the operation, so it passes through unwrapped.
      throw e;
    }
    catch (Exception e)
    {
      ZELog.backup.err(ZEUtils.exceptionToString(e));
      // Any other failure is logged and turned into a blocking error for this operation.
      throw new OperationBlockingError(getOperationInfo(), e);
    }
    finally
    {
      CurrentZeLogContext.end();
    }
  }

  private void fixAccount(final String oldAccountId, final String newAccountId) throws Exception
  {
    // Loaded once per account from the backup path. Its keys have the form oldAccountId/oldItemId,
    // so item 257 of account a1 is looked up as "a1/257".
    final Map<?, ?> itemMap = new ItemBackupMap(mBackupPath, newAccountId, true).getMap();
    mImportAccessor.visitItems(
      new BackupItemVisitor()
      {
        @Override
        protected void _visit(BackupItem item, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
        {
          mOperationStopper.checkIfOperationIsStopping();
          // Only mailbox items carry the numeric id that the item map needs, and other kinds are
          // left alone.
          if (!(item.getId() instanceof BackupZimbraItemId))
          {
            return;
          }
          List<MetadataState> states = item.getMetadata().getStates();
          // The type is taken from the last state only, so an item qualifies by what it is now,
          // whatever its earlier states say; items without states are skipped.
          if (states.isEmpty() || !sCALENDAR_TYPES.contains(states.get(states.size() - 1).getContainer().optString("type", "")))
          {
            return;
          }
          // Counted before the lookup, so the checked count also includes items that turn out
          // unmapped or already present in the backup.
          mCheckedItems.incrementAndGet();
          int oldId = ((BackupZimbraItemId) item.getId()).getMailboxId();
          // The map value becomes the new mailbox id through its string form, so a value of 1043
          // becomes item 1043 of the new account.
          Object newId = itemMap.get(oldAccountId + "/" + oldId);
          if (newId == null)
          {
            mNotRestoredItems.incrementAndGet();
            return;
          }
          BackupZimbraItemId newItemId = new BackupZimbraItemId(newAccountId, Integer.parseInt(newId.toString()));
          // An item already present in the local backup is left as it is and is not counted as
          // fixed.
          if (isInBackup(newItemId))
          {
            return;
          }
          // Every state of the imported history is copied, since the import was visited with all
          // dates.
          List<MetadataState> newStates = new ArrayList<>();
          for (MetadataState state : states)
          {
            Optional<Collection<ContentAccessor>> contents = contentAccessorFactory.get(state);
            if (contents.hasValue())
            {
              for (ContentAccessor content : contents.getValue())
              {
                if (content.hasDigest())
                {
                  // Contents with a digest are written before the item that references them, and
                  // contents without one are not written.
                  mBackupAccessor.writeDigest(content).syncAndGet();
                }
              }
            }
            // The clone is changed, never the state read from the import store.
            MetadataState newState = state.clone();
            if (newState.getContainer().has("metadata"))
            {
              // The item id is carried only in the encoded metadata, so that id is replaced with
              // the new mailbox id and the metadata is re-encoded. States without metadata are
              // copied as they are.
              newState.getContainer().putString(
                "metadata",
                new ZimbraMetadata(newState.getContainer().getString("metadata")).setId(newItemId.getMailboxId()).encode()
              );
            }
            newStates.add(newState);
          }
          // The write completes before the item is counted as fixed.
          mBackupAccessor.writeBackupItem(new BackupItemImpl(newItemId, new MetadataImpl(newItemId, newStates))).syncAndGet();
          mFixedItems.incrementAndGet();
        }
      },
      mExceptionReceiver,
      new AllDatesSelector(),
      new FilterPassAll<>(),
      new ZimbraId(oldAccountId)
    );
  }

  /**
   * Looks the item up at its most recent date. An account absent from the backup counts the same
   * as an absent item.
   */
  private boolean isInBackup(BackupZimbraItemId itemId) throws Exception
  {
    // An AtomicBoolean gives the anonymous visitor a flag it can set from inside its callback.
    final AtomicBoolean found = new AtomicBoolean(false);
    try
    {
      mBackupAccessor.visitItemByIdIgnoreNotFound(
        new BackupItemVisitor()
        {
          @Override
          protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
          {
            found.set(true);
          }
        },
        mExceptionReceiver,
        MostRecentDateSelector.sInstance,
        itemId
      );
    }
    catch (UnableToFindAccountInPathError e)
    {
      // The whole account is absent from the backup, so the item cannot be there either.
      return false;
    }
    return found.get();
  }
}
