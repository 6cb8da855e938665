/*
 * Checks the blobs of one store volume against the mail-item and drive databases, and reports or
 * repairs what differs. doCheck drives the run: a database iterator yields batches of items
 * grouped by mailbox, and each blob goes through processSingleBlob, doCheckBlob and
 * processCheckBlobResult. Missing blobs are handed to a result processor per mailbox. When the
 * mailbox id changes, the files seen so far are compared with that mailbox's directory on disk to
 * find unexpected or unknown files, and the seen-file set is then cleared. Drive blobs, removal of
 * rows whose file is missing, unexpected drive files and leftover mailbox directories follow the
 * database pass, while findBlobsOnDeletedStores separately lists rows whose locator points outside
 * the given volumes.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.BlobType;
import com.jalretia.lib.CloseableEmptyIterator;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.tordara.jalretia.lib.Error.UnableToObtainDBConnectionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.walker.AgeFileFilter;
import com.tordara.jalretia.lib.vfs.walker.PatternFileNameFilter;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.drive.DriveBlobsIterator;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.hsm.HSMBlobInfoIterator;
import com.jalretia.modules.powerstore.hsm.HSMCheckBakFiles;
import com.jalretia.modules.powerstore.hsm.HSMCheckUnexpected;
import com.jalretia.modules.powerstore.hsm.HSMCheckUnknownFiles;
import com.jalretia.modules.powerstore.hsm.HSMFileSystemInspector;
import com.jalretia.modules.powerstore.operations.ZECheckBlobOperation;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

public class ZEPowerstoreCheckBlob {

  /***************** DB FIELDS */
  private static final String FIELD_ID = "id";
  private static final String FIELD_ITEM_ID = "item_id";
  private static final String FIELD_LOCATOR = "locator";
  private static final String FIELD_MAILBOX_ID = "mailbox_id";
  private static final String FIELD_MOD_CONTENT = "mod_content";
  private static final String FIELD_SIZE = "size";
  private static final String FIELD_BLOB_DIGEST = "blob_digest";
  private static final String FIELD_IS_DUMPSTER = "is_dumpster";
  private static final String FORMAT_MESSAGE_STATUS_DOUBLE_COMPRESSION = "Compressed item with compressed digest on DB. Mailbox %s itemId %s path %s";
  private static final String FORMAT_MESSAGE_STATUS_FIXED_INCORRECT_COMPRESSED = "Fixed incorrect compressed item. Mailbox %s itemId %s path %s";

  private ZECheckBlobOperation mOp = null;

  /**
   * Checked-item count, including revisions. processSingleBlob republishes it to the operation
   * context after each blob.
   */
  private int mNumCheckedItems;
  private int mNumCorrectItems;
  private int mNumCorrectDriveItems;
  /**
   * Paths of blobs reached from database rows for the current mailbox. The set is handed to the
   * unexpected-file check and cleared when the mailbox changes.
   */
  private HashSet<String> mCheckedBlobFile = new HashSet<>();
  /**
   * Mailbox ids requested by the operation; null means every mailbox in the database is checked.
   */
  private List<Integer> mMailboxesToCheck = null;
  /**
   * Maps a mailbox id to the directory path of a mailbox directory found on the volume but not yet
   * matched by a checked mailbox. It is filled only when no mailbox list was requested.
   */
  private Map<Integer, String> mMailboxPathMissing = null;
  /**
   * Results gathered for the current mailbox, or for drive blobs after the database pass. It is
   * cleared after each processor run.
   */
  private CheckBlobResultStore mCheckedBlobResults = new CheckBlobResultStore();
  /**
   * Blobs whose database rows should be deleted because their file is missing. The list is emptied
   * only after removePendingDeleteBlobs succeeds.
   */
  private List<Pair<ItemData, AbstractBlobInfo>> mPendingDeleteBlobs = null;
  /**
   * Paths of existing drive blobs, used by findUnexpectedDriveBlobs to tell known files from
   * unexpected ones.
   */
  private HashSet<String> mDriveBlobPaths = new HashSet<>();

  /**
   * Maps account id to mailbox id. getAccountByMailboxId loads it on first use and reuses it for
   * the rest of this object's life.
   */
  private Map<String, Integer> mAccountToMbox = new HashMap<String, Integer>();
  private StoreVolume mCurrentVolume;
  /**
   * Epoch milliseconds at which doCheck started; the filesystem check builds its age filter from
   * this value.
   */
  private long mStartTime = 0;
  private Provisioning mProvisioning;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final DatabaseAccessor mDatabaseAccessor;
  private final MailboxManager mMailboxManager;
  private LegacyBackupStoreProvider mBackupStoreProvider;
  private final DriveStatements mDriveStatements;
  private final DriveStoreProvider mDriveStoreProvider;
  private final BlobType mBlobType;
  /**
   * Mailbox last loaded for repairs. It is reused while consecutive blobs share its id, and its
   * item cache is cleared when it is replaced.
   */
  private Mailbox mMailbox;

  public ZEPowerstoreCheckBlob(@Nonnull ZECheckBlobOperation operation,
      @Nonnull Provisioning provisioning,
      @Nonnull StoreAccessorProvider storeAccessorProvider,
      @Nonnull DatabaseAccessor databaseAccessor,
      @Nonnull MailboxManager mailboxManager,
      @Nonnull LegacyBackupStoreProvider backupStoreProvider,
      @Nonnull DriveStatements driveStatements,
      @Nonnull DriveStoreProvider driveStoreProvider,
      @Nonnull BlobType blobType)
  {
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mDatabaseAccessor = databaseAccessor;
    mMailboxManager = mailboxManager;
    mBackupStoreProvider = backupStoreProvider;
    mDriveStatements = driveStatements;
    mDriveStoreProvider = driveStoreProvider;
    mBlobType = blobType;
    mNumCheckedItems = 0;
    mNumCorrectItems = 0;
    mNumCorrectDriveItems = 0;
    mOp = operation;
    mMailboxesToCheck = operation.getMailboxesToCheck();
    mMailboxPathMissing = new HashMap<>();
    mPendingDeleteBlobs = new ArrayList<>();
    mMailbox = null;
  }

  /**
   * Raw set of seen blob paths, passed as-is to HSMCheckUnexpected.
   */
  @Nonnull
  private Set getCheckedFiles() {
    return mCheckedBlobFile;
  }

  private void addCheckedFiles(@Nonnull String filepath) {
    mCheckedBlobFile.add(filepath);
  }

  private void resetCheckedFiles() {
    mCheckedBlobFile.clear();
  }

  private void addCheckBlobResult(@Nonnull CheckBlobResult result) {
    mCheckedBlobResults.addResult(result);
  }

  private void addPendingDeleteBlob(@Nonnull AbstractBlobInfo blob) {
    // Keeps the item data as the first element so removePendingDeleteBlobs can dispatch on Zimbra
    // versus drive items.
    mPendingDeleteBlobs.add(new Pair(blob.getItemId(), blob));
  }

  @Nonnull
  private List<Pair<ItemData, AbstractBlobInfo>> getPendingDeleteBlobs() {
    return mPendingDeleteBlobs;
  }

  private void resetPendingDeleteBlobs() {
    mPendingDeleteBlobs.clear();
  }

  @Nonnull
  private CheckBlobResultStore getCheckBlobResults() {
    return mCheckedBlobResults;
  }

  private void resetCheckBlobResults() {
    mCheckedBlobResults.clear();
  }

  @Nonnull
  private StoreVolume getCurrentVolume() {
    return mCurrentVolume;
  }

  private void setCurrentVolume(@Nonnull StoreVolume volume) {
    mCurrentVolume = volume;
  }

  private long getStartTime() {
    return mStartTime;
  }

  /**
   * Records the current wall-clock time in milliseconds.
   */
  private void setStartTime() {
    setStartTime(new Date().getTime());
  }

  private void setStartTime(final long startTime) {
    mStartTime = startTime;
  }

  /**
   * The check operates in 3 steps
   * 1) Checks the blobs in the DB, find the possible errors and fix them if possible
   * 2) Checks the blobs in the fileSystem and find the possible inconsistencies with the DB blobs
   * 3) Checks the fileSystem to find unknown/unaccessible files or folder and manage them if possible
   *
   * @param volume The storeVolume to check
   * @param checkDigests calculates the digest while checking blob. Skipping it makes the check faster
   */
  public void doCheck(@Nonnull StoreVolume volume, boolean checkDigests) throws OperationBlockingError {
    // Opened only when ZIMBRA blobs are requested, and closed in the finally block. Otherwise it
    // stays null and is passed as null to the final MissingBlobResultProcessor.
    Connection conn = null;
    setCurrentVolume(volume);
    StoreAccessor storeAccessor = mStoreAccessorProvider.get(volume.getId());
    // Cleared before the iterator is built because createDBItemIterator refills the map when no
    // mailboxes were specified.
    resetMissingMailboxPaths();
    setStartTime();

    mOp.checkOperationState();
    List<ZxPair<Integer, Integer>> mailboxesToCheck = new ArrayList<>();
    HSMBlobInfoIterator blobIterator;
    if (mBlobType.containsType(BlobType.ZIMBRA)) {
      try {
        conn = mDatabaseAccessor.getConnection();
        blobIterator = createDBItemIterator(conn, mailboxesToCheck, volume.getId());
      }
      catch (Exception e) {
        // Closed here because the try/finally below, which normally closes it, has not been
        // entered yet.
        DatabaseAccessor.quietClose(conn);
        throw new OperationBlockingError(mOp, e);
      }
    }
    else {
      // Without ZIMBRA the loop below does nothing, oldMboxId stays -1 and no mailbox filesystem
      // check runs.
      blobIterator = HSMBlobInfoIterator.emptyIterator();
    }

    resetCheckedFiles();
    // Set to false by any database batch or drive blob. If it is still true and ALL types were
    // requested, the volume is reported as unused.
    AtomicBoolean volumeUnused = new AtomicBoolean(true);

    try {
      // -1 marks that no mailbox has been processed yet. onMailboxChanged checks a previous
      // mailbox only when its id is positive.
      int oldMboxId = -1;
      while (blobIterator.hasNext()) {
        Map<Integer, List<BlobInfoFromDb>> itemsToCheck = blobIterator.next();

        for (int mboxId : itemsToCheck.keySet()) {
          volumeUnused.set(false);
          mOp.checkOperationState();

          // A mailbox can span batches. If batch 1 ends with mailbox 12 and batch 2 starts with
          // 12, no switch happens and the seen-file set keeps growing; the filesystem check for 12
          // runs when mailbox 13 arrives.
          onMailboxChanged(oldMboxId, mboxId, conn, storeAccessor);

          List<BlobInfoFromDb> itemList = itemsToCheck.get(mboxId);
          itemList.forEach(blobInfoFromDb -> processSingleBlob(blobInfoFromDb, checkDigests));

          // Handles the results gathered for this mailbox only. The reset right after it keeps
          // them from being processed again together with the next mailbox.
          BlobResultProcessor processor = new MissingBlobResultProcessor(
              new MailboxData(mboxId),
              conn,
              mOp,
              this.getCheckBlobResults(),
              mStoreAccessorProvider,
              mDriveStoreProvider
          );
          processor.process();
          resetCheckBlobResults();
          // A mailbox with database items on this volume is not a leftover directory, so it leaves
          // the missing-paths map.
          removeFromMissingMailboxPaths(mboxId);
          oldMboxId = mboxId;
        }
        mOp.updateItemsPerSec();
        mOp.feedback();
      }

      // The last mailbox never sees a change of id, so its counter and filesystem check are done
      // here.
      if (oldMboxId > -1) {
        getContext().inc("numCheckedMailbox");
        this.checkFilesystemForMailbox(oldMboxId, conn, storeAccessor);
      }

      // Drops leftovers so that the final processor below sees only the drive results.
      resetCheckBlobResults();

      // Drive blobs are checked after all mailboxes. Their results accumulate in the shared store
      // without a per-mailbox reset.
      if (mBlobType.containsType(BlobType.DRIVE))
      {
        this.getDriveBlobs(volume)
            .forEachRemaining(
                driveBlob -> {
                  volumeUnused.set(false);
                  mOp.getContext().inc("numCheckedDriveBlobs");
                  processSingleBlob(driveBlob, checkDigests);
                }
            );
      }

      mOp.feedback();

      // MailboxData(-1) is tied to no mailbox. This run handles the results gathered since the
      // last reset, which are the drive results.
      BlobResultProcessor processor = new MissingBlobResultProcessor(
          new MailboxData(-1), conn, mOp, this.getCheckBlobResults(), mStoreAccessorProvider, mDriveStoreProvider);
      processor.process();

      // Pending deletions exist only when the operation asks to fix the database on missing blobs,
      // since only then does doCheckBlob return PENDING_FIX_DB_ON_MISSING.
      if (!getPendingDeleteBlobs().isEmpty())
      {
        this.removePendingDeleteBlobs();
        mOp.updateItemsPerSec();
        mOp.feedback();
      }

      if (mBlobType.containsType(BlobType.DRIVE))
      {
        // Runs after the drive pass so that every existing drive blob path is already in
        // mDriveBlobPaths.
        this.findUnexpectedDriveBlobs();
      }

      // Entries still in the map are mailbox directories with no checked mailbox behind them.
      this.reportMissingDirectories(conn);

      if (volumeUnused.get() && BlobType.ALL.equals(mBlobType))
      {
        this.reportUnusedVolume(volume);
      }
    }
    catch (StoppedByUserError ex) {
      throw ex;
    }
    catch (ZxError | RuntimeException e) {
      throw new OperationBlockingError(mOp, e);
    }
    finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  /**
   * Counts the finished mailbox and runs its filesystem check. onMailboxChanged calls it before
   * clearing the seen-file set.
   */
  private void checkFileSystemOnMailboxIdChange(
      int oldMboxId,
      Connection dbConnection,
      StoreAccessor storeAccessor) throws OperationBlockingError
  {
    getContext().inc("numCheckedMailbox");
    this.checkFilesystemForMailbox(oldMboxId, dbConnection, storeAccessor);

  }

  /**
   * Lists database rows whose locator is not among the given stores' ids, restricted to mailboxIds
   * when given, and passes them to BlobsOnDeletedVolumeResultProcessor. Results are cleared first.
   * Any failure is only logged at debug level, so callers get no error signal.
   */
  public void findBlobsOnDeletedStores(@Nonnull Collection<StoreVolume> stores,
      @Nullable Collection<Integer> mailboxIds) {
    this.resetCheckBlobResults();

    List<String> volumeIds = new ArrayList<>();
    stores.forEach(store -> volumeIds.add(store.getId()));

    Connection dbConnection = null;
    try {
      dbConnection = this.mDatabaseAccessor.getConnection();

      if (this.mBlobType.containsType(BlobType.ZIMBRA)) {
        this.findItemBlobsOnDeletedStores(dbConnection, volumeIds, mailboxIds);
        this.findRevisionBlobsOnDeletedStores(dbConnection, volumeIds, mailboxIds);
      }

      if (mBlobType.containsType(BlobType.DRIVE))
      {
        this.findDriveBlobsOnDeletedStores(dbConnection, volumeIds, mailboxIds);
      }

      new BlobsOnDeletedVolumeResultProcessor(
          dbConnection,
          this.mOp,
          this.mCheckedBlobResults,
          this.mDriveStatements).process();
    } catch (Exception e) {
      ZELog.powerstore.debug(ZEUtils.exceptionToString(e));
    } finally {
      DatabaseAccessor.quietClose(dbConnection);
    }
  }

  /**
   * Builds one UNION query over the live and dumpster item tables of a mailbox group, tagging each
   * row with is_dumpster. The $mboxgroupnumber placeholder stays in the text and is replaced per
   * group by the executing method. The volume and mailbox placeholders appear twice, once per
   * UNION half, which matches the double binding loop there.
   */
  public void findItemBlobsOnDeletedStores(
      @Nonnull Connection dbConnection,
      @Nonnull Collection<String> volumeIds,
      @Nullable Collection<Integer> mailboxIds) {
    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append("SELECT * FROM (SELECT id, size, mod_content, blob_digest, mailbox_id, locator, FALSE as is_dumpster FROM mboxgroup$mboxgroupnumber.mail_item WHERE locator NOT IN ")
        .append(ZimbraDatabase.suitableNumberOfVariables(volumeIds));

    if (mailboxIds != null) {
      queryBuilder.append(" AND mailbox_id IN ").append(ZimbraDatabase.suitableNumberOfVariables(mailboxIds));
    }

    queryBuilder.append(" UNION ")
        .append("SELECT id, size, mod_content, blob_digest, mailbox_id, locator, TRUE as is_dumpster FROM mboxgroup$mboxgroupnumber.mail_item_dumpster WHERE locator NOT IN ")
        .append(ZimbraDatabase.suitableNumberOfVariables(volumeIds));

    if (mailboxIds != null) {
      queryBuilder.append(" AND mailbox_id IN ").append(ZimbraDatabase.suitableNumberOfVariables(mailboxIds));
    }

    // Keyset paging: the first trailing parameter is the last id returned and the second is the
    // page size, so the outer select must keep id as its sort column.
    queryBuilder.append(") AS blobs WHERE id > ? ORDER BY id LIMIT ?");
    this.findBlobsOnDeletedStoresQueryExecution(dbConnection, volumeIds, mailboxIds, queryBuilder.toString(), "\\$mboxgroupnumber", rs -> {

      // If reading a row throws SQLException, a warning is logged and null is returned for that
      // row.
      BlobInfoFromDb info = null;
      ResultSetHelper rsh = null;
      try {
        rsh = new ResultSetHelper(rs);
        info = new BlobInfoDeletedVolume(
            new MailboxData(rsh.getInt(FIELD_MAILBOX_ID)),
            ZimbraItemData.of(rsh.getInt(FIELD_ID), rsh.getInt(FIELD_MOD_CONTENT)),
            rsh.getLong(FIELD_SIZE),
            rsh.getString(FIELD_BLOB_DIGEST),
            rsh.getBoolean(FIELD_IS_DUMPSTER),
            rsh.getString(FIELD_LOCATOR)
        );
      } catch (SQLException e) {
        ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
      }
      return info;
    });
  }

  /**
   * Uses the same paging scheme over the revision and revision_dumpster tables, keyed by item_id.
   * Rows are built as revision item data (third argument true). An empty mailboxIds collection
   * adds no mailbox filter here.
   */
  public void findRevisionBlobsOnDeletedStores(
      @Nonnull Connection dbConnection,
      @Nonnull Collection<String> volumeIds,
      @Nullable Collection<Integer> mailboxIds) {
    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append("SELECT * FROM (SELECT item_id, size, mod_content, blob_digest, mailbox_id, locator, FALSE as is_dumpster FROM mboxgroup$mboxgroupnumber.revision WHERE locator NOT IN ")
        .append(ZimbraDatabase.suitableNumberOfVariables(volumeIds));

    if (mailboxIds != null && !mailboxIds.isEmpty()) {
      queryBuilder.append(" AND mailbox_id IN ").append(ZimbraDatabase.suitableNumberOfVariables(mailboxIds));
    }

    queryBuilder.append(" UNION ");
    queryBuilder.append("SELECT item_id, size, mod_content, blob_digest, mailbox_id, locator, TRUE as is_dumpster FROM mboxgroup$mboxgroupnumber.revision_dumpster WHERE locator NOT IN ")
        .append(ZimbraDatabase.suitableNumberOfVariables(volumeIds));

    if (mailboxIds != null && !mailboxIds.isEmpty()) {
      queryBuilder.append(" AND mailbox_id IN ").append(ZimbraDatabase.suitableNumberOfVariables(mailboxIds));
    }

    queryBuilder.append(") AS blobs WHERE item_id > ? ORDER BY item_id LIMIT ?");
    this.findBlobsOnDeletedStoresQueryExecution(dbConnection, volumeIds, mailboxIds, queryBuilder.toString(), "\\$mboxgroupnumber", rs -> {
      BlobInfoFromDb info = null;
      ResultSetHelper rsh = null;
      try {
        rsh = new ResultSetHelper(rs);
        info = new BlobInfoDeletedVolume(new MailboxData(rsh.getInt(FIELD_MAILBOX_ID)),
            new ZimbraItemData(rsh.getInt(FIELD_ITEM_ID), rsh.getInt(FIELD_MOD_CONTENT), true),
            rsh.getLong(FIELD_SIZE),
            rsh.getString(FIELD_BLOB_DIGEST), rsh.getBoolean(FIELD_IS_DUMPSTER),
            rsh.getString(FIELD_LOCATOR));
      } catch (SQLException e) {
        ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
        return info;
      }

      return info;
    });
  }

  /**
   * Runs the query once per mailbox group, binding parameters in the order the query builders emit
   * them, and adds an ON_DELETED_VOLUME result for every converted row. Groups come from the
   * requested mailbox ids or, when none are given, from every mailbox in the database. A failing
   * page ends only its own group, and every exception is logged at debug level.
   */
  public void findBlobsOnDeletedStoresQueryExecution(
      Connection dbConnection,
      Collection<String> volumeIds,
      @Nullable Collection<Integer> mailboxIds,
      String query,
      String mboxgroupIdPlaceholderRegex,
      Function<ResultSet, BlobInfoFromDb> resultConverter) {
    try {
      LinkedList<ZxPair<Integer, Integer>> mailboxIdsAndGroups = ZEPowerstoreUtils.getMailboxIds(dbConnection);

      Set<Integer> mboxGroups = new HashSet<>();

      if (mailboxIds != null && !mailboxIds.isEmpty()) {
        // Mailbox ids map to groups 1 to 100: 1 gives 1, 100 gives 100, 101 gives 1 and 257 gives
        // 57.
        mailboxIds.forEach(id -> mboxGroups.add((id - 1) % 100 + 1));
      } else {
        mailboxIdsAndGroups.forEach(pair -> mboxGroups.add(pair.second()));
      }

      // Page size, also bound as the LIMIT value of every page.
      int maxItems = 10000;
      ResultSet rs = null;
      BlobInfoFromDb info = null;


      for (Integer id : mboxGroups) {

        boolean hasMore = true;
        int offset = 0;

        // replacing mboxgroup
        String currentQuery = query.replaceAll(mboxgroupIdPlaceholderRegex, id.toString());

        int position = 1;
        PreparedStatement statement = dbConnection.prepareStatement(currentQuery);
        int resCount = 0;

        // Two passes are needed because the volume ids and mailbox ids appear once in each UNION
        // half. With 2 volumes and 3 mailboxes, positions 1-5 and 6-10 are filled and position
        // ends at 11, the id-after parameter.
        for (int i = 0; i < 2; i++) {
          for (String volumeId : volumeIds) {
            statement.setString(position++, volumeId);
          }

          if (mailboxIds != null) {
            for (int mailboxId : mailboxIds) {
              statement.setInt(position++, mailboxId);
            }
          }
        }

        while (hasMore) {
          try {
            // offset holds the last id returned, not a row count. Starting at 0 includes every
            // positive id.
            statement.setInt(position, offset);
            statement.setInt(position + 1, maxItems);

            rs = statement.executeQuery();
            resCount = 0;

            while (rs.next()) {
              info = resultConverter.apply(rs);
              resCount++;

              mCheckedBlobResults.addResult(new CheckBlobResult(CheckBlobResult.Status.ON_DELETED_VOLUME,
                  "Item " + info.getItemId() + " is on deleted volume " + info.getVolumeId(), info));
            }

            // A full page means more rows may follow: 10000 rows fetch another page, 9999 stop.
            hasMore = resCount == maxItems;
            // The next page starts after the id of the last row converted.
            offset = info != null ? info.getMailItem().getId() : resCount;
          } catch (Exception e) {
            ZELog.powerstore.debug(ZEUtils.exceptionToString(e));
            hasMore = false;
          } finally {
            DbUtils.closeQuietly(rs);
          }
        }
        DbUtils.closeQuietly(statement);
      }
    } catch (Exception e) {
      ZELog.powerstore.debug(ZEUtils.exceptionToString(e));
    }
  }

  /**
   * Lists drive rows on volumes outside volumeIds, limited to the accounts of the requested
   * mailboxes. An empty account list is passed when no mailboxes were given.
   */
  private void findDriveBlobsOnDeletedStores(
      @Nonnull Connection dbConnection,
      @Nonnull Collection<String> volumeIds,
      @Nullable Collection<Integer> mboxIds) throws OperationBlockingError, SQLException
  {
    Collection<String> accounts = getAccountIdsByMboxIds(mboxIds, dbConnection);

    this.mDriveStatements.blobsOnDeletedVolumesIterator(volumeIds, accounts).forEachRemaining(container -> {
      BlobInfoDeletedVolume info = BlobInfoDeletedVolume.containerToDriveBlobInfoDeletedVolume(container);

      this.mCheckedBlobResults.addResult(
          new CheckBlobResult(
              CheckBlobResult.Status.ON_DELETED_VOLUME,
              "Item " + info.getItemId() + " is on deleted volume " + info.getVolumeId(),
              info)
      );
    });
  }

  /**
   * Removes from the database all the items whose blobs are in the pending delete list.
   * The drive changes are committed at the end, or rolled back on error.
   */
  private void removePendingDeleteBlobs() throws UnableToObtainDBConnectionError {
    // Zimbra rows are deleted through this connection, which is separate from the drive
    // transaction, so the rollback below does not cover them.
    Connection zimbraDbConnection = mDatabaseAccessor.getConnection();
    DbHelper.DbConnection driveDbConnection = null;
    try {
      driveDbConnection = this.mDriveStatements.beginConnection();
      String message = "Deleted %s item %s from %s due to missing blob %s";
      for (Pair<ItemData, AbstractBlobInfo> current : getPendingDeleteBlobs()) {
        // Effectively final copy, needed so the anonymous interpreter can use the connection.
        DbHelper.DbConnection finalDriveDbConnection = driveDbConnection;
        current.getFirst().interpret(
            new ItemData.Interpreter<Void, Exception>() {
              @Override
              public Void interpret(ZimbraItemData item) {
                int mboxId = current.getSecond().getMailboxData().getId();

                // Loads the mailbox only when the id changes, sending feedback and clearing the
                // previous mailbox's item cache at each switch. A failed load is ignored and
                // mMailbox keeps its old value.
                if (mMailbox == null || mMailbox.getId() != mboxId) {
                  if (mMailbox != null) {
                    mOp.feedback();
                    mMailbox.clearItemCache();
                  }
                  try {
                    mMailbox = mMailboxManager.getMailboxById(mboxId, true);
                  } catch (Exception e) {
                    // ignored
                  }
                }

                // The counter grows only when deleteDbItem reports success. The FIXED result and
                // log line below are written either way.
                if (ZEPowerstoreUtils.deleteDbItem(zimbraDbConnection, mboxId, (BlobInfoFromDb) current.getSecond())) {
                  mOp.getContext().inc("numMissingBlobsDBFixed");
                }

                String fixedZimbraBlob = String.format(message, "zimbra", item.getStringId(),
                    current.getSecond().getMailboxData().toString(),
                    current.getSecond().getBlobPath());

                addCheckBlobResult(new CheckBlobResult(CheckBlobResult.Status.FIXED_DB_ON_MISSING,
                    fixedZimbraBlob, current.getSecond()));
                ZELog.powerstore.info(fixedZimbraBlob);

                return null;
              }

              @Override
              public Void interpret(DriveItemData item) throws Exception {
                // Deletes only the version row, inside the drive transaction; nodes left without
                // any version are removed after the loop.
                mDriveStatements.deleteVersion(finalDriveDbConnection, item.getId(), item.getVersion());
                mOp.getContext().inc("numMissingDriveBlobsDBFixed");

                String fixedDriveBlob = String.format(message, "drive", item.getStringId(),
                    current.getSecond().getMailboxData().toString(),
                    current.getSecond().getBlobPath());

                addCheckBlobResult(
                    new CheckBlobResult(
                        CheckBlobResult.Status.FIXED_DB_ON_MISSING,
                        fixedDriveBlob,
                        current.getSecond()
                    )
                );
                ZELog.powerstore.info(fixedDriveBlob);

                return null;
              }
            });
      }

      // Runs after all version deletions so it sees every node they emptied. The commit follows,
      // and the pending list is cleared only on this success path.
      this.mDriveStatements.deleteNodeWithoutRevisions(driveDbConnection);
      this.resetPendingDeleteBlobs();
      driveDbConnection.commit();
    }
    catch (Exception e) {
      // Any failure rolls back the drive transaction and leaves the pending list intact.
      ZELog.powerstore.err("Blobs not removed\n" + ZEUtils.exceptionToString(e));
      try {
        if (driveDbConnection != null) {
          driveDbConnection.rollback();
        }
      }
      catch (SQLException e1) {
        //nothing
      }
    }
    finally {
      mOp.feedback();
      zimbraDbConnection.close();
      if (mMailbox != null) {
        mMailbox.clearItemCache();
      }

      ZEUtils.closeQuietly(driveDbConnection);
    }
  }

  private void reportUnusedVolume(@Nonnull StoreVolume volume) {
    mOp.addNote("The " + volume.getName() + " volume seems unused, as no items pointing to it has been found in Zimbra's database. No checks will be done on said volume, and any file in it should be considered as an \"unexpected\" BLOB.");
  }

  /**
   * Called for every mailbox key of every batch, but acts only when the id differs from the
   * previous one. The first mailbox (old id -1) gets only the account lookup and the log line.
   */
  private void onMailboxChanged(
      int oldMboxId,
      int mboxId,
      Connection conn,
      StoreAccessor storeAccessor) throws OperationBlockingError
  {
    if (oldMboxId != mboxId) {
      // Mailbox changed: check the filesystem of the old one and reset the checked files
      if (oldMboxId > 0) {
        this.checkFileSystemOnMailboxIdChange(oldMboxId, conn, storeAccessor);
        resetCheckedFiles();
      }
      // Log
      Account account = getAccountByMailboxId(mboxId, conn);
      if (account == null) {
        String skipped = "Mailbox " + mboxId
                + " has no relative account. The items of this mailbox will be checked anyway.";
        mOp.addNote(skipped);
        ZELog.powerstore.warn(mOp, skipped);
      } else {
        ZELog.powerstore.info(mOp, "Checking mailbox " + mboxId + " for account " + account.getName());
      }
    }
  }

  /**
   * Fills mailboxesToCheck with (mailbox id, group) pairs and builds the iterator over them. With
   * no requested list, every mailbox comes from the database and the mailbox directories on disk
   * are collected. With a list, each id is paired with its group, and ids not found in the
   * database are recorded under unexistingMailboxes but are still checked.
   */
  private HSMBlobInfoIterator createDBItemIterator(
          Connection conn,
          List<ZxPair<Integer, Integer>> mailboxesToCheck,
          String volumeId
  ) throws ZimbraException, SQLException
  {

    if (mMailboxesToCheck == null) {
      // No mailbox specified: let's get all of them
      mailboxesToCheck.addAll(ZEPowerstoreUtils.getMailboxIds(conn));
      populateMissingMailboxPaths();
    } else {
      // Some specified mailboxes: Check if the specified mailboxes exists
      LinkedList<ZxPair<Integer, Integer>> existingMailboxes = ZEPowerstoreUtils.getMailboxIds(conn);
      for (Integer mailboxId : mMailboxesToCheck) {
        // The group is the id mod 100, with 0 mapped to 100: 57 gives 57, 200 gives 100 and 301
        // gives 1.
        Integer mailboxGroup = mailboxId % 100;
        if (mailboxGroup == 0) {
          mailboxGroup = 100;
        }
        mailboxesToCheck.add(new ZxPair(mailboxId, mailboxGroup));
      }

      // Report unexisting mailboxes
      LinkedList<ZxPair<Integer, Integer>> unexistingSpecifiedMailboxes = new LinkedList<>();
      unexistingSpecifiedMailboxes.addAll(mailboxesToCheck);
      unexistingSpecifiedMailboxes.removeAll(existingMailboxes);

      for (ZxPair<Integer, Integer> x : unexistingSpecifiedMailboxes) {
        getContext().addToSet("unexistingMailboxes", x.first());
      }
    }

    return new HSMBlobInfoIterator(
            conn,
            mailboxesToCheck,
            mStoreAccessorProvider.get(volumeId),
            true
    );
  }

  /**
   * Logs one warning per leftover directory. Lookup errors are swallowed and treated as a missing
   * account.
   */
  private void reportMissingDirectories(Connection conn) {
    for (Integer mboxId : mMailboxPathMissing.keySet()) {
      String mailboxPath = mMailboxPathMissing.get(mboxId);
      Account account = null;
      try {
        account = getAccountByMailboxId(mboxId, conn);
      } catch (OperationBlockingError operationBlockingError) {
        // nothing to do
      }

      if (account == null) {
        ZELog.powerstore.warn(String.format("Unable to find the account related to mailboxid %s: it is not present in the local " +
                "database. Path in store: %s", mboxId, mailboxPath));
        continue;
      }

      ZELog.powerstore.warn(String.format("Unexpected mailbox directory %s  for " +
              "user %s. Path in store: %s", mboxId, account.getName(),
              mailboxPath));
    }
  }

  /**
   * Walks the volume's drive directory with a file-name pattern ending in -p and the set of known
   * drive blob paths, then adds the number of unexpected files to the context. It is skipped for a
   * mailbox-restricted run or a centralized store, and any error is only logged.
   */
  private void findUnexpectedDriveBlobs()
  {
    try {
      if (
          (mMailboxesToCheck != null && !mMailboxesToCheck.isEmpty())
              || mDriveStoreProvider.get(getCurrentVolume().getId()).isCentralizedStore()
      ) {return;}

      Collection<String> results = new ArrayList<>();
      UnexpectedFilesWalker walker = new UnexpectedFilesWalker(new PatternFileNameFilter("-p$"), mDriveBlobPaths);
      walker.doInspectDirectory(mDriveStoreProvider.get(getCurrentVolume().getId()).getVfs().getRoot().resolveDirectory("drive"), results);
      mOp.getContext().add("numUnexpectedDriveBlobs", results.size());
    }
    catch (Exception e) {
      ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
    }
  }

  /**
   * Removes the given mailbox from the map of mailbox directories not matched by a checked mailbox.
   */
  private void removeFromMissingMailboxPaths(final Integer mboxId) {
    mMailboxPathMissing.remove(mboxId);
  }

  /**
   * Collects every mailbox directory found in the volume; the ones of checked mailboxes are removed later.
   */
  private void populateMissingMailboxPaths() {
    // this route only works with mailbox hierarchies of depth 2 (e.g., /opt/zimbra/store/33001/99)
    String rootPath = getCurrentVolume().getRootPath();

    File volumeDir = new File(rootPath);
    if (!volumeDir.exists()) {
      return;
    }

    // Only entries one level below a numeric top directory are collected. For example, directory
    // root/0/57 adds 57, root/0/tmp is logged as unexpected, and a plain file named 58 is ignored.
    for (String fileName : volumeDir.list()) {
      String filePath = rootPath + File.separator + fileName;
      File mainDirectory = new File(filePath);
      if (mainDirectory.isDirectory() && mainDirectory.getName()
          .matches("\\d+")) { // only numeric directory names can hold mailboxes

        for (String subFileName : mainDirectory.list()) {
          Integer mboxId = null;
          try {
            mboxId = Integer.valueOf(subFileName);
          }
          catch (NumberFormatException e) {
            //We're managing the mboxId == null
          }
          String subFilePath = mainDirectory.getPath() + File.separator + subFileName;

          if (mboxId == null) {
            ZELog.powerstore.warn(mOp, "Unexpected mailbox directory in the store: " + subFilePath);
          }
          else {

            File subDirectory = new File(subFilePath);
            if (subDirectory.isDirectory()) {
              mMailboxPathMissing.put(mboxId, subFilePath);
            }
          }
        }
      }
    }
  }

  private void resetMissingMailboxPaths() {
    mMailboxPathMissing.clear();
  }

  /**
   * Skipped when the mailbox has no account, or on a centralized store when the account is not
   * local. Otherwise the unexpected blobs found are handed to UnexpectedBlobResultProcessor and
   * counted.
   */
  private void checkFilesystemForMailbox(int mboxId, Connection conn, StoreAccessor storeAccessor) throws OperationBlockingError
  {
    final Account accountByMailboxId = this.getAccountByMailboxId((mboxId), conn);
    if (
        accountByMailboxId == null
        || (
            storeAccessor.isCentralizedStore()
                && !accountByMailboxId.isLocalAccount()
        )
    ) {return;}

    final CheckBlobResultStore unexpectedBlobsResults = this.doCheckFilesystemBlobs(mboxId);
    UnexpectedBlobResultProcessor processor = new UnexpectedBlobResultProcessor(
        new MailboxData(mboxId),
        conn,
        mOp,
        unexpectedBlobsResults,
        mStoreAccessorProvider,
        mDriveStoreProvider
    );
    processor.process();

    this.mOp.getContext().add("numUnexpectedBlobs", unexpectedBlobsResults.getStoreSize());
  }

  /**
   * Walks the mailbox's directory on the current volume once, running three checks on each file:
   * against the seen-file set, for backup files, and for unknown files. The directory is the
   * accessor's path for the mailbox, made relative to the VFS root. Inspected and unknown counts
   * go to the context, and the unexpected results are returned.
   */
  private CheckBlobResultStore doCheckFilesystemBlobs(final int mboxId) {
    final StoreVolume volume = this.getCurrentVolume();

    // Built from the start time recorded by doCheck.
    AgeFileFilter filterFileOlderThen = new AgeFileFilter(this.getStartTime());
    HSMFileSystemInspector fileChecker =  new HSMFileSystemInspector(filterFileOlderThen);
    final HSMCheckUnexpected unexpectedChecker = new HSMCheckUnexpected(
        this.mOp,
        this.getCheckedFiles(),
        this.getCurrentVolume(),
        mStoreAccessorProvider,
        mBackupStoreProvider,
        mMailboxManager
    );

    final HSMCheckUnknownFiles unknownFilesChecker = new HSMCheckUnknownFiles();

    final StoreAccessor storeAccessor = mStoreAccessorProvider.get(volume.getId());
    final ZxVFS vfs = storeAccessor.getVfs();
    final Directory directory = vfs.getRoot().resolveDirectory(
        storeAccessor.buildPath(new MailboxData(mboxId)).relativeTo(vfs.getRoot().getPath()));

    fileChecker.addCheckToDo(unexpectedChecker);
    fileChecker.addCheckToDo(new HSMCheckBakFiles(mOp, vfs));
    fileChecker.addCheckToDo(unknownFilesChecker);
    fileChecker.doInspectDir(directory);
    int fileInspected = fileChecker.getInspectedFileNumber();

    this.getContext().add("numCheckedBlobs", fileInspected);
    mOp.feedback();

    // Zero inspected files marks the volume id as having an empty or absent mailbox folder.
    if (fileInspected == 0) {
      this.getContext().addToSet("emptyOrUnexistingFolders", volume.getId());
    }

    this.mOp.getContext().add("numUnknownFiles", unknownFilesChecker.getUnknownFilesCount());

    return unexpectedChecker.getUnexpectedBlobs();
  }

  /**
   * Loads the account-to-mailbox map on first use and scans it linearly for mboxId, parsing each
   * value's string form as an int. Returns null when no entry matches or provisioning fails for
   * the match. A failure to load the map is logged and thrown as UnableToFindAccountError. If the
   * loaded map is empty, it is fetched again on every call.
   */
  private Account getAccountByMailboxId(
      Integer mboxId,
      Connection conn
  ) throws OperationBlockingError {
    if (this.mAccountToMbox.isEmpty()) {
      try {
        this.mAccountToMbox = Mailbox.getMapAccountsAndMailboxes(conn);
      }
      catch (ZimbraException e) {
        OperationBlockingError newEx = new UnableToFindAccountError(Integer.toString(mboxId));
        newEx.initCause(e);
        ZELog.powerstore.err(newEx.toString());

        throw newEx;
      }
    }
    for (String accountId : this.mAccountToMbox.keySet()) {
      Integer mailboxId = Integer.parseInt(this.mAccountToMbox.get(accountId).toString());
      if (mailboxId.equals(mboxId)) {
        try {
          return this.mProvisioning.getAccountById(accountId);
        }
        catch (ZimbraException e) {
          return null;
        }
      }
    }
    return null;
  }

  private ZELegacyOperationContext getContext() {
    return this.mOp.getContext();
  }

  @Override
  public String toString() {
    return "ZEPowerstoreCheckBlob{" +
        "mOp=" + mOp +
        '}';
  }

  /**
   * The connection serves only to turn requested mailbox ids into account ids and is closed before
   * returning; with no list, the account list is empty. On any error the failure is logged and an
   * empty iterator is returned, so the drive pass checks nothing.
   */
  @Nonnull
  private CloseableIterator<BlobInfoFromDb> getDriveBlobs(@Nonnull StoreVolume storeVolume) {
    final String volumeId = storeVolume.getId();
    Connection connection = null;
    try {
      connection = this.mDatabaseAccessor.getConnection();

      return new DriveBlobsIterator(
          mDriveStatements,
          volumeId,
          mDriveStoreProvider.get(volumeId),
          getAccountIdsByMboxIds(mMailboxesToCheck, connection));
    } catch (Exception e) {
      ZELog.drive.err(ZEUtils.exceptionToString(e));
      return new CloseableEmptyIterator<>();
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }

  /**
   * Null or empty input gives an empty list. Mailboxes without an account are dropped, so [5, 7]
   * with no account for 7 gives only the id of 5's account.
   */
  @Nonnull
  private Collection<String> getAccountIdsByMboxIds(
      @Nullable Collection<Integer> mboxIds,
      @Nonnull Connection connection) throws OperationBlockingError
  {
    Collection<String> accountIds;
    if (mboxIds == null || mboxIds.isEmpty()) {
      accountIds = Collections.emptyList();
    }
    else {
      accountIds = new ArrayList<>(mboxIds.size());

      for (Integer mboxId : mboxIds)
      {
        Account accountByMailboxId = this.getAccountByMailboxId(mboxId, connection);
        if (accountByMailboxId != null) {
          accountIds.add(accountByMailboxId.getId());
        }
      }
    }

    return accountIds;
  }

  /**
   * A blob without a digest gets the default result and its path is not recorded. Otherwise a
   * missing file gives PENDING_FIX_DB_ON_MISSING or MISSING. An existing file is recorded as seen,
   * and with checkDigests its size and digest are compared, with repairs tried on Zimbra items
   * when the operation allows fixing wrong digests.
   */
  @Nonnull
  private CheckBlobResult doCheckBlob(@Nonnull BlobInfoFromDb blob, boolean checkDigests) {
    CheckBlobResult result = new CheckBlobResult(blob); // If nothing is done, status of the blob result is considered correct

    // If no digest --> no check needed
    if (!blob.hasDigest()) {
      return result;
    }

    try {
      // Check if file exists
      if (!blob.doBlobFileExist()) {
        // If we want to fix DB on missing blob: mark it for deletion from the DB
        if (mOp.fixDBOnMissingBlob()) {
          return new CheckBlobResult(CheckBlobResult.Status.PENDING_FIX_DB_ON_MISSING,
                  "", blob);
        }

        // Else we report missing blob
        String warningMessage;

        if (blob.isRevision()) {
          warningMessage = "Missing Revision Blob file:  ";
        } else {
          warningMessage = "Missing Blob file: ";
        }

        return new CheckBlobResult(
                CheckBlobResult.Status.MISSING,
                warningMessage + blob.toString(),
                blob
        );
      }

      // Existing drive blob paths are remembered so findUnexpectedDriveBlobs does not flag them.
      blob.getItemId().interpret(new ItemData.DefaultInterpreterNoException<Void>() {
        @Override
        public Void interpret(DriveItemData item) {
          ZEPowerstoreCheckBlob.this.mDriveBlobPaths.add(blob.getBlobPath());
          return null;
        }
      });

      // If we are not going to check the digests, simply exit here
      if (!checkDigests) {
        addCheckedFiles(blob.getBlobPath());
        return result;
      }

      boolean correctExecution = false;
      com.jalretia.lib.vfs.File blobFile = blob.getFile();

      result = getResultFromBlob(blob, blobFile);

      // Double compression: the file is unzipped once in place and checked again. The fixed result
      // stands only if the recheck succeeds; otherwise the recheck result is kept.
      if (result.getStatus().equals(CheckBlobResult.Status.DOUBLE_COMPRESSION) && mOp.fixWrongDigests()  && isZimbraItem(blob)) {
        VfsUtils.unzipFile(blobFile);
        correctExecution = true;
        result = getFixedIncorrectCompressedResult(blob);

        CheckBlobResult newResult = getResultFromBlob(blob, blob.getFile());
        if (! newResult.isSuccess()){
          result = newResult;
        }
      }

      if (result.getStatus().equals(CheckBlobResult.Status.SIZE_DIGEST_MISMATCH) && mOp.fixWrongDigests() && isZimbraItem(blob)) {

        // Digests of the file's content, read through the uncompressed-digest helper; cases 1 and
        // 3 below use them.
        Pair<Set<String>, Long> blobInfo = VfsUtils.computeUncompressedDigest(blobFile);

        InputStream inputStream = null;
        try {
          inputStream = new BufferedInputStream(blobFile.openInputStreamWrapper());

          boolean isGzipped = Utils.isGzipped(inputStream);

          int mboxId = blob.getMailboxData().getId();

          // The mailbox for the database update is reloaded only when the blob's mailbox differs
          // from the cached one.
          if (mMailbox == null || mMailbox.getId() != mboxId) {
            mMailbox = mMailboxManager.getMailboxById(mboxId);
          }

          if ((blob.getSize() != blobFile.size().syncAndGet()) && isGzipped)
          /*
           * CASE 1: the file is gzipped and its size differs from the one in DB.
           * If the DB digest is among the computed ones, the digest in DB gets fixed.
           */
          {
            if (blobInfo.getFirst().contains(blob.getDigest())) {
              Connection dbConnection = this.mDatabaseAccessor.getConnection();
              try {
                correctExecution = ZEPowerstoreUtils.updateDbItemDigest(
                    dbConnection, mMailbox, blob,
                    VfsUtils.computeDigests(blobFile, blob.getSize()).getFirst().iterator().next()
                );
              }
              finally {
                DatabaseAccessor.quietClose(dbConnection);
              }

              if (correctExecution) {
                result = getFixedIncorrectCompressedResult(blob);
              }
            }
          }
          else if (isGzipped)
          /*
           * CASE 2: the file is gzipped: the decompressed stream is checked against the digest in DB.
           */
          {
            Pair<Set<String>, Long> blobInfoDecompressed = VfsUtils.computeUncompressedDigest(new GZIPInputStream(inputStream));

            // The decompressed digest matches: fix the size in DB
            if (blobInfoDecompressed.getFirst().contains(blob.getDigest())) {
              Connection dbConnection = this.mDatabaseAccessor.getConnection();
              try {
                correctExecution = ZEPowerstoreUtils.updateDbItemSize(dbConnection, mMailbox, blob,
                    blobInfoDecompressed.getSecond());
              } finally {
                DatabaseAccessor.quietClose(dbConnection);
              }
              if (correctExecution) {
                result = getFixedIncorrectCompressedResult(blob);
              }
            }
          }
          else if (StoreType.LOCAL.equals(mStoreAccessorProvider.get(blob.getVolumeId()).getType()))
          {
            // Not gzipped, on a local store: compare the DB digest with the digest of the compressed content
            String digestCompressed = getZipDigestFromBlobRaw(blobFile);
            // A match means the database digest equals the digest of the gzipped content, so it is
            // replaced with the first digest computed over the file.
            if (digestCompressed.equals(blob.getDigest())) {
              Connection dbConnection = this.mDatabaseAccessor.getConnection();
              try {
                correctExecution = ZEPowerstoreUtils.updateDbItemDigest(
                    dbConnection, mMailbox, blob, blobInfo.getFirst().iterator().next()
                );
              } finally {
                DatabaseAccessor.quietClose(dbConnection);
              }

              if (correctExecution) {
                result = getFixedIncorrectCompressedResult(blob);
              }
            }
          }
        } finally {
          ZEUtils.closeQuietly(inputStream);
        }
      }

      // Counted once per blob, whether the fix was an unzip or a database update.
      if (correctExecution) {
        mOp.getContext().inc("incorrectDigestsFixed");
      }
    } catch (Exception e) {
      // Errors are logged as warnings; the blob is still recorded as seen below and keeps the
      // result computed so far.
      ZELog.powerstore.warn(mOp, "[SE] Error checking item " + blob.getItemId()
          + ": " + e.getMessage());
    }

    addCheckedFiles(blob.getBlobPath());
    return result;
  }

  /**
   * Computes the SHA-256 of the file's content, gzip-compressed on the fly and encoded as
   * file-system-safe base64. The compressed bytes go only into the digest and are never written
   * anywhere.
   */
  private String getZipDigestFromBlobRaw(com.jalretia.lib.vfs.File blobFile) throws NoSuchAlgorithmException, IOException, VfsError {
    InputStream inputStream = null;
    try {
      inputStream = blobFile.openInputStreamWrapper();
      MessageDigest sha256DigestCompressed = MessageDigest.getInstance("SHA-256");
      DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), sha256DigestCompressed);
      GZIPOutputStream gzip = new GZIPOutputStream(dos);
      try {
        IOUtils.copy(inputStream, gzip);
      } finally {
        // Closing the gzip stream before digest() writes the gzip trailer into the digest;
        // digesting first would leave it out.
        ZEUtils.closeQuietly(gzip);
      }
      return Utils.encodeFSSafeBase64(sha256DigestCompressed.digest());
    } finally {
      ZEUtils.closeQuietly(inputStream);
    }
  }

  private CheckBlobResult getFixedIncorrectCompressedResult(BlobInfoFromDb blob) {
    return new CheckBlobResult(CheckBlobResult.Status.FIXED_INCORRECT_COMPRESSED,
        String.format(FORMAT_MESSAGE_STATUS_FIXED_INCORRECT_COMPRESSED, blob.getMailboxData(), blob.getMailItem().getId(), blob.getMailItem().getPath())
        , blob);
  }

  /**
   * Zimbra items whose type is not 8 are first tested for double gzip, which gives
   * DOUBLE_COMPRESSION. Otherwise, and for all drive items, size and digest are compared by
   * ZEPowerstoreUtils.
   */
  private CheckBlobResult getResultFromBlob(BlobInfoFromDb blob, com.jalretia.lib.vfs.File blobFile) throws Exception
  {
    return blob.getItemId().interpret(new ItemData.Interpreter<CheckBlobResult, Exception>() {
      @Override
      public CheckBlobResult interpret(ZimbraItemData item) throws Exception {
        if (blob.getMailItem().getType() != 8 && VfsUtils.isDoubleGzipped(blobFile)) {
          return new CheckBlobResult(CheckBlobResult.Status.DOUBLE_COMPRESSION,
                  String.format(FORMAT_MESSAGE_STATUS_DOUBLE_COMPRESSION, blob.getMailboxData(), blob.getMailItem().getId()
                          , blob.getMailItem().getPath())
                  , blob);
        }

        return ZEPowerstoreUtils.isSizeAndDigestEquals((AbstractBlobInfo) blob, blobFile);
      }

      @Override
      public CheckBlobResult interpret(DriveItemData item) throws Exception
      {
        return ZEPowerstoreUtils.isSizeAndDigestEquals((DriveBlobInfoFromDb) blob, blobFile);
      }
    });
  }

  /**
   * True for Zimbra items and false for drive items; doCheckBlob uses it to allow repairs only on
   * Zimbra items.
   */
  private boolean isZimbraItem(AbstractBlobInfo blob) {
    return blob.getItemId().interpret(
        new ItemData.InterpreterNoException<Boolean>() {
          @Override
          public Boolean interpret(ZimbraItemData item) throws RuntimeException {
            return true;
          }

          @Override
          public Boolean interpret(DriveItemData item) throws RuntimeException {
            return false;
          }
        });
  }

  /**
   * Zimbra items ask the mailbox's account. Drive items ask provisioning whether the account is on
   * this server, and requireNonNull throws if the account id is unknown.
   */
  private boolean isLocalAccountOrMailbox(BlobInfoFromDb blob) {
    return blob.getItemId().interpret(
        new ItemData.InterpreterNoException<Boolean>() {
          @Override
          public Boolean interpret(ZimbraItemData item) throws RuntimeException {
            return mMailboxManager.getMailboxById(blob.mMailboxData.getId()).getAccount().isLocalAccount();
          }

          @Override
          public Boolean interpret(DriveItemData item) throws RuntimeException {
            return mProvisioning.onLocalServer(Objects.requireNonNull(mProvisioning.getAccountById(blob.mMailboxData.getAccountId())));
          }
        });
  }

  /**
   * Wrong digests are counted separately for Zimbra and drive items.
   */
  private void wrongDigestAttributeIncrement(BlobInfoFromDb blob) {
    blob.getItemId().interpret(new ItemData.InterpreterNoException<Void>() {
      @Override
      public Void interpret(ZimbraItemData item) throws RuntimeException {
        mOp.getContext().inc("numWrongDigestBlobs");
        return null;
      }

      @Override
      public Void interpret(DriveItemData item) throws RuntimeException {
        mOp.getContext().inc("numWrongDigestDriveBlobs");
        return null;
      }
    });
  }

  /**
   * Only the Zimbra branch is overridden here.
   */
  private void doubleCompressionAttributeIncrement(BlobInfoFromDb blob) {
    blob.getItemId().interpret(new ItemData.DefaultInterpreterNoException<Void>() {
      @Override
      public Void interpret(ZimbraItemData item) throws RuntimeException {
        mOp.getContext().inc("doubleCompressionBlobs");
        return null;
      }
    });
  }

  private void incrementCorrectBlobs(BlobInfoFromDb blob) {
    blob.getItemId().interpret(new ItemData.InterpreterNoException<Void>() {
      @Override
      public Void interpret(ZimbraItemData item) throws RuntimeException {
        mNumCorrectItems++;
        return null;
      }

      @Override
      public Void interpret(DriveItemData item) throws RuntimeException {
        mNumCorrectDriveItems++;
        return null;
      }
    });
  }

  /**
   * Routes each result by status. OK counts the blob, MISSING feeds the per-mailbox processor, and
   * PENDING_FIX_DB_ON_MISSING queues a row deletion. Mismatches and double compression are counted
   * and logged only for non-revisions, and any other status, such as FIXED_INCORRECT_COMPRESSED,
   * is only logged.
   */
  private void processCheckBlobResult(BlobInfoFromDb blob, CheckBlobResult result, boolean isRevision) {
    switch (result.getStatus()) {
      case OK:
        this.incrementCorrectBlobs(blob);

        if (mOp.getIsTracedLog()) {
          try {
            ZELog.powerstore.info(mOp, "[TRACE] The item " + blob.getBlobPath() + " is correct.");
          } catch (Exception e) {
          }
        }
        break;
      case MISSING:
        addCheckBlobResult(result);
        break;
      case SIZE_DIGEST_MISMATCH:
        if (!isRevision) {
          wrongDigestAttributeIncrement(blob);
          result.printToLog(mOp);
        }
        break;
      case PENDING_FIX_DB_ON_MISSING:
        addPendingDeleteBlob(blob);
        break;
      case DOUBLE_COMPRESSION:
        if (!isRevision) {
          doubleCompressionAttributeIncrement(blob);
          result.printToLog(mOp);
        }
        break;
      default:
        result.printToLog(mOp);
        break;
    }

  }

  /**
   * Checks the blob and, for Zimbra items, each of its revisions, counting every one in
   * mNumCheckedItems: an item with 2 revisions adds 3. The counters are republished to the context
   * after each blob so that progress shows during the run.
   */
  private void processSingleBlob(BlobInfoFromDb blob, boolean checkDigests) {
    // Do check
    mNumCheckedItems++;

    this.processCheckBlobResult(blob, this.doCheckBlob(blob, checkDigests), false);

    blob.getItemId().interpret(new ItemData.InterpreterNoException<Void>() {
      @Override
      public Void interpret(ZimbraItemData item) {
        if (blob.hasRevisions()) {
          //processing revisions
          for (BlobInfoFromDb revision : blob.getRevisions()) {
            mNumCheckedItems++;
            processCheckBlobResult(revision, doCheckBlob(revision, checkDigests), true);
          }
        }

        return null;
      }

      @Override
      public Void interpret(DriveItemData item) {
        return null;
      }
    });

    getContext().setAttr("numCorrectItems", mNumCorrectItems);
    getContext().setAttr("numCorrectDriveItems", mNumCorrectDriveItems);
    getContext().setAttr("numCheckedItems", mNumCheckedItems);
  }
}
