/*
 * Filesystem check that reports .msg blob files on one volume that were not already checked and
 * have no matching entry in the backup. For each such path it parses the blob info and visits the
 * backup item for that account and item id. It looks there for a content revision equal to the
 * blob's mod content. If none is found it records an UNEXPECTED result in its own store, which is
 * read through getUnexpectedBlobs. The alreadyChecked set comes from the caller and is only read
 * here.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.powerstore.BlobInfoFromPath;
import com.jalretia.modules.powerstore.CheckBlobResult;
import com.jalretia.modules.powerstore.CheckBlobResultStore;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZEPowerstoreUtils;
import com.jalretia.modules.powerstore.ZimbraItemData;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.StoreVolume;

public class HSMCheckUnexpected implements HSMFileSystemCheck
{
  /**
   * Holds whole path strings as produced by getPath().toString(); a path found here is not
   * examined.
   */
  private final Set                              mAlreadyChecked;
  private final ZEOperation                      mOp;
  private final StoreVolume                      mCurrentVolume;
  private final StoreAccessorProvider            mStoreAccessorProvider;
  private LegacyBackupStoreProvider                mBackupStoreProvider;
  private final MailboxManager                   mMailboxManager;
  /**
   * Collects results over every file passed to this instance.
   */
  private final CheckBlobResultStore             mUnexpectedBlobsResults = new CheckBlobResultStore();

  public HSMCheckUnexpected(ZEOperation op,
                            Set alreadyChecked,
                            StoreVolume currentVolume,
                            StoreAccessorProvider storeAccessorProvider,
                            LegacyBackupStoreProvider backupStoreProvider,
                            MailboxManager mailboxManager)
  {
    mOp = op;
    mAlreadyChecked = alreadyChecked;
    mCurrentVolume = currentVolume;
    mStoreAccessorProvider = storeAccessorProvider;
    mBackupStoreProvider = backupStoreProvider;
    mMailboxManager = mailboxManager;
  }

  @Override
  public boolean doCheckFile(File file)
  {
    String filePath = file.getPath().toString();
    // Only .msg files are examined, but every file returns true, so the walk always continues.
    if(!filePath.endsWith(".msg"))
    {
      return true;
    }
    if(!mAlreadyChecked.contains(filePath))
    {
      addUnexpectedBlob(filePath);
    }
    return true;
  }

  private void addUnexpectedBlob(String path)
  {
    try
    {
      // Parses the mailbox, item and revision from the path on the current volume. A path that
      // cannot be parsed throws ZxError, which is only logged, and nothing is recorded.
      BlobInfoFromPath info = ZEPowerstoreUtils.getBlobInfoFromPath(mStoreAccessorProvider, mCurrentVolume.getId(), path);
      // An AtomicBoolean lets the anonymous visitor report a match, because locals captured by it
      // must be effectively final.
      final AtomicBoolean found = new AtomicBoolean();
      try
      {
        // Looks up the item by account id and numeric item id, choosing the most recent date; an
        // item that is not found is ignored, so found stays false.
        mBackupStoreProvider.getDefaultStoreAccessor()
          .visitItemByIdIgnoreNotFound(new BackupItemVisitor() {
            @Override
            protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
              throws Exception
            {
              // Only the first state of the entry is inspected, and an entry with no states leaves
              // found unchanged.
              if(entry.getMetadata().getStates().isEmpty())
                return;
              Optional<Collection<ContentAccessor>> contentAccessors = contentAccessorFactory.get(entry.getMetadata().getStates().get(0));
              if(contentAccessors.hasValue() &&
                contentAccessors.getValue().stream()
                  .filter(contentAccessor -> contentAccessor.getRevision() == info.getModContent()).findFirst().orElse(null) != null)
                found.set(true);
            }
          }, new SingleExceptionReceiver(), new MostRecentDateSelector(), new BackupZimbraItemId(info.getMailboxData().getAccountId(), info.getItemId().interpret(ZimbraItemData.ITEM_ID_INTERPRETER).intValue()));
      }
      catch(Exception e)
      {
        ZELog.powerstore.debug("Backup not initialized");
      }
      // Example: a blob with mod content 5 whose backup entry lists only revisions 3 and 4 is
      // reported.
      if(!found.get())
      {
        CheckBlobResult result = new CheckBlobResult(CheckBlobResult.Status.UNEXPECTED, "Unexpected blob found " + info.toString(), info);
        mUnexpectedBlobsResults.addResult(result);
      }
    }
    catch(ZxError ex)
    {
      ZELog.powerstore.err("Error parsing unexpected blob path: " + ex.getMessage());
    }
  }

  public CheckBlobResultStore getUnexpectedBlobs()
  {
    return mUnexpectedBlobsResults;
  }

  @Override
  public boolean doCheckDirectory(Directory directory, int depth)
  {
    return true;
  }
}
