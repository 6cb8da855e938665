/*
 * Records the outcome of one blob copy between volumes. handleWriteComplete builds source and
 * destination mailbox-blob views from a CopyInfo and checks the digest reported by the write
 * against the source digest. A mismatch puts the destination blob in the caller's skipped set.
 * Otherwise the copy is registered in the caller's already-copied map and to-update set, byte
 * counters are updated on the operation context, and the remaining volume space is checked. Any
 * exception on that path goes to handleException, which counts a skip and passes the error to the
 * exception receiver unless the source item is expired. CopyInfo is an immutable carrier for the
 * copy's source, destination and item identity.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.VfsBlob;
import com.jalretia.modules.powerstore.VfsMailboxBlob;
import com.jalretia.modules.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.modules.powerstore.ZimbraItemData;
import com.jalretia.utils.TextUtils;

import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;

public class HSMBlobMoverHandler
{
  private final VolumeSpaceLeftAudit             mVolumeSpaceLeftAudit;
  private final ZELegacyOperationContext         mContext;
  private final BlobMoverExceptionReceiver       mExceptionReceiver;
  /**
   * Maps the digest of the database record to the destination blob written for it; the map is
   * passed in by the caller, so every entry added here is visible to it.
   */
  private final ConcurrentHashMap<String, VfsMailboxBlob> mAlreadyCopiedBlobs;
  /**
   * Source records whose copy passed the digest check; each one has its source and destination
   * blob set before it is added.
   */
  private final ConcurrentSet<BlobInfoFromDb>    mBlobsToUpdate;
  private final ConcurrentSet<VfsMailboxBlob>    mBlobsToDelete;
  /**
   * Destination blobs whose written digest did not match the source digest.
   */
  private final ConcurrentSet<VfsMailboxBlob>    mSkippedBlobs;
  private final MailboxManager                   mMailboxManager;
  private final StoreAccessorProvider            mStoreAccessorProvider;

  public HSMBlobMoverHandler(MailboxManager mailboxManager,
                             StoreAccessorProvider storeAccessorProvider,
                             VolumeSpaceLeftAudit volumeSpaceLeftAudit,
                             ZELegacyOperationContext context,
                             BlobMoverExceptionReceiver exceptionReceiver,
                             ConcurrentHashMap<String, VfsMailboxBlob> alreadyCopiedBlobs,
                             ConcurrentSet<BlobInfoFromDb> blobsToUpdate,
                             ConcurrentSet<VfsMailboxBlob> blobsToDelete,
                             ConcurrentSet<VfsMailboxBlob> skippedBlobs)
  {
    mMailboxManager = mailboxManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeSpaceLeftAudit = volumeSpaceLeftAudit;
    mContext = context;
    mExceptionReceiver = exceptionReceiver;
    mAlreadyCopiedBlobs = alreadyCopiedBlobs;
    mBlobsToUpdate = blobsToUpdate;
    mBlobsToDelete = blobsToDelete;
    mSkippedBlobs = skippedBlobs;
  }

  /**
   * Called once a copy has been written; writeInfo carries the written length and, when present,
   * the digests computed during the write. It never throws: any exception, including a blocking
   * error raised by the receiver, is passed to handleException with the source record.
   */
  public void handleWriteComplete(CopyInfo copyInfo, WriteInfo writeInfo)
  {
    try
    {
      // stop early if a blocking error has already been recorded
      mExceptionReceiver.throwsBlockingErrorIfNeeded();

      String   sourceDigest = copyInfo.getSourceDigest();
      // The source view is given size -1, while the destination below gets the size from the
      // database row; both carry the source digest and the mailbox looked up by id, and each file
      // is resolved on its own volume from the same item id and mod content.
      VfsMailboxBlob srcBlob = new VfsMailboxBlob(
        new VfsBlob(
          mStoreAccessorProvider.get(copyInfo.getSourceVolumeId())
            .getVfsFile(copyInfo.getMboxData(),
                        new ZimbraItemData(copyInfo.getItemId(), copyInfo.getModContent())),
          copyInfo.getSourceVolumeId(),
          -1,
          sourceDigest),
        mMailboxManager.getMailboxById(copyInfo.getMboxData().getId()),
        copyInfo.getSourceVolumeId(),
        copyInfo.getItemId(),
        copyInfo.getModContent()
      );
      VfsMailboxBlob dstBlob = new VfsMailboxBlob(
        new VfsBlob(
          mStoreAccessorProvider.get(copyInfo.getDestVolumeId())
            .getVfsFile(copyInfo.getMboxData(),
                        new ZimbraItemData(copyInfo.getItemId(), copyInfo.getModContent())),
          copyInfo.getDestVolumeId(),
          copyInfo.getSourceDbItem().getSize(),
          sourceDigest),
        mMailboxManager.getMailboxById(copyInfo.getMboxData().getId()),
        copyInfo.getDestVolumeId(),
        copyInfo.getItemId(),
        copyInfo.getModContent()
      );

      // Digest verification runs only when the write produced digests.
      boolean checkDigest = writeInfo.hasDigest();

      ZELog.powerstore.debug("Copied " + copyInfo.getSourcePath() +
             " on volume " + copyInfo.getSourceVolumeId() +
             " to: " + copyInfo.getDestPath() + " on volume " + copyInfo.getDestVolumeId());

      // The source digest is first compared by length with the SHA-256 and SHA-1 digests of the
      // write. If neither length matches, the algorithms cannot be compared, so only a warning is
      // logged and the copy is accepted without verification. For example, a source digest whose
      // length equals the SHA-1 digest's keeps checkDigest true and goes on to the equality test
      // below.
      if (checkDigest && (writeInfo.getDigest("SHA-256").length() !=
        copyInfo.getSourceDigest().length()) && (writeInfo.getDigest("SHA-1").length() !=
        copyInfo.getSourceDigest().length()))
      {
        ZELog.powerstore.warn("The blob item " + copyInfo.getItemId() + " with revision " + copyInfo.getModContent() +
               " of mailbox " + copyInfo.getMboxData().getId() + " from volume " + copyInfo.getSourceVolumeId() +
               " uses a different digest algorithm from its copy. " +
               "Cannot verify the integrity. " +
                writeInfo.getDigest("SHA-256") + " => " + sourceDigest);
        checkDigest = false;
      }

      BlobInfoFromDb srcDbItem = copyInfo.getSourceDbItem();
      // With verification on, the copy is rejected only when the source digest equals neither
      // write digest. The logged digest is whichever one has the source digest's length. Rejection
      // returns before anything is queued for update or added to the already-copied map.
      if (checkDigest && !writeInfo.getDigest("SHA-256").equals(copyInfo.getSourceDigest()) && !writeInfo.getDigest("SHA-1").equals(copyInfo.getSourceDigest()))
      {
        ZELog.powerstore.warn("The blob item " + srcDbItem.getItemId() + " with revision " + srcDbItem.getModContent() +
               " of mailbox " + copyInfo.getMboxData().getId() + " from volume " + srcDbItem.getVolumeId() +
               " has been copied, but the source and destination digest differ (" +
               (writeInfo.getDigest("SHA-256").length() == copyInfo.getSourceDigest().length()
                 ? writeInfo.getDigest("SHA-256")
                 : writeInfo.getDigest("SHA-1")) +
                 " => " + copyInfo.getSourceDigest() + "). This item will be skipped.");
        mSkippedBlobs.add(dstBlob);
        mContext.inc("numSkippedBlobs");
        return;
      }

      // Both blobs are attached before the record enters the update set, so the queued record
      // already carries them.
      srcDbItem.setSourceBlob(srcBlob);
      srcDbItem.setDestinationBlob(dstBlob);

      // Keyed by the digest of the database record; a later copy with the same digest replaces the
      // earlier entry.
      mAlreadyCopiedBlobs.put(srcDbItem.getDigest(), dstBlob);
      mBlobsToUpdate.add(srcDbItem);

      mContext.inc("numCopiedBlobs");
      mContext.add("numBytesRead", srcBlob.getSize());
      // When the write reports zero or a negative length, the written count falls back to the
      // destination file's size, read synchronously.
      mContext.add("numBytesWritten", writeInfo.getWrittenLength() > 0 ? writeInfo.getWrittenLength() : dstBlob.getVfsFile().size().syncAndGet());
      Long numBytesRead;
      // The running totals are read back from the context rather than kept locally, so the display
      // strings reflect every add made on this context. For example, 10,000 bytes read and 4,000
      // written give numBytesSaved 6,000; the value goes negative when more bytes are written than
      // read.
      numBytesRead = Long.valueOf(mContext.getAttr("numBytesRead", 0).toString());
      mContext.setAttr("numMBytesRead", TextUtils.bytesAsDisplayString(numBytesRead));
      Long numBytesWritten;
      numBytesWritten = Long.valueOf(mContext.getAttr("numBytesWritten", 0).toString());
      mContext.setAttr("numMBytesWritten", TextUtils.bytesAsDisplayString(numBytesWritten));
      Long numBytesSaved;
      numBytesSaved = numBytesRead - numBytesWritten;
      mContext.setAttr("numBytesSaved", numBytesSaved);
      mContext.setAttr("numMBytesSaved", TextUtils.bytesAsDisplayString(numBytesSaved));


      // Space is checked with the length the write reported, even when that is zero and the file
      // size was used for the counter.
      mVolumeSpaceLeftAudit.checkSpaceLeft(writeInfo.getWrittenLength());
    } catch (Exception e)
    {
      // This also catches the blocking error from the first step and failures while resolving
      // files, mailboxes or sizes.
      handleException(copyInfo.getSourceDbItem(), e);
    }
  }

  /**
   * Expired items are ignored completely: no count, no log, and the error is not passed on.
   * Otherwise the skip is counted and the error is given to the receiver before logging, so a
   * receiver that throws prevents the log line.
   */
  public void handleException(BlobInfoFromDb blobInfoFromDb, Throwable err)
  {
    if (!blobInfoFromDb.isExpired())
    {
      mContext.inc("numSkippedBlobs");
      mExceptionReceiver.continueAfterException(err);
      logException(blobInfoFromDb, err);
    }
  }

  /**
   * Builds a single warning line; the revision part appears only for revision records, e.g.
   * "Failed to copy 12 revision 3 of mailbox 7 from volume 1: <message> Skipping."
   */
  private void logException(BlobInfoFromDb blobInfoFromDb, Throwable err)
  {
    StringBuilder msg = new StringBuilder();
    msg
            .append("Failed to copy ")
            .append(blobInfoFromDb.getItemId());
    if (blobInfoFromDb.isRevision())
    {
      msg
              .append(" revision ")
              .append(blobInfoFromDb.getModContent());
    }
    msg
            .append(" of mailbox ")
            .append(blobInfoFromDb.getMailboxData().getId())
            .append(" from volume ")
            .append(blobInfoFromDb.getVolumeId())
            .append(": ")
            .append(err.getMessage())
            .append(" Skipping.");
    ZELog.powerstore.warn(msg.toString());
  }

  /**
   * The digest is not stored here; each getSourceDigest call reads it from the source record and
   * can throw ZxError.
   */
  public static class CopyInfo
  {
    private final String           mSourceVolumeId;
    private final AbsolutePath     mSourcePath;
    private final boolean          mSourceCompressed;
    private final String           mDestVolumeId;
    private final AbsolutePath     mDestPath;
    private final boolean          mDestinationCompressed;
    private final MailboxData      mMboxData;
    private final int              mItemId;
    private final int              mModContent;
    private final boolean          mIsRevision;
    private final BlobInfoFromDb   mSourceDbItem;


    public String getSourceVolumeId()
    {
      return mSourceVolumeId;
    }

    public AbsolutePath getSourcePath()
    {
      return mSourcePath;
    }

    public String getDestVolumeId()
    {
      return mDestVolumeId;
    }

    public AbsolutePath getDestPath()
    {
      return mDestPath;
    }

    public MailboxData getMboxData()
    {
      return mMboxData;
    }

    public int getItemId()
    {
      return mItemId;
    }

    public int getModContent()
    {
      return mModContent;
    }

    public String getSourceDigest() throws ZxError
    {
      return mSourceDbItem.getDigest();
    }

    public BlobInfoFromDb getSourceDbItem()
    {
      return mSourceDbItem;
    }

    public boolean isRevision()
    {
      return mIsRevision;
    }

    public boolean isSourceCompressed()
    {
      return mSourceCompressed;
    }

    public boolean isDestinationCompressed()
    {
      return mDestinationCompressed;
    }

    public CopyInfo(BlobInfoFromDb srcDbItem,
                    String sourceVolumeId,
                    AbsolutePath sourcePath,
                    boolean sourceCompressed,
                    String destVolumeId,
                    AbsolutePath destPath,
                    boolean destinationCompressed,
                    MailboxData mboxData,
                    int itemId,
                    int modContent,
                    boolean isRevision)
    {
      mSourceVolumeId = sourceVolumeId;
      mSourcePath = sourcePath;
      mSourceDbItem = srcDbItem;
      mSourceCompressed = sourceCompressed;
      mDestVolumeId = destVolumeId;
      mDestPath = destPath;
      mDestinationCompressed = destinationCompressed;
      mMboxData = mboxData;
      mItemId = itemId;
      mModContent = modContent;
      mIsRevision = isRevision;
    }
  }
}
