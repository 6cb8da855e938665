/*
 * Scans the blob records of one volume (mail item blobs, drive blobs, or both), checks each blob
 * file in its store, and restores missing or empty ones from a backup blobs volume where files are
 * named by digest. doOperation turns database rows into BlobInfo records and feeds them to a
 * consumer queue served by mNumThreads workers. Each worker counts the record, repoints it to a
 * current volume when its volume id is not valid, tests the file, and hands broken blobs to the
 * RestoreStrategy chosen in the constructor. Workers update shared AtomicInteger counters that
 * feedback, the final log and the completion notification read. mCounterFailedInterpreter is
 * assigned in doOperation before the queue starts, and RealRestoreStrategy reads it when a copy
 * fails.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.BlobType;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.GzipStreamReader;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.tordara.jalretia.lib.WriteInfo;
import com.jalretia.modules.config.IteratorWrapper;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.DriveItemData;
import com.jalretia.modules.powerstore.ItemData;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZEPowerstoreUtils;
import com.jalretia.modules.powerstore.ZimbraItemData;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.IteratorAggregator;
import com.jalretia.utils.TextUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public class RestoreBlobsOperations extends ZEBackupOperation {

  private final VolumeManager mVolumeManager;
  private final DatabaseAccessor mDatabaseAccessor;
  private final MailboxManager mMailboxManager;
  /**
   * Volume whose blob records are scanned; also printed as the volume_id parameter in the
   * completion notification.
   */
  private final String mVolumeIdentifier;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final ActivityManager mActivityManager;
  private final ConfigAccessor mConfigAccessor;
  private final DriveStatements mDriveStatements;
  private final DriveStoreProvider mDriveStoreProvider;
  /**
   * Number of worker threads given to the consumer queue in doOperation.
   */
  private final int mNumThreads;
  private final BlobType mBlobType;
  /**
   * Besides choosing the strategy, this flag stops fixVolumeZimbraBlobs and fixVolumeDriveBlobs
   * from writing to the database.
   */
  private final boolean mDryRun;
  /**
   * Counters are shared by all worker threads, hence AtomicInteger; each category has a zimbra and
   * a drive variant, chosen per item by the interpreters from buildCounterInterpreter.
   */
  private final AtomicInteger mRestoredBlobs;
  private final AtomicInteger mCheckedZimbraBlobs;
  private final AtomicInteger mBrokenZimbraBlobs;
  private final AtomicInteger mRestorableZimbraBlobs;
  private final AtomicInteger mUnrestorableZimbraBlobs;
  private final AtomicInteger mFailedZimbraRestore;
  private final AtomicInteger mCheckedDriveBlobs;
  private final AtomicInteger mBrokenDriveBlobs;
  private final AtomicInteger mRestorableDriveBlobs;
  private final AtomicInteger mUnrestorableDriveBlobs;
  private final AtomicInteger mFailedDriveRestore;
  private final AtomicInteger mZimbraFixedVolume;
  private final AtomicInteger mDriveFixedVolume;
  /**
   * Fixed at construction from mDryRun, so one operation never mixes dry and real restores.
   */
  private final RestoreStrategy mRestoreStrategy;
  /**
   * Not final because it is built in doOperation; it stays null until then, so
   * RealRestoreStrategy.restore must not run earlier.
   */
  private ItemData.InterpreterNoException<Integer> mCounterFailedInterpreter;
  /**
   * Label used for mVolumeIdentifier in the notification's parameter section.
   */
  private static final String VOLUME_ID = "volume_id";
  public static final int DEFAULT_NUM_THREADS = 4;
  /**
   * Each ${0,key} placeholder names a key that feedback() puts into its map, so a renamed key
   * there must be renamed here too.
   */
  public static final String sProgressTemplate =
      " -- \n"
          + "Total zimbra blobs volume fixed: ${0,fixedZimbraVolume}\n"
          + "Total zimbra blobs checked: ${0,checkedZimbraBlobs}\n"
          + "Total zimbra broken blobs: ${0,brokenZimbraBlobs}\n"
          + "Total zimbra restorable blobs: ${0,restorableZimbraBlobs}\n"
          + "Total zimbra unrestorable blobs: ${0,unrestorableZimbraBlobs}\n"
          + "Total zimbra failed blob restores: ${0,failedZimbraRestore}\n"
          + "Total drive blobs volume fixed: ${0,fixedDriveVolume}\n"
          + "Total drive blobs checked: ${0,checkedDriveBlobs}\n"
          + "Total drive broken blobs: ${0,brokenDriveBlobs}\n"
          + "Total drive restorable blobs: ${0,restorableDriveBlobs}\n"
          + "Total drive unrestorable blobs: ${0,unrestorableDriveBlobs}\n"
          + "Total drive failed blob restores: ${0,failedDriveRestore}\n"
          + "Total restored blob: ${0,restoredBlobs}\n";

  public RestoreBlobsOperations(
      Account requester,
      String origin,
      Provisioning provisioning,
      ChatBackupHelper chatBackupHelper,
      VolumeManager volumeManager,
      DatabaseAccessor databaseAccessor,
      MailboxManager mailboxManager,
      String volumeIdentifier,
      StoreAccessorProvider storeAccessorProvider,
      ActivityManager activityManager,
      ConfigAccessor configAccessor,
      DriveStatements driveStatements,
      DriveStoreProvider driveStoreProvider,
      boolean dryRun,
      int numThreads,
      BlobType blobType
  ) {
    // Registers the operation under the name "RestoreBlobs" with the description used in
    // notification subjects and text.
    super(
        requester,
        origin,
        "RestoreBlobs",
        "Restore Broken Blobs",
        provisioning,
        chatBackupHelper,
        configAccessor
    );
    mVolumeManager = volumeManager;
    mDatabaseAccessor = databaseAccessor;
    mMailboxManager = mailboxManager;
    mVolumeIdentifier = volumeIdentifier;
    mStoreAccessorProvider = storeAccessorProvider;
    mActivityManager = activityManager;
    mConfigAccessor = configAccessor;
    mDriveStatements = driveStatements;
    mDriveStoreProvider = driveStoreProvider;
    mNumThreads = numThreads;
    mBlobType = blobType;
    mDryRun = dryRun;
    mCheckedZimbraBlobs = new AtomicInteger(0);
    mBrokenZimbraBlobs = new AtomicInteger(0);
    mRestorableZimbraBlobs = new AtomicInteger(0);
    mUnrestorableZimbraBlobs = new AtomicInteger(0);
    mFailedZimbraRestore = new AtomicInteger(0);
    mCheckedDriveBlobs = new AtomicInteger(0);
    mBrokenDriveBlobs = new AtomicInteger(0);
    mRestorableDriveBlobs = new AtomicInteger(0);
    mUnrestorableDriveBlobs = new AtomicInteger(0);
    mFailedDriveRestore = new AtomicInteger(0);
    mRestoredBlobs = new AtomicInteger(0);
    mZimbraFixedVolume = new AtomicInteger(0);
    mDriveFixedVolume = new AtomicInteger(0);

    // A dry run still counts broken, restorable and unrestorable blobs; only the copy step is
    // replaced by a no-op.
    if (mDryRun) {
      mRestoreStrategy = new DryRestoreStrategy();
    } else {
      mRestoreStrategy = new RealRestoreStrategy();
    }
  }

  /**
   * Leaves the store untouched and never increments mRestoredBlobs, so a dry run reports zero
   * restored blobs while still counting restorable ones.
   */
  static class DryRestoreStrategy implements RestoreStrategy {

    @Override
    public void restore(final BlobInfo blobInfo, final File backupFile) throws ZimbraException {
    }

    @Override
    public String getNotificationMessage() {
      return "This was a dry-run, nothing was actually restored, please run with parameter dryrun false to actually restore blobs\n\n";
    }
  }

  /**
   * restore receives a broken blob's record and a backup file already known to exist;
   * getNotificationMessage adds text to the completion notification.
   */
  interface RestoreStrategy {

    void restore(final BlobInfo blobInfo, final File backupFile) throws ZimbraException;

    String getNotificationMessage();
  }

  @VisibleForTesting
  class RealRestoreStrategy implements RestoreStrategy {

    @Override
    public void restore(final BlobInfo blobInfo, final File backupFile) throws ZimbraException {
      try {
        // The volume id may already have been replaced by a fixVolume method, so the store can be
        // the current volume rather than the one in the original row.
        final StoreAccessor store = mStoreAccessorProvider.get(blobInfo.getVolumeId());
        final File restoredFile = store.getVfsFile(blobInfo.getMailboxData(), blobInfo.getItemData());
        boolean directCopy;
        WriteInfo writeInfo;
        // Compressing stores take the backup file as is for blobs at or above their threshold;
        // otherwise the content is streamed through openFile. For example, with a threshold of
        // 4096, a 10000-byte blob is copied directly and a 100-byte blob is streamed.
        if (store.isCompressed() && blobInfo.getSize() >= store.getCompressionThreshold()) {
          directCopy = true;
          writeInfo = store.copy(backupFile, blobInfo.getMailboxData(), blobInfo.getItemData()).syncAndGet();
        } else {
          directCopy = false;
          FileStreamReader streamReader = null;
          try {
            streamReader = openFile(backupFile);
            // Only the streamed branch creates the parent directory before writing.
            restoredFile.getParent().createRecursive().syncAndGet();
            writeInfo = store.copy(streamReader, blobInfo.getMailboxData(), blobInfo.getItemData(), blobInfo.getSize()).syncAndGet();
          } finally {
            // Closes the reader whether the copy succeeded or threw.
            VfsUtils.closeQuietly(streamReader);
          }
        }
        // Only drive items keep a compression flag in the database that must match the written
        // file; mail items need no further step.
        blobInfo.getItemData().interpret(new ItemData.Interpreter<Void, SQLException>() {
          @Override
          public Void interpret(ZimbraItemData itemData) {
            //do nothing
            return null;
          }

          @Override
          public Void interpret(DriveItemData itemData) throws SQLException {
            // Drive records come from buildDriveBlobsIterator or fixVolumeDriveBlobs as
            // DriveBlobInfoWithCompression, which this cast depends on.
            DriveBlobInfoWithCompression driveBlobInfo = (DriveBlobInfoWithCompression) blobInfo;
            // Example: a streamed copy where the store wrote compressed data but the database says
            // NO_COMPRESSION is updated to GZIP; a direct copy with the database already at GZIP
            // needs no update.
            BlobCompression blobCompression = driveBlobInfo.getBlobCompression();
            // direct copy stored the gzip backup file as is: db must register it as compressed
            if (directCopy && BlobCompression.NO_COMPRESSION.equals(blobCompression)) {
              updateDriveBlobCompression(driveBlobInfo, BlobCompression.GZIP);
            } else if (!directCopy) {
              // align the db compression value with what the store actually wrote
              if (writeInfo.isCompressed() && BlobCompression.NO_COMPRESSION.equals(blobCompression)) {
                updateDriveBlobCompression(driveBlobInfo, BlobCompression.GZIP);
              } else if (!writeInfo.isCompressed() && BlobCompression.GZIP.equals(blobCompression)) {
                updateDriveBlobCompression(driveBlobInfo, BlobCompression.NO_COMPRESSION);
              }
            }
            return null;
          }
        });
        // Reached only after any database alignment succeeded, so mRestoredBlobs counts only fully
        // consistent restores.
        ZELog.backup.info(RestoreBlobsOperations.this, "Blob " + restoredFile.getName() + " restored");
        mRestoredBlobs.incrementAndGet();
      } catch (VfsError err) {
        blobInfo.getItemData().interpret(mCounterFailedInterpreter);
        ZELog.backup.warn(
            RestoreBlobsOperations.this,
            "Skipped blob: unable to copy backup file " + backupFile.getPath() + " to store "
                +
                blobInfo.getVolumeId() + " :" + ZEUtils.exceptionToString(err)
        );
      } catch (SQLException err) {
        // In this branch the file was already written but its compression flag could not be
        // stored, so the copy is removed below and mRestoredBlobs is not incremented.
        ZELog.backup.warn(
            RestoreBlobsOperations.this,
            "Skipped blob: unable to update compression info for item " + blobInfo.getItemData()
                .toString() + " :" + ZEUtils.exceptionToString(err)
        );
        try {
          // reverting the copy
          blobInfo.getBlobPath(mStoreAccessorProvider).remove().syncAndGet();
        } catch (Exception e) {
          ZELog.backup.warn(
              RestoreBlobsOperations.this,
              "Unable to remove blob with wrong compression:" + ZEUtils.exceptionToString(e)
          );
        }
      }
    }

    /**
     * Backup files are read through gzip decompression, so the store receives the plain blob
     * content.
     */
    protected FileStreamReader openFile(final File backupFile) throws VfsError {
      return new GzipStreamReader(backupFile.openReaderStream());
    }

    @Override
    public String getNotificationMessage() {
      return "";
    }
  }

  @VisibleForTesting
  class RealRestoreCompressStrategy extends RealRestoreStrategy {

    @Override
    protected FileStreamReader openFile(final File backupFile) throws VfsError {
      return backupFile.openReaderStream();
    }
  }

  /**
   * Repoints a mail blob record to the current message volume. Without a dry run, the item row is
   * updated and committed. With a dry run there is no connection and no database write, but the
   * updated record is still returned and counted. On ZimbraException the change is rolled back and
   * the original record is returned.
   */
  private BlobInfo fixVolumeZimbraBlobs(final BlobInfo blobInfo) {
    Connection conn = null;
    try {
      if (!mDryRun) {
        @SuppressWarnings("deprecation")
        Connection connection = ZimbraDatabase.getConnectionLegacy();
        conn = connection;
      }
      // The mailbox object is needed by updateDbItem; only its id comes from the blob record.
      final Mailbox mailbox = mMailboxManager.getMailboxById(blobInfo.getMailboxData().getId());
      // Describes the item as it should be stored after the fix, bound to the current message
      // volume's store accessor.
      final BlobInfoFromDb
          blobInfoDB =
          new BlobInfoFromDb(
              new MailboxData(mailbox.getId()),
              blobInfo.getItemData(),
              blobInfo.getSize(),
              blobInfo.getBlobDigest(),
              false,
              mStoreAccessorProvider.get(mVolumeManager.getCurrentMessageVolume().getId()));
      ZELog.backup.debug(
          String.format(
              "Fixing wrong volume id %s for zimbra item %d",
              blobInfo.getVolumeId(),
              blobInfo.getItemData().interpret(ZimbraItemData.ITEM_ID_INTERPRETER)
          )
      );

      // conn is non-null only when not in a dry run, so this block is the only place that writes.
      if (!mDryRun && conn != null) {
        ZEPowerstoreUtils.updateDbItem(
            conn,
            mailbox,
            blobInfoDB,
            mVolumeManager.getCurrentMessageVolume().getId()
        );
        // Committed explicitly here; the rollback in the catch covers failures before this point.
        conn.commit();
      }

      // Returning the current volume id makes the following getBlobPath and restore use the
      // current volume's store.
      final BlobInfo
          blobInfoUpdated =
          new BlobInfo(
              blobInfo.getMailboxData(),
              blobInfo.getItemData(),
              mVolumeManager.getCurrentMessageVolume().getId(),
              blobInfo.getSize(),
              blobInfo.getBlobDigest()
          );
      mZimbraFixedVolume.incrementAndGet();
      return blobInfoUpdated;
    } catch (ZimbraException ex) {
      ZELog.backup.warn(
          "Error while updating zimbra blobs location on database:\n" + ZEUtils.exceptionToString(ex)
      );
      if (conn != null) {
        try {
          conn.rollback();
        } catch (ZimbraException err) {
          ZELog.backup.err(ZEUtils.exceptionToString(err));
        }
      }
    } finally {
      // Closes the connection on both success and failure; it is null in a dry run.
      if (conn != null) {
        conn.close();
      }
    }
    return blobInfo;
  }

  /**
   * Sets the "compressed" value of the drive file version identified by node id and revision. On
   * SQLException it rolls back and rethrows, so RealRestoreStrategy removes the blob it just
   * copied.
   */
  private void updateDriveBlobCompression(
      final DriveBlobInfoWithCompression blobInfo, final BlobCompression compression
  ) throws SQLException {
    DbHelper.DbConnection conn = null;
    try {
      conn = mDriveStatements.beginConnection();
      final Map<String, Object> updateParams = new HashMap<>();
      updateParams.put("compressed", compression.toShort());
      mDriveStatements.updateFileVersion(
          conn,
          blobInfo.getItemData().interpret(DriveItemData.NODE_ID_INTERPRETER),
          blobInfo.getRevision(),
          updateParams
      );
    } catch (SQLException ex) {
      // A failure during rollback is ignored so that the original SQLException is the one
      // rethrown.
      if (conn != null) {
        try {
          conn.rollbackAndClose();
        } catch (SQLException ignored) {
        }
      }
      throw ex;
    } finally {
      // Also runs after rollbackAndClose and on success.
      ZEUtils.closeQuietly(conn);
    }
  }

  /**
   * Repoints a drive revision to the primary drive store's volume. Unlike the mail variant, a dry
   * run changes nothing here: it returns the original record and does not count a fixed volume. On
   * SQL or drive errors it rolls back and returns the original record.
   */
  private BlobInfo fixVolumeDriveBlobs(final BlobInfo blobInfo) {
    DbHelper.DbConnection conn = null;
    try {
      if (!mDryRun) {
        conn = mDriveStatements.beginConnection();
        final String volumeId = mDriveStoreProvider.getPrimary().getVolumeId();
        mDriveStatements.updateRevisionStore(
            conn,
            blobInfo.getItemData().interpret(DriveItemData.NODE_ID_INTERPRETER),
            blobInfo.getRevision(),
            volumeId
        );
        ZELog.backup.debug(
            String.format(
                "Fixing wrong volume id %s for drive item %s",
                blobInfo.getVolumeId(),
                blobInfo.getItemData().interpret(DriveItemData.NODE_ID_INTERPRETER)
            )
        );

        // Keeps the compression value of the original row, since only the location changes.
        final BlobInfo
            blobInfoUpdated =
            new DriveBlobInfoWithCompression(
                blobInfo.getMailboxData(),
                blobInfo.getItemData(),
                volumeId,
                blobInfo.getSize(),
                blobInfo.getBlobDigest(),
                ((DriveBlobInfoWithCompression) blobInfo).getBlobCompression()
            );
        mDriveFixedVolume.incrementAndGet();
        return blobInfoUpdated;
      }
    } catch (SQLException | DriveError ex) {
      ZELog.backup.warn(
          "Error while updating drive blobs location on database:\n" + ZEUtils.exceptionToString(ex)
      );
      // conn can still be null if beginConnection itself failed.
      if (conn != null) {
        try {
          conn.rollbackAndClose();
        } catch (SQLException err) {
          ZELog.backup.err(ZEUtils.exceptionToString(err));
        }
      }
    } finally {
      if (conn != null) {
        conn.close();
      }
    }
    return blobInfo;
  }

  /**
   * Routes one increment to the zimbra or drive counter according to the item's kind. The returned
   * new count is ignored by the callers in doOperation.
   */
  private ItemData.InterpreterNoException<Integer> buildCounterInterpreter(
      final AtomicInteger zimbraCounter, final AtomicInteger driveCounter
  ) {
    return new ItemData.InterpreterNoException<Integer>() {
      @Override
      public Integer interpret(ZimbraItemData itemData) throws RuntimeException {
        return zimbraCounter.incrementAndGet();
      }

      @Override
      public Integer interpret(DriveItemData itemData) throws RuntimeException {
        return driveCounter.incrementAndGet();
      }
    };
  }

  private ItemData.InterpreterNoException<Integer> buildCounterFailedRestoreInterpreter() {
    return buildCounterInterpreter(mFailedZimbraRestore, mFailedDriveRestore);
  }

  private ItemData.InterpreterNoException<Integer> buildCounterCheckedBlobsInterpreter() {
    return buildCounterInterpreter(mCheckedZimbraBlobs, mCheckedDriveBlobs);
  }

  private ItemData.InterpreterNoException<Integer> buildCounterBrokenBlobsInterpreter() {
    return buildCounterInterpreter(mBrokenZimbraBlobs, mBrokenDriveBlobs);
  }

  private ItemData.InterpreterNoException<Integer> buildCounterRestorableBlobsInterpreter() {
    return buildCounterInterpreter(mRestorableZimbraBlobs, mRestorableDriveBlobs);
  }

  private ItemData.InterpreterNoException<Integer> buildCounterUnestorableBlobsInterpreter() {
    return buildCounterInterpreter(mUnrestorableZimbraBlobs, mUnrestorableDriveBlobs);
  }

  /**
   * Picks the fix method for the item's kind; the returned function is applied to the record being
   * checked.
   */
  private ItemData.InterpreterNoException<Function<BlobInfo, BlobInfo>> buildFixVolumeInterpreter() {
    return new ItemData.InterpreterNoException<Function<BlobInfo, BlobInfo>>() {
      @Override
      public Function<BlobInfo, BlobInfo> interpret(final ZimbraItemData itemData)
          throws RuntimeException {
        return blobInfo -> fixVolumeZimbraBlobs(blobInfo);
      }

      @Override
      public Function<BlobInfo, BlobInfo> interpret(final DriveItemData itemData)
          throws RuntimeException {
        return blobInfo -> fixVolumeDriveBlobs(blobInfo);
      }
    };
  }

  /**
   * Maps each row lazily to a drive blob record tagged with the scanned volume id. Version and
   * size are read as strings and parsed, so a non-numeric value throws inside the worker feed
   * rather than here. The compressed column is converted with BlobCompression.fromName.
   */
  private Iterator<BlobInfo> buildDriveBlobsIterator(final String volumeId) throws SQLException {
    return new IteratorWrapper<>(
        mDriveStatements.volumeBlobsIteratorWithSize(volumeId),
        element ->
            new DriveBlobInfoWithCompression(
                new MailboxData(element.getString("ownerId")),
                new DriveItemData(
                    element.getString("nodeId"),
                    Integer.parseInt(element.getString("version"))
                ),
                volumeId,
                Long.parseLong(element.getString("size")),
                element.getString("digest"),
                BlobCompression.fromName(element.getString("compressed"))
            )
    );
  }

  @Override
  protected void doOperation() throws OperationBlockingError {
    // Any Throwable raised while a worker handles one blob is passed to this receiver instead of
    // leaving the worker.
    final ExceptionReceiver exceptionReceiver = new SingleExceptionReceiver();
    final ItemData.InterpreterNoException<Integer>
        counterCheckedBlobsInterpreter =
        buildCounterCheckedBlobsInterpreter();
    final ItemData.InterpreterNoException<Integer>
        counterBrokenBlobsInterpreter =
        buildCounterBrokenBlobsInterpreter();
    final ItemData.InterpreterNoException<Integer>
        counterRestorableBlobsInterpreter =
        buildCounterRestorableBlobsInterpreter();
    final ItemData.InterpreterNoException<Integer>
        counterUnrestorableBlobsInterpreter =
        buildCounterUnestorableBlobsInterpreter();
    final ItemData.InterpreterNoException<Function<BlobInfo, BlobInfo>>
        fixVolumeInterpreter =
        buildFixVolumeInterpreter();
    // Assigned before the queue is created, so every restore that fails can find it.
    mCounterFailedInterpreter = buildCounterFailedRestoreInterpreter();
    final ConsumerQueue<BlobInfo>
        newConsumerQueue =
        mActivityManager.createNewConsumerQueue(
            blobInfo -> {
              try {
                final ItemData itemData = blobInfo.getItemData();
                itemData.interpret(counterCheckedBlobsInterpreter);
                // Runs when the combined checked count is a multiple of 200, e.g. 200 or 400.
                // Because other threads increment concurrently, a multiple can be seen by several
                // workers or by none.
                if ((mCheckedZimbraBlobs.get() + mCheckedDriveBlobs.get()) % 200 == 0) {
                  feedback();
                  checkOperationState();
                }

                final boolean
                    validVolume =
                    mVolumeManager.isValidVolume(blobInfo.getVolumeId());
                // If the fix fails, the original record comes back and the check below uses the
                // old volume's path.
                if (!validVolume) {
                  blobInfo = itemData.interpret(fixVolumeInterpreter).apply(blobInfo);
                }
                final File blobPath = blobInfo.getBlobPath(mStoreAccessorProvider);
                ZELog.backup.debug("Checking path: " + blobPath.getPath());
                // Because && binds tighter than ||, the blob is broken when the file is missing,
                // or when it is empty while the record says size > 0. A 0-byte file with a
                // recorded size of 0 is not broken.
                final boolean
                    brokenBlob =
                    !blobPath.exists().syncAndGet()
                        || blobPath.size().syncAndGet() == 0 && blobInfo.getSize() > 0;
                if (brokenBlob) {
                  itemData.interpret(counterBrokenBlobsInterpreter);
                  ZELog.backup.warn("Blob " + blobPath.getPath() + " doesn't exist");
                  // The backup layout is root / first two digest characters / full digest; a
                  // digest starting "ab" resolves to root/ab/<digest>. A digest shorter than two
                  // characters throws and goes to the exception receiver.
                  final File
                      backupFile =
                      getBackupBlobsVolume().getRoot().resolveDirectory(
                          blobInfo.getBlobDigest().substring(0, 2)).resolveFile(
                          blobInfo.getBlobDigest()
                      );
                  if (backupFile.exists().syncAndGet()) {
                    itemData.interpret(counterRestorableBlobsInterpreter);
                    ZELog.backup.info(
                        RestoreBlobsOperations.this,
                        "Blob " + blobInfo.getBlobDigest() + " can be restored"
                    );
                    // Runs on the worker thread, so restore throughput is bounded by mNumThreads.
                    mRestoreStrategy.restore(blobInfo, backupFile);
                  } else {
                    itemData.interpret(counterUnrestorableBlobsInterpreter);
                    ZELog.backup.info(
                        RestoreBlobsOperations.this,
                        "Cannot find blob " + blobInfo.getBlobDigest() + " in backup path"
                    );
                  }
                }
              } catch (Throwable err) {
                exceptionReceiver.continueAfterException(err);
              }
            },
            mNumThreads,
            1000,
            "Restore blobs Consumer Queue"
        );

    final Iterator<BlobInfo> blobInfoIterator;
    try {
      // Any other type value scans both kinds, combining the mail and drive iterators into one.
      switch (mBlobType) {
        case ZIMBRA:
          blobInfoIterator =
              mDatabaseAccessor.createBlobIterator(mMailboxManager, mVolumeIdentifier);
          break;

        case DRIVE:
          blobInfoIterator = buildDriveBlobsIterator(mVolumeIdentifier);
          break;

        default:
          final Iterator<BlobInfo>
              zimbraBlobInfoIterator =
              mDatabaseAccessor.createBlobIterator(mMailboxManager, mVolumeIdentifier);
          final Iterator<BlobInfo>
              driveBlobInfoIterator =
              buildDriveBlobsIterator(mVolumeIdentifier);
          blobInfoIterator = new IteratorAggregator<>(zimbraBlobInfoIterator, driveBlobInfoIterator);
          break;
      }
    } catch (Exception e) {
      // Failing to create the iterators makes the whole operation a blocking error; nothing has
      // been queued yet.
      throw new OperationBlockingError(e);
    }
    while (blobInfoIterator.hasNext()) {
      try {
        // The same 200 cadence on the producer thread. The sum does not change here, so at the
        // start (0) or while workers sit on a multiple of 200, feedback runs on every iteration.
        if ((mCheckedZimbraBlobs.get() + mCheckedDriveBlobs.get()) % 200 == 0) {
          feedback();
          checkOperationState();
        }
        newConsumerQueue.add(blobInfoIterator.next());
      } catch (InterruptedException e) {
        throw new OperationBlockingError(e);
      }
    }
    try {
      // The totals logged below are read only after finish returns.
      newConsumerQueue.finish();
    } catch (InterruptedException e) {
      throw new OperationBlockingError(e);
    }

    // containsType lets the combined type log both sections.
    if (mBlobType.containsType(BlobType.ZIMBRA)) {
      ZELog.backup.info(this, "Total zimbra blobs volume fixed: " + mZimbraFixedVolume);
      ZELog.backup.info(this, "Total zimbra blobs checked: " + mCheckedZimbraBlobs);
      ZELog.backup.info(this, "Total zimbra broken blobs: " + mBrokenZimbraBlobs);
      ZELog.backup.info(this, "Total zimbra restorable blobs: " + mRestorableZimbraBlobs);
      ZELog.backup.info(this, "Total zimbra unrestorable blobs: " + mUnrestorableZimbraBlobs);
      ZELog.backup.info(this, "Total zimbra failed blob restores: " + mFailedZimbraRestore);
    }
    if (mBlobType.containsType(BlobType.DRIVE)) {
      ZELog.backup.info(this, "Total drive blobs volume fixed: " + mDriveFixedVolume);
      ZELog.backup.info(this, "Total drive blobs checked: " + mCheckedDriveBlobs);
      ZELog.backup.info(this, "Total drive broken blobs: " + mBrokenDriveBlobs);
      ZELog.backup.info(this, "Total drive restorable blobs: " + mRestorableDriveBlobs);
      ZELog.backup.info(this, "Total drive unrestorable blobs: " + mUnrestorableDriveBlobs);
      ZELog.backup.info(this, "Total drive failed blob restores: " + mFailedDriveRestore);
    }
    ZELog.backup.info(this, "Total restored blob: " + mRestoredBlobs);
  }

  @Override
  public void feedback() {
    final HashMap<String, Object> feedback = new HashMap<>();
    feedback.put("fixedZimbraVolume", mZimbraFixedVolume.get());
    feedback.put("fixedDriveVolume", mDriveFixedVolume.get());
    feedback.put("checkedZimbraBlobs", mCheckedZimbraBlobs.get());
    feedback.put("checkedDriveBlobs", mCheckedDriveBlobs.get());
    feedback.put("brokenZimbraBlobs", mBrokenZimbraBlobs.get());
    feedback.put("brokenDriveBlobs", mBrokenDriveBlobs.get());
    feedback.put("restorableZimbraBlobs", mRestorableZimbraBlobs.get());
    feedback.put("restorableDriveBlobs", mRestorableDriveBlobs.get());
    feedback.put("unrestorableZimbraBlobs", mUnrestorableZimbraBlobs.get());
    feedback.put("unrestorableDriveBlobs", mUnrestorableDriveBlobs.get());
    feedback.put("failedZimbraRestore", mFailedZimbraRestore.get());
    feedback.put("failedDriveRestore", mFailedDriveRestore.get());
    feedback.put("restoredBlobs", mRestoredBlobs.get());
    setFeedback(feedback);
  }

  @Override
  public Notification ntOperationCompleted(boolean addDebugInfo, long executionTimeMillis) {

    String subject =
        getCommercialModuleName() + " Notification, " + this.getDescName() + " completed.";
    String
        text =
        "This is an automated notification from " + this.getModuleName() + " about " + this
            .getDescName() + ".\n\n" + "Operation " + this.getDescName() + " Completed.\n";
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + mConfigAccessor.getCurrentServer() + "\n";
    text += "\n";
    text += getOperationInfo();
    text += mRestoreStrategy.getNotificationMessage();
    if (mBlobType.containsType(BlobType.ZIMBRA)) {
      text += "Total zimbra blobs volume fixed: " + mZimbraFixedVolume + "\n";
      text += "Total zimbra blobs checked: " + mCheckedZimbraBlobs + "\n";
      text += "Total zimbra broken blobs: " + mBrokenZimbraBlobs + "\n";
      text += "Total zimbra restorable blobs: " + mRestorableZimbraBlobs + "\n";
      text += "Total zimbra unrestorable blobs: " + mUnrestorableZimbraBlobs + "\n";
      text += "Total zimbra failed blob restores: " + mFailedZimbraRestore + "\n";
    }
    if (mBlobType.containsType(BlobType.DRIVE)) {
      text += "Total drive blobs volume fixed: " + mDriveFixedVolume + "\n";
      text += "Total drive blobs checked: " + mCheckedDriveBlobs + "\n";
      text += "Total drive broken blobs: " + mBrokenDriveBlobs + "\n";
      text += "Total drive restorable blobs: " + mRestorableDriveBlobs + "\n";
      text += "Total drive unrestorable blobs: " + mUnrestorableDriveBlobs + "\n";
      text += "Total drive failed blob restores: " + mFailedDriveRestore + "\n";
    }
    text += "Total restored blob: " + mRestoredBlobs + "\n";
    text += " -- parameters --\n";
    // The scanned volume id is listed first, separately from the generic parameters map.
    text +=
        String.format(" %s = %s\n", VOLUME_ID, TextUtils.objectToString(mVolumeIdentifier));
    text += TextUtils.dumpMap(getParametersMap());
    // Context values are dumped only when debug info is requested.
    if (addDebugInfo) {
      text += "- debug info -\n";
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }
    return new ZESimpleNotification(
        getNotificationGroup(),
        subject,
        text,
        SeverityLevel.INFORMATION,
        getUUId().toString(),
        this.additionalNotificationEmails()
    );
  }

  @Override
  public OperationGroupSet getOperationGroups() {
    // Places the operation in the backup, blob and restore groups.
    return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.BLOB, OperationGroup.RESTORE);
  }

  @Override
  public boolean mustNotify() {
    return true;
  }

}
