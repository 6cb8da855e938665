/*
 * Pages through a mailbox's search results for an HSM policy and turns each page of item ids into
 * blob records, read from the item and revision tables and limited to the given volumes. hasNext
 * fetches pages through getItemList and getBlobToMove until one page yields blobs or the results
 * run out. next hands over the buffered list and clears it, so callers alternate hasNext and next.
 * The offset and hasMore fields carry the paging position across calls, while the page size is
 * static and shared by every instance.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.ZxPair;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZimbraItemData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.QueryResults;
import org.openzal.zal.SortedBy;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraDatabase;

@SuppressWarnings("Since15")
public class BlobsIteratorFallback implements CloseableIterator<List<BlobInfoFromDb>>
{
  private static final int                    DEFAULT_MAX_ITEMS = 6000;
  /**
   * Static, so setPageSize changes every iterator, including ones already running, because
   * getPageSize is read again for each page.
   */
  private static int                          maxItems          = DEFAULT_MAX_ITEMS;
  private final        Connection             mConnection;
  private final        HSMPolicy              mHsmPolicy;
  private final        Mailbox                mMailbox;
  private final        boolean                mDumpster;
  private final        Collection<String>     mVolumes;
  private final        StoreAccessorProvider  mStoreAccessorProvider;
  /**
   * Buffered page of blobs; empty means the next hasNext call must fetch.
   */
  private              List<BlobInfoFromDb>   mNextBlobList;

  public static void setPageSize(int pageSize)
  {
    maxItems = pageSize;
  }

  public static int getPageSize()
  {
    return maxItems;
  }

  /**
   * index counts blobs handed out by next, indexLimit is the size of the last fetched blob list,
   * offset is the search position, and hasMore turns false once a page comes back short.
   */
  private int index = 0;
  private int indexLimit = 0;
  private int offset = 0;
  private boolean hasMore = true;

  public BlobsIteratorFallback(

      final Connection connection,
      final HSMPolicy hsmPolicy,
      final Mailbox mailbox,
      final boolean dumpster,
      final Collection<String> volumes,
      final StoreAccessorProvider storeAccessorProvider)
  {
    mConnection = connection;
    mHsmPolicy = hsmPolicy;
    mMailbox = mailbox;
    mDumpster = dumpster;
    mVolumes = volumes;
    mStoreAccessorProvider = storeAccessorProvider;
    mNextBlobList = Collections.emptyList();
  }

  @Override
  public boolean hasNext()
  {
    // Fetches only when the previous page has been taken by next.
    if (mNextBlobList.isEmpty() && hasMore) {

      indexLimit = 0;
      List<BlobInfoFromDb> blobsToMove = Collections.emptyList();

      // Skips pages whose items have no matching blobs: a full page of 6000 ids with none on the
      // listed volumes leaves indexLimit at 0, so the next page is searched.
      while (indexLimit == 0 && hasMore) {

        ZxPair<Integer, List<Integer>> pair = getItemList(mMailbox, mHsmPolicy, offset, mDumpster);
        Integer itemsRetrievedSize = pair.first();

        // getItemList gives -1 on a failed search and 0 on an empty page; either ends this call
        // with false.
        if (itemsRetrievedSize <= 0)
          return false;

        offset += itemsRetrievedSize;
        // A short page marks the end: with page size 6000, 4200 items sets hasMore false, while
        // exactly 6000 keeps it true and costs one more search.
        hasMore = itemsRetrievedSize >= getPageSize();

        List<Integer> idsList = pair.second();
        try {

          blobsToMove = getBlobToMove(idsList, mDumpster);
          ZELog.powerstore.info(String.format("Retrieved: %d items info for %d items.", blobsToMove.size(), idsList.size()));
          indexLimit = blobsToMove
              .size();//Don't stop here after search for blob to move if this size is 0.
        } catch(ZimbraException ex) {
          ZELog.powerstore.warn("Can't get the list of blob to move, skipping " + mMailbox.getId());
          // Logged, then rethrown to the caller.
          throw ex;
        }

      }

      mNextBlobList = blobsToMove;
    }

    // After a fetch the buffer is empty only if hasMore is false, so this returns true when blobs
    // are buffered.
    return !mNextBlobList.isEmpty() || hasMore;
  }

  @Override
  public List<BlobInfoFromDb> next()
  {
    // Does not fetch; called without a preceding hasNext it returns the empty list.
    index += mNextBlobList.size();
    List<BlobInfoFromDb> copy = mNextBlobList;
    mNextBlobList = Collections.emptyList();
    return copy;
  }

  @Override
  public void close()
      throws Exception
  {
    mConnection.close();
  }

  private ZxPair<Integer, List<Integer>> getItemList(Mailbox mbox, HSMPolicy hsm, int offset, boolean dumpster)
  {

    QueryResults results = null;
    try {
      String query = hsm.stripCustomPolicies();
      if (dumpster) {
        query += " is:anywhere";
      }
      // Asks for one more hit than the page size, but the loop below keeps at most page size ids;
      // dumpster searches add " is:anywhere" to the query.
      results = mbox.search(
          mbox.newZimbraAdminContext(),
          query,
          hsm.getTypes(),
          SortedBy.NONE,
          getPageSize() + 1,
          offset,
          true,
          dumpster);

      final ArrayList<Integer> itemList = new ArrayList<>(getPageSize());
      int n = 0;
      while (n < getPageSize() && results.hasNext()) {
        itemList.add(results.getNext().getItemId());
        n++;
      }
      // The count equals the list size; hasNext compares it with the page size to decide hasMore.
      return new ZxPair<>(itemList.size(), itemList);

    } catch(Exception ex) {
      ZELog.powerstore.warn(
          "Failed to search '" + hsm.getQuery() + "' (stripped '" + hsm.stripCustomPolicies() + "'). Skipping mailbox " + mbox
              .getId());
      // -1 tells hasNext the search failed.
      return new ZxPair<>(-1, Collections.<Integer>emptyList());
    } finally {
      if (results != null) {
        try {
          results.close();
        } catch(Throwable ignore) {
        }
      }
    }
  }

  private List<BlobInfoFromDb> getBlobToMove(
      final List<Integer> itemList,
      final boolean dumpster)
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Keyed by item id so revision rows in the second query can find their current-item record.
    TreeMap<Integer, BlobInfoFromDb> blobToMove = new TreeMap<Integer, BlobInfoFromDb>();
    List<BlobInfoFromDb> listAllBlobs = new ArrayList<>();

    try {

      String table;
      int p;
      String sql;

      table = ZimbraDatabase.getItemTableName(mMailbox, dumpster);

      // Placeholders are bound in order: mailbox id, then one per volume, then one per item id.
      sql = "SELECT id, locator, size, mod_content, blob_digest  FROM " + table + " WHERE " +
          ZimbraDatabase.IN_THIS_MAILBOX_AND +
          "blob_digest IS NOT NULL" +
          " AND locator IN " + ZimbraDatabase.suitableNumberOfVariables(mVolumes) + " AND id IN " +
          ZimbraDatabase.suitableNumberOfVariables(itemList);

      stmt = mConnection.prepareStatement(sql);
      // setMailboxId returns the next free parameter index, which the loops continue from.
      p = ZimbraDatabase.setMailboxId(stmt, mMailbox, 1);
      for (String volumeId : mVolumes) {
        // Each volume id must parse as a short; a NumberFormatException is caught below and yields
        // the blobs gathered so far.
        stmt.setShort(p++, Short.parseShort(volumeId));
      }
      for (Integer itemId : itemList) {
        stmt.setInt(p++, itemId);
      }

      rs = stmt.executeQuery();
      try {
        while(rs.next()) {

          final int id = rs.getInt("id");
          final short volumeId = rs.getShort("locator");
          final int revision = rs.getInt("mod_content");
          final String blobDigest = rs.getString("blob_digest");
          final long size = rs.getLong("size");
          final BlobInfoFromDb blobInfo = new BlobInfoFromDb(
              new MailboxData(mMailbox.getId()),
              new ZimbraItemData(id, revision, false),
              size,
              blobDigest,
              dumpster,
              mStoreAccessorProvider.get(String.valueOf(volumeId))
          );

          // A repeated id replaces the map entry, but both records stay in the flat list.
          blobToMove.put(id, blobInfo);
          listAllBlobs.add(blobInfo);

        }
      } finally {
        rs.close();
        rs = null;
        stmt.close();
        stmt = null;
      }

      table = ZimbraDatabase.getRevisionTableName(mMailbox, dumpster);
      sql = "SELECT item_id, locator, size, mod_content, blob_digest FROM " + table
          + " WHERE " + ZimbraDatabase.IN_THIS_MAILBOX_AND +
          "blob_digest IS NOT NULL" +
          " AND locator IN " + ZimbraDatabase.suitableNumberOfVariables(mVolumes) + " AND item_id IN " +
          ZimbraDatabase.suitableNumberOfVariables(itemList);

      stmt = mConnection.prepareStatement(sql);
      p = ZimbraDatabase.setMailboxId(stmt, mMailbox, 1);
      for (String volumeId : mVolumes) {
        stmt.setShort(p++, Short.parseShort(volumeId));
      }
      for (Integer itemId : itemList) {
        stmt.setInt(p++, itemId);
      }

      rs = stmt.executeQuery();
      try {
        while(rs.next()) {

          final int id = rs.getInt("item_id");
          final BlobInfoFromDb parent = blobToMove.get(id);
          // Revision rows are kept only when their item's current row passed the first query's
          // filters.
          if (parent != null) {

            final short volumeId = rs.getShort("locator");
            final int modContent = rs.getInt("mod_content");
            final String blobDigest = rs.getString("blob_digest");
            final long size = rs.getLong("size");
            final BlobInfoFromDb revision = new BlobInfoFromDb(
                new MailboxData(mMailbox.getId()),
                new ZimbraItemData(id, modContent, true),
                size,
                blobDigest,
                dumpster,
                mStoreAccessorProvider.get(String.valueOf(volumeId))
            );
            // The revision is linked under its parent and also appended to the flat list; the true
            // flag in ZimbraItemData marks it as a revision.
            blobToMove.get(id).addRevision(revision);
            listAllBlobs.add(revision);
          }
        }
      } finally {
        rs.close();
        rs = null;
        stmt.close();
        stmt = null;
      }

    } catch(Exception ex) {
      // Any failure is only logged, and the blobs gathered so far are returned; an empty result
      // makes hasNext move on to the next page.
      ZELog.powerstore.warn(ex.toString());
    } finally {
      // stmt is still set only when an error came before the inner finally cleared it.
      if (stmt != null) {
        try {
          stmt.close();
        } catch(Exception ignore) {
        }
      }
    }

    return listAllBlobs;
  }
}
