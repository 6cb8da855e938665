/*
 * Purges one backup store in steps. After checking the store, it visits every account: an account
 * deleted before the accounts limit is dropped whole, and in the other accounts each item's states
 * are cut to those the items limit keeps, while the digests that kept states refer to are
 * collected. Content files no one refers to are deleted only if no error came in during the
 * visits. Expired server configurations are then purged unless a blocking error occurred. The
 * counters feed live feedback and, at the end, the saved statistics and analytics.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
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
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.analytics.PurgeAnalytics;
import com.jalretia.modules.backup.operations.scan.MetadataOnRemoteVolume;
import com.jalretia.modules.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemImpl;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.ExceptionsHandlersAggregator;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.PowerstoreEnablement;
import com.jalretia.modules.backup.v2.PurgeStatistics;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.services.BlobsRetentionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import com.jalretia.lib.filters.FilterPassAll;

/**
 * Removes from a backup store what its retention no longer keeps: deleted accounts past the
 * accounts retention, deleted items and old item states past the items retention, the contents no
 * item state refers to any more, and the server configurations past the items retention (the
 * newest is always kept). The archived metadata of purged accounts and configurations goes too.
 * Only the backup store is purged; the contents kept by the primary stores follow their own
 * retention.
 */
public class PurgeOperation extends BaseOperation
{
  /**
   * The name placed in the operation info.
   */
  public static final String OPERATION_NAME = "DoPurge";

  private final BackupStoreAccessor         mDestinationAccessor;
  /**
   * Decides which item states are kept; its limit also decides which server configurations are
   * expired.
   */
  private final PurgeDaysSelector           mItemsSelector;
  /**
   * Applied to account metadata: a deleted account with no state kept by this selector is purged
   * whole.
   */
  private final PurgeDaysSelector           mAccountsSelector;
  private final PurgeExceptionReceiver      mExceptionReceiver;
  private final JSONExceptionHandler        mJsonExceptionHandler;
  private final MetadataOnRemoteVolume      mMetadataOnRemoteVolume;
  private final PurgeAnalytics              mPurgeAnalytics;
  /**
   * Checked at each account, item and content file, so a stop request takes effect between steps.
   */
  private final GenericOperationStopper     mOperationStopper;
  /**
   * Builds its report through buildStatistics on every update, so it shows the counters below.
   */
  private final FeedbackProviderImpl        mFeedbackProvider;
  /**
   * Taken at construction, so content files written after the operation was created are never
   * purged, even if exec runs later.
   */
  private final long                        mStartTime;

  /**
   * These counters are read by the feedback provider while the visits update them.
   */
  private final AtomicLong  mCheckedAccounts   = new AtomicLong();
  private final AtomicLong  mPurgedAccounts    = new AtomicLong();
  private final AtomicLong  mCheckedItems      = new AtomicLong();
  private final AtomicLong  mPurgedItems       = new AtomicLong();
  private final AtomicLong  mPurgedStates      = new AtomicLong();
  private final AtomicLong  mPurgedDigests     = new AtomicLong();
  private final AtomicLong  mPurgedServerConfs = new AtomicLong();
  /**
   * Holds the digests referred to by any kept state or revision. It is filled during the item
   * visits and read by purgeDigests, so digests can be judged only after every item has been
   * visited.
   */
  private final Set<String> mReferencedDigests = ConcurrentHashMap.newKeySet();

  public PurgeOperation(
    BackupStoreAccessor destinationAccessor,
    String origin,
    String requesterAddress,
    Set<String> additionalNotificationAddresses,
    PurgeDaysSelector itemsSelector,
    PurgeDaysSelector accountsSelector,
    OperationBlockingErrorHandler operationBlockingErrorHandler,
    JSONExceptionHandler jsonExceptionHandler,
    BlobsRetentionHandler blobsRetentionHandler,
    StoreAccessorProvider storeAccessorProvider,
    DriveStoreProvider driveStoreProvider,
    MetadataOnRemoteVolume metadataOnRemoteVolume,
    PowerstoreEnablement powerstoreEnablement,
    PurgeAnalytics purgeAnalytics
  )
  {
    // Each purge gets a new OperationId, which its stopper is also built from.
    super(
      new OperationInfo(
        new OperationId(),
        OPERATION_NAME,
        "Backup Purge",
        ModuleName.BACKUP,
        true,
        true,
        additionalNotificationAddresses,
        origin,
        requesterAddress,
        new OperationGroupSet(OperationGroup.BACKUP),
        true,
        false
      )
    );
    mDestinationAccessor = destinationAccessor;
    mItemsSelector = itemsSelector;
    mAccountsSelector = accountsSelector;
    mJsonExceptionHandler = jsonExceptionHandler;
    mMetadataOnRemoteVolume = metadataOnRemoteVolume;
    mPurgeAnalytics = purgeAnalytics;
    // Blocking errors and unreadable metadata files are the kinds with handlers; the receiver's
    // own flag further limits whether the purge goes on.
    mExceptionReceiver = new PurgeExceptionReceiver(
      new ExceptionsHandlersAggregator(Optional.empty(), operationBlockingErrorHandler, jsonExceptionHandler)
    );
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
    mFeedbackProvider = new FeedbackProviderImpl(this::buildStatistics);
    mStartTime = System.currentTimeMillis();
  }

  /**
   * With false the purge stops at the first error; with true it goes on with the rest.
   */
  public void setContinueAfterException(boolean continueAfterException)
  {
    // Both flags change together: the handler's flag decides for unreadable files, and the
    // receiver's flag caps every decision, so with false any error stops the purge.
    mJsonExceptionHandler.setContinueAfterException(continueAfterException);
    mExceptionReceiver.mContinueAfterException = continueAfterException;
  }

  /**
   * Called live by the feedback provider, and once at the end of exec for the saved statistics.
   */
  private Container buildStatistics()
  {
    Container container = new ContainerImpl();
    container.putLong("checkedAccounts", mCheckedAccounts.get());
    container.putLong("purgedAccounts", mPurgedAccounts.get());
    container.putLong("checkedItems", mCheckedItems.get());
    container.putLong("purgedItems", mPurgedItems.get());
    container.putLong("purgedStates", mPurgedStates.get());
    container.putLong("purgedDigests", mPurgedDigests.get());
    container.putLong("purgedServerConfigurations", mPurgedServerConfs.get());
    return container;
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
    // Retentions are exported in readable form, such as "all dates" for zero days or less,
    // otherwise "since" followed by the limit date.
    container.putString("itemsRetention", mItemsSelector.toString());
    container.putString("accountsRetention", mAccountsSelector.toString());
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
    // Tags this thread's log lines with the operation until the finally block ends the context.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    long startTime = System.currentTimeMillis();
    try
    {
      // The store is checked for lock, consistency, read and write before anything is removed.
      mDestinationAccessor.check(CheckType.LOCK, CheckType.CONSISTENCY, CheckType.READ, CheckType.WRITE);

      // AllDatesSelector and FilterPassAll let every account be visited with all its states, so
      // only the purge selectors decide what goes.
      mDestinationAccessor.visitAccounts(
        new PurgeAccountVisitor(),
        mExceptionReceiver,
        new AllDatesSelector(),
        new FilterPassAll<>()
      );
      // A stopping error from any visit ends the purge here, before any content is deleted.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
      mFeedbackProvider.update();

      // Any received error, even one the purge went on after, skips the content purge, because an
      // item that failed to be read may not have added its digests to mReferencedDigests.
      if (!mExceptionReceiver.mReceivedException)
      {
        purgeDigests();
      }
      // Checked again before the server configurations are touched.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
      purgeServerConfigurations();
      mFeedbackProvider.update();

      Container statistics = buildStatistics();
      statistics.putLong("start", startTime);
      statistics.putLong("end", System.currentTimeMillis());
      // syncAndGet waits until the statistics are written to the store.
      mDestinationAccessor.writePurgeStatistics(new PurgeStatistics(statistics)).syncAndGet();

      Map<String, Object> results = new HashMap<>();
      // Copies the statistics, start and end included, into a plain map for analytics.
      for (String key : statistics.keySet())
      {
        results.put(key, statistics.getLong(key));
      }
      mPurgeAnalytics.track(
        results,
        getOperationInfo().getOrigin(),
        getOperationInfo().getRequesterAddress(),
        System.currentTimeMillis(),
        startTime
      );
    }
    catch (OperationBlockingError e)
    {
      // Blocking errors pass through unchanged; any other exception is logged and wrapped below.
      throw e;
    }
    catch (Exception e)
    {
      ZELog.backup.err(ZEUtils.exceptionToString(e));
      throw new OperationBlockingError(getOperationInfo(), e);
    }
    finally
    {
      // Ends the log context whatever the outcome.
      CurrentZeLogContext.end();
    }
  }

  private class PurgeAccountVisitor extends BackupAccountVisitor
  {
    @Override
    protected void _visit(BackupAccount account, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
    {
      mOperationStopper.checkIfOperationIsStopping();
      mCheckedAccounts.incrementAndGet();
      // An account that is not deleted is never purged whole, however old its states; with a
      // retention of zero days or less every state is kept, so no account is purged.
      if (account.isDeleted() && !account.getMetadata().hasStateOn(mAccountsSelector))
      {
        ZELog.backup.info("Purging account " + account.getId().getAccountId() + " deleted before the retention period");
        // The store copy is removed first, then the archived metadata and the account's entry in
        // the backup file.
        mDestinationAccessor.purgeBackupAccount(account.getId().getAccountId()).syncAndGet();
        mMetadataOnRemoteVolume.purgeAccount(account.getId().getAccountId());
        mMetadataOnRemoteVolume.removeAccountsFromBackupFile(Collections.singleton(account.getId().getAccountId().getId()));
        mPurgedAccounts.incrementAndGet();
        // The items of a purged account are not visited.
        return;
      }
      mDestinationAccessor.visitItems(
        new PurgeItemVisitor(),
        mExceptionReceiver,
        new AllDatesSelector(),
        new FilterPassAll<>(),
        account.getId().getAccountId()
      );
      mFeedbackProvider.update();
    }
  }

  private class PurgeItemVisitor extends BackupItemVisitor
  {
    @Override
    protected void _visit(BackupItem item, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
    {
      mOperationStopper.checkIfOperationIsStopping();
      mCheckedItems.incrementAndGet();
      // All states are taken before selection so the number of dropped states can be counted.
      List<MetadataState> states = item.getMetadata().getStates();
      // With no state kept, the item goes whole: an item with 3 states and none kept adds 1 purged
      // item and 3 purged states.
      if (!item.getMetadata().hasStateOn(mItemsSelector))
      {
        mDestinationAccessor.purgeBackupItem(item.getId()).syncAndGet();
        mPurgedItems.incrementAndGet();
        mPurgedStates.addAndGet(states.size());
        return;
      }
      List<MetadataState> kept = item.getMetadata().get(mItemsSelector);
      // The item is rewritten only when something was dropped: with 5 states and 3 kept, 2 are
      // added to the purged states; with all states kept, the item is not rewritten.
      if (kept.size() < states.size())
      {
        MetadataImpl metadata = new MetadataImpl(item.getId(), new ArrayList<>(kept));
        mDestinationAccessor.overwriteBackupItem(new BackupItemImpl(item.getId(), metadata)).syncAndGet();
        mPurgedStates.addAndGet(states.size() - kept.size());
      }
      // Digests are collected only from kept states and their revisions, so content used only by
      // dropped states becomes unreferenced.
      for (MetadataState state : kept)
      {
        addDigest(state.getContainer());
        for (Container revision : state.getRevisions())
        {
          addDigest(revision);
        }
      }
    }

    private void addDigest(Container container)
    {
      // A container without a digest yields the empty default and adds nothing.
      String digest = container.optString("digest", "");
      if (!digest.isEmpty())
      {
        mReferencedDigests.add(digest);
      }
    }
  }

  /**
   * Contents written after the purge started are left alone: an item written meanwhile may refer
   * to them.
   */
  private void purgeDigests() throws Exception
  {
    // Walks the blob store as one level of bucket directories, each holding files named by their
    // digest.
    Iterator<Directory> buckets = mDestinationAccessor.getBlobsVFS().getRoot().directoryIterator().syncAndGet();
    while (buckets.hasNext())
    {
      Iterator<File> digests = buckets.next().fileIterator().syncAndGet();
      while (digests.hasNext())
      {
        mOperationStopper.checkIfOperationIsStopping();
        File digestFile = digests.next();
        String digest = digestFile.getName();
        // A file is skipped when its digest is still referenced, or when it was modified at or
        // after mStartTime.
        if (mReferencedDigests.contains(digest) || digestFile.lastModified().syncAndGet() >= mStartTime)
        {
          continue;
        }
        try
        {
          // The content is purged through the accessor by its digest name, not by deleting the
          // file directly.
          mDestinationAccessor.purgeDigest(digest).syncAndGet();
          mPurgedDigests.incrementAndGet();
        }
        catch (Exception e)
        {
          // On a failure the receiver decides; when it says stop, the remaining files are left in
          // place.
          if (!mExceptionReceiver.continueAfterException(e))
          {
            return;
          }
        }
      }
    }
  }

  private void purgeServerConfigurations() throws Exception
  {
    // Nothing is done on a store that cannot read server configurations.
    if (!mDestinationAccessor.canReadServerConfigurations())
    {
      return;
    }
    // With a retention of zero days or less, the limit is Long.MIN_VALUE.
    long limit = mItemsSelector.getLimit();
    List<String> expired = mDestinationAccessor.getServerConfigurationsList(limit);
    // When every configuration would expire, none is purged, so the newest always remains: with 4
    // stored and 4 before the limit nothing is removed, while with 4 stored and 3 before the limit
    // those 3 go.
    if (expired.size() >= mDestinationAccessor.getServerConfigurationsList(Long.MAX_VALUE).size())
    {
      return;
    }
    for (String name : expired)
    {
      mDestinationAccessor.purgeServerConfiguration(name).syncAndGet();
      mMetadataOnRemoteVolume.purgeServerConfiguration(name);
      mPurgedServerConfs.incrementAndGet();
    }
  }

  /**
   * The errors of the purge: a blocking error stops it, as does any error unless told to go on.
   */
  private static class PurgeExceptionReceiver extends AbstractBackupStoreExceptionReceiver
  {
    private final ExceptionsHandlersAggregator mHandlers;
    private final Set<Throwable>               mExceptions = new LinkedHashSet<>();
    private       OperationBlockingError       mBlockingError;
    /**
     * True by default, so until setContinueAfterException(false) is called only the handlers
     * decide.
     */
    private volatile boolean                   mContinueAfterException = true;
    /**
     * Set by every error, handled or not; exec reads it to skip the content purge.
     */
    private volatile boolean                   mReceivedException;

    PurgeExceptionReceiver(ExceptionsHandlersAggregator handlers)
    {
      mHandlers = handlers;
    }

    @Override
    protected boolean _receiveException(Throwable exception)
    {
      // Set before handling, so even an error after which the purge goes on is noted.
      mReceivedException = true;
      boolean goOn;
      try
      {
        // Going on needs both the handlers' consent and the flag.
        goOn = mHandlers.handleException(exception, mExceptions) && mContinueAfterException;
      }
      catch (Throwable unexpected)
      {
        mExceptions.add(unexpected);
        // After a failure inside the handlers, the purge goes on only if the flag allows it.
        goOn = mContinueAfterException;
      }
      // Only the first stopping error is kept; a non-blocking error is wrapped so the later throw
      // has the right type.
      if (!goOn && mBlockingError == null)
      {
        mBlockingError = exception instanceof OperationBlockingError
          ? (OperationBlockingError) exception
          : new OperationBlockingError(exception);
      }
      return goOn;
    }

    @Override
    protected List<Throwable> _getExceptionList()
    {
      // Returns a new list in arrival order on every call.
      return new ArrayList<>(mExceptions);
    }

    @Override
    protected void _throwsBlockingErrorIfNeeded() throws OperationBlockingError
    {
      if (mBlockingError != null)
      {
        throw mBlockingError;
      }
    }

    @Override
    protected boolean _hasExceptions()
    {
      return !mExceptions.isEmpty();
    }
  }
}
