/*
 * Checks one backup item's metadata in a fixed order: states present, an item of a deleted account
 * also deleted, identical consecutive states reported, the contents of every state present in the
 * backup and, when asked, checked or repaired for double gzip, and last the parent folder named by
 * a live item's metadata. Digests already checked for double gzip are remembered for the life of
 * the checker, so each content is opened for that at most once. The parent check goes to a helper
 * whose cache resetCache clears.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.BlobNotFoundException;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.modules.backup.cli.DoCoherencyCheck;
import com.jalretia.modules.backup.operations.MetadataHasNoStatesException;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DirectContentAccessor;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraMetadata;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks the metadata of a backup item: it must hold states, an item of a deleted account must be
 * deleted too, the contents its states and revisions refer to must be in the backup (and, when
 * asked, not gzipped twice), and the folder of a live mail item must be in the backup. Consecutive
 * states with the same content are reported as duplicated.
 */
public class CoherencyCheckMetadataItem
{
  protected final ExceptionReceiver                       mExceptionReceiver;
  private final DoCoherencyCheck.FixDoubleGzipParameter   mFixDoubleGzip;
  private final CheckParentFolderConsistency              mParentFolderConsistency;
  /**
   * Shared by all items checked, so a content that many states or items refer to is examined for
   * double gzip once.
   */
  private final Set<String>                               mCheckedGzipDigests;

  public CoherencyCheckMetadataItem(
    LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
    ExceptionReceiver exceptionReceiver,
    BackupStoreAccessor backupStoreAccessor,
    DoCoherencyCheck.FixDoubleGzipParameter fixDoubleGzip
  )
  {
    mExceptionReceiver = exceptionReceiver;
    mFixDoubleGzip = fixDoubleGzip;
    // The parent check gets its own empty receiver rather than the one passed in here.
    mParentFolderConsistency = new CheckParentFolderConsistency(backupStoreAccessor, this, new EmptyExceptionReceiver());
    mCheckedGzipDigests = ConcurrentHashMap.newKeySet();
  }

  public void checkMetadata(BackupItem entry, ContentAccessorFactory contentAccessorFactory, boolean accountDeleted) throws Exception
  {
    List<MetadataState> states = entry.getMetadata().getStates();
    if (states.isEmpty())
    {
      throw new MetadataHasNoStatesException(entry.getId().toString());
    }
    // Only Zimbra item ids are held to this; it is thrown before the content checks, so such an
    // item is not examined further.
    if (accountDeleted && !entry.isDeleted() && entry.getId() instanceof BackupZimbraItemId)
    {
      throw new CoherencyCheckFoundUndeletedItemInDeletedAccount((BackupZimbraItemId) entry.getId());
    }
    int duplicates = CoherencyCheckMetadataAccount.countDuplicatedStates(states);
    if (duplicates > 0)
    {
      mExceptionReceiver.continueAfterException(
        new CoherencyCheckFoundDuplicatedStates("item", entry.getId().toString(), duplicates)
      );
    }
    // Runs for every state, deleted ones included; the first missing content throws and stops the
    // remaining states.
    for (MetadataState state : states)
    {
      checkContents(entry, contentAccessorFactory.get(state));
    }
    MetadataState last = states.get(states.size() - 1);
    // Only a live last state that holds metadata text is looked at for its folder.
    if (!last.isDeleted() && entry.getId() instanceof BackupZimbraItemId && last.getContainer().has("metadata"))
    {
      BackupZimbraItemId itemId = (BackupZimbraItemId) entry.getId();
      Object folderId = new ZimbraMetadata(last.getContainer().getString("metadata")).getMap().get("fid");
      // The folder id must be a positive number and differ from the id's getMailboxId value; a
      // missing or non-numeric fid skips the check, while fid 2 checks folder 2 of the same
      // account.
      if (folderId instanceof Number && ((Number) folderId).intValue() > 0 && ((Number) folderId).intValue() != itemId.getMailboxId())
      {
        mParentFolderConsistency.checkParent(
          itemId,
          new BackupZimbraItemId(itemId.getAccountId(), ((Number) folderId).intValue())
        );
      }
    }
  }

  private void checkContents(BackupItem entry, Optional<Collection<ContentAccessor>> contentAccessors) throws Exception
  {
    // No accessors for this state means nothing to check.
    if (!contentAccessors.hasValue())
    {
      return;
    }
    for (ContentAccessor contentAccessor : contentAccessors.getValue())
    {
      if (!contentAccessor.hasDigest())
      {
        continue;
      }
      Optional<File> file = contentAccessor.getFile();
      if (!DirectContentAccessor.isDigestAvailable(contentAccessor))
      {
        // Reports the file path when the accessor has a file, the digest otherwise.
        throw new BlobNotFoundException(
          file.hasValue() ? file.getValue().getPath().toString() : contentAccessor.getDigest(),
          entry.getId(),
          entry.getId().getAccountId().getId()
        );
      }
      // add returns false for a digest seen before, so each digest is checked once; it stays
      // recorded even if its check then throws.
      if (mFixDoubleGzip.check() && file.hasValue() && mCheckedGzipDigests.add(contentAccessor.getDigest()))
      {
        checkDoubleGzip(file.getValue(), contentAccessor.getDigest());
      }
    }
  }

  /**
   * A content gzipped twice is reported or, when asked to fix, unzipped once in place.
   */
  private void checkDoubleGzip(File file, String digest) throws Exception
  {
    if (!VfsUtils.isDoubleGzipped(file))
    {
      return;
    }
    if (mFixDoubleGzip.fix())
    {
      // Unzips into a sibling named with ".tmp" appended, then removes the original and gives the
      // temporary file its name; each step waits for completion, so the rename only follows a
      // finished removal.
      File unzipped = file.getParent().resolveFile(file.getName() + ".tmp");
      VfsUtils.unzipFile(file, unzipped);
      file.remove().syncAndGet();
      unzipped.rename(file.getName()).syncAndGet();
      ZELog.backup.info("Fixed double gzipped content " + file.getPath());
    }
    else
    {
      mExceptionReceiver.continueAfterException(new CoherencyCheckFoundDoubleGzippedDigest(file.getPath(), digest));
    }
  }

  public void resetCache()
  {
    mParentFolderConsistency.resetCache();
  }
}
