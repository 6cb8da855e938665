/*
 * Decides, item by item, whether the backup needs a new copy, and writes it. Callers hand it to a
 * visit over live items. _visit compares the newest live state with the backup's newest, read
 * through readBackupState, and when they differ it writes the contents and then the item. The
 * visited id set and the written counters are read after the visit: AccountScanVisitor uses the
 * ids to find deletions and the counters for its scan statistics.
 */
package com.jalretia.modules.backup.operations.scan;

import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.jalretia.utils.ExceptionReceiver;
import com.tordara.jalretia.lib.WriteInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Copies into the backup each visited live item that the backup lacks or keeps in another state:
 * its contents first (unless the backup keeps no blobs), then its new state.
 */
public class ItemScanVisitor extends BackupItemVisitor
{
  private final BackupStoreAccessor mDestinationAccessor;
  private final OperationStopper    mOperationStopper;
  private final ScanStatistics      mScanStatistics;
  private final ExceptionReceiver   mExceptionReceiver;
  private final boolean             mBloblessMode;
  /**
   * Holds every item handed to _visit, whether it was written or not.
   */
  private final Set<BackupItemId>   mVisitedItems;
  /**
   * Counters for the statistics: items written, contents stored with a nonzero length, and the sum
   * of those lengths.
   */
  private final AtomicLong          mWrittenItems;
  private final AtomicLong          mWrittenContents;
  private final AtomicLong          mWrittenSize;

  public ItemScanVisitor(
    BackupStoreAccessor destinationAccessor,
    OperationStopper operationStopper,
    ScanStatistics scanStatistics,
    ExceptionReceiver exceptionReceiver,
    boolean bloblessMode
  )
  {
    mDestinationAccessor = destinationAccessor;
    mOperationStopper = operationStopper;
    mScanStatistics = scanStatistics;
    mExceptionReceiver = exceptionReceiver;
    mBloblessMode = bloblessMode;
    mVisitedItems = Collections.synchronizedSet(new HashSet<BackupItemId>());
    mWrittenItems = new AtomicLong();
    mWrittenContents = new AtomicLong();
    mWrittenSize = new AtomicLong();
  }

  public Set<BackupItemId> getVisitedItems()
  {
    // The set itself is returned, not a copy, so it keeps growing if the visitor is used again.
    return mVisitedItems;
  }

  public long getWrittenItems()
  {
    return mWrittenItems.get();
  }

  public long getWrittenContents()
  {
    return mWrittenContents.get();
  }

  public long getWrittenSize()
  {
    return mWrittenSize.get();
  }

  /**
   * The item as the backup keeps it: its newest state, or null when it has none.
   */
  private MetadataState readBackupState(BackupItemId itemId)
  {
    final AtomicReference<MetadataState> backupState = new AtomicReference<>();
    try
    {
      mDestinationAccessor.visitItemByIdIgnoreNotFound(
        new BackupItemVisitor()
        {
          @Override
          protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
          {
            List<MetadataState> states = entry.getMetadata().getStates();
            // An item with no states leaves null, the same answer as an item the backup lacks.
            if (!states.isEmpty())
            {
              backupState.set(states.get(states.size() - 1));
            }
          }
        },
        mExceptionReceiver,
        new MostRecentDateSelector(),
        itemId
      );
    }
    catch (UnableToFindAccountInPathError e)
    {
      // the backup has nothing of the account yet
      return null;
    }
    return backupState.get();
  }

  @Override
  protected void _visit(BackupItem zimbraItem, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    mOperationStopper.checkIfOperationIsStopping();
    mScanStatistics.incrementCheckedItems();
    // Recorded before any skip, so an unchanged or stateless item still counts as live and the
    // caller does not delete it.
    mVisitedItems.add(zimbraItem.getId());

    Metadata metadata = zimbraItem.getMetadata();
    if (!metadata.hasStateOn(MostRecentDateSelector.sInstance))
    {
      // An item with no state on the most recent date is left unwritten.
      return;
    }
    MetadataState newState = metadata.get(MostRecentDateSelector.sInstance).get(0);
    MetadataState backupState = readBackupState(zimbraItem.getId());
    // Example: a backup state that is not deleted and equals the live one means the item is
    // skipped. The same content under a deleted backup state is written again, so the item comes
    // back.
    if (backupState != null && !backupState.isDeleted() && backupState.contentEquals(newState))
    {
      return;
    }

    if (!mBloblessMode)
    {
      Optional<Collection<ContentAccessor>> contentAccessors = contentAccessorFactory.get(newState);
      if (contentAccessors.hasValue())
      {
        for (ContentAccessor contentAccessor : contentAccessors.getValue())
        {
          // Only contents with a digest are written, and a write reporting zero length adds
          // nothing to the counters.
          if (contentAccessor.hasDigest())
          {
            WriteInfo writeInfo = mDestinationAccessor.writeDigest(contentAccessor).syncAndGet();
            if (writeInfo.getWrittenLength() > 0)
            {
              mWrittenContents.incrementAndGet();
              mWrittenSize.addAndGet(writeInfo.getWrittenLength());
            }
          }
        }
      }
    }
    // The item goes in after its contents, so if a content write throws, the item is not written.
    mDestinationAccessor.writeBackupItem(zimbraItem).syncAndGet();
    mWrittenItems.incrementAndGet();
  }
}
