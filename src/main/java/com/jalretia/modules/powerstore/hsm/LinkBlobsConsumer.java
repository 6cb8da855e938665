/*
 * Links blobs on the destination store to content that has already been copied there, instead of
 * copying it again. For each visited blob, the already-copied blob is looked up by digest and
 * linked into the blob's mailbox under its item id. On success, the blob goes into the shared
 * update set and its old mailbox blob into the shared delete set; the caller owns that map and
 * both sets. On a link failure, the blob is logged and skipped, and only unexpired blobs are
 * reported to the exception receiver.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.visitors.AbstractVisitor;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.VfsMailboxBlob;

import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;

public class LinkBlobsConsumer extends AbstractVisitor<BlobInfoFromDb>
{
  private final BlobMoverExceptionReceiver                  mExceptionReceiver;
  private final ZELegacyOperationContext                       mContext;
  /**
   * Keyed by blob digest; the copied blob found here is the link target for every later blob with
   * the same digest.
   */
  private final ConcurrentHashMap<String, VfsMailboxBlob>   mAlreadyCopiedBlobs;
  private final ConcurrentSet<BlobInfoFromDb>               mBlobToUpdate;
  private final ConcurrentSet<VfsMailboxBlob>               mBlobToDelete;
  private final StoreAccessor                               mStoreAccessor;

  public LinkBlobsConsumer(
      StoreAccessor storeAccessor,
      BlobMoverExceptionReceiver exceptionReceiver,
      ZELegacyOperationContext context,
      ConcurrentHashMap<String, VfsMailboxBlob> alreadyCopiedBlobs,
      ConcurrentSet<BlobInfoFromDb> blobToUpdate,
      ConcurrentSet<VfsMailboxBlob> blobToDelete
  )
  {
    mStoreAccessor = storeAccessor;
    mExceptionReceiver = exceptionReceiver;
    mContext = context;
    mAlreadyCopiedBlobs = alreadyCopiedBlobs;
    mBlobToUpdate = blobToUpdate;
    mBlobToDelete = blobToDelete;
  }

  @Override
  protected void _visit(BlobInfoFromDb blobItem)
  {
    try {
      VfsMailboxBlob alreadyCopiedBlob = mAlreadyCopiedBlobs.get(blobItem.getDigest());
      // Only a ZxError from link is caught below; other exceptions leave the visit.
      VfsMailboxBlob destinationBlob = mStoreAccessor.link(
          alreadyCopiedBlob,
          blobItem.getMailbox().getMailboxData(),
          blobItem.getItemId()
      );
      blobItem.setDestinationBlob(destinationBlob);
      mContext.inc("numLinkedBlobs");
      // Both sets are filled only after the link succeeded, so a failed link leaves the blob out
      // of both.
      mBlobToUpdate.add(blobItem);
      mBlobToDelete.add(blobItem.getMailboxBlob());
    } catch (ZxError error) {
      ZELog.powerstore.warn(
          "Failed to link " + blobItem.getItemId() + " of mailbox " + blobItem.getMailboxData().getId()
              + " from volume " + blobItem.getVolumeId() + ": " + error.getMessage() + ". Skipping."
      );
      // Expired blobs are only logged, so their failures never reach the exception receiver.
      if(!blobItem.isExpired()) {
        mExceptionReceiver.continueAfterException(error);
      }
    }
  }
}
