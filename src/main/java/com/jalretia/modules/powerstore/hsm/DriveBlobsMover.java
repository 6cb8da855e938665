/*
 * Moves Drive blob revisions from source volumes to a destination volume, either for whole
 * volumes, for one owner, or for the rows an HSM policy selects. Each public entry point builds an
 * iterator of blob rows and hands it to the private moveBlobs. That method copies the blobs in
 * parallel (copyBlobs) and repoints their rows in one transaction (updateDb), which then sends
 * backup notifications. Last, deleteBlobs removes the copies no longer referenced. Both visitors
 * share one ThreadLimiter, and every step reports to the injected StatisticsNotifier and
 * BlobMoverExceptionReceiver.
 */
package com.jalretia.modules.powerstore.hsm;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.BackupOperation;
import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ThreadLimiter;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.visitors.MultiThreadVisitor;
import com.jalretia.lib.visitors.Visitor;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.store.DriveFileName;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.DriveItemData;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import io.netty.util.internal.ConcurrentSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Filter;

public class DriveBlobsMover {

  private final DriveStatements             mDriveStatements;
  private final DriveStoreProvider          mDriveStoreProvider;
  private final DriveHSMPolicyHandler       mDriveHSMPolicyHandler;
  private final StatisticsNotifier mStatisticsNotifier;
  private final BlobMoverExceptionReceiver mExceptionReceiver;
  private final ThreadLimiter               mThreadLimiter;
  private final BackupRealTime              mBackupRealTime;
  private final MailboxManager              mMailboxManager;
  private final StoreAccessorProvider       mStoreAccessorProvider;
  private final Provisioning                mProvisioning;


  @Inject
  public DriveBlobsMover(
    DriveStatements driveStatements,
    DriveStoreProvider driveStoreProvider,
    ActivityManager activityManager,
    DriveHSMPolicyHandler driveHSMPolicyHandler,
    @Assisted StatisticsNotifier statisticsNotifier,
    @Assisted BlobMoverExceptionReceiver exceptionReceiver,
    BackupRealTime backupRealTime,
    MailboxManager mailboxManager,
    StoreAccessorProvider storeAccessorProvider,
    Provisioning provisioning)
  {
    mDriveStatements = driveStatements;
    mDriveStoreProvider = driveStoreProvider;
    mDriveHSMPolicyHandler = driveHSMPolicyHandler;
    mStatisticsNotifier = statisticsNotifier;
    mExceptionReceiver = exceptionReceiver;
    // The copy and delete visitors share this limiter, so at most the limit of 10 is given to both
    // together rather than to each.
    mThreadLimiter = new ThreadLimiter(activityManager, 10);
    mBackupRealTime = backupRealTime;
    mMailboxManager = mailboxManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mProvisioning = provisioning;
  }

  /**
   * Moves every blob on the given volumes, with mailbox counting on so the notifier sees each
   * change of owner; an SQL failure while building the iterator becomes an OperationBlockingError.
   */
  public void moveBlobs(Collection<String> sourceVolumeIds, String destinationVolumeId) throws ZxError
  {
    try
    {
      moveBlobs(
        mDriveStatements.volumeBlobsIterator(sourceVolumeIds),
        true,
        destinationVolumeId
      );
    }
    catch(SQLException e)
    {
      throw new OperationBlockingError(e);
    }
  }

  /**
   * Like the whole-volume variant but only for one owner's blobs, and without mailbox counting.
   */
  public void moveBlobs(
    Collection<String> sourceVolumeIds,
    String ownerId,
    String destinationVolumeId) throws ZxError
  {
    try
    {
      moveBlobs(
        mDriveStatements.volumeBlobsIterator(sourceVolumeIds, ownerId),
        false,
        destinationVolumeId
      );
    }
    catch(SQLException e)
    {
      throw new OperationBlockingError(e);
    }
  }

  /**
   * A volume counts as existing only when the provider returns a non-null store without throwing;
   * any exception is read as "absent".
   */
  public boolean existsVolume(String volumeId){
    try{
      StoreAccessor store = mStoreAccessorProvider.get(volumeId);
      if(!Objects.nonNull(store)){
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Volumes named in the policy replace the arguments only when checkHSMSourceAndDestination is
   * true; otherwise they are ignored with a warning. SQL errors surface here as DriveDbException,
   * not OperationBlockingError.
   */
  public void moveBlobs(
    Collection<String> sourceVolumeIds,
    String destinationVolumeId,
    Optional<String> ownerId,
    HSMPolicy hsmPolicy,
    boolean checkHSMSourceAndDestination
  ) throws ZxError
  {
    try
    {
      List<String> sourceVolumesForPolicy = new ArrayList<>(sourceVolumeIds);
      String destinationVolumeForPolicy = destinationVolumeId;

      if(checkHSMSourceAndDestination) {
        List<String> sourceVolumes = hsmPolicy.getSourceVolumes();
        // An empty source list in the policy keeps the caller's source volumes.
        if(!sourceVolumes.isEmpty()) {
          sourceVolumesForPolicy = new ArrayList<>();
          for(String sourceVolumeId : sourceVolumes) {
            if(existsVolume(sourceVolumeId)) {
              sourceVolumesForPolicy.add(sourceVolumeId);
            } else {
              ZELog.powerstore.warn("Invalid source volume '" + sourceVolumeId + "' for hsm policy " + hsmPolicy.toString());
            }
          }
          // Example: the policy lists [a, b] and only b exists, so blobs move from [b] alone; if
          // neither exists, the policy is skipped and nothing moves.
          if(sourceVolumesForPolicy.isEmpty()) {
            ZELog.powerstore.err("No valid volume id found. Skip policy " + hsmPolicy.toString());
            return;
          }
        }

        Optional<String> destinationVolume = hsmPolicy.getDestinationVolume();
        // A missing policy destination aborts the whole policy instead of falling back to the
        // caller's destination.
        if(destinationVolume.isPresent()){
          String destinationVolumeIdFromPolicy = destinationVolume.get();
          if(existsVolume(destinationVolumeIdFromPolicy)) {
            destinationVolumeForPolicy = destinationVolumeIdFromPolicy;
          } else {
            ZELog.powerstore.err("Invalid destination volume for hsm policy " + hsmPolicy.toString());
            return;
          }
        }
      } else if(!hsmPolicy.getSourceVolumes().isEmpty() || hsmPolicy.getDestinationVolume().isPresent()){
        ZELog.powerstore.warn("Source and destination volumes specified in hsm policy " + hsmPolicy.toString() + " will be ignored");
      }

      Iterator<Container> driveBlobs;
      if (ownerId.isPresent()) {
        // With a single owner, applicability is checked once up front, and a non-matching account
        // returns before any query runs.
        if(hsmPolicy.policyNotApplyToAccount(mProvisioning.getAccountById(ownerId.get()), mProvisioning)) {
          return;
        }
        driveBlobs = mDriveHSMPolicyHandler.getDriveBlobs(
          sourceVolumesForPolicy,
          ownerId,
          hsmPolicy
        );
      } else {
        // Without an owner, the account check runs per row, looking up each blob's ownerId;
        // filterOut returning true drops that row from the iteration.
        driveBlobs = new FilteredIterator<>(
          new Filter<Container>()
          {
            @Override
            public boolean filterOut(Container blobInfo)
            {
              return hsmPolicy.policyNotApplyToAccount(mProvisioning.getAccountById(blobInfo.getString("ownerId")), mProvisioning);
            }

            @Override
            public void setChildFilter(Filter<Container> filter)
            {
            }
          },
          mDriveHSMPolicyHandler.getDriveBlobs(
            sourceVolumesForPolicy,
            ownerId,
            hsmPolicy
          )
        );
      }
      moveBlobs(
        driveBlobs,
        false,
        destinationVolumeForPolicy
      );
    }
    catch(SQLException e)
    {
      throw new DriveDbException(e);
    }
  }

  /**
   * Order matters: the old copy is deleted only after the database points at the new one, so a
   * failure at any step never leaves a row referring to a deleted blob.
   */
  private void moveBlobs(
    Iterator<Container> blobsIterator,
    boolean countMailboxes,
    String destinationVolumeId) throws ZxError
  {
    // Returning before resolving the destination store means an unusable destination is not an
    // error when there is nothing to move.
    if(!blobsIterator.hasNext())
    {
      return;
    }

    // Concurrent sets are needed because copy-visitor threads add to blobsToUpdate while running.
    ConcurrentSet<Container> blobsToUpdate = new ConcurrentSet<>();
    ConcurrentSet<Container> blobsToDelete = new ConcurrentSet<>();

    try
    {
      StoreAccessor destinationStore;
      try {
        destinationStore = mDriveStoreProvider.get(destinationVolumeId);
      } catch (DriveError err) {
        throw new OperationBlockingError(err);
      }

      copyBlobs(
        blobsIterator,
        destinationStore,
        blobsToUpdate,
        countMailboxes
      );

      updateDb(
        blobsToUpdate,
        blobsToDelete,
        destinationStore
      );

      if(!blobsToUpdate.isEmpty())
      {
        // Volume and owner in the log come from one arbitrary element of the set, not from every
        // moved blob.
        Container first_blob = blobsToUpdate.iterator().next();
        ZELog.powerstore.info(
          String.format(
            "Updated %d drive blobs - Source volume: %s - Destination volume: %s - Owner id %s",
            blobsToUpdate.size(),
            first_blob.getString("volumeId"),
            destinationStore.getVolumeId(),
            first_blob.getString("ownerId")
          ));
      }
      // Each entry is deleted from the volume in its own volumeId. This is the source volume for
      // committed rows and the destination for rows whose update failed.
      deleteBlobs(blobsToDelete.iterator());
    }
    catch(SQLException e)
    {
      // The transaction did not commit, so the rows still reference the source volumes. Rewriting
      // each entry's volumeId to the destination while iterating makes deleteBlobs discard the new
      // copies instead of the originals.
      deleteBlobs(new Iterator<Container>()
      {
        Iterator<Container> mBlobsToUpdateIterator = blobsToUpdate.iterator();

        @Override
        public boolean hasNext()
        {
          return mBlobsToUpdateIterator.hasNext();
        }

        @Override
        public Container next()
        {
          Container blob = mBlobsToUpdateIterator.next();
          blob.putString("volumeId", destinationVolumeId);
          return blob;
        }

        @Override
        public void remove()
        {
          throw new UnsupportedOperationException();
        }
      });

      throw new OperationBlockingError(e);
    }
  }

  private void deleteBlobs(Iterator<Container> blobsToDeleteIterator)
  {
    // Deletion runs on the shared limiter. A failing entry is logged and skipped, and end() runs
    // in finally even if iteration throws.
    MultiThreadVisitor<Container> deleteDriveBlob = new MultiThreadVisitor<>(
      new Visitor<Container>()
      {
        @Override
        public void onEnterVisit()
        {
        }

        @Override
        public void visit(Container entry) throws Exception {
          // The store is resolved per entry from its volumeId, so the same visitor serves both
          // source and destination deletions.
          mDriveStoreProvider.get(entry.getString("volumeId")).delete(
            new MailboxData(entry.getString("ownerId")),
            DriveItemData.of(entry.getString("nodeId"), entry.getInt("version")));
        }

        @Override
        public void onLeaveVisit()
        {
        }

        @Override
        public Visitor setChild(@Nonnull Visitor visitor)
        {
          throw new UnsupportedOperationException();
        }
      }, mThreadLimiter, "HSM Drive Blob Cleaner");

    deleteDriveBlob.begin();
    try
    {
      while (blobsToDeleteIterator.hasNext())
      {
        try
        {
          deleteDriveBlob.visit(blobsToDeleteIterator.next());
        }
        catch(Exception e)
        {
          ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
        }
      }
    }
    finally
    {
      deleteDriveBlob.end();
    }
  }

  /**
   * Runs all row updates in one transaction. A row that fails is not retried: its blob gets the
   * destination volumeId and is queued for deletion, discarding the copy while the row keeps
   * pointing at the source. A row that succeeds is queued with its source volumeId so the old copy
   * goes.
   */
  private void updateDb(
    ConcurrentSet<Container> blobsToUpdate,
    ConcurrentSet<Container> blobsToDelete,
    StoreAccessor destinationStore
  )
  throws SQLException
  {
    DbHelper.DbConnection connection = mDriveStatements.beginTransaction();
    List<Container> updatedBlobs = new ArrayList<>();

    try
    {
      for(Container blob : blobsToUpdate)
      {
        try
        {
          Map<String, Object> updateParams = new HashMap<>();
          updateParams.put("volume_id", destinationStore.getVolumeId());
          // The compressed value may have been rewritten by copyBlobs when the blob was
          // recompressed, so the row records the copy's real format.
          updateParams.put("compressed", BlobCompression.fromName(blob.getString("compressed")).toShort());
          updateParams.put("size", blob.getLong("size"));
          updateParams.put("digest", blob.getString("digest"));
          updateParams.put("mime_type", blob.getString("mimeType"));
          mDriveStatements.updateFileVersion(connection, blob.getString("nodeId"), blob.getInt("version"), updateParams);
          updatedBlobs.add(blob);
          blobsToDelete.add(blob);
        }
        catch(Exception e) {
          blob.putString("volumeId", destinationStore.getVolumeId());
          blobsToDelete.add(blob);
        }
      }
      mDriveStatements.commitAndClose(connection);
    }
    catch(Exception e)
    {
      // Any exception escaping the loop or commit rolls back every row, and the rethrown
      // SQLException reaches the cleanup path in moveBlobs.
      mDriveStatements.rollbackAndClose(connection);
      throw e;
    }
    finally
    {
      ZEUtils.closeQuietly(connection);
    }

    // Notifications go out only after a successful commit; a failed commit sends none.
    updatedBlobs.forEach(
      updatedBlob -> notifyBlobsChanges(updatedBlob, destinationStore)
    );
  }

  private void notifyBlobsChanges(Container blob, StoreAccessor destinationStore)
  {
    String accountId = blob.getString("ownerId");
    DriveFileName driveFileName = new DriveFileName(
      blob.getString("nodeId"),
      blob.getInt("version")
    );
    // Sends a BLOB_MOVED operation with the owner's account name and mailbox id, the new volume
    // id, and an item id built from nodeId and version.
    mBackupRealTime.handleOperation(
      BackupOperation.BLOB_MOVED,
      mMailboxManager.getMailboxByAccountId(accountId).getAccount().getName(),
      accountId,
      mMailboxManager.getMailboxByAccountId(accountId).getId(),
      destinationStore.getVolumeId(),
      new BackupDriveItemId(accountId, driveFileName.getUuid(), driveFileName.getVersion())
    );
  }

  /**
   * Feeds blob rows to a parallel copy visitor, whose threads add each successfully copied entry
   * to blobsToUpdate. Feeding stops once the exception receiver asks to stop or throws a blocking
   * error.
   */
  private void copyBlobs(Iterator<Container> blobsIterator, final StoreAccessor destinationStore, final ConcurrentSet<Container> blobsToUpdate, boolean countMailboxes) throws OperationBlockingError
  {
    AtomicBoolean continue_visit = new AtomicBoolean(true);

    MultiThreadVisitor<Container> copyBlobs = new MultiThreadVisitor<>(
      new Visitor<Container>()
      {
        @Override
        public void onEnterVisit()
        {
        }

        @Override
        public void visit(Container entry) throws  Exception {
          try {
            int version = entry.getInt("version");
            String nodeId = entry.getString("nodeId");
            StoreAccessor sourceStore = mDriveStoreProvider.get(entry.getString("volumeId"));
            long size = entry.getLong("size");
            // Rows without a compressed field are treated as uncompressed.
            BlobCompression srcCompression = BlobCompression.fromName(entry.optString("compressed", BlobCompression.NO_COMPRESSION.name()));
            // Example: with a compressing destination and a threshold of 4096, a 10000-byte blob
            // is written GZIP and a 100-byte blob uncompressed; a non-compressing destination
            // always writes uncompressed.
            BlobCompression dstCompression = destinationStore.isCompressed() && size >= destinationStore.getCompressionThreshold() ? BlobCompression.GZIP : BlobCompression.NO_COMPRESSION;
            File srcFile = sourceStore.getVfsFile(MailboxData.empty(), DriveItemData.of(nodeId, version));
            // Matching formats allow a raw file copy. Otherwise the content is read decoded
            // according to srcCompression and rewritten; syncAndGet waits for the write in both
            // cases.
            if(srcCompression == dstCompression) {
              destinationStore.copy(srcFile, MailboxData.empty(), DriveItemData.of(nodeId, version)).syncAndGet();
            } else {
              WriteInfo writeInfo = destinationStore.copy(
                sourceStore.cachedContent(MailboxData.empty(), DriveItemData.of(nodeId, version), srcCompression),
                MailboxData.empty(),
                DriveItemData.of(nodeId, version),
                size).syncAndGet();
              // Records the format actually written, which updateDb later stores in the row.
              entry.putString("compressed", (writeInfo.isCompressed() ? BlobCompression.GZIP : BlobCompression.NO_COMPRESSION).name());
            }
            blobsToUpdate.add(entry);
            mStatisticsNotifier.incMovedBlobs();
          }
          catch(Exception e)
          {
            mStatisticsNotifier.incErrorBlobs();
            // Returning false stops the feeding loop before its next item; items already handed to
            // the visitor still run.
            continue_visit.set(mExceptionReceiver.continueAfterException(e));
          }
        }

        @Override
        public void onLeaveVisit()
        {
        }

        @Override
        public Visitor setChild(@Nonnull Visitor visitor)
        {
          throw new UnsupportedOperationException();
        }
      }, mThreadLimiter, "HSM Drive Blobs Mover"
    );

    // A mailbox is counted whenever ownerId differs from the previous row's, so owners A, A, B, A
    // count as 3.
    String previousMbox = null;

    copyBlobs.begin();

    try
    {
      while(continue_visit.get() && blobsIterator.hasNext()) //This loop fill the blobsToUpdate list.
      {
        Container blobInfo = blobsIterator.next();

        if(countMailboxes && (previousMbox == null || !previousMbox.equals(blobInfo.getString("ownerId"))))
        {
          previousMbox = blobInfo.getString("ownerId");
          mStatisticsNotifier.incMailbox();
        }

        try
        {
          copyBlobs.visit(blobInfo);
        }
        catch(Exception e)
        {
          // Failures while handing an entry to the visitor are counted and reported the same way
          // as failures inside the copy.
          mStatisticsNotifier.incErrorBlobs();
          continue_visit.set(mExceptionReceiver.continueAfterException(e));
        }

        // Checked after every item, so a blocking error aborts the loop promptly; the finally
        // still ends the visitor.
        mExceptionReceiver.throwsBlockingErrorIfNeeded();
      }
    }
    finally
    {
      copyBlobs.end();
    }
  }

  /**
   * incMovedBlobs and incErrorBlobs are also called from inside the copy visitor, so implementations should tolerate
   * calls from several threads.
   */
  public interface StatisticsNotifier {
    void incMailbox();
    void incMovedBlobs();
    void incErrorBlobs();
  }

}
