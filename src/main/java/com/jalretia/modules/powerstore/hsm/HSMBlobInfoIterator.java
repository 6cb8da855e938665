/*
 * Streams, in batches of at most 100 rows, the blob records kept on one volume for a list of
 * mailboxes. It reads mail_item and revision rows and, when asked, their dumpster counterparts.
 * The constructor takes the first (mailbox id, group) pair. hasNext runs the next query and
 * buffers its rows; next hands back that buffer and moves the source table's keyset index past it,
 * so hasNext must come before each next. Per mailbox the tables are drained in a fixed order, and
 * once all are empty hasNext moves to the next mailbox with every index and flag reset.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.Error.RetrievingDataFromDBError;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.ZimbraItemData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.openzal.zal.Connection;
import org.openzal.zal.MailboxData;
import org.openzal.zal.StoreManagerConst;
import org.openzal.zal.exceptions.ZimbraException;

public class HSMBlobInfoIterator implements CloseableIterator<Map<Integer, List<BlobInfoFromDb>>>
{
  /**
   * Shared instance for an empty result: it has no connection and no mailboxes, so hasNext is
   * always false, close does nothing, and next throws.
   */
  private static final HSMBlobInfoIterator EMPTY_ITERATOR = new HSMBlobInfoIterator( null, Collections.emptyList(), null, false )
  {
    @Override
    public boolean hasNext()
    {
      return false;
    }

    @Override
    public void close() throws ZimbraException
    {
    }

    @Override
    public Map<Integer, List<BlobInfoFromDb>> next()
    {
      throw new NullPointerException();
    }
  };

  public static HSMBlobInfoIterator emptyIterator()
  {
    return EMPTY_ITERATOR;
  }

  private final ZEOperation mOp;
  private final Connection mConnection;
  /**
   * Per-table keyset position: the id (or item_id) the next query starts from, 0 meaning from the
   * beginning; the paired last index records the position handed out by the latest next for that
   * table, -1 meaning none yet.
   */
  private int mCurrentIndex = 0;
  private int mLastIndex = -1;

  private int mCurrentRevisionIndex = 0;
  private int mLastRevisionIndex = -1;

  private int mCurrentDumpsterIndex = 0;
  private int mLastDumpsterIndex = -1;

  private int mCurrentDumpsterRevisionIndex = 0;
  private int mLastDumpsterRevisionIndex = -1;

  /**
   * Version of the last revision row read, which lets the revision templates resume inside the
   * item just before the index; both revision tables write this one field.
   */
  private int mLastRevisionVersion = 0;

  private final StoreAccessor mStore;

  /**
   * Keyset paging: each batch restarts at "id >= index" in id order, so the per-table index must
   * be moved past the last returned id before the next query. An item has several revision rows,
   * so the revision tables also resume after the last returned version of the item before index.
   */
  private final static String SQL_TEMPLATE = "SELECT mailbox_id, id, size, mod_content, blob_digest, metadata" +
    " FROM %s.mail_item" +
    " WHERE mailbox_id = %d AND " +
    StoreManagerConst.getVolumeField() + " = %d" +
    " AND blob_digest IS NOT NULL" +
    " AND id >= %d" +
    " ORDER BY id LIMIT %d;";

  /**
   * The plain %d after LIMIT is the fifth ordinary argument, MAX_ITEM_PER_QUERY, because the
   * explicit %4$d and %6$d do not advance the ordinary count; %6$d is mLastRevisionVersion. With
   * index 58 and last version 3, this returns rows of item 58 and up plus versions above 3 of item
   * 57.
   */
  private final static String SQL_REVISION_TEMPLATE = "SELECT mailbox_id, item_id, size, mod_content, blob_digest, metadata, version" +
    " FROM %s.revision" +
    " WHERE mailbox_id = %d AND " +
    StoreManagerConst.getVolumeField() + " = %d" +
    " AND blob_digest IS NOT NULL" +
    " AND (item_id >= %d OR (item_id = %4$d - 1 AND version > %6$d))" +
    " ORDER BY item_id, version LIMIT %d;";

  private final static String SQL_DUMPSTER_TEMPLATE = "SELECT mailbox_id, id, size, mod_content, blob_digest, metadata" +
    " FROM %s.mail_item_dumpster" +
    " WHERE mailbox_id = %d AND " +
    StoreManagerConst.getVolumeField() + " = %d" +
    " AND blob_digest IS NOT NULL" +
    " AND id >= %d" +
    " ORDER BY id LIMIT %d;";

  private final static String SQL_DUMPSTER_REVISION_TEMPLATE = "SELECT mailbox_id, item_id, size, mod_content, blob_digest, metadata, version" +
    " FROM %s.revision_dumpster" +
    " WHERE mailbox_id = %d AND " +
    StoreManagerConst.getVolumeField() + " = %d" +
    " AND blob_digest IS NOT NULL" +
    " AND (item_id >= %d OR (item_id = %4$d - 1 AND version > %6$d))" +
    " ORDER BY item_id, version LIMIT %d;";

  public static final int MAX_ITEM_PER_QUERY = 100;
  /**
   * The batch built by the latest query, returned unchanged by next.
   */
  private Map<Integer, List<BlobInfoFromDb>> mNextData = null;
  private Iterator<ZxPair<Integer, Integer>> mMboxIterator;
  private final boolean mIncludeDumpster;

  private Integer mCurrentMbox;
  private Integer mCurrentMboxGroup;
  /**
   * One flag per table, true until a query on it returns no rows for the current mailbox; next
   * uses the first flag still true to tell which table produced the buffered batch.
   */
  private boolean mLastNextQuery;
  private boolean mLastNextRevisionQuery;
  private boolean mLastNextDumpsterQuery;
  private boolean mLastNextDumpsterRevisionQuery;

  public HSMBlobInfoIterator(Connection conn, List<ZxPair<Integer, Integer>> mailboxIds, StoreAccessor store, boolean includeDumpster)
  {
    this(null, conn, mailboxIds, store, includeDumpster);
  }

  public HSMBlobInfoIterator(ZEOperation op, Connection conn, List<ZxPair<Integer, Integer>> mailboxIds, StoreAccessor store, boolean includeDumpster)
  {
    mOp = op;
    mConnection = conn;
    mStore = store;
    mMboxIterator = mailboxIds.iterator();
    mIncludeDumpster = includeDumpster;

    if (mMboxIterator.hasNext()) {
      ZxPair<Integer, Integer> mboxInfo = mMboxIterator.next();
      mCurrentMbox = mboxInfo.first();
      mCurrentMboxGroup = mboxInfo.second();
    }
    resetLastQueryStatuses();
  }

  public boolean hasNext()
  {
    // Null only when the mailbox list was empty at construction.
    if (mCurrentMbox == null) {
      return false;
    }
    // An exhausted mailbox is replaced by the next one with fresh paging state, so a mailbox with
    // no matching rows is skipped rather than ending the iteration.
    while (!getNext()) {
      if (!mMboxIterator.hasNext()) {
        return false;
      }
      ZxPair<Integer, Integer> mboxInfo = mMboxIterator.next();
      mCurrentMbox = mboxInfo.first();
      mCurrentMboxGroup = mboxInfo.second();
      resetLastQueryStatuses();
    }
    return true;
  }

  private boolean getNext()
  {
    if (mCurrentIndex == mLastIndex && mCurrentIndex > 0) {
      return true;
    }
    if (mCurrentRevisionIndex == mLastRevisionIndex && mCurrentRevisionIndex > 0) {
      return true;
    }
    if (mIncludeDumpster) {
      if (mCurrentDumpsterIndex == mLastDumpsterIndex && mCurrentDumpsterIndex > 0) {
        return true;
      }
      if (mCurrentDumpsterRevisionIndex == mLastDumpsterRevisionIndex && mCurrentDumpsterRevisionIndex > 0) {
        return true;
      }
    }
    // Short-circuit order: mail_item, then revision, then the two dumpster tables; a later table
    // is queried only once every earlier one has run dry for this mailbox.
    try {
      return doNextQuery()
          || doNextRevisionQuery()
          || ((mIncludeDumpster
          && (doNextDumpsterQuery()
          || doNextDumpsterRevisionQuery())));
    }
    catch (SQLException ex) {
      // hasNext cannot throw a checked exception, so SQL failures surface as a RuntimeException
      // carrying a RetrievingDataFromDBError.
      final RuntimeException newEx = new RuntimeException(new RetrievingDataFromDBError(ex.getMessage()));
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Run for each new mailbox so every table is queryable again from id 0; mLastRevisionVersion is
   * not reset here.
   */
  private void resetLastQueryStatuses()
  {
    mLastNextQuery = true;
    mLastNextRevisionQuery = true;
    mLastNextDumpsterQuery = true;
    mLastNextDumpsterRevisionQuery = true;
    mCurrentIndex = 0;
    mLastIndex = -1;
    mCurrentRevisionIndex = 0;
    mCurrentDumpsterIndex = 0;
    mCurrentDumpsterRevisionIndex = 0;

    mLastRevisionIndex = -1;
    mLastDumpsterIndex = -1;
    mLastDumpsterRevisionIndex = -1;

  }

  private boolean doNextQuery() throws SQLException
  {
    // Check if previous query returns no items.
    if (!mLastNextQuery) {
      return false;
    }
    mLastNextQuery = doQueryWithTemplate(SQL_TEMPLATE, mCurrentIndex, false, false, (lastId) -> mCurrentIndex = lastId);
    return mLastNextQuery;
  }

  private boolean doNextRevisionQuery() throws SQLException
  {
    // Check if previous query returns no items.
    if (!mLastNextRevisionQuery) {
      return false;
    }
    mLastNextRevisionQuery = doQueryWithTemplate(SQL_REVISION_TEMPLATE, mCurrentRevisionIndex, true, false, (lastId) -> mCurrentRevisionIndex = lastId);
    return mLastNextRevisionQuery;
  }

  private boolean doNextDumpsterQuery() throws SQLException
  {
    // Check if previous query returns no items.
    if (!mLastNextDumpsterQuery) {
      return false;
    }
    mLastNextDumpsterQuery = doQueryWithTemplate(SQL_DUMPSTER_TEMPLATE, mCurrentDumpsterIndex, false, true, (lastId) -> mCurrentDumpsterIndex = lastId);
    return mLastNextDumpsterQuery;
  }

  private boolean doNextDumpsterRevisionQuery() throws SQLException
  {
    // Check if previous query returns no items.
    if (!mLastNextDumpsterRevisionQuery) {
      return false;
    }
    mLastNextDumpsterRevisionQuery = doQueryWithTemplate(SQL_DUMPSTER_REVISION_TEMPLATE, mCurrentDumpsterRevisionIndex, true, true, (lastId) -> mCurrentDumpsterRevisionIndex = lastId);
    return mLastNextDumpsterRevisionQuery;
  }

  private boolean doQueryWithTemplate(String queryTemplate, int currentIndex, Boolean isRevision,  Boolean isDumpster, Consumer<Integer> indexUpdater) throws SQLException
  {
    // The schema name is built from the group number, e.g. group 7 reads from mboxgroup7.
    String currentMboxGroup = "mboxgroup" + mCurrentMboxGroup.toString();
    String sqlQuery = String.format(queryTemplate,
        currentMboxGroup,
        mCurrentMbox,
        Integer.parseInt(mStore.getVolumeId()),
        currentIndex,
        MAX_ITEM_PER_QUERY,
        mLastRevisionVersion);
    Boolean hasGetData = false;
    final Map<Integer, List<BlobInfoFromDb>> blobList = new LinkedHashMap<>();
    // The map always holds the single key mCurrentMbox; the WHERE clause limits rows to that
    // mailbox, so the lookup below finds this list.
    blobList.put(mCurrentMbox, new LinkedList<>());
    PreparedStatement stmt = mConnection.prepareStatement(sqlQuery);
    ResultSet rs = null;
    BlobInfoFromDb blobInfo = null;
    try {
      rs = stmt.executeQuery();
      while (rs.next()) {
        hasGetData = true;
        int mailboxId = rs.getInt(1);
        int itemId = rs.getInt(2);
        long size = rs.getLong(3);
        int revision = rs.getInt(4);
        String blobDigest = rs.getString(5);
        if (isRevision) {
          // Column 7 exists only in the revision templates.
          mLastRevisionVersion = rs.getInt(7);
        }

        blobInfo = new BlobInfoFromDb(
            new MailboxData(mailboxId),
            new ZimbraItemData(itemId, revision, isRevision),
            size,
            blobDigest,
            isDumpster,
            mStore);
        List<BlobInfoFromDb> itemList = blobList.get(mailboxId);
        itemList.add(blobInfo);
        blobList.put(mailboxId, itemList);
      }
    }
    finally {
      if (rs != null) {
        rs.close();
      }
      stmt.close();
    }
    mNextData = blobList;
    // Stores the last row's item id: for a batch ending at item 57 the index becomes 57 and next
    // raises it to 58. An empty result stores 0, but that table's flag is false by then, so it is
    // not queried again for this mailbox.
    indexUpdater.accept( blobInfo != null ? blobInfo.getMailItem().getId() : 0);
    return hasGetData;
  }

  @Override
  public Map<Integer, List<BlobInfoFromDb>> next()
  {
    // The first flag still true names the table whose query filled mNextData, since getNext only
    // reaches a table after every earlier one returned false. Its index is recorded as last and
    // bumped by one so the next query (id >= index) starts after the rows just returned.
    if (mLastNextQuery) {
      mLastIndex = mCurrentIndex;
      ++mCurrentIndex;
    }
    else if (mLastNextRevisionQuery) {
      mLastRevisionIndex = mCurrentRevisionIndex;
      ++mCurrentRevisionIndex;
    }
    else if (mLastNextDumpsterQuery) {
      mLastDumpsterIndex = mCurrentDumpsterIndex;
      ++mCurrentDumpsterIndex;
    }
    else {
      mLastDumpsterRevisionIndex = mCurrentDumpsterRevisionIndex;
      ++mCurrentDumpsterRevisionIndex;
    }
    return mNextData;
  }

  @Override
  public void close() throws ZimbraException
  {
    // Closes the connection given to the constructor, so that connection's life ends with this
    // iterator.
    mConnection.close();
  }
}
