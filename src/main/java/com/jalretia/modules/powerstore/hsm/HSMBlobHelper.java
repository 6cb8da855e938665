/*
 * Moves a mailbox's blobs from their current volumes to the volume behind mStoreAccessor, one
 * batch at a time from an iterator of lists. For each batch, a multi-threaded copy visitor does
 * one of two things with each item. It queues the item for linking when the destination supports
 * links and the digest is already in alreadyCopiedBlobs; otherwise it copies the file, compressing
 * or not to suit the destination, and hands the result to HSMBlobMoverHandler. The batch is then
 * linked, its new locations are written to the database in one transaction, old files are deleted
 * and skipped copies are removed. The work sets are created once in moveBlobs and shared by the
 * handler, the consumers and every batch, so entries left in them carry over to the next batch.
 * One AtomicInteger serves both as the feedback counter and as the count of failed deletions, and
 * it is reset between steps.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.BackupOperation;
import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.FreeSpaceUnderThresholdError;
import com.jalretia.lib.Error.HSMRollbackError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ThreadLimiter;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.visitors.AbstractVisitor;
import com.jalretia.lib.visitors.MultiThreadVisitor;
import com.jalretia.lib.visitors.Visitor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.modules.powerstore.VfsMailboxBlob;
import com.jalretia.modules.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.modules.powerstore.ZEPowerstoreUtils;
import com.jalretia.modules.powerstore.ZimbraItemData;

import io.netty.util.internal.ConcurrentSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxBlob;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * An instance holds one mailbox and one iterator, so moveBlobs consumes the iterator; a second
 * call finds it empty and only resets the exception receiver.
 */
public class HSMBlobHelper {

  private final Mailbox mMbox;
  /**
   * Batches of blobs to move; each list is copied, linked, updated and cleaned up before the next
   * one is taken.
   */
  private final Iterator<List<BlobInfoFromDb>> mBlobsToMove;
  /**
   * Destination store: its volume id is where blobs are copied and what the database rows are
   * switched to.
   */
  private final StoreAccessor mStoreAccessor;
  private final ZELegacyOperationContext mZeLegacyOperationContext;
  private final ZEOperation mOp;
  private final MailboxManager mMailboxManager;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final VolumeSpaceLeftAudit mVolumeSpaceLeftAudit;
  private final BlobMoverExceptionReceiver mExceptionReceiver;
  private final GzipStreamWrapper mGzipStreamWrapper;
  private final ThreadLimiter mThreadLimiter;
  /**
   * Feedback interval in processed items for the copy visitor; zero or negative turns off per-item
   * feedback, leaving only the feedback after each batch.
   */
  private final Integer mNotify;
  private final BackupRealTime mBackupRealTime;
  /**
   * Used here only in the log message when free space falls below the threshold; the check itself
   * is done by mVolumeSpaceLeftAudit.
   */
  private final long mPowerstoreSpaceThreshold;

  public HSMBlobHelper(
    Mailbox mbox,
    Iterator<List<BlobInfoFromDb>> blobsToMove,
    StoreAccessor storeAccessor,
    MailboxManager mailboxManager,
    StoreAccessorProvider storeAccessorProvider,
    VolumeSpaceLeftAudit volumeSpaceLeftAudit,
    BlobMoverExceptionReceiver exceptionReceiver,
    GzipStreamWrapper gzipStreamWrapper,
    ThreadLimiter threadLimiter,
    ZELegacyOperationContext zeLegacyOperationContext,
    ZEOperation op,
    Integer notify,
    BackupRealTime backupRealTime,
    long powerstoreSpaceThreshold
  ) {
    mMbox = mbox;
    mBlobsToMove = blobsToMove;
    mStoreAccessor = storeAccessor;
    mMailboxManager = mailboxManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeSpaceLeftAudit = volumeSpaceLeftAudit;
    mExceptionReceiver = exceptionReceiver;
    mGzipStreamWrapper = gzipStreamWrapper;
    mThreadLimiter = threadLimiter;
    mZeLegacyOperationContext = zeLegacyOperationContext;
    mOp = op;
    mNotify = notify;
    mBackupRealTime = backupRealTime;
    mPowerstoreSpaceThreshold = powerstoreSpaceThreshold;
  }

  /**
   * Resets the exception receiver, builds the shared work sets and the handler that fills them,
   * and runs the batch loop. If a blocking error stops the loop, entries still waiting in the
   * update set have their destination copies deleted before the error is rethrown.
   */
  public void moveBlobs() throws ZxError {
    mExceptionReceiver.reset();

    // Blob to queue for later
    final ConcurrentSet<VfsMailboxBlob> blobToDelete = new ConcurrentSet<VfsMailboxBlob>();
    final ConcurrentSet<BlobInfoFromDb> blobToUpdate = new ConcurrentSet<BlobInfoFromDb>();
    final ConcurrentSet<VfsMailboxBlob> blobSkipped = new ConcurrentSet<VfsMailboxBlob>();
    final ConcurrentLinkedQueue<BlobInfoFromDb> blobToLink = new ConcurrentLinkedQueue<BlobInfoFromDb>();
    // Keyed by digest; an item whose digest is present here is linked instead of copied when the
    // destination supports links.
    final ConcurrentHashMap<String, VfsMailboxBlob> alreadyCopiedBlobs = new ConcurrentHashMap<String, VfsMailboxBlob>();

    final HSMBlobMoverHandler moverHandler = new HSMBlobMoverHandler(
      mMailboxManager,
      mStoreAccessorProvider,
      mVolumeSpaceLeftAudit,
      mZeLegacyOperationContext,
      mExceptionReceiver,
      alreadyCopiedBlobs,
      blobToUpdate,
      blobToDelete,
      blobSkipped
    );
    final AtomicInteger counter = new AtomicInteger();
    try {
      copyBlobs(
        mBlobsToMove,
        blobSkipped,
        blobToUpdate,
        alreadyCopiedBlobs,
        blobToLink,
        blobToDelete,
        moverHandler,
        counter
      );
    } catch (OperationBlockingError e) {
      // mStoreAccessor is the destination, so this removes the copies whose database rows were
      // never switched.
      for (final BlobInfoFromDb blob : blobToUpdate) {
        mStoreAccessor.delete(blob.getMailboxData(), blob.getItemId());
      }
      throw e;
    }
  }

  /**
   * Runs LinkBlobsConsumer over the queued items in parallel. The consumer is given the update and
   * delete sets, which the update and delete steps read afterwards, so linking runs first in each
   * batch.
   */
  private void linkBlobsBatch(
    ConcurrentSet<BlobInfoFromDb> blobToUpdate,
    ConcurrentSet<VfsMailboxBlob> blobToDelete,
    ConcurrentLinkedQueue<BlobInfoFromDb> blobToLink,
    ConcurrentHashMap<String, VfsMailboxBlob> alreadyCopiedBlobs,
    AtomicInteger counter
  ) {
    try {
      final MultiThreadVisitor<BlobInfoFromDb> multiThreadLink = new MultiThreadVisitor<BlobInfoFromDb>(
        new LinkBlobsConsumer(
          mStoreAccessor,
          mExceptionReceiver,
          mZeLegacyOperationContext,
          alreadyCopiedBlobs,
          blobToUpdate,
          blobToDelete
        ),
        mThreadLimiter,
        mExceptionReceiver,
        "HSM VolumeMover Link"
      );
      // Resets the shared counter, which may still hold the copy visitor's feedback count.
      counter.set(0);
      multiThreadLink.visitAll(blobToLink);
      // Cleared only after visitAll returns; if it throws, the queued items stay and are visited
      // again with the next batch.
      blobToLink.clear();
    } catch (Exception e) {
      mExceptionReceiver.continueAfterException(e);
    }
  }

  /**
   * Switches every item in the update set to the destination volume on one legacy connection and
   * commits once, so a failure rolls back the whole batch.
   */
  private void updateBlobsBatch(
    ConcurrentSet<BlobInfoFromDb> blobToUpdate,
    ConcurrentSet<VfsMailboxBlob> blobToDelete,
    ConcurrentSet<VfsMailboxBlob> blobSkipped
  ) {
    try {
      Connection conn = null;
      try {
        conn = ZimbraDatabase.getConnectionLegacy();
        for (BlobInfoFromDb blobItem : blobToUpdate) {
          // On true, the item's source blob is queued for deletion and the cached message for its
          // digest is purged. On false, the new destination copy goes to the skipped set so it is
          // removed later.
          if (
            ZEPowerstoreUtils.updateDbItem(
              conn,
              mMbox,
              blobItem,
              mStoreAccessor.getVolumeId(),
              blobItem.isDumpster()
            )
          ) {
            VfsMailboxBlob blob = blobItem.getSourceBlob();
            // An item without a source blob is neither queued for deletion nor counted as moved.
            if (blob != null) {
              blobToDelete.add(blob);
              Utils.purgeMessageCache(blobItem.getDigest());
              mZeLegacyOperationContext.inc("numMovedBlobs");
            }
          } else {
            blobSkipped.add(blobItem.getDestinationBlob());
            mZeLegacyOperationContext.inc("numSkippedBlobs");
          }
        }
        conn.commit();
        // Notifications are sent only after the commit, and go to every entry in the set,
        // including those whose update returned false.
        blobToUpdate.forEach(this::notifyBlobsChanges);

        if (!blobToUpdate.isEmpty()) {
          ZELog.powerstore.info(
            String.format(
              "Updated %d blobs - Source volume: %s - Destination volume: %s - Mailbox %d",
              blobToUpdate.size(),
              blobToUpdate.iterator().next().getVolumeId(),
              mStoreAccessor.getVolumeId(),
              mMbox.getId()
            )
          );
        }
      } catch (Exception ex) {
        ZELog.powerstore.warn("Error while updating blobs location on database: " + ex.getMessage());
        if (conn != null) {
          try {
            conn.rollback();
          } catch (ZimbraException e) {
            // If the rollback itself fails, an HSMRollbackError carrying the batch size is thrown
            // instead of marking copies as skipped; the finally block still runs first.
            HSMRollbackError err = new HSMRollbackError(ex.getMessage(), blobToUpdate.size());
            ZELog.powerstore.err(err.getMessage());
            throw err;
          }
        }
        // After a rollback, every entry's destination copy goes to the skipped set to be deleted,
        // and its mailbox blob is taken out of the delete set.
        for (BlobInfoFromDb blobInfo : blobToUpdate) {
          blobSkipped.add(blobInfo.getDestinationBlob());
          blobToDelete.remove(blobInfo.getMailboxBlob());
        }
      } finally {
        // Clears the mailbox item cache whatever the outcome, since rows may have changed.
        mMbox.clearItemCache();
        if (conn != null) {
          DatabaseAccessor.quietClose(conn);
        }
        // The sets live across batches, so clearing here keeps committed or failed items from
        // being processed again with the next batch.
        blobToUpdate.clear();
      }
    } catch (Exception e) {
      mExceptionReceiver.continueAfterException(e);
    }
  }

  /**
   * Blobs that fail to delete stay in the set and are tried again when the next batch reaches this
   * step; the counter is zeroed afterwards because deleteBlobs used it to count failures.
   */
  private void deleteBlobsBatch(
    ConcurrentSet<VfsMailboxBlob> blobToDelete,
    AtomicInteger counter
  ) {
    try {
      ZELog.powerstore.info("Deleting: " + blobToDelete.size() + " blobs from source volume...");
      deleteBlobs(blobToDelete, counter);
    } catch (Exception e) {
      mExceptionReceiver.continueAfterException(e);
    } finally {
      counter.set(0);
    }
  }

  private void manageSkippedBatch(
    ConcurrentSet<VfsMailboxBlob> blobSkipped,
    AtomicInteger counter
  ) {
    // deleted blobs are removed from the set, so remember how many there were
    int totalSkipped = blobSkipped.size();
    try {
      ZELog.powerstore.info(
        "Deleting: " + totalSkipped +
        " temporary blobs: unable to update the blob location."
      );
      deleteBlobs(blobSkipped, counter);
    } catch (Exception e) {
      mExceptionReceiver.continueAfterException(e);
    } finally {
      // deleteBlobs adds one to counter per failed deletion, so starting from zero, 10 skipped
      // blobs with 2 failures log "Deleted: 8".
      ZELog.powerstore.info("Deleted: " + (totalSkipped - counter.get()) + " temporary blobs...");
      counter.set(0);
    }
  }

  /**
   * Reports one BLOB_MOVED operation to real-time backup, naming the destination volume and an
   * item id built from the account id, the interpreted item id and the blob revision.
   */
  private void notifyBlobsChanges(BlobInfoFromDb blob) {
    mBackupRealTime.handleOperation(
      BackupOperation.BLOB_MOVED,
      mMbox.getAccount().getName(),
      mMbox.getAccountId(),
      mMbox.getId(),
      mStoreAccessor.getVolumeId(),
      new BackupZimbraItemId(
        mMbox.getAccountId(),
        blob.getItemId().interpret(ZimbraItemData.ITEM_ID_INTERPRETER),
        blob.getMailboxBlob().getRevision()
      )
    );
  }

  /**
   * Builds the path the destination volume would use for the source item and revision. Returns
   * false when nothing exists there, otherwise whether both paths resolve to the same file, as
   * with a hard link. An IOException from the comparison is rethrown as VfsError, which the copy
   * visitor passes to the handler.
   */
  private boolean hasBlobsFileSameInode(
    MailboxBlob srcBlob,
    StoreAccessor destinationVolume,
    Mailbox destinationMbox
  ) throws VfsError {
    File srcBlobFile = srcBlob.getLocalBlob().getFile();

    String dstBlobPath = destinationVolume.buildPath(
      destinationMbox.getMailboxData(),
      ZimbraItemData.of(
        srcBlob.getItemId(),
        srcBlob.getRevision()
      )
    ).toString();

    File dstBlobFile = new File(dstBlobPath);
    if (!dstBlobFile.exists()) {
      return false;
    }
    try {
      return Files.isSameFile(dstBlobFile.toPath(), srcBlobFile.toPath());
    } catch (IOException e) {
      throw new VfsError(e);
    }
  }

  /**
   * For each list, copies items in parallel, then runs the link, update, delete and
   * skipped-cleanup steps in that order. Placing deletion after the update step lets the update
   * step add to and remove from the delete set first.
   */
  private void copyBlobs(
    final Iterator<List<BlobInfoFromDb>> blobsToMove,
    final ConcurrentSet<VfsMailboxBlob> skippedBlobs,
    final ConcurrentSet<BlobInfoFromDb> blobsToUpdate,
    final ConcurrentHashMap<String, VfsMailboxBlob> alreadyCopiedBlobs,
    final ConcurrentLinkedQueue<BlobInfoFromDb> blobsToLink,
    final ConcurrentSet<VfsMailboxBlob> blobsToDelete,
    final HSMBlobMoverHandler moverHandler,
    final AtomicInteger counter
  ) throws OperationBlockingError {
    // An empty iterator returns at once, so no visitor is built and no final blocking check is
    // made.
    if (!blobsToMove.hasNext()) return;
    final Visitor<BlobInfoFromDb> copyVisitor = new AbstractVisitor<BlobInfoFromDb>() {
      @Override
      protected void _visit(BlobInfoFromDb srcDbItem) {
        try {
          // Checks the operation state and free space before each item; a failure lands in the
          // outer catch.
          checkState();
          mExceptionReceiver.addProcessedIO(1);
          mExceptionReceiver.throwsBlockingErrorIfNeeded();
          // Item ids are parsed as integers here, so a non-numeric string id raises
          // NumberFormatException, which is caught below.
          VfsMailboxBlob srcBlob = mStoreAccessorProvider.get(srcDbItem.getVolumeId()).
            getMailboxBlob(mMbox.getMailboxData(), Integer.parseInt(srcDbItem.getItemId().getStringId()), srcDbItem.getModContent());
          srcBlob.setDigest(srcDbItem.getDigest());
          // The size recorded in the database is what the compression checks below compare
          // against.
          srcBlob.setSize(srcDbItem.getSize());
          String digest = null;

          try {
            digest = srcDbItem.getDigest();
          } catch (ZxError err) {
            // Errors on expired items are silent: they are not logged or added to the skipped set.
            if (!srcDbItem.isExpired()) {
              ZELog.powerstore.warn(ZEUtils.exceptionToString(err));
              skippedBlobs.add(srcBlob);
            }
            checkState();
            return;
          }

          // With no digest there is nothing to copy or link; the item goes straight to the
          // database update set.
          if (digest == null || digest.isEmpty()) {
            blobsToUpdate.add(srcDbItem);
            checkState();
            return;
          }

          String secondaryVolId = mStoreAccessor.getVolumeId();

          // Linking needs both destination support and an earlier copy with the same digest;
          // otherwise the file is copied even if a duplicate exists.
          if (mStoreAccessor.isLinkSupported() && alreadyCopiedBlobs.containsKey(digest)) {
            blobsToLink.add(srcDbItem);
          } else {
            String blobVolId = srcDbItem.getVolumeId();
            StoreAccessor sourceStoreAccessor = mStoreAccessorProvider.get(blobVolId);
            com.jalretia.lib.vfs.File srcFile = sourceStoreAccessor.getVfsFile(
              mMbox.getMailboxData(),
              srcDbItem.getItemId());
            StoreAccessor destinationStoreAccessor = mStoreAccessorProvider.get(secondaryVolId);
            com.jalretia.lib.vfs.File dstFile = destinationStoreAccessor.getVfsFile(
              mMbox.getMailboxData(),
              srcDbItem.getItemId());

            try {
              // Because && binds tighter than ||, any non-local source counts as compressed. A
              // local one counts only if its stored size differs from the recorded size and it is
              // gzipped. Example: a local gzipped file of 4 KB on disk, recorded as 10 KB, is
              // compressed; a local file whose size matches is not.
              boolean isSrcFileCompressed =
                !StoreType.LOCAL.equals(sourceStoreAccessor.getType())
                  || srcFile.size().syncAndGet() != srcBlob
                  .getSize() && srcFile.isGzipped();
              // The destination compresses only blobs at or above its threshold; for example, a
              // threshold of 4096 compresses a 5000-byte blob but not a 100-byte one.
              boolean isDstFileCompressed =
                destinationStoreAccessor.isCompressed()
                  && srcBlob
                  .getSize()
                  >= destinationStoreAccessor.getCompressionThreshold();

              ZELog.powerstore.debug("Copying blob " +
                srcFile.getPath() +
                " (volume " +
                srcBlob.getVolumeId() +
                ") to blob " +
                dstFile.getPath() +
                "(volume " +
                secondaryVolId +
                ")"
              );
              final HSMBlobMoverHandler.CopyInfo copyInfo = new HSMBlobMoverHandler.CopyInfo(
                srcDbItem,
                blobVolId,
                srcFile.getPath(),
                isSrcFileCompressed,
                secondaryVolId,
                dstFile.getPath(),
                isDstFileCompressed,
                mMbox.getMailboxData(),
                srcDbItem.getItemId().interpret(ZimbraItemData.ITEM_ID_INTERPRETER),
                srcDbItem.getModContent(),
                srcDbItem.isRevision()
              );
              final WriteInfo writeInfo;
              // When both stores are local and the destination path is already the same file as
              // the source, copying would overwrite the file with itself, so a zero-length write
              // result is reported instead.
              if (StoreType.LOCAL.equals(sourceStoreAccessor.getType()) &&
                StoreType.LOCAL.equals(destinationStoreAccessor.getType()) &&
                hasBlobsFileSameInode(srcBlob, destinationStoreAccessor, mMbox)) {
                StringBuilder msg = new StringBuilder("Avoid to copy ")
                  .append(srcBlob.getItemId())
                  .append(" of mailbox ")
                  .append(mMbox.getId())
                  .append(" upon itself. Skipping...");
                ZELog.powerstore.warn(msg.toString());
                writeInfo = new WriteInfoImpl(0L);
              } else if (
                (isSrcFileCompressed
                  && destinationStoreAccessor.isCompressed()
                  && srcDbItem.getSize()
                  >= destinationStoreAccessor.getCompressionThreshold())
                  || (!isSrcFileCompressed
                  && (!destinationStoreAccessor.isCompressed() || srcDbItem
                  .getSize()
                  < destinationStoreAccessor.getCompressionThreshold()))) {
                // Reached when the compression state already matches: a compressed source going to
                // a compressing destination, or a plain source going to a destination that stores
                // this size plain. The file bytes are copied as they are; srcDbItem's size equals
                // the size set on srcBlob above.
                writeInfo = destinationStoreAccessor.copy(
                  srcFile,
                  srcDbItem.getMailboxData(),
                  srcDbItem.getItemId()
                ).syncAndGet();
              } else {
                // Mismatch case: the file is streamed, a compressed source passes through the gzip
                // wrapper, and the recorded blob size is given as the expected size.
                FileStreamReader reader = srcFile.openReaderStream();
                if (isSrcFileCompressed) {
                  reader = mGzipStreamWrapper.wrap(reader);
                }

                writeInfo = destinationStoreAccessor.copy(
                  reader,
                  srcDbItem.getMailbox().getMailboxData(),
                  srcDbItem.getItemId(),
                  srcBlob.getSize()
                ).syncAndGet();
              }
              // Every copy outcome, including the skipped same-file case, goes to the handler,
              // which fills the shared sets.
              moverHandler.handleWriteComplete(
                copyInfo,
                writeInfo
              );
            } catch (IOException e) {
              moverHandler.handleException(
                srcDbItem,
                new VfsError(e)
              );
            } catch (VfsError vfsError) {
              // VfsErrors of expired items are dropped.
              if (!srcDbItem.isExpired()) {
                moverHandler.handleException(
                  srcDbItem,
                  vfsError
                );
              }
            }
          }
          checkState();
          // Feedback fires every mNotify items that reach this point; for example, mNotify 100
          // gives feedback at items 100, 200 and so on, unless another step resets the shared
          // counter first. Items that returned early are not counted.
          if (mNotify > 0 && counter.incrementAndGet() == mNotify) {
            mOp.feedback();
            counter.set(0);
          }
        } catch (Exception e) {
          if (!srcDbItem.isExpired()) {
            mExceptionReceiver.continueAfterException(e);
          }
        }
      }
    };
    // One visitor instance is reused for every batch.
    final MultiThreadVisitor<BlobInfoFromDb> multiThreadVisitor =
      new MultiThreadVisitor<BlobInfoFromDb>(
        copyVisitor,
        mThreadLimiter,
        mExceptionReceiver,
        "HSM Blob Mover Copy"
      );
    while (blobsToMove.hasNext()) {
      List<BlobInfoFromDb> next = blobsToMove.next();

      // Stops before starting a batch if the receiver has already collected a blocking error.
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
      try {
        multiThreadVisitor.visitAll(next);
      } catch (OperationBlockingError e) {
        // Blocking errors end the loop at once and reach moveBlobs; other errors are recorded, and
        // the batch's cleanup steps still run.
        throw e;
      } catch (Exception e) {
        mExceptionReceiver.continueAfterException(e);
      }

      if (!blobsToLink.isEmpty()) {
        linkBlobsBatch(blobsToUpdate, blobsToDelete,
          blobsToLink, alreadyCopiedBlobs, counter);
      }
      if (!blobsToUpdate.isEmpty()) {
        updateBlobsBatch(blobsToUpdate, blobsToDelete, skippedBlobs);
      }
      if (!blobsToDelete.isEmpty()) {
        deleteBlobsBatch(blobsToDelete, counter);
      }
      if (!skippedBlobs.isEmpty()) {
        manageSkippedBatch(skippedBlobs, counter);
      }

      // Feedback once per batch, whatever mNotify is.
      mOp.feedback();
    }
    // Raises any blocking error recorded during the last batch's steps.
    mExceptionReceiver.throwsBlockingErrorIfNeeded();
  }

  /**
   * Deletes each blob from the store of its own volume, in parallel. Successes are removed from
   * the passed set; failures stay in it and each adds one to counter.
   */
  private void deleteBlobs(
    Set<VfsMailboxBlob> blobsToDelete,
    final AtomicInteger counter
  ) throws OperationBlockingError {
    if (blobsToDelete.isEmpty()) {
      return;
    }
    Visitor<VfsMailboxBlob> deleteBlobsQueue = new AbstractVisitor<VfsMailboxBlob>() {
      @Override
      protected void _visit(VfsMailboxBlob blob) {
        try {
          mStoreAccessorProvider.get(blob.getVolumeId()).delete(
            blob.getMailbox().getMailboxData(),
            ZimbraItemData.of(blob.getItemId(), blob.getRevision())
          );
          blobsToDelete.remove(blob);
        } catch (Exception e) {
          mExceptionReceiver.continueAfterException(e);
          ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
          counter.incrementAndGet();
        }
      }
    };
    MultiThreadVisitor<VfsMailboxBlob> multiThreadVisitor = new MultiThreadVisitor<VfsMailboxBlob>(
      deleteBlobsQueue,
      mThreadLimiter,
      mExceptionReceiver,
      "HSM Blob Mover Delete"
    );
    multiThreadVisitor.visitAll(blobsToDelete);
  }

  /**
   * Checks the operation state, then refreshes and checks free space. A free-space error is logged
   * as critical with the current free space and the threshold in MB, then rethrown.
   */
  public void checkState() throws OperationBlockingError {
    mOp.checkOperationState();
    try {
      mVolumeSpaceLeftAudit.updateCurrentFreeSpace();
      mVolumeSpaceLeftAudit.checkSpaceLeft();
    } catch (FreeSpaceUnderThresholdError ex) {
      ZELog.powerstore.crit(
        "Free space is under the threshold. Available Disk Space: " +
        mVolumeSpaceLeftAudit.getCurrentFreeSpace() +
        " MB. Threshold: " +
        mPowerstoreSpaceThreshold +
        " MB."
      );
      throw ex;
    }
  }
}
