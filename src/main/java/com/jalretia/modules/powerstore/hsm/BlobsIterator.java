/*
 * Pages through one mailbox's blobs stored on given source volumes, reading item rows and then
 * their revision rows over one connection. hasNext runs a page query only when the previous page
 * has been handed out and was full, and next hands over that whole page as a list of
 * BlobInfoFromDb. getBlobsInfo builds each page from up to page-size item rows plus the revision
 * rows whose parent item is in the page. buildQuery writes the SQL, and queryBlobs binds its
 * placeholders in the same order. close releases the connection.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.CloseableEmptyIterator;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.ResultSetHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZimbraItemData;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.lib.ZimbraDatabase;

public class BlobsIterator implements CloseableIterator<List<BlobInfoFromDb>>
{

  public final static int DEFAULT_MAX_ITEMS = 8000;
  /**
   * Static, so setPageSize changes the page size for every iterator, including ones already in
   * progress, since hasNext reads it on each call.
   */
  private static int maxItems               = DEFAULT_MAX_ITEMS;

  public static void setPageSize(int pageSize) {
    maxItems = pageSize;
  }

  public static int getPageSize() {
    return maxItems;
  }

  private final Connection                     mConnection;
  private final Mailbox                        mMailbox;
  private final boolean                        mDumpster;
  private final Collection<String>             mVolumes;
  private final StoreAccessorProvider          mStoreAccessorProvider;
  private final DatabaseAccessor               mDatabaseAccessor;
  private final Collection<QueryToken>         mMailItemFilters;
  private final Collection<QueryToken>         mRevisionFilters;
  private final Collection<Integer>            mTypes;
  /**
   * Page waiting to be returned by next; empty once taken.
   */
  private List<BlobInfoFromDb> mNextBlobList;
  /**
   * Size of the last page fetched. It starts at Integer.MAX_VALUE so that, whatever the page
   * size, the first hasNext call queries.
   */
  private int                  results      = Integer.MAX_VALUE;

  public BlobsIterator(Connection connection,
                       Mailbox mailbox,
                       boolean dumpster,
                       Collection<String> volumes,
                       StoreAccessorProvider storeAccessorProvider,
                       DatabaseAccessor databaseAccessor,
                       Collection<QueryToken> mailItemFilters,
                       Collection<QueryToken> revisionFilters,
                       Collection<Integer> types)
  {
    mConnection = connection;
    mMailbox = mailbox;
    mDumpster = dumpster;
    mVolumes = volumes;
    mStoreAccessorProvider = storeAccessorProvider;
    mDatabaseAccessor = databaseAccessor;
    mMailItemFilters = mailItemFilters;
    mRevisionFilters = revisionFilters;
    mTypes = types;
    mNextBlobList = Collections.emptyList();
  }

  @Override
  public boolean hasNext() {
    // A query runs only if the pending page was taken and the last page held at least page-size
    // entries. With page size 8000, a page of 3000 entries stops further queries, while 8000
    // triggers another. The count includes revision entries, so a page with fewer item rows can
    // still trigger one. The query has no offset, so each page re-runs the same query and differs
    // only if the matched rows changed meanwhile.
    if (mNextBlobList.isEmpty() && results >= getPageSize()) {
      List<BlobInfoFromDb> blobList = getBlobsInfo(mConnection, mMailbox, mDumpster, mVolumes);
      this.results = blobList.size();
      mNextBlobList = blobList;
    }

    return !mNextBlobList.isEmpty();
  }

  @Override
  public List<BlobInfoFromDb> next() {
    // Hands over the page and leaves an empty list. Calling next without hasNext therefore returns
    // an empty list and does not fetch.
    List<BlobInfoFromDb> copy = mNextBlobList;
    mNextBlobList = Collections.emptyList();
    return copy;
  }

  @Override
  public void close() throws Exception {
    // Closes the connection given at construction. The per-query result iterators are closed
    // inside getBlobsInfo.
    mConnection.close();
  }

  private List<BlobInfoFromDb> getBlobsInfo(Connection connection,
                                            Mailbox mbox,
                                            boolean dumpster,
                                            Collection<String> volumeIds
                                            ) {
    // Item entries keyed by item id, so revision rows can find their parent. itemList keeps items
    // and revisions together in read order.
    TreeMap<Integer, BlobInfoFromDb> blobToMove = new TreeMap<>();
    List<BlobInfoFromDb> itemList               = new ArrayList<>();
    // Starts as an empty iterator so the finally block has something to close if getItemBlobs
    // throws.
    CloseableIterator<Container> blobsIterator  = new CloseableEmptyIterator<>();
    try {
      blobsIterator = getItemBlobs(connection, volumeIds, mbox.getId(), dumpster, getPageSize());
      while (blobsIterator.hasNext()) {
        Container next = blobsIterator.next();
        int id = (int) next.getLong("id");
        short volumeId =  (short)next.getLong("locator");
        // mod_content becomes the entry's revision number. The third ZimbraItemData argument is
        // false for item rows and true for revision rows.
        int revision = (int) next.getLong("mod_content");
        String blobDigest = next.getString("blob_digest");
        long size = next.getLong("size");

        // The locator is narrowed to short, and its string form selects the store accessor.
        BlobInfoFromDb info = new BlobInfoFromDb(
            new MailboxData(mbox.getId()),
            new ZimbraItemData(id, revision, false),
            size,
            blobDigest,
            dumpster,
            mStoreAccessorProvider.get(String.valueOf(volumeId)));

        blobToMove.put(id, info);
        itemList.add(info);
      }
    } catch(Exception e) {
      // Any failure logs a warning and yields an empty page. hasNext then stores 0 as the page
      // size, which ends the iteration.
      ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
      return Collections.emptyList();
    } finally {
      blobsIterator.closeQuietly();
    }

    try {
      // Revisions are read with no limit, so every matching revision of the mailbox is fetched for
      // each page. Only those whose parent item is in this page are kept.
      blobsIterator = getRevisionsBlobs(connection, volumeIds, mbox.getId(), dumpster);

      while (blobsIterator.hasNext()) {

        Container next = blobsIterator.next();
        int id = (int) next.getLong("item_id");
        BlobInfoFromDb parent = blobToMove.get(id);

        if(parent != null)
        {
          // Each revision uses the locator from its own row, read separately from its parent's.
          short volumeId = (short) next.getLong("locator");
          int modContent = (int) next.getLong("mod_content");
          String blobDigest = next.getString("blob_digest");
          long size = next.getLong("size");

          BlobInfoFromDb info = new BlobInfoFromDb(
              new MailboxData(
                  mbox.getId()
              ),
              new ZimbraItemData(
                  id,
                  modContent,
                  true
              ),
              size,
              blobDigest,
              dumpster,
              mStoreAccessorProvider.get(String.valueOf(volumeId)));

          // The revision is attached to its parent entry and also listed on its own in the page.
          blobToMove.get(id).addRevision(info);
          itemList.add(info);
        }
      }
    } catch(Exception e) {
      ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
      return Collections.emptyList();
    } finally {
      blobsIterator.closeQuietly();
    }

    return itemList;
  }

  public CloseableIterator<Container> getItemBlobs(Connection connection,
                                                   Collection<String> sourceVolumesIds,
                                                   int mailboxId,
                                                   boolean dumpster,
                                                   int maxItems) throws SQLException {
    return queryBlobs(connection,
        sourceVolumesIds,
        mailboxId,
        HSMPolicyHandler.Table.MAIL_ITEMS,
        Arrays.asList("id", "locator", "mod_content", "blob_digest", "size"),
        dumpster,
        maxItems,
        mMailItemFilters,
        (resultSet -> {
          ResultSetHelper rsh = new ResultSetHelper(resultSet);
          Container container = new ContainerImpl();
          container.putLong("id", rsh.getLong("id"));
          container.putLong("locator", rsh.getLong("locator"));
          container.putLong("mod_content", rsh.getLong("mod_content"));
          container.putString("blob_digest", rsh.getString("blob_digest"));
          container.putLong("size", rsh.getLong("size"));
          return container;
        })
    );
  }

  public CloseableIterator<Container> getRevisionsBlobs(Connection connection,
                                                        Collection<String> sourceVolumesIds,
                                                        int mailboxId,
                                                        boolean dumpster) throws SQLException {
    // Passes -1 as the limit, which buildQuery and queryBlobs treat as no LIMIT clause and no
    // limit parameter.
    return queryBlobs(connection,
        sourceVolumesIds,
        mailboxId,
        HSMPolicyHandler.Table.REVISIONS,
        Arrays.asList("item_id", "locator", "size", "mod_content", "blob_digest"),
        dumpster,
        -1,
        mRevisionFilters,
        (resultSet -> {
          ResultSetHelper rsh = new ResultSetHelper(resultSet);
          Container container = new ContainerImpl();
          container.putLong("item_id", rsh.getLong("item_id"));
          container.putLong("locator", rsh.getLong("locator"));
          container.putLong("mod_content", rsh.getLong("mod_content"));
          container.putString("blob_digest", rsh.getString("blob_digest"));
          container.putLong("size", rsh.getLong("size"));
          return container;
        })
    );
  }

  private String tableStringName(HSMPolicyHandler.Table table, boolean dumpster) {
    String tableName;
    switch (table) {
      case REVISIONS:
        tableName = "revision";
        break;
      case MAIL_ITEMS:
        tableName = "mail_item";
        break;
      default:
        throw new RuntimeException("Cannot create query for table " + table.toString());

    }
    // Dumpster tables take the base name plus a suffix, so mail_item becomes mail_item_dumpster.
    return tableName + (dumpster ? "_dumpster" : "");
  }

  private String mboxgroupTable(int mailboxId) {
    // Spreads mailboxes over 100 groups: ids 1, 100 and 101 map to mboxgroup1, mboxgroup100 and
    // mboxgroup1. The trailing dot lets the table name follow directly.
    return "mboxgroup" + (((mailboxId - 1) % 100) + 1) + ".";
  }

  @VisibleForTesting
  public String buildQuery(Collection<QueryToken> filters,
                           int mailboxId,
                           HSMPolicyHandler.Table table,
                           List<String> fields,
                           Collection<String> sourceVolumesIds,
                           boolean dumpster,
                           int limit) {

    String tableStringName = tableStringName(table, dumpster);
    String mboxGroupString = mboxgroupTable(mailboxId);

    StringBuilder sqlQuery = new StringBuilder();
    sqlQuery.append("SELECT ");
    for (String field : fields) {
      sqlQuery.append(tableStringName).append(".").append(field).append(",");
    }
    // Drops the comma after the last field.
    sqlQuery.setLength(sqlQuery.length() - 1);
    sqlQuery.append(" FROM ").append(mboxGroupString).append(tableStringName);

    // Live revisions are inner-joined to live mail items on mailbox and item id. This keeps only
    // revisions whose item row exists in the same group; dumpster revisions are queried alone.
    if (table == HSMPolicyHandler.Table.REVISIONS && !dumpster) {
      sqlQuery.append(" JOIN ").append(mboxGroupString).append(tableStringName(HSMPolicyHandler.Table.MAIL_ITEMS, false))
              .append(" ON mail_item.mailbox_id=revision.mailbox_id and mail_item.id=revision.item_id ");
    }

    sqlQuery.append(" WHERE ").append(tableStringName).append(".blob_digest IS NOT NULL AND (");
    for (QueryToken queryToken : filters) {
      sqlQuery.append(queryToken.sql()).append(" AND ");
    }
    // Each filter is followed by " AND "; dropping the last five characters removes the final one.
    sqlQuery.setLength(sqlQuery.length() - 5);
    // Placeholders appear in this order: filter parameters, one per source volume, the mailbox id,
    // one per type for mail items, then the limit. queryBlobs must bind them in the same order.
    sqlQuery.append(" ) AND ")
            .append(tableStringName).append(".locator IN ").append(ZimbraDatabase.suitableNumberOfVariables(sourceVolumesIds))
            .append(" AND ").append(tableStringName).append(".mailbox_id = ? ");

    if (table == HSMPolicyHandler.Table.MAIL_ITEMS) {
      // Type filtering applies only to mail items; revision rows get no type condition.
      sqlQuery.append(" AND ").append(tableStringName).append(".type IN ").append(ZimbraDatabase.suitableNumberOfVariables(mTypes));

    }
    if (limit != -1) sqlQuery.append(" LIMIT ?");

    return sqlQuery.toString();
  }

  private CloseableIterator<Container> queryBlobs(Connection connection,
                                                  Collection<String> sourceVolumesIds,
                                                  int mailboxId,
                                                  HSMPolicyHandler.Table table,
                                                  List<String> fields,
                                                  boolean dumpster,
                                                  int limit,
                                                  Collection<QueryToken> filters,
                                                  DatabaseAccessor.ResultContainerCreation containerCreation) throws SQLException {

    String sqlQuery = buildQuery(filters, mailboxId, table, fields, sourceVolumesIds, dumpster, limit);
    PreparedStatement statement = connection.prepareStatement(sqlQuery);

    // JDBC parameters start at 1. Each filter binds its own parameters from i and returns the next
    // free index.
    int i = 1;
    for (QueryToken filter : filters) {
      i = filter.prepareStatement(statement, i);
    }
    // Volume ids are bound as strings, one per placeholder that suitableNumberOfVariables made for
    // the same collection.
    for (String volumeId : sourceVolumesIds) {
      statement.setString(i++, volumeId);
      ZELog.powerstore.debug("statement parameters 'locator' " +volumeId);
    }
    statement.setInt(i++, mailboxId);
    if (table == HSMPolicyHandler.Table.MAIL_ITEMS) {
      for (Integer type : mTypes) {
        statement.setInt(i++, type);
        ZELog.powerstore.debug("statement parameters 'type' " +type);
      }
    }
    if (limit != -1) {
      ZELog.powerstore.debug("statement parameters 'limit' " + limit);
      statement.setInt(i++, limit);
    }

    ZELog.powerstore.debug(sqlQuery);
    // Returns the accessor's iterator over the statement's rows, each turned into a Container by
    // containerCreation.
    return mDatabaseAccessor.buildEntriesIterator(statement, containerCreation);
  }
}
