/*
 * Collects blob rows from the per-group mail tables into a map held in memory, then walks that map
 * to replace duplicate files on disk with hard links. Callers pass every mailbox through
 * addMailboxBlobs first and call doDeduplication once afterwards. The map is the only state the
 * two phases share, besides the counters on the operation context. Entries are keyed by volume as
 * well as by digest, so only copies on the same volume are linked together. A dry run is the
 * default until setDryrun(false) is called.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.modules.powerstore.ItemData;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZimbraItemData;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * Replaces the blobs of identical content on a volume with hard links to one copy. Blobs are
 * collected mailbox by mailbox (addMailboxBlobs) and matched by digest only in doDeduplication, so
 * identical contents are found across mailboxes. The work runs in one pass per first character of
 * the digest. In a dry run the links are only counted. Only volumes on the local disk can hold
 * links; blobs elsewhere are skipped.
 */
public class HSMBlobDeduplicator
{
  /**
   * Each table is queried once per volume for every mailbox. The two revision tables key items by
   * item_id and the others by id, and rows from the revision tables are marked as revisions in the
   * item data.
   */
  private static final String[] TABLES = {"mail_item", "mail_item_dumpster", "revision", "revision_dumpster"};

  /**
   * Values compared with the locator column; a blob whose locator is not among them is never read.
   */
  private final Collection<String>       mVolumeIds;
  private final ZELegacyOperationContext mContext;
  private final StoreAccessorProvider    mStoreAccessorProvider;
  /**
   * Blobs by digest prefix, then by volume and digest.
   */
  private final TreeMap<String, Map<String, List<BlobEntry>>> mBlobsByPrefix;
  /**
   * Starts as true, so nothing is linked unless setDryrun(false) is called before doDeduplication;
   * the counters are updated either way.
   */
  private       boolean                  mDryrun;

  public HSMBlobDeduplicator(Collection<String> volumeIds, ZELegacyOperationContext context, StoreAccessorProvider storeAccessorProvider)
  {
    mVolumeIds = volumeIds;
    mContext = context;
    mStoreAccessorProvider = storeAccessorProvider;
    mBlobsByPrefix = new TreeMap<>();
    mDryrun = true;
  }

  public void setDryrun(boolean dryrun)
  {
    mDryrun = dryrun;
  }

  /**
   * Reads from the database the blobs the mailbox keeps on the volumes.
   */
  public void addMailboxBlobs(Mailbox mbox)
  {
    Connection connection = null;
    try
    {
      connection = ZimbraDatabase.getConnectionLegacy();
      // Mailbox ids are spread over 100 schema groups numbered from 1: id 1 gives mboxgroup1, id
      // 100 gives mboxgroup100, id 101 wraps to mboxgroup1, and id 250 gives (249 % 100) + 1 = 50.
      String group = "mboxgroup" + (((mbox.getId() - 1) % 100) + 1);
      for (String table : TABLES)
      {
        String idColumn = table.startsWith("revision") ? "item_id" : "id";
        for (String volumeId : mVolumeIds)
        {
          // Only the schema and table names are concatenated, from the fixed table list and the
          // computed group; the mailbox id and the volume are bound as parameters.
          PreparedStatement statement = connection.prepareStatement(
            "SELECT " + idColumn + ", mod_content, blob_digest FROM " + group + "." + table +
              " WHERE mailbox_id = ? AND locator = ? AND blob_digest IS NOT NULL"
          );
          try
          {
            statement.setInt(1, mbox.getId());
            statement.setString(2, volumeId);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next())
            {
              // Column order matters: 1 is the item id, 2 is mod_content and 3 is the digest. The
              // query already excludes null digests, so addBlob only has to handle empty ones.
              addBlob(new BlobEntry(
                volumeId,
                new MailboxData(mbox.getId()),
                new ZimbraItemData(resultSet.getInt(1), resultSet.getInt(2), table.startsWith("revision")),
                resultSet.getString(3)
              ));
            }
            resultSet.close();
          }
          finally
          {
            statement.close();
          }
        }
      }
      // Reached only when every table and volume was read without an error.
      mContext.inc("numCheckedAccounts");
    }
    catch (SQLException e)
    {
      // An SQLException ends the scan of this mailbox at the failing table, but entries added
      // before it stay in the map and are still deduplicated later.
      ZELog.powerstore.warn("Unable to read the blobs of mailbox " + mbox.getId() + ": " + ZEUtils.exceptionToString(e));
    }
    finally
    {
      DatabaseAccessor.quietClose(connection);
    }
  }

  /**
   * Files the entry under the first character of its digest, then under volume plus digest: a
   * digest starting with 'a' on volume '2' goes to prefix 'a' and key '2/a…'. LinkedHashMap keeps
   * insertion order, so the first entry of each list is the first one read, and it is tried first
   * as the master in deduplicate.
   */
  private void addBlob(BlobEntry entry)
  {
    // An empty digest has no first character for substring(0, 1), so it is counted and dropped.
    if (entry.mDigest.isEmpty())
    {
      mContext.inc("numBadDigestBlobs");
      return;
    }
    mBlobsByPrefix
      .computeIfAbsent(entry.mDigest.substring(0, 1), prefix -> new LinkedHashMap<>())
      .computeIfAbsent(entry.mVolumeId + "/" + entry.mDigest, key -> new ArrayList<>())
      .add(entry);
  }

  /**
   * Runs one pass per digest prefix, in the sorted order of the TreeMap. It stops between passes
   * if checkOperationState throws. Lists with a single entry have nothing to link.
   */
  public void doDeduplication(ZEOperation operation) throws OperationBlockingError
  {
    // passNum is the number of distinct prefixes; pass below counts 1, 2, … up to it.
    mContext.setAttr("passNum", mBlobsByPrefix.size());
    int pass = 0;
    for (Map<String, List<BlobEntry>> blobs : mBlobsByPrefix.values())
    {
      operation.checkOperationState();
      mContext.setAttr("pass", ++pass);
      for (List<BlobEntry> identical : blobs.values())
      {
        if (identical.size() > 1)
        {
          deduplicate(identical);
        }
      }
      operation.feedback();
    }
  }

  /**
   * The first blob found on disk stays; the others become links to it.
   */
  private void deduplicate(List<BlobEntry> identical)
  {
    // Every entry in the list has the same volume, because the key includes it, so the first
    // entry's accessor serves every file.
    StoreAccessor storeAccessor = mStoreAccessorProvider.get(identical.get(0).mVolumeId);
    if (!StoreType.LOCAL.equals(storeAccessor.getType()))
    {
      // Every entry of the list is counted as skipped at once.
      mContext.add("numSkippedBlobs", identical.size());
      return;
    }

    // Trace with three entries whose first file is missing. Entry 1 adds numSkippedBlobs and entry
    // 2 becomes the master. Entry 3 adds numDuplicatedBlobs; if it is a separate file of equal
    // length, it also adds numDeDuplicatedBlobs and adds its length to numBytesSaved. If no file
    // exists, every entry is skipped and nothing is linked.
    File master = null;
    for (BlobEntry entry : identical)
    {
      File file = entry.getFile(storeAccessor);
      if (master == null)
      {
        if (file.exists())
        {
          master = file;
        }
        else
        {
          mContext.inc("numSkippedBlobs");
        }
        continue;
      }

      // Counted for every entry after the master, before it is known whether the entry is linked,
      // skipped, already linked or has a bad digest.
      mContext.inc("numDuplicatedBlobs");
      try
      {
        if (!file.exists())
        {
          mContext.inc("numSkippedBlobs");
        }
        else if (Files.isSameFile(master.toPath(), file.toPath()))
        {
          // isSameFile is true when both paths already lead to the same file on disk, such as
          // after an earlier real run; these entries add no savings.
          mContext.inc("numAlreadyLinkedBlobs");
        }
        else if (file.length() != master.length())
        {
          // Blobs with the same digest and stored alike have the same length.
          mContext.inc("numBadDigestBlobs");
        }
        else
        {
          // The length is read before linking and is added to numBytesSaved even in a dry run, so
          // a dry run reports what a real run would save.
          long size = file.length();
          if (!mDryrun)
          {
            link(master, file);
          }
          mContext.inc("numDeDuplicatedBlobs");
          mContext.add("numBytesSaved", size);
        }
      }
      catch (IOException e)
      {
        // An IOException from isSameFile or from linking leaves this file and the master as they
        // were. The entry is counted as skipped, and numDuplicatedBlobs has already been
        // incremented.
        ZELog.powerstore.warn("Unable to deduplicate " + file + ": " + e.getMessage());
        mContext.inc("numSkippedBlobs");
      }
    }
  }

  /**
   * The link is made beside the blob and then moved over it, so the blob is never missing.
   */
  private static void link(File master, File file) throws IOException
  {
    // A .dedup file left by an interrupted run is removed first, because createLink fails when its
    // target already exists.
    Path tmp = file.toPath().resolveSibling(file.getName() + ".dedup");
    Files.deleteIfExists(tmp);
    Files.createLink(tmp, master.toPath());
    // ATOMIC_MOVE makes the replacement a single rename. If the file system cannot do that, the
    // move throws, the temporary link stays until a later run deletes it, and deduplicate counts
    // the entry as skipped.
    Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * One row read from the tables: where its blob lives and which digest it has.
   */
  private static class BlobEntry
  {
    private final String      mVolumeId;
    private final MailboxData mMailboxData;
    private final ItemData    mItemData;
    private final String      mDigest;

    BlobEntry(String volumeId, MailboxData mailboxData, ItemData itemData, String digest)
    {
      mVolumeId = volumeId;
      mMailboxData = mailboxData;
      mItemData = itemData;
      mDigest = digest;
    }

    File getFile(StoreAccessor storeAccessor)
    {
      // The path comes from the store's VFS file for this mailbox and item.
      return new File(storeAccessor.getVfsFile(mMailboxData, mItemData).getPath().toString());
    }
  }
}
