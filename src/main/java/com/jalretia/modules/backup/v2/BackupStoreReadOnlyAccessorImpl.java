/*
 * Adapts a read-only store's metadata-level reads into typed visits. Each Metadata the store
 * produces is wrapped on the fly in a BackupAccountImpl or BackupItemImpl carrying the caller's
 * date selector, for the visitor and for the caller's filter, so visitors and filters never see
 * raw metadata. The multi variants put a BackupMultiThreadVisitor, bounded by a ThreadLimiter on
 * the activity manager, between the store and the caller's visitor, and bracket the store read
 * with begin and end. Container reads become statistics and ServerConfig objects, and the
 * remaining calls pass straight through to the store.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ThreadLimiter;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.operations.visitors.AbstractBackupVisitor;
import com.jalretia.modules.backup.operations.visitors.BackupMultiThreadVisitor;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.Pair;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Filter;

/**
 * Typed view of a BackupStoreReadOnly: the raw metadata the store reads reaches the visitors as
 * BackupAccount and BackupItem objects, filters are applied to those, and the multi visits hand
 * the objects to several threads of the activity manager.
 */
public class BackupStoreReadOnlyAccessorImpl implements BackupStoreReadOnlyAccessor
{
  private final   BackupStoreReadOnly     mStoreReadOnly;
  private final   ActivityManager         mActivityManager;
  /**
   * Created empty for each accessor; registerListener and unregisterListener only change this
   * aggregator, and it is visible to subclasses.
   */
  protected final StoreListenerAggregator mStoreListenerAggregator;

  public BackupStoreReadOnlyAccessorImpl(BackupStoreReadOnly store, ActivityManager activityManager)
  {
    mStoreReadOnly = store;
    mActivityManager = activityManager;
    mStoreListenerAggregator = new StoreListenerAggregator();
  }

  /**
   * Builds a fresh BackupAccountImpl for each metadata, using metadata.getId() as its id along
   * with the visit's selector, so isDeleted on the visited account answers for the same dates the
   * store was asked for.
   */
  private static MetadataVisitor accountVisitor(final AbstractBackupVisitor<BackupAccount> visitor, final DateSelector dateSelector)
  {
    return new MetadataVisitor()
    {
      @Override
      public void visit(Metadata metadata, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
      {
        visitor.visit(new BackupAccountImpl(metadata.getId(), metadata, dateSelector), contentAccessorFactory, readInfo);
      }
    };
  }

  /**
   * Same adaptation for items: the BackupItemImpl gets whatever kind of id the metadata carries.
   */
  private static MetadataVisitor itemVisitor(final AbstractBackupVisitor<BackupItem> visitor, final DateSelector dateSelector)
  {
    return new MetadataVisitor()
    {
      @Override
      public void visit(Metadata metadata, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
      {
        visitor.visit(new BackupItemImpl(metadata.getId(), metadata, dateSelector), contentAccessorFactory, readInfo);
      }
    };
  }

  /**
   * Like itemVisitor, but hands the item to the multi-thread visitor, whose visit declares no
   * checked exception.
   */
  private static MetadataVisitor multiThreadVisitor(
    final BackupMultiThreadVisitor<BackupItem> visitor,
    final DateSelector dateSelector
  )
  {
    return new MetadataVisitor()
    {
      @Override
      public void visit(Metadata metadata, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
      {
        visitor.visit(new BackupItemImpl(metadata.getId(), metadata, dateSelector), contentAccessorFactory, readInfo);
      }
    };
  }

  /**
   * The caller's account filter judges the wrapped account. setChildFilter throws, so the adapted
   * filter cannot take a child filter.
   */
  private static Filter<Metadata> accountFilter(final Filter<BackupAccount> filter, final DateSelector dateSelector)
  {
    return new Filter<Metadata>()
    {
      @Override
      public boolean filterOut(Metadata metadata)
      {
        return filter.filterOut(new BackupAccountImpl(metadata.getId(), metadata, dateSelector));
      }

      @Override
      public void setChildFilter(Filter<Metadata> childFilter)
      {
        throw new UnsupportedOperationException();
      }
    };
  }

  private static Filter<Metadata> itemFilter(final Filter<BackupItem> filter, final DateSelector dateSelector)
  {
    return new Filter<Metadata>()
    {
      @Override
      public boolean filterOut(Metadata metadata)
      {
        return filter.filterOut(new BackupItemImpl(metadata.getId(), metadata, dateSelector));
      }

      @Override
      public void setChildFilter(Filter<Metadata> childFilter)
      {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * The thread bound is clamped to at least one: maxItemsCount 0 or -5 gives a ThreadLimiter of 1,
   * and 8 gives 8. The name labels the visit.
   */
  private BackupMultiThreadVisitor<BackupItem> buildMultiThreadVisitor(
    BackupItemVisitor visitor,
    ExceptionReceiver exceptionReceiver,
    int threads,
    String name
  )
  {
    return new BackupMultiThreadVisitor<BackupItem>(
      visitor,
      new ThreadLimiter(mActivityManager, Math.max(1, threads)),
      exceptionReceiver,
      name
    );
  }

  @Override
  public void visitAccountById(BackupAccountVisitor visitor, ExceptionReceiver exceptionReceiver, DateSelector dateSelector, ZimbraId accountId)
  {
    // Only the visitor is adapted; finding the account and reporting errors stay with the store,
    // which gets the same selector.
    mStoreReadOnly.visitAccountById(accountVisitor(visitor, dateSelector), exceptionReceiver, dateSelector, accountId);
  }

  @Override
  public void visitAccountByIdIgnoreNotFound(BackupAccountVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, ZimbraId id)
  {
    mStoreReadOnly.visitAccountByIdIgnoreNotFound(accountVisitor(visitor, dateSelector), errorReceiver, dateSelector, id);
  }

  /**
   * Visits the accounts whose most recent state names the given mailbox ("mid").
   */
  @Override
  public void visitAccountByMailboxId(BackupAccountVisitor visitor, ExceptionReceiver exceptionReceiver, DateSelector dateSelector, final int mailboxId)
  {
    // Uses visitAccounts with a custom Metadata filter rather than a direct lookup, so every
    // account the store visits passes through this filter.
    mStoreReadOnly.visitAccounts(
      accountVisitor(visitor, dateSelector),
      exceptionReceiver,
      dateSelector,
      new Filter<Metadata>()
      {
        @Override
        public boolean filterOut(Metadata metadata)
        {
          // The filter works on the full state list, not on the states the date selector picks,
          // and an account with no states is always skipped.
          List<MetadataState> states = metadata.getStates();
          if (states.isEmpty())
          {
            return true;
          }
          // A state without mid reads as -1. For example, mailboxId 12 keeps an account whose last
          // state has mid 12 and skips one whose last state has mid 7.
          return states.get(states.size() - 1).getContainer().optLong("mid", -1L) != mailboxId;
        }

        @Override
        public void setChildFilter(Filter<Metadata> filter)
        {
          throw new UnsupportedOperationException();
        }
      }
    );
  }

  @Override
  public void visitAccounts(BackupAccountVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, Filter<BackupAccount> filter)
  {
    mStoreReadOnly.visitAccounts(accountVisitor(visitor, dateSelector), errorReceiver, dateSelector, accountFilter(filter, dateSelector));
  }

  /**
   * Visits the accounts on up to maxItemsCount threads; returns when every visit is done.
   */
  @Override
  public void visitMultiAccounts(
    BackupAccountVisitor visitor,
    ExceptionReceiver errorReceiver,
    final DateSelector dateSelector,
    Filter<BackupAccount> filter,
    int maxItemsCount
  )
  {
    // Accounts get their own multi-thread visitor here because buildMultiThreadVisitor only builds
    // item visitors; the same clamp to at least one thread applies.
    final BackupMultiThreadVisitor<BackupAccount> multiThreadVisitor = new BackupMultiThreadVisitor<BackupAccount>(
      visitor,
      new ThreadLimiter(mActivityManager, Math.max(1, maxItemsCount)),
      errorReceiver,
      "BackupAccounts"
    );
    // begin must run before the store hands over the first account, and end sits in finally so
    // that it is called even when the store read throws.
    multiThreadVisitor.begin();
    try
    {
      mStoreReadOnly.visitAccounts(
        new MetadataVisitor()
        {
          @Override
          public void visit(Metadata metadata, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
          {
            multiThreadVisitor.visit(new BackupAccountImpl(metadata.getId(), metadata, dateSelector), contentAccessorFactory, readInfo);
          }
        },
        errorReceiver,
        dateSelector,
        accountFilter(filter, dateSelector)
      );
    }
    finally
    {
      multiThreadVisitor.end();
    }
  }

  @Override
  public void visitItemById(BackupItemVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, BackupItemId itemId)
  {
    mStoreReadOnly.visitItemById(itemVisitor(visitor, dateSelector), errorReceiver, dateSelector, itemId);
  }

  @Override
  public void visitItemByIdIgnoreNotFound(BackupItemVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, BackupItemId itemId)
    throws UnableToFindAccountInPathError
  {
    mStoreReadOnly.visitItemByIdIgnoreNotFound(itemVisitor(visitor, dateSelector), errorReceiver, dateSelector, itemId);
  }

  @Override
  public void visitItems(BackupItemVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, Filter<BackupItem> filter, ZimbraId accountId)
  {
    mStoreReadOnly.visitItems(itemVisitor(visitor, dateSelector), errorReceiver, dateSelector, itemFilter(filter, dateSelector), accountId);
  }

  @Override
  public void visitMultiItems(
    BackupItemVisitor visitor,
    ExceptionReceiver errorReceiver,
    DateSelector dateSelector,
    Filter<BackupItem> filter,
    ZimbraId accountId,
    int maxItemsCount
  )
  {
    // Same begin, visit and end order as visitMultiAccounts. The store receives the adapted item
    // filter, and each accepted item goes through the multi-thread adapter.
    BackupMultiThreadVisitor<BackupItem> multiThreadVisitor = buildMultiThreadVisitor(visitor, errorReceiver, maxItemsCount, "BackupItems");
    multiThreadVisitor.begin();
    try
    {
      mStoreReadOnly.visitItems(multiThreadVisitor(multiThreadVisitor, dateSelector), errorReceiver, dateSelector, itemFilter(filter, dateSelector), accountId);
    }
    finally
    {
      multiThreadVisitor.end();
    }
  }

  @Override
  public void visitItemsSkipDeleted(BackupItemVisitor visitor, ExceptionReceiver errorReceiver, DateSelector dateSelector, Filter<BackupItem> filter, ZimbraId accountId)
  {
    // Which items count as deleted and get skipped is decided by the store, not by this class.
    mStoreReadOnly.visitItemsSkipDeleted(itemVisitor(visitor, dateSelector), errorReceiver, dateSelector, itemFilter(filter, dateSelector), accountId);
  }

  /**
   * The store visits every item changed since the sequences; the filter is applied here.
   */
  @Override
  public void visitModifiedItems(
    BackupItemVisitor visitor,
    ExceptionReceiver errorReceiver,
    DateSelector dateSelector,
    Filter<BackupItem> filter,
    ZimbraId accountId,
    SequenceMap sinceSequences
  )
  {
    // The typed filter is wrapped together with the visitor in a FilteredMetadataVisitor and the
    // store gets FilterPassAll, so the store's own filtering lets every modified item through.
    mStoreReadOnly.visitModifiedItems(
      new FilteredMetadataVisitor(itemFilter(filter, dateSelector), itemVisitor(visitor, dateSelector)),
      errorReceiver,
      dateSelector,
      new FilterPassAll<Metadata>(),
      accountId,
      sinceSequences
    );
  }

  @Override
  public void visitModifiedMultiItems(
    BackupItemVisitor visitor,
    ExceptionReceiver errorReceiver,
    DateSelector dateSelector,
    Filter<BackupItem> filter,
    ZimbraId accountId,
    SequenceMap sinceSequences,
    int maxItemsCount
  )
  {
    BackupMultiThreadVisitor<BackupItem> multiThreadVisitor = buildMultiThreadVisitor(visitor, errorReceiver, maxItemsCount, "BackupModifiedItems");
    multiThreadVisitor.begin();
    try
    {
      // Here the FilteredMetadataVisitor wraps the multi-thread adapter, so the filter stands in
      // front of the hand-off to the multi-thread visitor.
      mStoreReadOnly.visitModifiedItems(
        new FilteredMetadataVisitor(itemFilter(filter, dateSelector), multiThreadVisitor(multiThreadVisitor, dateSelector)),
        errorReceiver,
        dateSelector,
        new FilterPassAll<Metadata>(),
        accountId,
        sinceSequences
      );
    }
    finally
    {
      multiThreadVisitor.end();
    }
  }

  @Override
  public void visitMultiDumpsterItems(
    BackupItemVisitor visitor,
    ExceptionReceiver errorReceiver,
    DateSelector dateSelector,
    Filter<BackupItem> filter,
    ZimbraId accountId,
    int maxItemsCount
  )
  {
    BackupMultiThreadVisitor<BackupItem> multiThreadVisitor = buildMultiThreadVisitor(visitor, errorReceiver, maxItemsCount, "BackupDumpsterItems");
    multiThreadVisitor.begin();
    try
    {
      // Dumpster items keep the store-side filter, unlike the modified-item visits.
      mStoreReadOnly.visitDumpsterItems(multiThreadVisitor(multiThreadVisitor, dateSelector), errorReceiver, dateSelector, itemFilter(filter, dateSelector), accountId);
    }
    finally
    {
      multiThreadVisitor.end();
    }
  }

  @Override
  public void check(CheckType... checkers) throws OperationBlockingError
  {
    mStoreReadOnly.check(checkers);
  }

  @Override
  public List<String> getServerConfigurationsList(long since) throws ExecutionException, InterruptedException
  {
    // Blocks on the store's future; a failed read surfaces as ExecutionException.
    return mStoreReadOnly.getServerConfigurationsList(since).get();
  }

  @Override
  public ScanStatistics readScanStatistics()
  {
    try
    {
      // Uses syncAndGet and wraps any VfsError in a RuntimeException, so unlike the other
      // container reads this method declares no checked exception.
      return new ScanStatistics(mStoreReadOnly.readContainer(new BackupContainerId(BackupContainerType.SCAN_STATISTICS)).syncAndGet());
    }
    catch (VfsError e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public ScanAccountStatistics readAccountScanStatistics(ZimbraId accountId) throws ExecutionException, InterruptedException
  {
    // The account id and the type together name the per-account statistics container.
    return new ScanAccountStatistics(
      mStoreReadOnly.readContainer(new BackupContainerId(accountId, BackupContainerType.ACCOUNT_SCAN_STATISTICS)).get()
    );
  }

  @Override
  public boolean canReadAccountScanStatistics()
  {
    return mStoreReadOnly.canReadAccountScanStatistics();
  }

  @Override
  public boolean canReadScanStatistics()
  {
    // Answered by the store's canReadStatistics.
    return mStoreReadOnly.canReadStatistics();
  }

  @Override
  public boolean canReadServerConfigurations()
  {
    return mStoreReadOnly.canReadServerConfigurations();
  }

  @Override
  public String getName()
  {
    return mStoreReadOnly.getName();
  }

  @Override
  public ServerConfig readServerConfigurations(long timestamp) throws ExecutionException, InterruptedException
  {
    // The timestamp both selects the stored configuration and is kept in the returned
    // ServerConfig.
    Container container = mStoreReadOnly.readContainer(new BackupContainerId(timestamp, BackupContainerType.SERVER_CONFIG)).get();
    return new ServerConfig(timestamp, container);
  }

  /**
   * Converts lazily, one ServerConfig per next(). remove is not overridden, so it keeps Iterator's
   * default, which throws UnsupportedOperationException.
   */
  private static Iterator<ServerConfig> toServerConfigs(final Iterator<Pair<Long, Container>> configurations)
  {
    return new Iterator<ServerConfig>()
    {
      @Override
      public boolean hasNext()
      {
        return configurations.hasNext();
      }

      @Override
      public ServerConfig next()
      {
        // The pair's Long is the configuration timestamp and its second value the stored
        // container, matching the ServerConfig(timestamp, container) use in
        // readServerConfigurations.
        Pair<Long, Container> configuration = configurations.next();
        return new ServerConfig(configuration.getFirst(), configuration.getSecond());
      }
    };
  }

  @Override
  public Iterator<ServerConfig> readAllServerConfigurations(ExceptionReceiver receiver) throws ExecutionException, InterruptedException
  {
    // Waits only for the iterator itself; each configuration is converted as it is iterated.
    return toServerConfigs(mStoreReadOnly.readAllServerConfigurations(receiver).get());
  }

  @Override
  public Iterator<ServerConfig> readAllServerConfigurations(List<String> localServerIds, List<String> excludedServerIds)
    throws ExecutionException, InterruptedException
  {
    return toServerConfigs(mStoreReadOnly.readAllServerConfigurations(localServerIds, excludedServerIds).get());
  }

  @Override
  public Directory getRoot()
  {
    return mStoreReadOnly.getRoot();
  }

  @Override
  public StoreInfo getInfo()
  {
    return mStoreReadOnly.getInfo();
  }

  @Override
  public PurgeStatistics readPurgeStatistics() throws ExecutionException, InterruptedException
  {
    // Purge statistics use a type-only container id like the scan statistics, but block on get()
    // instead of syncAndGet.
    return new PurgeStatistics(mStoreReadOnly.readContainer(new BackupContainerId(BackupContainerType.PURGE_STATISTICS)).get());
  }

  @Override
  public int countLocalActiveAccounts() throws OperationBlockingError
  {
    // Answered from the store's count of local accounts.
    return mStoreReadOnly.countLocalAccounts();
  }

  @Override
  public void registerListener(StoreListener storeListener)
  {
    mStoreListenerAggregator.register(storeListener);
  }

  @Override
  public void unregisterListener(StoreListener storeListener)
  {
    mStoreListenerAggregator.unregister(storeListener);
  }

  @Override
  public boolean canIterateDeletedItems(ZimbraId accountId, SequenceMap map, ExceptionReceiver toReceiveErrors)
  {
    // Goes straight to the store with the same arguments that iterateDeletedItemsSince takes.
    return mStoreReadOnly.canIterateDeletedItems(accountId, map, toReceiveErrors);
  }

  @Override
  public Iterator<BackupItemId> iterateDeletedItemsSince(ZimbraId accountId, SequenceMap map, ExceptionReceiver toReceiveErrors)
  {
    return mStoreReadOnly.iterateDeletedItemsSince(accountId, map, toReceiveErrors);
  }

  @Override
  public File getDigestFile(String digest)
  {
    // Pass-through; the digest names the blob file in the store.
    return mStoreReadOnly.getDigestFile(digest);
  }

  @Override
  public ZxVFS getBlobsVFS()
  {
    return mStoreReadOnly.getBlobsVFS();
  }

  @Override
  public void invalidateCache()
  {
    // Delegated to the store; this class keeps no cache of its own.
    mStoreReadOnly.invalidateCache();
  }
}
