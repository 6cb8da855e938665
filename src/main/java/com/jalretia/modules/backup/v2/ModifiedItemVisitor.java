/*
 * Refreshes one backup item from the live mail store. For the entry's id it visits the live item
 * with the most-recent selector. It then takes that item's newest state, copies each of the
 * state's contents to the destination unless the backup is blobless, and finally writes the item.
 * The destination writes are waited on one by one, so the item is written only after all of its
 * contents. The first failed content write ends the visit for that item.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Optional;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collection;

/**
 * Copies a backup item again from the live mail store: reads it there by its id, writes its
 * contents (unless the backup keeps no blobs) and its current state. A content the store lacks is
 * reported as BlobNotFoundForNewItemException.
 */
public class ModifiedItemVisitor extends BackupItemVisitor
{
  private final BackupStoreReadOnlyAccessor            mZimbraAccessor;
  private final BackupStoreAccessor                    mDestinationAccessor;
  private final ExceptionReceiver                      mExceptionReceiver;
  private final boolean                                mBloblessMode;
  private final BlobNotFoundForNewItemExceptionBuilder mBlobNotFoundBuilder;

  public ModifiedItemVisitor(
    BackupStoreReadOnlyAccessor zimbraAccessor,
    BackupStoreAccessor destinationAccessor,
    ExceptionReceiver exceptionReceiver,
    BackupStatistics backupStatistics,
    boolean bloblessMode,
    BlobNotFoundForNewItemExceptionBuilder blobNotFoundBuilder
  )
  {
    mZimbraAccessor = zimbraAccessor;
    mDestinationAccessor = destinationAccessor;
    mExceptionReceiver = exceptionReceiver;
    mBloblessMode = bloblessMode;
    mBlobNotFoundBuilder = blobNotFoundBuilder;
  }

  @Override
  protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
  {
    mZimbraAccessor.visitItemById(
      new BackupItemVisitor()
      {
        @Override
        protected void _visit(BackupItem zimbraItem, ContentAccessorFactory zimbraContent, ReadInfo zimbraReadInfo) throws Exception
        {
          // A live item with no state is skipped, and nothing is written for it.
          if (!zimbraItem.getMetadata().hasStateOn(MostRecentDateSelector.sInstance))
          {
            return;
          }
          // The most-recent selector returns a one-element list, so index 0 is the newest state.
          MetadataState state = zimbraItem.getMetadata().get(MostRecentDateSelector.sInstance).get(0);
          // In blobless mode only the item metadata is copied.
          if (!mBloblessMode)
          {
            Optional<Collection<ContentAccessor>> contentAccessors = zimbraContent.get(state);
            if (contentAccessors.hasValue())
            {
              for (ContentAccessor contentAccessor : contentAccessors.getValue())
              {
                try
                {
                  // syncAndGet waits for each write, so a failure surfaces here before the next
                  // content is written.
                  mDestinationAccessor.writeDigest(contentAccessor).syncAndGet();
                }
                catch (Exception e)
                {
                  // Any failure is reported as missing content, whether it came from reading the
                  // live content or from the destination write, and the original exception is kept
                  // as the cause. Throwing skips the remaining contents and the item write.
                  throw mBlobNotFoundBuilder.build(zimbraItem.getId(), contentAccessor, e);
                }
              }
            }
          }
          mDestinationAccessor.writeBackupItem(zimbraItem).syncAndGet();
        }
      },
      mExceptionReceiver,
      MostRecentDateSelector.sInstance,
      entry.getId()
    );
  }
}
