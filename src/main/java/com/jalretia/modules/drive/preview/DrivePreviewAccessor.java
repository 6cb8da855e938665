/*
 * Keeps node previews as blobs in drive stores and tracks each one in a database row holding its
 * volume, size, version and hit timestamp, read and written through DrivePreviewStatements.
 * updatePreview picks a previewer for the media type and compares the stored preview version with
 * the node's version. It writes a new preview to the primary store only when the node is newer.
 * getPreview opens the blob on the volume recorded in the row. The delete paths go through
 * deleteStorePreview and return the recorded sizes, so callers can add up the space they free.
 */
package com.jalretia.modules.drive.preview;

import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.docs.cluster.NoAvailableServer;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveException;
import com.jalretia.modules.drive.exceptions.DriveWriteError;
import com.jalretia.modules.drive.exceptions.PreviewNotFound;
import com.jalretia.modules.drive.exceptions.PreviewUnsupportedFormat;
import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.DriveItemData;
import com.jalretia.modules.powerstore.ItemData;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import org.openzal.zal.MailboxData;
import org.openzal.zal.lib.Clock;

/**
 * Manages node previews.
 *
 *
 * @apiNote About HIT_TIME_UPDATE:
 * The 'hitTimestamp' field is updated only when the preview is requested and a certain 'diff' amount of time has passed.
 * The 'diff' value is defined by {@link DrivePreviewAccessor#HIT_TIME_UPDATE}.
 */
@Singleton
public class DrivePreviewAccessor {

  /**
   * Smallest gap, in Clock.now() units, between two writes of a preview's hitTimestamp; reads
   * within this gap leave the row unchanged.
   */
  private static final long HIT_TIME_UPDATE = 86400000L;

  private final Clock mClock;
  private final DrivePreviewStatements mDrivePreviewStatements;
  private final DrivePreviewerManager mDrivePreviewerManager;
  private final DriveStoreProvider mDriveStoreProvider;
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final DbHelper mDbHelper;
  private final StoreAccessorProvider mStoreAccessorProvider;

  @Inject
  public DrivePreviewAccessor(
      DriveStoreProvider driveStoreProvider,
      DrivePreviewStatements drivePreviewStatements,
      Clock clock,
      DrivePreviewerManager drivePreviewerManager,
      @CustomInstanceBinding DriveAccessorProvider driveAccessorProvider,
      DriveDbHandler dbHandler,
      StoreAccessorProvider storeAccessorProvider
  ) {
    mDriveStoreProvider = driveStoreProvider;
    mDrivePreviewStatements = drivePreviewStatements;
    mClock = clock;
    mDrivePreviewerManager = drivePreviewerManager;
    mDriveAccessorProvider = driveAccessorProvider;
    // Built here from the injected handler; only deletePreview(String) uses it, to get a
    // transaction.
    mDbHelper = new DbHelper(dbHandler);
    mStoreAccessorProvider = storeAccessorProvider;
  }

  public DrivePreviewerManager getPreviewerManager() {
    return mDrivePreviewerManager;
  }

  /**
   * Preview rows and blobs are keyed by the node UUID, so this overload just unwraps it.
   */
  public long deletePreview(DriveNodeId driveNodeId) {
    return deletePreview(driveNodeId.getUuid());
  }

  /**
   * The row is read first because its volumeId and size are needed to delete the blob. The commit
   * runs only after the blob deletion succeeds, so a store failure rolls the row deletion back.
   * Errors are logged, not thrown, and the caller gets 0.
   */
  public long deletePreview(String nodeId) {
    long deletedPreviewSize;
    DbHelper.DbConnection connection = null;
    try {
      connection = mDbHelper.beginTransaction();

      Container previewToDelete = mDrivePreviewStatements.getPreviewByNodeId(
          connection, nodeId
      );
      mDrivePreviewStatements.deletePreview(connection, nodeId);
      deletedPreviewSize = deleteStorePreview(previewToDelete);
      connection.commitAndClose();
      return deletedPreviewSize;
    } catch(PreviewNotFound ignore) {
      mDbHelper.rollbackAndClose(connection);
    } catch(DriveError | SQLException error) {
      mDbHelper.rollbackAndClose(connection);
      ZELog.drive.warn(ZEUtils.exceptionToString(error));
    } finally {
      ZEUtils.closeQuietly(connection);
    }
    // Reached only after one of the catches above, so the method reports that nothing was freed.
    return 0;
  }

  /**
   * Generates a new preview for the node and returns the size of the new preview.
   *
   * If there was no existing preview for the node, or the existing one has an outdated
   * version, a new preview is built and stored.
   * If there was an existing preview and it was up to date for the node version the method
   * returns 0, leaving the old preview untouched.
   *
   * @param nodeId the id of the node that generates the preview.
   * @param mediaType the mediaType
   * @return the size of the generated preview or 0 if there was an up to date preview
   * @throws DriveError if there is an issue accessing the drive.
   */
  public long updatePreview(DriveNodeId nodeId, MediaType mediaType)
      throws DriveError, NoAvailableServer {
    // A null result means no previewer takes this media type, and the request is rejected before
    // the drive is touched.
    Previewer lPreviewer = mDrivePreviewerManager.getBestPreviewer(mediaType);
    if(lPreviewer == null) {
      throw new PreviewUnsupportedFormat(nodeId.getUuid(), mediaType.toString());
    }

    final DriveAccessor accessor = mDriveAccessorProvider.get(nodeId);

    final Container nodeIdInformation = accessor.info(
        nodeId.getOwner(),
        nodeId,
        Optional.empty(),
        7,
        Optional.empty()
    );
    // If there is no preview row or the SQL query fails, the version stays 0, which counts as "no
    // preview".
    int previewVersion = 0;
    try {
      previewVersion = mDrivePreviewStatements.getPreviewVersion(nodeId.getUuid());
    } catch(SQLException ignored) {
    }
    // A node without a "version" field falls back to previewVersion, which makes the check below
    // return 0. For example, preview 3 and node 5 means a rebuild; preview 3 with no node version
    // means 3 >= 3, so nothing happens.
    int nodeVersion = nodeIdInformation.optInt("version", previewVersion);

    if(previewVersion >= nodeVersion) {
      return 0;
    }

    // New previews always go to the primary store; the row records its volume id so later reads
    // and deletes find the blob even after the primary changes.
    StoreAccessor currentStore = mDriveStoreProvider.getPrimary();
    FileStreamReader preview = null;
    try {
      preview = lPreviewer.buildPreview(nodeId, Previewer.PreviewSize.NORMAL);
      // The written length from the store is the size kept in the row and returned to the caller,
      // not a size taken from the stream.
      WriteInfo previewRealSize = currentStore.cachedCopy(
          preview,
          MailboxData.empty(),
          DriveItemData.preview(nodeId.getUuid()),
          -1
      );
      // Storing nodeVersion makes the next call for the same node version stop at the check above.
      mDrivePreviewStatements.addPreview(
          currentStore.getVolumeId(),
          previewRealSize.getWrittenLength(),
          nodeId.getUuid(),
          nodeVersion
      );
      return previewRealSize.getWrittenLength();
    } catch(VfsError err) {
      // VfsError from building or copying the preview is reported as a DriveWriteError.
      throw new DriveWriteError(err);
    } finally {
      // Runs on every path, so the preview stream is closed after a successful copy as well as
      // after a failure.
      VfsUtils.closeQuietly(preview);
    }
  }

  /**
   * Any DriveError or VfsError, including a missing row or blob, reaches the caller as
   * PreviewNotFound for this node.
   */
  public FileStreamReader getPreview(DriveNodeId driveNodeId) throws DriveError {
    ZELog.drive.debug("Requested preview for " + driveNodeId.getUuid());
    try {
      Container preview;
      preview = mDrivePreviewStatements.getPreviewByNodeId(driveNodeId.getUuid());

      String preview_uuid = DrivePreviewStatements.previewName(driveNodeId.getUuid());
      long hit_timestamp = preview.getLong("hitTimestamp");
      // Throttles database writes: the timestamp is refreshed only when it is at least
      // HIT_TIME_UPDATE old, and the result of this check does not affect the read.
      if(mClock.now() - hit_timestamp >= HIT_TIME_UPDATE) {
        mDrivePreviewStatements.updateHitTimestampPreview(driveNodeId.getUuid());
      }

      return mDriveStoreProvider.get(preview.getString("volumeId")).cachedContent(
          MailboxData.empty(),
          DriveItemData.preview(preview_uuid),
          BlobCompression.NO_COMPRESSION
      );

    } catch(DriveError | VfsError exception) {
      throw new PreviewNotFound(driveNodeId.getUuid());
    }
  }

  /**
   * SQLException is wrapped so callers deal only with drive exceptions.
   */
  public long getTotalPreviewSize() throws DriveDbException {
    try {
      return mDrivePreviewStatements.getTotalPreviewSize();
    } catch(SQLException e) {
      throw new DriveDbException(e);
    }
  }

  /**
   * Reads the whole iterator from getOldestPreviews and deletes the blob, then the row, for each
   * entry. An entry that fails is logged and skipped: its row stays and its size is not counted.
   * Returns the sum of the sizes that were freed.
   */
  public long deleteOldestPreviewsAndGetSize() throws DriveDbException {


    Iterator<Container> previewToDelete = mDrivePreviewStatements.getOldestPreviews();
    long deleteSize = 0;
    while(previewToDelete.hasNext()) {
      Container preview = previewToDelete.next();
      try {
        deleteSize += deleteStorePreview(preview);
        // The row is deleted only after the blob deletion succeeded, so a failed blob deletion
        // leaves the row in place.
        mDrivePreviewStatements.deletePreview(preview.getString("nodeId"));
      } catch(DriveError driveError) {
        ZELog.drive.warn(ZEUtils.exceptionToString(driveError));
      }
    }
    return deleteSize;
  }

  /**
   * syncAndGet waits for the store deletion to finish. The returned value is the size recorded in
   * the row, not a measured one. VfsError is wrapped in DriveException.
   */
  public long deleteStorePreview(Container previewToDelete)
      throws DriveError {
    try {
      mDriveStoreProvider
          .get(previewToDelete.getString("volumeId"))
          .delete(
              MailboxData.empty(),
              DriveItemData.preview(previewToDelete.getString("nodeId"))
          ).syncAndGet();
    } catch(VfsError vfsError) {
      throw new DriveException(vfsError);
    }
    return previewToDelete.getLong("size");
  }

  /**
   * Removes the blob through its VFS file instead of the store delete call and, unlike
   * deleteStorePreview, lets VfsError reach the caller.
   */
  public long forceDeleteStorePreview(Container previewToDelete)
      throws DriveError, VfsError {
    ItemData itemData =
        DriveItemData.preview(previewToDelete.getString("nodeId"));
    mDriveStoreProvider.get(
        previewToDelete.getString("volumeId")
    ).getVfsFile(MailboxData.empty(), itemData).remove().syncAndGet();

    return previewToDelete.getLong("size");
  }

  /**
   * A null or empty set means every volume; the two methods below follow the same rule.
   */
  public long getPreviewsCountOnVolumes(Set<String> volumeIds) throws DriveError {
    if(volumeIds == null || volumeIds.isEmpty()) {
      return mDrivePreviewStatements.countAllPreviews();
    }
    return mDrivePreviewStatements.countPreviewsOnVolumes(volumeIds);
  }

  public Iterator<Container> getPreviewsInfoOnVolumes(Set<String> volumeIds)
      throws DriveError {
    if(volumeIds == null || volumeIds.isEmpty()) {
      return mDrivePreviewStatements.getAllPreviews();
    }
    return mDrivePreviewStatements.getPreviewsOnVolumes(volumeIds);
  }

  /**
   * Touches only database rows; store blobs are left to the caller.
   */
  public void deletePreviewsOnVolumesFromDb(Set<String> volumeIds) throws DriveError {
    if(volumeIds == null || volumeIds.isEmpty()) {
      mDrivePreviewStatements.deletePreviewsOnAllVolumes();
      return;
    }
    mDrivePreviewStatements.deletePreviewsOnVolumes(volumeIds);
  }
}
