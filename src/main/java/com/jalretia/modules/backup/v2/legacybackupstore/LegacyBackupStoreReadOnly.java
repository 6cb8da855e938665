/*
 * Reads a legacy on-disk backup layout in which each account lives in accounts/<accountId>/ with
 * an account_info and an account_stat file, and its items sit in bucket subdirectories of an items
 * tree or a drive-items tree. Each visit method resolves these paths under the root, takes a lock
 * from the lock manager for the account or item, builds a metadata extractor through the extractor
 * factory, and hands the resulting Metadata to a MetadataVisitor. Errors are passed to an
 * ExceptionReceiver rather than thrown; in the bulk scans its return value decides whether the
 * scan continues. The two metadata caches are shared by every extractor built here and are emptied
 * only by invalidateCache. Server configuration files, scan statistics and store checks are
 * handled by helper objects created in the constructor.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.EmptyBackupAccount;
import com.jalretia.lib.Error.InvalidBackupFileError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Error.UnableToFindAccountItemInPathError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterPassAll;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.BackupBlobAccessorFactory;
import com.jalretia.modules.backup.operations.MetadataHasNoStatesException;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupContainerId;
import com.jalretia.modules.backup.v2.BackupContainerType;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupLock;
import com.jalretia.modules.backup.v2.BackupStoreLockManager;
import com.jalretia.modules.backup.v2.BackupStoreReadOnly;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.CachedMap;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataVisitor;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.modules.backup.v2.SpaceThresholdProvider;
import com.jalretia.modules.backup.v2.StoreInfo;
import com.jalretia.modules.backup.v2.StubContentAccessorFactory;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.ExceptionReceiver;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.openzal.zal.MailboxData;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.Filter;

public class LegacyBackupStoreReadOnly implements BackupStoreReadOnly
{
  /**
   * Directory and file names of the layout: ACCOUNTS_DIR sits at the root and holds one directory
   * per account, which contains ACCOUNT_FILE and ACCOUNT_STAT plus the ITEMS_DIR and
   * DRIVE_ITEMS_DIR trees; SERVER_DIR also sits at the root and holds the server configuration
   * files.
   */
  public static final String ACCOUNTS_DIR               = "accounts";
  public static final String ITEMS_DIR                  = "items";
  public static final String DRIVE_ITEMS_DIR            = "drive_items";

  public static final String SERVER_DIR                 = "server";

  public static final String ACCOUNT_FILE               = "account_info";
  public static final String ACCOUNT_STAT               = "account_stat";

  /**
   * Pattern for the timestamp that follows the "backup_" prefix in server configuration file
   * names: day, month and two-digit year, then hour, minute and second, separated by '#'.
   */
  public static final String SERVER_CONF_DATE_FORMAT     = "dd_MM_yy#HH_mm_ss";

  /**
   * Item file name suffixes. _visitItems strips TMP_EXT and visits the item, and it includes or
   * skips DEL_EXT files depending on its flag. getItemFileById falls back to the DEL_EXT file when
   * the plain one is absent.
   */
  public static final String TMP_EXT                    = ".tmp";
  public static final String DEL_EXT                    = ".del";

  public static final String CORRUPTED_METADATA         = "corruptedMetadata";
  public static final String ORPHANED_BLOBS             = "orphanedBlobs";

  /**
   * Root of the backup file system, taken from mFileSystem at construction; every account, item
   * and server path here is resolved below it.
   */
  protected final Directory mBackupDir;
  private final LegacyBackupStoreChecksExecutor           mBackupStoreChecksExecutor;
  private final ZxVFS                                     mFileSystem;
  private final BackupBlobAccessorFactory                 mBackupBlobAccessorFactory;
  private final LegacyBackupStoreMetadataExtractorFactory mMetadataExtractorFactory;
  private final BackupStoreLockManager                    mLockManager;
  /**
   * Handed unchanged to every account and item metadata extractor built in this class.
   */
  protected final LimitedMetadataReader mLimitedMetadataReader;
  private final StubContentAccessorFactory  mStubContentAccessorFactory;

  /**
   * Shared caches passed to every account extractor (mAccountsMetadata) or item extractor
   * (mItemsMetadata). They live as long as this store, and invalidateCache is the only place here
   * that empties them.
   */
  protected final CachedMap<BackupItemId,Metadata>                       mAccountsMetadata;
  protected final CachedMap<BackupItemId,Metadata>                       mItemsMetadata;

  protected final ConfigAccessor mConfigAccessor;
  private final DateSelector mMostRecentDateSelector;
  /**
   * Server configuration reader rooted at mBackupDir; readContainer for SERVER_CONFIG ids and
   * readAllServerConfigurations(ExceptionReceiver) delegate to it.
   */
  private LegacyBackupStoreServerConfiguration mLegacyStoreServerConfigurations;
  /**
   * Separate file system for blob storage. It is given to the blob accessor factory together with
   * the backup root path and returned by getBlobsVFS.
   */
  protected final ZxVFS mBlobsStoreVFS;

  /**
   * Uses the default LegacyBackupStoreMetadataExtractorFactoryImpl; the other constructor accepts
   * a supplied extractor factory.
   */
  public LegacyBackupStoreReadOnly(
      ZxVFS fileSystem,
      BackupBlobAccessorFactory backupBlobAccessorFactory,
      SpaceThresholdProvider spaceThresholdProvider,
      ConfigAccessor configAccessor,
      BackupStoreLockManager lockManager,
      LimitedMetadataReader limitedMetadataReader,
      ZxVFS blobsStoreVFS,
      ConfigProvider configProvider,
      Provisioning provisioning)
  {
    this(
        fileSystem,
        backupBlobAccessorFactory,
        spaceThresholdProvider,
        configAccessor,
        new LegacyBackupStoreMetadataExtractorFactoryImpl(),
        lockManager,
        limitedMetadataReader,
        blobsStoreVFS,
        configProvider,
        provisioning);
  }

  /**
   * Stores the collaborators and derives the root from the file system. It creates empty metadata
   * caches, a checks executor that shares the same config, providers and both file systems, and a
   * server configuration reader on the root.
   */
  public LegacyBackupStoreReadOnly(
      ZxVFS fileSystem,
      BackupBlobAccessorFactory backupBlobAccessorFactory,
      SpaceThresholdProvider spaceThresholdProvider,
      ConfigAccessor configAccessor,
      LegacyBackupStoreMetadataExtractorFactory metadataExtractorFactory,
      BackupStoreLockManager lockManager,
      LimitedMetadataReader limitedMetadataReader,
      ZxVFS blobsStoreVFS,
      ConfigProvider configProvider,
      Provisioning provisioning)
  {
    mFileSystem = fileSystem;
    mBackupBlobAccessorFactory = backupBlobAccessorFactory;
    mMetadataExtractorFactory = metadataExtractorFactory;
    mLockManager = lockManager;
    mLimitedMetadataReader = limitedMetadataReader;
    mBlobsStoreVFS = blobsStoreVFS;

    mBackupDir = mFileSystem.getRoot();

    mAccountsMetadata = new CachedMap<>();
    mItemsMetadata = new CachedMap<>();

    mConfigAccessor = configAccessor;
    mBackupStoreChecksExecutor = new LegacyBackupStoreChecksExecutor(
        spaceThresholdProvider,
        configAccessor,
        configProvider,
        provisioning,
        mFileSystem,
        blobsStoreVFS
    );

    mStubContentAccessorFactory = new StubContentAccessorFactory();
    mLegacyStoreServerConfigurations = new LegacyBackupStoreServerConfiguration(
        mBackupDir
    );
    mMostRecentDateSelector = new MostRecentDateSelector();
  }

  /**
   * Content access for item visits: a new blob accessor over the backup root path and blob VFS,
   * plus the owning account's mailbox data. It is called once per visited item, so each item visit
   * gets its own accessor.
   */
  private ContentAccessorFactory buildContentAccessorFactory(BackupItemId itemId, MailboxData mboxData)
  {
    return new LegacyBackupStoreContentAccessorFactory(
        itemId,
        mBackupBlobAccessorFactory.create(mBackupDir.getPath(), mBlobsStoreVFS),
        mBackupDir,
        mboxData
    );
  }

  /**
   * Builds the MailboxData for an account by extracting its account metadata with a most-recent
   * date selector and reading the integer "mid" from the first state's container. Any exception
   * falls back to a MailboxData built from the account id alone. Examples are a missing
   * account_info, no states or a missing key; extraction errors are also swallowed by the
   * EmptyExceptionReceiver. None of this aborts the item visit that asked for it.
   */
  private MailboxData getMailboxData(BackupAccountItemId accountId)
  {
    File                              accountInfo      = getAccountInfoFile(accountId.getAccountId());
    LegacyBackupStoreMetadataExtractor metadataExtractor = mMetadataExtractorFactory.buildAccountMetadataExtractor(
        accountId,
        mAccountsMetadata,
        accountInfo,
        accountInfo.getParent().resolveFile(ACCOUNT_STAT),
        new MostRecentDateSelector(),
        mLimitedMetadataReader
    );
    try {
      Metadata metadata = metadataExtractor.getMetadata(new EmptyExceptionReceiver());
      // Only the first state is used. An empty state list throws here and lands in the id-only
      // fallback.
      MetadataState               state    = metadata.getStates().get(0);
      Container                   account  = state.getContainer();

      return new MailboxData(account.getInt("mid"), accountId.toString());
    }
    catch (Exception e) {
      return new MailboxData(accountId.toString());
    }
  }

  /**
   * Visits one account under its account lock and reports everything to the receiver instead of
   * throwing. A zero-length account_info is reported as MetadataHasNoStatesException, and a
   * missing one as UnableToFindAccountInPathError. A failed extraction is reported and replaced by
   * an empty MetadataImpl, so the visitor still runs. The receiver's return values are ignored
   * because only one account is visited.
   */
  @Override
  public void visitAccountById(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId accountId)
  {
    File accountInfoFile = mBackupDir
        .resolveDirectory(ACCOUNTS_DIR)
        .resolveDirectory(accountId.toString())
        .resolveFile(ACCOUNT_FILE);
    File accountStatFile = mBackupDir
        .resolveDirectory(ACCOUNTS_DIR)
        .resolveDirectory(accountId.toString())
        .resolveFile(ACCOUNT_STAT);

    BackupAccountItemId  backupAccountItemId  = new BackupAccountItemId(accountId);

    // The lock is taken before the try, so the finally block unlocks only a lock that was actually
    // obtained.
    BackupLock            lock     = lock(accountId);
    try {
      // The existence check comes first so that size is read only for a file that exists. The
      // thrown exception is caught by the outer catch below and given to the receiver.
      if (accountInfoFile.exists().syncAndGet() && accountInfoFile.size().syncAndGet() == 0)
      {
        throw new MetadataHasNoStatesException(accountId.getId());
      }
      else if(accountInfoFile.exists().syncAndGet()) {
        LegacyBackupStoreMetadataExtractor metadataExtractor = mMetadataExtractorFactory.buildAccountMetadataExtractor(
            backupAccountItemId,
            mAccountsMetadata,
            accountInfoFile,
            accountStatFile,
            dateSelector,
            mLimitedMetadataReader
        );

        Metadata    metadata;
        try {
          metadata = metadataExtractor.getMetadata(exceptionReceiver);
        }
        catch (Exception ex) {
          exceptionReceiver.continueAfterException(ex);
          metadata = new MetadataImpl(backupAccountItemId);
        }

        // When the metadata carries an account name, log lines during the visit are tagged with
        // it. The context is ended in the finally block only if it was begun, which keeps begin
        // and end paired.
        Optional<String> account  = ZEUtils.getAccountNameFromMetadata(metadata);
        if (account.hasValue()) {
          LogContext context = CurrentZeLogContext.begin();
          context.setAccountName(account.get());
          context.freeze();
        }

        // An empty anonymous ReadInfo; the same instance is passed to the visitor.
        ReadInfo readInfo = new ReadInfo() {};

        try {
          visitor.visit(metadata, mStubContentAccessorFactory, readInfo);
        }
        catch (Exception e) {
          exceptionReceiver.continueAfterException(e);
        }
        finally{
          if (account.hasValue()) {
            CurrentZeLogContext.end();
          }
        }
      }
      else {
        exceptionReceiver.continueAfterException(new UnableToFindAccountInPathError(
            accountId.getId(),
            accountInfoFile.getPath().toString()
        ));
      }
    }
    catch (Exception e) {
      exceptionReceiver.continueAfterException(e);
    }
    finally{
      lock.unlock();
    }
  }



  /**
   * Like visitAccountById, except that a missing account_info is not an error: the visitor
   * receives an empty MetadataImpl for the account. Extraction failures are not replaced by empty
   * metadata here. Those failures, a zero-length file and visitor exceptions all reach the
   * receiver once through the outer catch. No log context is set.
   */
  @Override
  public void visitAccountByIdIgnoreNotFound(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      ZimbraId accountId)
  {
    BackupAccountItemId backupAccountItemId = new BackupAccountItemId(accountId);

    ReadInfo readInfo = new ReadInfo() {};

    try {
      File accountInfoFile = mBackupDir
          .resolveDirectory(ACCOUNTS_DIR)
          .resolveDirectory(accountId.toString())
          .resolveFile(ACCOUNT_FILE);
      File accountStatFile = mBackupDir
          .resolveDirectory(ACCOUNTS_DIR)
          .resolveDirectory(accountId.toString())
          .resolveFile(ACCOUNT_STAT);

      // The lock is acquired inside the outer try. If acquiring it throws, there is nothing to
      // unlock and the exception goes to the receiver.
      BackupLock lock = lock(accountId);
      try {
        if(accountInfoFile.exists().syncAndGet()) {
          if (accountInfoFile.size().syncAndGet() == 0) {
            throw new MetadataHasNoStatesException(accountId.getId());
          }

          LegacyBackupStoreMetadataExtractor metadataExtractor = mMetadataExtractorFactory.buildAccountMetadataExtractor(
              backupAccountItemId,
              mAccountsMetadata,
              accountInfoFile,
              accountStatFile,
              dateSelector,
              mLimitedMetadataReader
          );
          visitor.visit(metadataExtractor.getMetadata(exceptionReceiver), mStubContentAccessorFactory, readInfo);
        }
        else {
          visitor.visit(new MetadataImpl(backupAccountItemId), mStubContentAccessorFactory, readInfo);
        }
      }
      finally {
        lock.unlock();
      }
    }
    catch (Exception ex) {
      exceptionReceiver.continueAfterException(ex);
    }
  }

  /**
   * Scans every subdirectory of accounts/ and treats its name as an account id. System directories
   * are skipped with a warning. A missing or empty account_info is reported and the scan moves on
   * whatever the receiver answers. For the remaining accounts, metadata is extracted under the
   * account lock, filtered and visited. Only an exception from extraction, the filter or the
   * visitor consults the receiver, and an answer of false stops the scan. A VfsError from listing
   * or from the file checks ends the whole scan and is reported once.
   */
  @Override
  public void visitAccounts(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter)
  {
    Directory accounts = mBackupDir.resolveDirectory(ACCOUNTS_DIR);

    try
    {
      if (accounts.exists().syncAndGet())
      {
        ReadInfo readInfo = new ReadInfo() {};

        Iterator<Directory> iterator  = accounts.directoryIterator().syncAndGet();
        boolean             keepGoing = true;

        while (iterator.hasNext() && keepGoing)
        {
          Directory accountDir    = iterator.next();

          if (VfsUtils.skipSystemDirectory(accountDir)) {
            ZELog.backup.warn("Cannot access to " + accountDir.getPath() + " directory");
            continue;
          }
          ZimbraId accountId = new ZimbraId(accountDir.getName());

          // Both checks run before the lock is taken, so they see the file without holding the
          // account lock.
          File accountFile = accountDir.resolveFile(ACCOUNT_FILE);
          if (!accountFile.exists().syncAndGet())
          {
            exceptionReceiver.continueAfterException(new EmptyBackupAccount(accountId));
            continue;
          }
          else if (accountFile.size().syncAndGet() == 0) {
            exceptionReceiver.continueAfterException(new MetadataHasNoStatesException(accountId.getId()));
            continue;
          }

          BackupAccountItemId backupAccountItemId = new BackupAccountItemId(accountId);
          LegacyBackupStoreMetadataExtractor metadataExtractor = mMetadataExtractorFactory.buildAccountMetadataExtractor(
              backupAccountItemId,
              mAccountsMetadata,
              accountDir.resolveFile(ACCOUNT_FILE),
              accountDir.resolveFile(ACCOUNT_STAT),
              dateSelector,
              mLimitedMetadataReader
          );

          // Starts empty so the finally block can test it even when extraction throws before a
          // name is known.
          Optional<String> account  = Optional.empty();
          BackupLock       lock     = lock(accountId);

          try
          {
            Metadata metadata = metadataExtractor.getMetadata(exceptionReceiver);
            account = ZEUtils.getAccountNameFromMetadata(metadata);
            if (account.hasValue()) {
              LogContext context = CurrentZeLogContext.begin();
              context.setAccountName(account.get());
              context.freeze();
            }
            // A true from filterOut means skip: such accounts are not visited and are not reported
            // to the receiver.
            if (!metadataFilter.filterOut(metadata))
            {
              visitor.visit(metadata, mStubContentAccessorFactory, readInfo);
            }
          }
          catch (Exception e)
          {
            keepGoing = exceptionReceiver.continueAfterException(e);
          }
          finally
          {
            lock.unlock();
            if (account.hasValue()) {
              CurrentZeLogContext.end();
            }
          }
        }
      }
    }
    catch (VfsError e)
    {
      exceptionReceiver.continueAfterException(e);
    }
  }

  /**
   * Visits one item under its item lock, with a content accessor built from the owning account's
   * mailbox data. A missing account directory, a missing item file (after the .del fallback in
   * getItemFileById) or an empty item file becomes an exception. That exception, like any
   * extraction or visitor failure, goes to the receiver.
   */
  @Override
  public void visitItemById(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector selector,
      BackupItemId id)
  {
    // The lock covers path resolution as well as the visit and is released in the finally block on
    // every path.
    BackupLock lock = lock(id);
    try {
      File itemFile = getItemFileById(id);
      ReadInfo readInfo = new ReadInfo() {};

      // getItemFileById has already substituted the .del file when it exists, so a false here
      // means neither form is present.
      if (!itemFile.exists().syncAndGet()) {
        throw new UnableToFindAccountItemInPathError(
            id.toString(),
            id.getAccountId().toString(),
            itemFile.getName(),
            itemFile.getPath().toString()
        );
      }
      else if (itemFile.size().syncAndGet() == 0) {
        throw new MetadataHasNoStatesException(id.toString());
      }
      LegacyBackupStoreMetadataExtractor metadataExtractor =
          mMetadataExtractorFactory.buildItemMetadataExtractor(
              id,
              mItemsMetadata,
              itemFile,
              selector,
              mLimitedMetadataReader
          );

      visitor.visit(
          metadataExtractor.getMetadata(exceptionReceiver),
          buildContentAccessorFactory(
            id,
            getMailboxData(new BackupAccountItemId(id.getAccountId()))
          ),
          readInfo);
    }
    catch (Exception e) {
      exceptionReceiver.continueAfterException(e);
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Same as visitItemById, except that a missing item file yields a visit of an empty MetadataImpl
   * that still has a real content accessor. A missing account directory is rethrown to the caller,
   * as the throws clause declares, instead of going to the receiver.
   */
  @Override
  public void visitItemByIdIgnoreNotFound(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector selector,
      BackupItemId id)
      throws UnableToFindAccountInPathError
  {
    BackupLock lock = lock(id);
    try {
      File itemFile = getItemFileById(id);
      ReadInfo readInfo = new ReadInfo() {};

      if (!itemFile.exists().syncAndGet()) {
        visitor.visit(
            new MetadataImpl(id),
            buildContentAccessorFactory(id, getMailboxData(new BackupAccountItemId(id.getAccountId()))),
            readInfo
        );
      }
      else {
        if (itemFile.size().syncAndGet() == 0) {
          throw new MetadataHasNoStatesException(id.toString());
        }

        LegacyBackupStoreMetadataExtractor metadataExtractor =
            mMetadataExtractorFactory.buildItemMetadataExtractor(
                id,
                mItemsMetadata,
                itemFile,
                selector,
                mLimitedMetadataReader
            );

        visitor.visit(
            metadataExtractor.getMetadata(exceptionReceiver),
            buildContentAccessorFactory(id, getMailboxData(new BackupAccountItemId(id.getAccountId()))),
            readInfo
        );
      }
    }
    catch (UnableToFindAccountInPathError e) {
      throw e;
    }
    catch (Exception ex) {
      exceptionReceiver.continueAfterException(ex);
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * Turns an item file name, with its suffix removed, into an item id; _visitItems passes one
   * implementation per item tree.
   */
  interface IdBuilder {
    public BackupItemId build(String name);
  }

  /**
   * Visits both item trees of one account in turn: file names under ITEMS_DIR are parsed as
   * integer ids, and names under DRIVE_ITEMS_DIR are used as they are. The two passes are
   * independent, so a stop requested by the receiver during the first pass does not prevent the
   * second.
   */
  private void _visitItems(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter,
      ZimbraId onlyFromAccount,
      boolean includeDeleted)
  {
    _visitItems(
        visitor,
        exceptionReceiver,
        dateSelector,
        metadataFilter,
        onlyFromAccount,
        includeDeleted,
        ITEMS_DIR,
        new IdBuilder()
        {
          @Override
          public BackupItemId build(String s)
          {
            // A non-numeric name throws NumberFormatException, which the caller turns into an
            // InvalidBackupFileError for that file and then skips.
            return new BackupZimbraItemId(onlyFromAccount, Integer.parseInt(s));
          }
        }
    );
    _visitItems(
        visitor,
        exceptionReceiver,
        dateSelector,
        metadataFilter,
        onlyFromAccount,
        includeDeleted,
        DRIVE_ITEMS_DIR,
        new IdBuilder()
        {
          @Override
          public BackupItemId build(String s)
          {
            return new BackupDriveItemId(onlyFromAccount, s);
          }
        }
    );
  }

  private void _visitItems(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter,
      ZimbraId onlyFromAccount,
      boolean includeDeleted,
      String itemDirName,
      IdBuilder idBuilder)
  {
    Directory accountItemsDir = mBackupDir
        .resolveDirectory(ACCOUNTS_DIR)
        .resolveDirectory(onlyFromAccount.getId())
        .resolveDirectory(itemDirName);
    try {
      if (accountItemsDir.exists().syncAndGet()) {
        Iterator<Directory> previousItemsDirIt = accountItemsDir.directoryIterator().syncAndGet();
        ReadInfo readInfo = new ReadInfo() {};
        boolean keepGoing = true;

        while (previousItemsDirIt.hasNext() && keepGoing) {
          Directory dir = previousItemsDirIt.next();
          if (VfsUtils.skipSystemDirectory(dir)) {
            ZELog.backup.warn("Cannot access to " + dir.getPath() + " directory");
            continue;
          }
          Iterator<File> itemsFileIt = dir.fileIterator().syncAndGet();
          while (itemsFileIt.hasNext() && keepGoing) {
            File itemFile = itemsFileIt.next();

            // Vanished or zero-length files are skipped silently here, whereas visitItemById
            // reports an empty file as having no states.
            if (!itemFile.exists().syncAndGet() || itemFile.size().syncAndGet() == 0) {
              continue;
            }
            String name = itemFile.getName();
            // Example: with includeDeleted, "42.del" is visited as id 42; without it, the file is
            // skipped. A file named "42.tmp" is visited as id 42 in both cases.
            if (name.endsWith(DEL_EXT) && includeDeleted) {
              name = name.replaceAll(DEL_EXT, "");
            }
            else if (name.endsWith(DEL_EXT) && !includeDeleted) {
              continue;
            }
            else if (name.endsWith(TMP_EXT)) {
              name = name.replaceAll(TMP_EXT, "");
            }

            BackupItemId itemId;
            try {
              itemId =  idBuilder.build(name);
            }
            catch (NumberFormatException ex) {
              ZELog.backup.warn(ZEUtils.exceptionToString(ex));
              exceptionReceiver.continueAfterException(new InvalidBackupFileError(itemFile.getPath()));
              continue;
            }

            BackupLock lock = lock(itemId);
            try {
              LegacyBackupStoreMetadataExtractor metadataExtractor =
                  mMetadataExtractorFactory.buildItemMetadataExtractor(
                      itemId,
                      mItemsMetadata,
                      itemFile,
                      dateSelector,
                      mLimitedMetadataReader
                  );

              Metadata metadata;
              // Extraction failures are logged and replaced by empty metadata rather than
              // reported, so the filter and visitor still see the item.
              try {
                metadata = metadataExtractor.getMetadata(exceptionReceiver);
              }
              catch (Exception e) {
                ZELog.backup.warn(ZEUtils.exceptionToString(e));
                metadata = new MetadataImpl(itemId);
              }
              try {
                if (!metadataFilter.filterOut(metadata)) {
                  visitor.visit(
                      metadata,
                      buildContentAccessorFactory(
                          itemId,
                          getMailboxData(new BackupAccountItemId(onlyFromAccount))
                      ),
                      readInfo
                  );
                }
              }
              catch (Exception e) {
                keepGoing = exceptionReceiver.continueAfterException(e);
              }
            }
            finally {
              lock.unlock();
            }
          }
        }
      }
    }
    catch (VfsError e) {
      exceptionReceiver.continueAfterException(e);
    }
  }

  /**
   * Item scan that leaves out files carrying the .del suffix.
   */
  @Override
  public void visitItemsSkipDeleted(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter,
      ZimbraId onlyFromAccount)
  {
    _visitItems(visitor, exceptionReceiver, dateSelector, metadataFilter, onlyFromAccount, false);
  }

  @Override
  public void visitDumpsterItems(
      final MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter,
      ZimbraId onlyFromAccount) {

  }

  /**
   * Item scan that also visits .del files, using the name without the suffix as the id.
   */
  @Override
  public void visitItems(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter,
      ZimbraId onlyFromAccount)
  {
    _visitItems(visitor, exceptionReceiver, dateSelector, metadataFilter, onlyFromAccount, true);
  }

  /**
   * Not supported by this store: every call throws UnsupportedOperationException.
   */
  @Override
  public void visitModifiedItems(
      MetadataVisitor metadataVisitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      FilterPassAll<Metadata> metadataFilterPassAll,
      ZimbraId zimbraId,
      SequenceMap sequenceMap)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Lists server/ files whose names contain "backup" and whose parsed timestamp, in milliseconds,
   * is at or before latestTimestamp. The result is an already-completed promise. A VfsError from
   * listing or from an existence check, or any name that fails to parse, fails the whole result
   * instead of skipping that file.
   */
  @Override
  public Future<List<String>, VfsError> getServerConfigurationsList(final long latestTimestamp)
  {
    Promise<List<String>, VfsError> resultPromise = new VfsPromise<>();
    List<String> serverConfigurations = new ArrayList<>();
    DateFormat fileDateFormat = new SimpleDateFormat(SERVER_CONF_DATE_FORMAT);
    Directory serverDirectory = mBackupDir.resolveDirectory(SERVER_DIR);
    Iterator<File> serverDirectoryFileIterator;

    try {
      serverDirectoryFileIterator = serverDirectory.fileIterator().syncAndGet();
    }
    catch (VfsError e) {
      return resultPromise.setFailure(e);
    }
    while (serverDirectoryFileIterator.hasNext())
    {
      File serverDirectoryFile = serverDirectoryFileIterator.next();
      String serverDirectoryFileName = serverDirectoryFile.getName();
      if (serverDirectoryFileName.contains("backup"))
      {
        // This removes the fixed "backup_" prefix, leaving the stamp. DateFormat.parse(String)
        // reads from the start of the text, so characters after a valid stamp do not cause a
        // ParseException.
        serverDirectoryFileName = serverDirectoryFileName.substring("backup_".length());

        try
        {
          Date backupDate = fileDateFormat.parse(serverDirectoryFileName);
          if (serverDirectoryFile.exists().syncAndGet() && backupDate.getTime() <= latestTimestamp)
          {
            // The full file name is collected, not the stripped stamp.
            serverConfigurations.add(serverDirectoryFile.getName());
          }
        }
        catch (VfsError e) {
          return resultPromise.setFailure(e);
        }
        catch (ParseException e)
        {
          resultPromise.setFailure(e);
          return resultPromise;
        }
      }
    }
    resultPromise.setSuccess(serverConfigurations);
    return resultPromise;
  }

  /**
   * Path to accounts/<id>/account_info; existence is not checked here, and getMailboxData relies
   * on its caller's extractor to cope with a missing file.
   */
  protected File getAccountInfoFile(ZimbraId zimbraId)
  {
    return mBackupDir
        .resolveDirectory(ACCOUNTS_DIR)
        .resolveDirectory(zimbraId.getId())
        .resolveFile(ACCOUNT_FILE);
  }

  /**
   * Resolves the path without forcing the .del form.
   */
  protected File getItemFileById(BackupItemId id) throws VfsError, UnableToFindAccountInPathError {
    return getItemFileById(id, false);
  }

  /**
   * Resolves accounts/<account>/<prefix><items>/<bucket>/<id>, where id.directoryPrefix() selects
   * the item tree. Throws UnableToFindAccountInPathError if the account directory is missing.
   * Otherwise it returns the plain file, or "<id>.del" when the plain file is absent and either
   * deleted is true or the .del file exists; the returned file may not exist.
   */
  protected File getItemFileById(BackupItemId id, boolean deleted) throws VfsError, UnableToFindAccountInPathError
  {
    // Item files are bucketed by the last two characters of their id
    String idToSplit = id.onlyIdWithoutAccount();
    String lastTwoIdNumbers;
    // Example: id "1234" gives bucket "34"; a one-character id "7" is padded to bucket "07".
    if (idToSplit.length() > 1)
    {
      lastTwoIdNumbers = idToSplit.substring(idToSplit.length() - 2, idToSplit.length());
    }
    else
    {
      lastTwoIdNumbers = "0" + idToSplit.charAt(idToSplit.length() - 1);
    }
    String fileName = idToSplit;
    Directory accountDir = mBackupDir
        .resolveDirectory(LegacyBackupStoreReadOnly.ACCOUNTS_DIR)
        .resolveDirectory(id.getAccountId().toString());
    if (!accountDir.exists().syncAndGet()) {
      throw new UnableToFindAccountInPathError(
          id.getAccountId().toString(),
          accountDir.getPath().toString()
      );
    }
    Directory itemDir =
        accountDir
            .resolveDirectory(id.directoryPrefix() + LegacyBackupStoreReadOnly.ITEMS_DIR)
            .resolveDirectory(lastTwoIdNumbers);
    File itemFile = itemDir.resolveFile(fileName);
    // The plain file takes precedence over the .del file. With deleted set, the .del path is
    // returned even when it does not exist.
    if (!itemFile.exists().syncAndGet()) {
      File itemDeletedFile = itemDir.resolveFile(fileName + LegacyBackupStoreReadOnly.DEL_EXT);
      if (deleted || itemDeletedFile.exists().syncAndGet()) {
        itemFile = itemDeletedFile;
      }
    }
    return itemFile;
  }

  /**
   * Runs the requested checks in argument order through the checks executor; the first one to
   * throw OperationBlockingError stops the rest.
   */
  @Override
  public void check(@Nonnull CheckType ... checkType) throws OperationBlockingError
  {
    for (CheckType type : checkType) {
      mBackupStoreChecksExecutor.check(type);
    }
  }

  /**
   * SERVER_CONFIG containers are read by date through the server configuration reader. Every other
   * container type is read by a new scan-statistics reader built for the root and the container
   * id.
   */
  @Override
  public Future<Container, VfsError> readContainer(BackupContainerId backupContainerId)
  {
    if (backupContainerId.getBackupContainerType().equals(BackupContainerType.SERVER_CONFIG)) {
      return mLegacyStoreServerConfigurations.read(backupContainerId.getDate());
    }
    else {
      LegacyBackupStoreScanStatistics legacyStoreScanStatistics =
          new LegacyBackupStoreScanStatistics(mBackupDir, backupContainerId);
      return legacyStoreScanStatistics.read();
    }
  }

  @Override
  public Future<Iterator<Pair<Long, Container>>, VfsError> readAllServerConfigurations(
      ExceptionReceiver exceptionReceiver)
  {
    return mLegacyStoreServerConfigurations.readAllServerConfigurationFiles(exceptionReceiver);
  }

  @Override
  public Future<Iterator<Pair<Long, Container>>, VfsError> readAllServerConfigurations(
      List<String> domainIds,
      List<String> cosIds)
  {
    throw new RuntimeException("Unsupported operation.");
  }

  /**
   * Always false for this store; iterateDeletedItemsSince below throws in every case.
   */
  @Override
  public boolean canIterateDeletedItems(
      ZimbraId zimbraId,
      SequenceMap sequenceMap,
      ExceptionReceiver exceptionReceiver)
  {
    return false;
  }

  @Override
  public Iterator<BackupItemId> iterateDeletedItemsSince(
      ZimbraId zimbraId,
      SequenceMap sequenceMap,
      ExceptionReceiver exceptionReceiver)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean canReadAccountScanStatistics()
  {
    return true;
  }

  @Override
  public boolean canReadStatistics()
  {
    return true;
  }

  @Override
  public boolean canReadServerConfigurations()
  {
    return true;
  }

  /**
   * The store's name is the string form of its root path.
   */
  @Override
  public String getName()
  {
    return mBackupDir.getPath().toString();
  }

  @Override
  public ZxVFS getBlobsVFS()
  {
    return mBlobsStoreVFS;
  }

  @Override
  public Directory getRoot()
  {
    return mBackupDir;
  }

  /**
   * Returns a new info object wrapping this store on each call.
   */
  @Override
  public StoreInfo getInfo()
  {
    return new LegacyBackupStoreInfo(this);
  }

  /**
   * Locks are keyed by string. The item and account overloads below use their id's toString, so
   * they share keys with this overload whenever the strings match.
   */
  public BackupLock lock(String id)
  {
    return this.mLockManager.lock(id);
  }

  /**
   * Checks the same key that lock(BackupItemId) acquires.
   */
  @Override
  public boolean isLocked(BackupItemId itemId)
  {
    return this.mLockManager.isLocked(itemId.toString());
  }

  @Override
  public BackupLock lock(BackupItemId itemId)
  {
    return this.mLockManager.lock(itemId.toString());
  }

  @Override
  public BackupLock lock(ZimbraId accountId)
  {
    return this.mLockManager.lock(accountId.toString());
  }

  /**
   * Counts every subdirectory of accounts/, including system directories and accounts without
   * account_info that visitAccounts would skip. A VfsError from listing is rethrown as
   * OperationBlockingError.
   */
  @Override
  public int countLocalAccounts() throws OperationBlockingError
  {
    try {
      int accountNumber = 0;
      Directory accounts = mBackupDir.resolveDirectory(ACCOUNTS_DIR);
      Iterator<Directory> iterator = accounts.directoryIterator().syncAndGet();
      while (iterator.hasNext()) {
        ++accountNumber;
        iterator.next();
      }
      return accountNumber;
    }
    catch (VfsError e) {
      throw new OperationBlockingError(e);
    }
  }

  /**
   * Creates a new blob accessor over the root path and blob VFS and asks it for the file holding
   * the given digest.
   */
  @Override
  public File getDigestFile(String digest) {
    return mBackupBlobAccessorFactory.create(
        mBackupDir.getPath(),
        mBlobsStoreVFS
    ).getDigest(digest);
  }

  /**
   * Empties both metadata caches, so later extractions start from empty maps.
   */
  @Override
  public void invalidateCache() {
    mAccountsMetadata.clear();
    mItemsMetadata.clear();
  }
}
