/*
 * Writes, soft-deletes and purges account, item, digest, container and index data in the
 * file-based backup, on top of the read-only store it extends. Writes and deletions take a lock
 * from the lock manager on the account id, item id or digest string, do the filesystem work
 * synchronously and return an already settled future. Account metadata lives in an "account_info"
 * file under accounts/<id>. Soft deletion appends a state whose "deleted" flag is true, and for
 * items it also renames the item file with a ".del" suffix. After each metadata change the
 * matching entry in mAccountsMetadata or mItemsMetadata is expired so that later reads reload it
 * from disk.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.BackupBlobAccessorFactory;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupContainerId;
import com.jalretia.modules.backup.v2.BackupContainerType;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupLock;
import com.jalretia.modules.backup.v2.BackupStore;
import com.jalretia.modules.backup.v2.BackupStoreLockManager;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataStateImpl;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.SpaceThresholdProvider;
import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.WriteInfoImpl;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Clock;

public class LegacyBackupStore extends LegacyBackupStoreReadOnly implements BackupStore
{
  private static final int         CHUNK_SIZE = 65536;

  /**
   * Writes digest files into the blob volume; its volume filesystem is also handed to the parent
   * as the place where digests are read from.
   */
  private final BackupBlobWriter                 mBackupBlobWriter;
  /**
   * Explicit switch for on-the-fly metadata writing; when it is absent or false, the server
   * configuration of the local server decides.
   */
  private final Optional<Boolean>                mWriteOnTheFly;
  /**
   * Passed to the metadata extractor when the last state is cloned for a soft delete.
   */
  private final EmptyExceptionReceiver           mEmptyExceptionReceiver;
  private final ServerConfig                     mServerConfig;
  /**
   * Shared selector used to look up the newest metadata state in writeItem.
   */
  private final DateSelector                     mMostRecentDateSelector;
  /**
   * Source of the timestamp in the name of each new mailbox index archive.
   */
  private final Clock                            mClock;
  private Provisioning mProvisioning;

  /**
   * @param root file system holding the backup
   * @param backupBlobWriter writes raw digests to the backup
   * @param backupBlobAccessorFactory used for getting the original data back for a digest
   * @param spaceThresholdProvider provides the free space threshold
   * @param configAccessor ConfigAccessor representing the main configuration
   * @param lockManager to lock backup elements
   * @param limitedMetadataReader reads the metadata
   * @param configProvider provides the server configuration
   */
  public LegacyBackupStore(ZxVFS root,
                           BackupBlobWriter backupBlobWriter,
                           BackupBlobAccessorFactory backupBlobAccessorFactory,
                           SpaceThresholdProvider spaceThresholdProvider,
                           ConfigAccessor configAccessor,
                           BackupStoreLockManager lockManager,
                           LimitedMetadataReader limitedMetadataReader, ConfigProvider configProvider,
                           Optional<Boolean> writeOnTheFly,
                           Provisioning provisioning,
                           Clock clock)
  {
    // Uses the default metadata extractor factory and otherwise passes every argument through
    // unchanged.
    this(root, backupBlobWriter, backupBlobAccessorFactory, spaceThresholdProvider, configAccessor,
            new LegacyBackupStoreMetadataExtractorFactoryImpl(),lockManager, limitedMetadataReader,
            configProvider, writeOnTheFly, provisioning, clock);
  }


  /**
   * @param root file system holding the backup
   * @param backupBlobWriter writes raw digests to the backup
   * @param backupBlobAccessorFactory used for getting the original data back for a digest
   * @param spaceThresholdProvider provides the free space threshold
   * @param configAccessor ConfigAccessor representing the main configuration
   * @param metadataExtractorFactory creates the metadata extractors
   * @param lockManager to lock backup elements
   * @param limitedMetadataReader reads the metadata
   * @param configProvider provides the server configuration
   */
  public LegacyBackupStore(ZxVFS root,
                           BackupBlobWriter backupBlobWriter,
                           BackupBlobAccessorFactory backupBlobAccessorFactory,
                           SpaceThresholdProvider spaceThresholdProvider,
                           ConfigAccessor configAccessor,
                           LegacyBackupStoreMetadataExtractorFactory metadataExtractorFactory,
                           BackupStoreLockManager lockManager,
                           LimitedMetadataReader limitedMetadataReader, ConfigProvider configProvider,
                           Optional<Boolean> writeOnTheFly,
                           Provisioning provisioning,
                           Clock clock)
  {
    // The parent gets the blob writer's volume filesystem, so digests written here are read back
    // from that same volume.
    super(root,
        backupBlobAccessorFactory,
        spaceThresholdProvider,
        configAccessor,
        metadataExtractorFactory,
        lockManager,
        limitedMetadataReader,
        backupBlobWriter.getBlobVolumeFS(),
          configProvider,
        provisioning
    );
    mBackupBlobWriter = backupBlobWriter;
    mWriteOnTheFly = writeOnTheFly;
    mProvisioning = provisioning;
    // The exception receiver and the selector are stateless helpers, so one of each is shared by
    // every call.
    mEmptyExceptionReceiver = new EmptyExceptionReceiver();
    mMostRecentDateSelector = new MostRecentDateSelector();
    mServerConfig = configProvider.getServerConfig();
    mClock = clock;
  }


  @Override
  /**
   * Write an account to disk.
   *
   * @param metadata of the account to be added (only 1 version in it).
   * @param accountId is the ZimbraId of the account being written.
   */
  public Future<WriteInfo, VfsError> writeAccount(Metadata metadata,
                                                  ZimbraId accountId)
  {
    return writeAccount(metadata, accountId, false);
  }

  @Override
  /**
   * Tells the backup store to replace the index directory saved for a given account by providing it with a local
   * directory name
   *
   * @param mailboxIndex is the directory where the index has been stored
   * @param accountId is the ZimbraId of the account for who this index will be used
   */
  public Future<WriteInfo, VfsError> writeMailboxIndex( Directory mailboxIndex, ZimbraId accountId)
  {
    // Runs synchronously: the promise is already settled when it is returned, holding either the
    // archive size or the wrapped exception.
    final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

    TarArchiveOutputStream tarOutStream = null;
    try
    {
      final Directory accounts = mBackupDir.resolveDirectory("accounts");
      Directory accountsDirectory = accounts.resolveDirectory(accountId.getId());
      // Holds the index file found by the scan; if several files start with "index_", the last one
      // the iterator returns is kept.
      AtomicReference<File> backupIndex = new AtomicReference<>();
      accountsDirectory.fileIterator().syncAndGet().forEachRemaining(indexfile -> {
        if (indexfile.getName().startsWith("index_")) {
          backupIndex.set(indexfile);
        }
      });

      // The new archive gets a name from the current clock value, so it does not clash with the
      // old "index_" file, which stays in place until the new one is written.
      File newIndex = accountsDirectory.resolveFile("index_" + mClock.now()).create().syncAndGet();
      GZIPOutputStream gzipOutStream = new GZIPOutputStream(newIndex.openOutputStreamWrapper());
      tarOutStream = new TarArchiveOutputStream(gzipOutStream);
      final List<IOException> exceptionList = new ArrayList<>();
      // Adds the whole index directory to the tar inside gzip; I/O errors on single entries go
      // into exceptionList instead of stopping the archive.
      ZEUtils.addDirectoryToTar(mailboxIndex, tarOutStream, exceptionList);
      // The gzip stream is flushed and the tar stream closed before the byte count is read, so the
      // count covers the whole archive.
      gzipOutStream.flush();
      ZEUtils.closeQuietly(tarOutStream);

      // tarOutstream is null at the end so that it does not get closed a second time in the finally block
      WriteInfo info = new WriteInfoImpl(tarOutStream.getBytesWritten());
      tarOutStream = null;

      // The previous archive is removed after the new one is written, and this happens even when
      // errors were collected for single entries.
      if(backupIndex.get()!= null)
      {
        backupIndex.get().remove().sync();
      }
      // Only the first collected entry error is rethrown; the catch below turns it into a failed
      // promise.
      if( !exceptionList.isEmpty() ) {
        final IOException realCause = exceptionList.get(0);
        throw realCause;
      }
      promise.setSuccess(info);
    }
    catch(Exception ex)
    {
      final VfsError error = new VfsError(ex);
      promise.setFailure(error);
    }
    finally
    {
      ZEUtils.closeQuietly(tarOutStream);
    }

    return promise;
  }

  @Override
  /**
   * Overwrites the metadata of an account with the provided metadata.
   *
   * @param metadata of the account to be added (only 1 version in it).
   * @param accountId is the ZimbraId of the account being written.
   */
  public Future<WriteInfo, VfsError> overwriteAccount(Metadata metadata,
                                                      ZimbraId accountId)
  {
    return writeAccount(metadata, accountId, true);
  }

  private Future<WriteInfo, VfsError> writeAccount(Metadata metadata,
                                                  ZimbraId accountId, boolean overwrite)
  {
    // The account's item id is the key under which cached account metadata is expired in the
    // finally block.
    final BackupItemId backupAccountItemId = new BackupAccountItemId(accountId);

    // The account lock is held until the write has finished, because both writer paths call sync
    // before returning.
    final BackupLock lock = lock(accountId);

    try
    {
      final Directory accounts = mBackupDir.resolveDirectory("accounts");
      Directory accountsDirectory = accounts.resolveDirectory(accountId.getId());
      final File accountInfoFile = accountsDirectory.resolveFile("account_info");

      LegacyBackupStoreMetadataWriter metadataBuilder = new LegacyBackupStoreMetadataWriter(
          backupAccountItemId,
          mAccountsMetadata,
          accountInfoFile,
          mLimitedMetadataReader,
          mWriteOnTheFly.optValue(false) || mServerConfig.isWriteOnTheFlyMetadata(mProvisioning.getLocalServer()));

      // overwrite replaces the stored metadata with the given metadata, while write adds it to
      // what is already stored.
      if (overwrite)
      {
        try
        {
          return metadataBuilder.overwrite(metadata).sync();
        }
        catch(Exception ex)
        {
          final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
          // Exceptions from the writer are wrapped in a VfsError only when they are not one
          // already.
          return promise.setFailure(VfsError.wrapIfNeeded(ex));
        }
      }
      else
      {
        try
        {
          return metadataBuilder.write(metadata).sync();
        }
        catch(Exception ex)
        {
          final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
          return promise.setFailure(VfsError.wrapIfNeeded(ex));
        }
      }
    }
    finally{
      // Expiring the cached entry on every path, success or failure, makes the next read reload
      // account_info from disk.
      mAccountsMetadata.expire(backupAccountItemId);
      lock.unlock();
    }
  }

  @Override
  /**
   * Adds a new version of metadata for a given BackupItemId.
   *
   * @param metadata of the item to be added (only 1 version in it).
   * @param itemId is the BackupItemId of the item being written.
   */
  public Future<WriteInfo, VfsError> writeItem(Metadata metadata, BackupItemId itemId)
  {
    return writeItem(metadata, itemId, false);
  }

  @Override
  public Future<WriteInfo, VfsError> overwriteItem(Metadata metadata, BackupItemId itemId)
  {
    return writeItem(metadata, itemId, true);
  }

  private Future<WriteInfo, VfsError> writeItem(Metadata metadata, BackupItemId itemId, boolean overwrite)
  {
    BackupLock lock = lock(itemId);
    try
    {
      File itemFile;

      // The deleted flag of the newest state picks the item's file, the plain one or the ".del"
      // one; if no newest state is found, the default lookup is used.
      if( metadata.hasStateOn(mMostRecentDateSelector))
      {
        try
        {
          boolean isFileDeleted = metadata.get(mMostRecentDateSelector).get(0).isDeleted();
          itemFile = getItemFileById(itemId, isFileDeleted);
        }
        catch(UnableToFindStateInDateError ex)
        {
          itemFile = getItemFileById(itemId);
        }
      }
      else
      {
        itemFile = getItemFileById(itemId);
      }

      // Restore case: the file on disk is marked deleted but the new newest state is not, so the
      // ".del" suffix is stripped and the path is looked up again before writing.
      if(itemFile.getName().endsWith(".del"))
      {
        boolean isNewFileDeleted = metadata.get(new MostRecentDateSelector()).get(0).isDeleted();
        if(!isNewFileDeleted) // if ".del" & restored process
        {
          // For example "1234.del" is renamed to "1234" and then getItemFileById resolves the live
          // path again.
          itemFile.rename(itemFile.getName().replaceAll(".del$","")).syncAndGet();
          itemFile = getItemFileById(itemId);
        }
      }

      LegacyBackupStoreMetadataWriter metadataBuilder = new LegacyBackupStoreMetadataWriter(
          itemId,
          mItemsMetadata,
          itemFile,
          mLimitedMetadataReader,
          mWriteOnTheFly.optValue(false) || mServerConfig.isWriteOnTheFlyMetadata(mProvisioning.getLocalServer()));

      // As with accounts, overwrite replaces the stored metadata and write adds the given state to
      // it.
      if (overwrite)
      {
        return metadataBuilder.overwrite(metadata).sync();
      }
      else
      {
        return metadataBuilder.write(metadata).sync();
      }
    }
    catch(Exception ex)
    {
      // Every failure, including a missing state or a failed rename, becomes a VfsError that wraps
      // the original exception.
      final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
      promise.setFailure(new VfsError(ex));
      return promise;
    }
    finally
    {
      // The cache entry is expired and the lock released even when the write failed.
      mItemsMetadata.expire(itemId);
      lock.unlock();
    }
  }

  @Override
  public Future<WriteInfo, VfsError> writeContainer( BackupContainerId containerId, Container container)
  {
    // The container type picks the writer: server configuration is stored per date, purge
    // statistics as one record, and every other type as scan statistics keyed by the container id.
    if( containerId.getBackupContainerType().equals(BackupContainerType.SERVER_CONFIG)) {
      return new LegacyBackupStoreServerConfiguration(mBackupDir).write( container, containerId.getDate());
    }
    else if( containerId.getBackupContainerType().equals(BackupContainerType.PURGE_STATISTICS)) {
      return new LegacyBackupStorePurgeStatistics(mBackupDir).write( container);
    }
    else {
      return new LegacyBackupStoreScanStatistics(mBackupDir, containerId).write( container );
    }
  }

  @Override
  public Future<WriteInfo, VfsError> writeDigest(ContentAccessor contentAccessor)
  {
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    InputStream inputStream = null;
    try
    {
      final String digestStr = contentAccessor.getDigest();
      // The lock is keyed on the digest string, so concurrent writes of the same content are
      // serialized while different digests run in parallel.
      final BackupLock lock = lock(digestStr);

      try
      {
        // Digests are spread over subdirectories named by their first two characters, so digest
        // "ab12cd" is stored as ab/ab12cd.
        Directory digestDir = mBackupBlobWriter.getBlobVolumeFS().getRoot().resolveDirectory(digestStr.substring(0, 2));
        final File digestFile = digestDir.resolveFile(digestStr);
        // The two-character directory is created if missing before the existence check and the
        // write.
        digestFile.getParent().createRecursive().syncAndGet();
        // The content is addressed by its digest, so an existing file already holds it: the write
        // is skipped and reported as zero bytes written.
        if( digestFile.exists().syncAndGet() )
        {
          return promise.setSuccess(new WriteInfoImpl(0));
        }
        // Content that is already compressed and backed by a file is handed to the writer as that
        // file; otherwise its stream is passed to writeCompressed at the local server's
        // compression level.
        if( contentAccessor.isCompressed() && contentAccessor.getFile().hasValue() ) {
          return promise.setSuccess(mBackupBlobWriter.write(contentAccessor.getFile().getValue(),digestStr ));
        }
        else if(contentAccessor.isCompressed()){
          int compressionLevel = mServerConfig.getCompressionLevel(mProvisioning.getLocalServer());
          inputStream = contentAccessor.getDigestContent();
          return promise.setSuccess(mBackupBlobWriter.writeCompressed(inputStream, digestStr,compressionLevel));
        }
        else{
          int compressionLevel = mServerConfig.getCompressionLevel(mProvisioning.getLocalServer());
          inputStream = contentAccessor.getDigestContent();
          return promise.setSuccess(mBackupBlobWriter.writeCompressed(inputStream, digestStr, compressionLevel));
        }
      }
      finally
      {
        // The input stream is closed and the digest lock released whatever path returned;
        // closeQuietly is also reached when no stream was opened.
        ZEUtils.closeQuietly(inputStream);
        lock.unlock();
      }

    }
    catch( VfsError ex ) {
      return promise.setFailure(ex);
    }
    catch(Exception ex)
    {
      return promise.setFailure(new VfsError(ex));
    }
  }

  @Override
  public Future<WriteInfo, VfsError> delete(final BackupItemId itemId)
  {
    // Account ids go to the account soft delete; every other item kind gets the same item soft
    // delete.
    return itemId.interpret(new BackupItemInterpreter<Future<WriteInfo, VfsError>>()
    {
      @Override
      public Future<WriteInfo, VfsError> interpret(BackupZimbraItemId zimbraItemId)
      {
        return deleteEverythingButAccount(itemId);
      }

      @Override
      public Future<WriteInfo, VfsError> interpret(BackupDriveItemId driveItemId)
      {
        return deleteEverythingButAccount(itemId);
      }

      @Override
      public Future<WriteInfo, VfsError> interpret(BackupChatItemId chatItemId)
      {
        return deleteEverythingButAccount(itemId);
      }

      @Override
      public Future<WriteInfo, VfsError> interpret(BackupAccountItemId backupAccountItemId)
      {
        return LegacyBackupStore.this.delete(backupAccountItemId.getAccountId());
      }
    });

  }

  private Future<WriteInfo, VfsError> deleteEverythingButAccount(BackupItemId itemId)
  {
    final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    final File itemFile;
    try {
      // A missing account in the item's path ends the call with a failed promise before any lock
      // is taken.
      itemFile = getItemFileById(itemId);
    }catch( UnableToFindAccountInPathError ex){
      promise.setFailure(VfsError.wrapIfNeeded(ex));
      return promise;
    } catch(VfsError vfsError) {
      return promise.setFailure(vfsError);
    }

    LegacyBackupStoreMetadataExtractor metadataExtractor =
        new LegacyBackupStoreMetadataExtractor(
            itemId,
            mItemsMetadata,
            itemFile,
            new MostRecentDateSelector(),
            mLimitedMetadataReader
        );

    final boolean itemExists;
    try
    {
      // A name ending in ".del" means the item is already soft-deleted, so it counts as absent
      // without checking the disk.
      itemExists = itemFile.getName().endsWith(".del") ? false : itemFile.exists().syncAndGet();
      if( !itemExists ) {
        // Deleting an absent or already deleted item succeeds with zero bytes, and the second
        // argument of WriteInfoImpl is false.
        promise.setSuccess(new WriteInfoImpl(0,false));
        return promise;
      }
    }
    catch( VfsError ex ) {
      return promise.setFailure(ex);
    }

    final BackupLock lock = lock(itemId);

    try
    {
      // The new state is a copy of the latest one with only "deleted" set, so every other field of
      // the item is kept.
      Container mostRecentState = metadataExtractor.getMetadata(mEmptyExceptionReceiver).cloneLastState();
      mostRecentState.putBoolean("deleted", true);
      MetadataState state = new MetadataStateImpl(mostRecentState);
      Metadata metadata = new MetadataImpl(itemId, Collections.singletonList(state));
      // The deleted state is written through writeItem before the rename, so it is stored at the
      // path that still has no ".del" suffix.
      final Future<WriteInfo, VfsError> writtenFuture = writeItem(metadata, itemId);
      // After the rename, a later writeItem with a state that is not deleted strips the suffix
      // again, which is how a restore brings the item back.
      itemFile.rename(itemFile.getName()+".del").syncAndGet();
      // writeItem has already finished synchronously, so get() returns at once with its result or
      // throws its failure into the catch below.
      promise.setSuccess(writtenFuture.get());
    } catch( Exception ex ) {
      promise.setFailure(VfsError.wrapIfNeeded(ex));
      return promise;
    } finally
    {
      // Expiring the cache after the rename makes the next read find the ".del" file and the new
      // deleted state.
      mItemsMetadata.expire(itemId);
      lock.unlock();
    }

    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> purgeAccount( ZimbraId accountId )
  {
    final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    final Directory accounts = mBackupDir.resolveDirectory("accounts");
    Directory accountsDirectory = accounts.resolveDirectory(accountId.getId());

    // The account lock is taken before the directory is removed, so concurrent account writes
    // cannot run while account_info and the index are being deleted.
    final BackupLock lock = lock(accountId);

    try {
      // Removes the whole account directory recursively, which is a hard purge, unlike the soft
      // delete in delete(ZimbraId).
      accountsDirectory.removeRecursive().syncAndGet();
      promise.setSuccess(new WriteInfoImpl(0));
    } catch( VfsError ex ) {
      promise.setFailure(ex);
      return promise;
    } finally {
      lock.unlock();
    }
    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> purgeItem(BackupItemId backupItemId)
  {
    // The item lock covers resolving the path and starting the removal; it is released as soon as
    // writer.remove() returns its future.
    BackupLock lock = lock(backupItemId);

    try
    {
      File file = getItemFileById(backupItemId);
      LegacyBackupStoreWriter writer = new LegacyBackupStoreWriter(file);
      return writer.remove();
    }
    catch( VfsError | UnableToFindAccountInPathError ex )
    {
      final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
      promise.setFailure(VfsError.wrapIfNeeded(ex));
      return promise;
    }
    finally
    {
      lock.unlock();
    }
  }

  @Override
  public Future<WriteInfo, VfsError> purgeDigest(String digest)
  {
    BackupLock lock = lock(digest);

    try {

      // Uses the same two-character subdirectory layout as writeDigest to find the digest file.
      final Directory digestDir = mBackupBlobWriter.getBlobVolumeFS().getRoot().resolveDirectory(digest.substring(0, 2));
      File digestFile = digestDir.resolveFile(digest);

      if( digestFile.exists().syncAndGet() ) {
        LegacyBackupStoreWriter writer = new LegacyBackupStoreWriter(digestFile);
        return writer.remove();
      }
      // A digest that is already missing only logs a warning and counts as a zero-byte success, so
      // running the purge twice does no harm.
      ZELog.backup.warn("Digest " + digestFile.getName() + " not found.");
      Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
      promise.setSuccess(new WriteInfoImpl(0));
      return promise;
    } catch(Exception e) {
      Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
      promise.setFailure(VfsError.wrapIfNeeded(e));
      return promise;
    } finally
    {
      lock.unlock();
    }

  }


  @Override
  public Future<WriteInfo, VfsError> delete(ZimbraId accountId)
  {
    final BackupItemId backupAccountItemId = new BackupAccountItemId(accountId);
    Promise<WriteInfo, VfsError> promise = new VfsPromise<>();
    final Directory accounts = mBackupDir.resolveDirectory("accounts");
    // The account directory is resolved from accountId.toString() here, while the other account
    // methods use getId().
    final Directory accountsDirectory = accounts.resolveDirectory(accountId.toString());
    final File accountInfoFile = accountsDirectory.resolveFile("account_info");
    LegacyBackupStoreMetadataExtractor metadataExtractor = new LegacyBackupStoreMetadataExtractor(
        backupAccountItemId,
        mAccountsMetadata,
        accountInfoFile,
        new MostRecentDateSelector(),
        mLimitedMetadataReader
    );

    final BackupLock lock = lock(accountId);

    try {

      // Only existing accounts get a deleted state; a missing directory logs a warning and returns
      // a zero-byte success.
      if( accountsDirectory.exists().syncAndGet() )
      {
        // The latest account state is cloned and "deleted" set to true, keeping the other account
        // fields, and it is then added through writeAccount.
        Container mostRecentState = metadataExtractor.getMetadata(mEmptyExceptionReceiver).cloneLastState();
        mostRecentState.putBoolean("deleted", true);
        MetadataState state = new MetadataStateImpl(mostRecentState);
        Metadata metadata = new MetadataImpl(new BackupAccountItemId(accountId), Collections.singletonList(state));
        // writeAccount takes the account lock again while this method already holds it.
        final Future<WriteInfo, VfsError> writtenFuture = writeAccount(metadata, accountId);
        promise.setSuccess(writtenFuture.get());
      } else {
        ZELog.backup.warn("Cannot delete account '"+accountId+"' not found in backup");
        promise.setSuccess(new WriteInfoImpl(0));
        return promise;
      }
    } catch( Exception ex ) {
      promise.setFailure(VfsError.wrapIfNeeded(ex));
      return promise;
    } finally {
      // The cached account metadata is expired whatever happened, so the deleted flag is visible
      // on the next read.
      mAccountsMetadata.expire(backupAccountItemId);
      lock.unlock();
    }
    return promise;
  }

  @Override
  public Future<WriteInfo, VfsError> purgeContainer(BackupContainerId containerId, Container container)
  {

    final Promise<WriteInfo, VfsError> promise = new VfsPromise<>();

    // Only server configuration containers are purged, each found by the "NAME" string of the
    // given container.
    if(containerId.getBackupContainerType().equals(BackupContainerType.SERVER_CONFIG))
    {
      return new LegacyBackupStoreServerConfiguration(mBackupDir).remove( container.getString("NAME") );
    }
    else
    {
      // Do nothing. Other container types are left untouched
      return promise.setSuccess(new WriteInfoImpl(0));
    }
  }

  @Override
  public Future<WriteInfo, VfsError> purgeServerConfiguration(final String nameOfServerConfig)
  {
    Promise<WriteInfo, VfsError> promise =  new VfsPromise<>();
    // Server configurations are files named after the configuration under the backup's "server"
    // directory.
    Directory catcherServerDir = mBackupDir.resolveDirectory("server");
    File serverConfig = catcherServerDir.resolveFile(nameOfServerConfig);

    try
    {
      // A missing configuration is only logged, so purging it again still succeeds.
      if(serverConfig.exists().syncAndGet())
      {
        serverConfig.remove().syncAndGet();
      }
      else
      {
        ZELog.backup.warn("Server Configuration "+ serverConfig.getName() + "not found.");
      }
    }
    catch(VfsError vfsError)
    {
      promise.setFailure(vfsError);
      return promise;
    }
    promise.setSuccess(new WriteInfoImpl(0)); // if no file was found nothing was purged.
    return promise;
  }

  @Override
  public boolean canWriteStatistics()
  {
    return true;
  }

  @Override
  public boolean canWriteServerConfig()
  {
    return true;
  }

  @Override
  public Future<Boolean, VfsError> initialize()
  {
    // Each server creates its own marker file, "lock_" followed by its server id, in the backup
    // directory.
    final String mylockfilename = "lock_"+mConfigAccessor.getCurrentServerId();
    final VfsPromise<Boolean> promise = new VfsPromise<>();

    try
    {
      boolean firstInitialization = false;
      // The result is true only when this call created the backup directory, which tells the
      // caller that the backup is new.
      if( !mBackupDir.exists().syncAndGet() )
      {
        firstInitialization = true;
        mBackupDir.create().syncAndGet();
      }
      final File lockFile = mBackupDir.resolveFile( mylockfilename );
      // The marker file is created on every call, not only on the first one.
      lockFile.create().syncAndGet();
      promise.setSuccess(firstInitialization);
    }
    catch( VfsError ex )
    {
      promise.setFailure( ex );
    }
    return promise;
  }

  @Override
  public Future<Null, VfsError> remove(BackupItemId zimbraItemId)
  {
    final Promise<Null, VfsError> promise = new VfsPromise<>();
    // The cache is expired before the removal, so the entry is dropped even if the removal then
    // fails.
    mItemsMetadata.expire(zimbraItemId);

    try
    {
      // Unlike the soft delete, this removes the item file at once, with no deleted state written
      // and no lock taken.
      getItemFileById(zimbraItemId).remove().syncAndGet();
    }
    catch (Throwable e)
    {
      // Any Throwable, including errors in resolving the path, becomes a failed promise and is not
      // thrown to the caller.
      return promise.setFailure(VfsError.wrapIfNeeded( e ));
    }
    return promise.setSuccess(null);
  }

  @Override
  public Future<Null, VfsError> remove(ZimbraId accountId)
  {
    final BackupItemId backupAccountItemId = new BackupAccountItemId(accountId);
    final Promise<Null, VfsError> promise = new VfsPromise<>();
    // Expires the cached account metadata first, then removes only the account_info file; other
    // files in the account directory stay.
    mAccountsMetadata.expire(backupAccountItemId);

    try
    {
      getAccountInfoFile(accountId).remove().syncAndGet();
    }
    catch (Throwable e)
    {
      return promise.setFailure(VfsError.wrapIfNeeded( e ));
    }
    return promise.setSuccess(null);
  }
}
