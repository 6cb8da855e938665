/*
 * Builds iterators over mailbox items, tags, tombstones and blobs, and runs direct SQL against the
 * zimbra.mailbox table and the per-group mail_item tables. Most iterator factories pair a query
 * executor with a row parser inside a prefetch iterator, and every executor draws connections from
 * the one injected provider. Tags (type 3) come from the Mailbox item list instead; they are
 * appended to database results, or replace them when folder 8 or type 3 is requested.
 * getAllMailboxIds, isVolumeReferenced, getMaxItemId and getMaxSequence each open a connection and
 * close it before returning, while buildEntriesIterator keeps its connection open until the
 * returned iterator is closed.
 */
package com.jalretia.lib;

import com.tordara.jalretia.lib.Error.UnableToObtainDBConnectionError;
import com.jalretia.lib.filters.FilterNewerItemInfo;
import com.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.sql.DbPrefetchIterator;
import com.jalretia.lib.sql.QueryExecutor;
import com.jalretia.lib.sql.ResultSetParser;
import com.jalretia.modules.backup.operations.BlobInfo;
import com.jalretia.modules.backup.operations.BlobResultParser;
import com.jalretia.modules.backup.operations.BlobsQueryExecutor;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraMetadata;
import com.jalretia.modules.mobile.v2.engine.itemprovider.DbLenientPrefetchIterator;
import com.jalretia.modules.mobile.v2.engine.itemprovider.FullItemInfoDbParser;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemInfoDbParser;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemInfoWithType;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemInfoWithTypeDbParser;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ModifiedAndNewItemsFolderQueryExecutor;
import com.jalretia.modules.mobile.v2.engine.itemprovider.PlacedItemInfoDbParser;
import com.jalretia.modules.mobile.v2.engine.itemprovider.TombstoneDbParser;
import com.jalretia.modules.mobile.v2.engine.itemprovider.TombstoneInfo;
import com.jalretia.modules.mobile.v2.engine.itemprovider.TombstoneIteratorProxy;
import com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors.AllItemsInFolderQueryExecutor;
import com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors.AllItemsQueryExecutor;
import com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors.AllItemsWithTypesQueryExecutor;
import com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors.DeletedItemsQueryExecutor;
import com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors.FullItemInfoPrefetchIterator;
import com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors.FullItemsQueryExecutor;
import com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors.ModifiedAndNewFullItemsQueryExecutor;
import com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors.ModifiedAndNewItemsQueryExecutor;
import com.jalretia.utils.IteratorAggregator;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Connection;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.PlacedItemInfo;
import org.openzal.zal.Tag;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraDatabase;

public class DatabaseAccessor {

  /**
   * Shared by every query executor built here and by the direct SQL methods, which each take their
   * own connection from it.
   */
  private final ZimbraDatabase.ConnectionProvider mConnectionProvider;

  @Inject
  public DatabaseAccessor(final ZimbraDatabase.ConnectionProvider connectionProvider) {
    this.mConnectionProvider = connectionProvider;
  }

  /**
   * Hands out a connection straight from the provider; the caller owns it and must close it.
   */
  public Connection getConnection() throws UnableToObtainDBConnectionError {
    return mConnectionProvider.getConnection();
  }

  /**
   * Database rows are parsed by ItemInfoDbParser, with queryBlockSize passed to the prefetch
   * iterator; tags are supplied separately by createTagsIterator through the Mailbox API and
   * aggregated with those rows.
   */
  public Iterator<ItemInfo> createAllItemIterator(final Mailbox mailbox, final int queryBlockSize) {
    final QueryExecutor executor = new AllItemsQueryExecutor(this.mConnectionProvider, mailbox);
    final DbPrefetchIterator<ItemInfo> dbPrefetchIterator = new DbPrefetchIterator<>(executor, new ItemInfoDbParser(),
                                                                                     queryBlockSize);
    final Iterator<ItemInfo> tagsIterator = createTagsIterator(mailbox);

    return new IteratorAggregator<>(dbPrefetchIterator, tagsIterator);
  }

  public Iterator<ItemInfoWithType> createAllItemIteratorWithTypes(final Mailbox mailbox,
                                                                   final int queryBlockSize,
                                                                   final boolean inDumpster) {
    final QueryExecutor executor = new AllItemsWithTypesQueryExecutor(this.mConnectionProvider, mailbox, inDumpster);
    final Iterator<ItemInfoWithType>
        dbPrefetchIterator =
        new DbPrefetchIterator<>(executor, new ItemInfoWithTypeDbParser(), queryBlockSize);
    // Dumpster results get no tag entries; only the database rows are returned.
    if (inDumpster) {
      return dbPrefetchIterator;
    }
    final Iterator<ItemInfoWithType> tagsIterator = createTagsIteratorWithType(mailbox);

    return new IteratorAggregator<>(dbPrefetchIterator, tagsIterator);
  }

  public Iterator<ItemInfo> createAllItemInFolderIterator(final Mailbox mailbox,
                                                          final int folderId,
                                                          final byte type,
                                                          final long timeWindow,
                                                          final Clock clock,
                                                          final int queryBlockSize) {
    // The time window and clock go to the executor as they are, so any date cut-off is applied
    // there and not in this method.
    final QueryExecutor executor = new AllItemsInFolderQueryExecutor(this.mConnectionProvider, mailbox, folderId, type, timeWindow, clock);
    final DbPrefetchIterator<ItemInfo>
        dbPrefetchIterator =
        new DbPrefetchIterator<>(executor, new ItemInfoDbParser(), queryBlockSize);

    // folder 8 holds the tags
    if (folderId == 8) {
      // Folder 8 holds the tags, so its database rows are aggregated with the mailbox tag list.
      final Iterator<ItemInfo> tagsIterator = createTagsIterator(mailbox);
      return new IteratorAggregator<>(dbPrefetchIterator, tagsIterator);
    } else {
      return dbPrefetchIterator;
    }
  }

  public Iterator<PlacedItemInfo> createModifiedAndNewItemIterator(final Mailbox mailbox,
                                                      final byte type,
                                                      final int sequence,
                                                      final int queryBlockSize) {
    // type 3 is tag
    if (type == 3) {
      // No database query runs for tags: every tag is returned with folder 8, and sequence and
      // queryBlockSize are not applied on this path.
      return createTagsIteratorWithFolder(mailbox);
    } else {
      final QueryExecutor executor = new ModifiedAndNewItemsQueryExecutor(this.mConnectionProvider, mailbox, type, sequence);
      return new DbPrefetchIterator<>(executor, new PlacedItemInfoDbParser(), queryBlockSize);
    }
  }

  public Iterator<FullItemInfo> createModifiedAndNewFullItemIterator(final Mailbox mailbox,
                                                      final int sequence,
                                                      final int queryBlockSize,
                                                      final Collection<Byte> ignoredTypes) {
    final ModifiedAndNewFullItemsQueryExecutor
        executor =
        new ModifiedAndNewFullItemsQueryExecutor(this.mConnectionProvider, mailbox, sequence, ignoredTypes);
    // The parser is given the mailbox id, so each parsed FullItemInfo carries the id of its
    // mailbox.
    final FullItemInfoPrefetchIterator dbPrefetchIterator = new FullItemInfoPrefetchIterator(executor, new FullItemInfoDbParser(mailbox
        .getId()), queryBlockSize);
    // The explicit byte cast matters: contains(3) would box to an Integer and never equal a Byte
    // element, so tags would always be appended. With ignoredTypes holding (byte) 3, only the
    // database rows are returned.
    if(!ignoredTypes.contains((byte) 3)) {
      final Iterator<FullItemInfo> tagsIterator = createModifiedTagsIterator(mailbox, sequence);
      return new IteratorAggregator<>(dbPrefetchIterator, tagsIterator);
    }else{
      return dbPrefetchIterator;
    }
  }

  public Iterator<ItemInfo> createFolderModifiedAndNewItemIterator(final Mailbox mailbox,
                                                                   final int folderId,
                                                                   final byte type,
                                                                   final int sequence,
                                                                   final int queryBlockSize) {
    // For folder 8 the tag list is filtered in memory by FilterNewerItemInfo(sequence) instead of
    // queried, so type and queryBlockSize go unused on this path.
    if (folderId == 8) {
      return new FilteredIterator<>(new FilterNewerItemInfo(sequence), createTagsIterator(mailbox));
    } else {
      final QueryExecutor executor =
          new ModifiedAndNewItemsFolderQueryExecutor(this.mConnectionProvider, mailbox, folderId, type, sequence);

      return new DbPrefetchIterator<>(executor, new ItemInfoDbParser(), queryBlockSize);
    }
  }

  public Iterator<ItemInfo> createDeletedItemIterator(final Mailbox mailbox, final byte type, final int sequence,
                                                      final int queryBlockSize) {
    // Tombstone rows are parsed with the account id, then TombstoneIteratorProxy exposes them as
    // ItemInfo elements.
    final QueryExecutor executor = new DeletedItemsQueryExecutor(this.mConnectionProvider, mailbox, type, sequence);
    final Iterator<TombstoneInfo>
        tombstoneDbIterator =
        new DbPrefetchIterator<>(executor, new TombstoneDbParser(mailbox.getAccountId()), queryBlockSize);

    return new TombstoneIteratorProxy(tombstoneDbIterator);
  }

  public Iterator<BlobInfo> createBlobIterator(final MailboxManager mailboxManager, final String volumeId) {
    final QueryExecutor
        queryExecutor =
        new BlobsQueryExecutor(this.mConnectionProvider, mailboxManager, volumeId);
    final ResultSetParser<BlobInfo> resultSetParser = new BlobResultParser(volumeId);

    // The block size is fixed at 50 here regardless of any caller setting, and the lenient
    // prefetch iterator is used in place of DbPrefetchIterator.
    final DbLenientPrefetchIterator<BlobInfo>
        it =
        new DbLenientPrefetchIterator<>(queryExecutor,
                                        resultSetParser,
                                        50);
    return it;
  }

  public Iterator<FullItemInfo> createModifiedTagsIterator(final Mailbox mailbox, final int sequence) {
    // One operation context is built up front and reused by every getTagById lookup made by
    // next().
    final OperationContext context = new OperationContext(mailbox.getAccount());
    // Only tags that pass FilterNewerItemInfo(sequence) are turned into FullItemInfo values.
    final Iterator<ItemInfo> it = new FilteredIterator<>(new FilterNewerItemInfo(sequence), createTagsIterator(mailbox));
    return new Iterator<FullItemInfo>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public FullItemInfo next() {
        final ItemInfo info = it.next();

        // Each next() makes a fresh mailbox lookup by the filtered item id, so the returned fields
        // reflect the Tag at that moment.
        final Tag tag = mailbox.getTagById(context, info.itemId);
        // Id, date, size, name, metadata, modified sequence and change date come from the Tag; the
        // type is 3, the next two positions are 8, and the rest are constants, nulls or the
        // mailbox id.
        return new FullItemInfo(
            tag.getId(),
            (byte) 3, // Type
            8,
            8,
            -1,
            -1,
            tag.getDate(),
            tag.getSize(),
            null,
            null,
            0,
            0,
            null,
            null,
            tag.getName(),
            tag.encodeSubmetadataForItemType(),
            tag.getModifiedSequence(),
            -1,
            tag.getChangeDate(),
            null,
            mailbox.getId()
        );
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public Iterator<ItemInfoWithType> createTagsIteratorWithType(final Mailbox mailbox) {
    final OperationContext operationContext = new OperationContext(mailbox.getAccount());
    // The tag list is requested when this method is called, not on the first hasNext.
    final Iterator<Item> tagIterator = mailbox.getItemList((byte) 3, operationContext).iterator();

    return new Iterator<ItemInfoWithType>() {
      @Override
      public boolean hasNext() {
        return tagIterator.hasNext();
      }

      @Override
      public ItemInfoWithType next() {
        final Item item = tagIterator.next();
        // Every element carries type 3 so it can be merged with database rows that carry their own
        // types.
        return new ItemInfoWithType(item.getId(), item.getModifiedSequence(), item.getDate(), (byte) 3);
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public Iterator<ItemInfo> createTagsIterator(final Mailbox mailbox) {
    final OperationContext operationContext = new OperationContext(mailbox.getAccount());
    final Iterator<Item> tagIterator = mailbox.getItemList((byte) 3, operationContext).iterator();

    return new Iterator<ItemInfo>() {
      @Override
      public boolean hasNext() {
        return tagIterator.hasNext();
      }

      @Override
      public ItemInfo next() {
        final Item item = tagIterator.next();
        // Only id, modified sequence and date are kept from each tag.
        return new ItemInfo(item.getId(), item.getModifiedSequence(), item.getDate());
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public Iterator<PlacedItemInfo> createTagsIteratorWithFolder(final Mailbox mailbox) {
    final OperationContext operationContext = new OperationContext(mailbox.getAccount());
    final Iterator<Item> tagIterator = mailbox.getItemList((byte) 3, operationContext).iterator();

    return new Iterator<PlacedItemInfo>() {
      @Override
      public boolean hasNext() {
        return tagIterator.hasNext();
      }

      @Override
      public PlacedItemInfo next() {
        final Item item = tagIterator.next();
        // Every tag is reported in folder 8, the folder that holds tags.
        return new PlacedItemInfo(8, item.getId(), item.getModifiedSequence(), item.getDate());
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Collects every mailbox id into a HashSet; the finally block closes the statement quietly and
   * then the connection, so both are released even when the query throws.
   */
  public Set<Integer> getAllMailboxIds() throws SQLException {
    final Connection connection = mConnectionProvider.getConnection();
    PreparedStatement statement = null;

    try {
      final Set<Integer> mailboxIds = new HashSet<>();
      statement = connection.prepareStatement("SELECT id FROM zimbra.mailbox");
      final ResultSet resultSet = statement.executeQuery();
      while (resultSet.next()) {
        mailboxIds.add(resultSet.getInt(1));
      }
      return mailboxIds;
    } finally {
      DbUtils.closeQuietly(statement);
      connection.close();
    }
  }

  /**
   * The table name is concatenated because JDBC placeholders cannot bind identifiers; only the
   * locator value is bound. LIMIT 1 plus resultSet.next() gives true when at least one row
   * matches. The caller's connection is left open.
   */
  private boolean isVolumeReferencedInTable(
      Connection connection,
      String table,
      String volumeId
  ) throws SQLException {
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      preparedStatement = connection.prepareStatement(
          "SELECT * FROM " + table + " WHERE locator=? LIMIT 1"
      );
      preparedStatement.setString(1, volumeId);
      resultSet = preparedStatement.executeQuery();
      return resultSet.next();
    } finally {
      DbUtils.closeQuietly(preparedStatement);
      DbUtils.closeQuietly(resultSet);
    }
  }

  /**
   * Checks each distinct mailbox group in turn, testing mail_item, mail_item_dumpster, revision
   * and revision_dumpster in that order, and returns true with a label at the first table that
   * references the volume. For group 3 the first table queried is mboxgroup3.mail_item.
   * Pair.of(false, "") means no table matched.
   */
  public Pair<Boolean, String> isVolumeReferenced(String volumeId) throws SQLException {
    final Connection connection = mConnectionProvider.getConnection();
    PreparedStatement statement = null;
    ResultSet mboxGroups = null;
    try {
      statement = connection.prepareStatement("SELECT DISTINCT group_id FROM zimbra.mailbox");
      mboxGroups = statement.executeQuery();
      while (mboxGroups.next()) {
        int mboxGroup = mboxGroups.getInt(1);
        if (isVolumeReferencedInTable(connection, "mboxgroup" + mboxGroup + ".mail_item", volumeId)) {
          // Only this label includes the group number.
          return Pair.of(true, "mail_item " + mboxGroup);
        }
        if (isVolumeReferencedInTable(connection, "mboxgroup" + mboxGroup + ".mail_item_dumpster", volumeId)) {
          return Pair.of(true, "mail_item_dumpster");
        }
        if (isVolumeReferencedInTable(connection, "mboxgroup" + mboxGroup + ".revision", volumeId)) {
          return Pair.of(true, "revision");
        }
        if (isVolumeReferencedInTable(connection, "mboxgroup" + mboxGroup + ".revision_dumpster", volumeId)) {
          return Pair.of(true, ".revision_dumpster");
        }
      }
      return Pair.of(false, "");
    } finally {
      // DbUtils.close is not the quiet variant, so a failure while closing here can surface as an
      // SQLException from the finally block.
      DbUtils.close(mboxGroups);
      DbUtils.close(statement);
      connection.close();
    }
  }

  /**
   * Tolerates a null connection and swallows any Throwable thrown by close.
   */
  public static void quietClose(final Connection conn) {
    try {
      if (conn != null) {
        conn.close();
      }
    } catch (final Throwable e) { // If closing raises exception, just be quiet
    }
  }

  /**
   * Lists the rows of type 1 and 8 in one folder of one mailbox as Container objects. sort and
   * limit are inserted verbatim into the SQL, so they must be complete SQL fragments. The
   * connection is closed only when the returned iterator is closed.
   */
  public Iterator<Container> buildEntriesIterator(
      int mailboxId,
      int folderId,
      String folderUuid,
      String sort,
      String limit
  ) throws SQLException {
    final Connection connection = mConnectionProvider.getConnection();
    PreparedStatement statement = null;

    // Maps the mailbox id to a group number from 1 to 100 for positive ids: 250 gives 50, 7 gives
    // 7, and 300 gives 100 instead of 0.
    final int groupId = (mailboxId % 100 == 0) ? 100 : mailboxId % 100;
    statement = connection.prepareStatement (
        "SELECT uuid, date, change_date, type, name, size, metadata " +
        "FROM mboxgroup" + groupId + ".mail_item " +
        "WHERE mailbox_id=? AND folder_id=? AND " +
        "(type=" + 1 + " OR type=" + 8 + ") " +
        "ORDER BY " + sort + " " + limit + ";"
    );
    statement.setInt(1, mailboxId);
    statement.setInt(2, folderId);
    final ResultSet rs = statement.executeQuery();

    // Each row becomes a Container carrying the caller's folderUuid alongside the row's own
    // columns.
    return new ResultCloseableIterator(statement, rs, resultSet -> {
      Container container = new ContainerImpl();
      container.putString("uuid", rs.getString(1));
      container.putString("folderUuid", folderUuid);
      container.putLong("date", rs.getLong(2));
      container.putLong("change_date", rs.getLong(3));
      container.putString("name", rs.getString(5));
      container.putLong("size", rs.getLong(6));
      ZimbraMetadata zimbraMetadata = new ZimbraMetadata(rs.getString(7));
      // Type 1 is labelled folder, and type 8 is labelled item and also gets a mimetype when the
      // metadata map has a ct key. Other types get no type entry, though the query selects only 1
      // and 8.
      switch (rs.getByte(4)) {
        case 1:
          container.putString("type", "folder");
          break;
        case 8:
          container.putString("type", "item");
          if (zimbraMetadata.getMap().containsKey("ct")) {
            container.putString("mimetype", (String) zimbraMetadata.getMap().get("ct"));
          }
          break;
        default:
          break;
      }
      return container;
    }) {
      // Closes the result set and statement first, then the connection this method opened; if the
      // iterator is never closed, the connection stays open.
      @Override
      public void close() throws IOException {
        super.close();
        quietClose(connection);
      }
    };
  }

  /**
   * The caller supplies the prepared statement and owns its connection; closing the returned
   * iterator closes the result set and statement but not the connection.
   */
  public CloseableIterator<Container> buildEntriesIterator(
      PreparedStatement statement,
      ResultContainerCreation resultContainerCreation
  ) throws SQLException {
    final ResultSet rs = statement.executeQuery();
    return new ResultCloseableIterator(statement, rs, resultContainerCreation);
  }

  public Iterator<FullItemInfo> buildFullItemInfo(
      Mailbox mailbox,
      List<Integer> itemIds
  ) {
    final QueryExecutor executor = new FullItemsQueryExecutor(mConnectionProvider, mailbox, itemIds);
    // The block size is fixed at 1000 here.
    final DbPrefetchIterator<FullItemInfo> dbPrefetchIterator = new DbPrefetchIterator<>(
        executor,
        new FullItemInfoDbParser(mailbox.getId()),
        1000
    );
    return dbPrefetchIterator;
  }

  /**
   * An aggregate MAX without GROUP BY always yields one row, and getLong reads SQL NULL as 0, so a
   * mailbox with no items gives 0. -1 comes back when the query fails, after the error is logged.
   * The connection is closed afterwards, with any close error ignored.
   */
  public long getMaxItemId(
      int mailboxId
  ) {
    final Connection connection = mConnectionProvider.getConnection();
    long maxItemId = Try.of(() -> {
      PreparedStatement statement = null;

      // Same group mapping as buildEntriesIterator: mailbox 300 reads mboxgroup100.
      final int groupId = (mailboxId % 100 == 0) ? 100 : mailboxId % 100;
      statement = connection.prepareStatement (
          "SELECT MAX(id) FROM mboxgroup" + groupId + ".mail_item " +
          "WHERE mailbox_id=?"
      );
      try {
        statement.setInt(1, mailboxId);
        final ResultSet rs = statement.executeQuery();
        if (rs.next()) {
          return rs.getLong(1);
        }
        return -1L;
      } finally {
        DbUtils.closeQuietly(statement);
      }
    })
    .getOrElse(err -> {
      ZELog.auth.err(ZEUtils.exceptionToString(err));
      return -1L;
    });
    try {
      connection.close();
    } catch (Exception e) {
    }
    return maxItemId;
  }

  /**
   * Same flow as getMaxItemId but over mod_metadata: 0 when the mailbox has no rows, -1 when the
   * query fails.
   */
  public long getMaxSequence(
      int mailboxId
  ) {
    final Connection connection = mConnectionProvider.getConnection();
    long maxItemId = Try.of(() -> {
      PreparedStatement statement = null;

      final int groupId = (mailboxId % 100 == 0) ? 100 : mailboxId % 100;
      statement = connection.prepareStatement (
          "SELECT MAX(mod_metadata) FROM mboxgroup" + groupId + ".mail_item " +
          "WHERE mailbox_id=?"
      );
      try {
        statement.setInt(1, mailboxId);
        final ResultSet rs = statement.executeQuery();
        if (rs.next()) {
          return rs.getLong(1);
        }
        return -1L;
      } finally {
        DbUtils.closeQuietly(statement);
      }
    })
    .getOrElse(err -> {
      ZELog.auth.err(ZEUtils.exceptionToString(err));
      return -1L;
    });
    try {
      connection.close();
    } catch (Exception e) {
    }
    return maxItemId;
  }

  /**
   * Wraps a live ResultSet as a lookahead iterator: hasNext advances the cursor until a row
   * converts successfully and buffers that Container, and next hands it over.
   */
  private static class ResultCloseableIterator implements CloseableIterator<Container> {
    private final PreparedStatement mStatement;
    private final ResultSet mRs;
    private final ResultContainerCreation mContainerCreation;

    public ResultCloseableIterator(
        PreparedStatement statement,
        ResultSet rs,
        ResultContainerCreation containerCreation
    ) {
      this.mStatement = statement;
      this.mRs = rs;
      this.mContainerCreation = containerCreation;
    }

    @Override
    public void close() throws IOException {
      // The result set is closed before its statement; the connection is never touched here.
      DbUtils.closeQuietly(this.mRs);
      DbUtils.closeQuietly(this.mStatement);
    }

    /**
     * Holds the one converted row waiting for next; null means hasNext must advance the cursor.
     */
    private Container mNext = null;

    @Override
    public boolean hasNext() {
      try {
        // A row whose conversion throws SQLException is logged and skipped: with rows A failing
        // and B converting, A is logged and B is buffered. An SQLException from the cursor itself
        // ends iteration with false.
        while (mNext == null && mRs.next()) {
          try {
            mNext = this.mContainerCreation.create(this.mRs);
          } catch (SQLException e) {
            ZELog.core.err(ZEUtils.exceptionToString(e));
          }
        }
        return mNext != null;
      } catch (SQLException e) {
        ZELog.core.err(ZEUtils.exceptionToString(e));
        return false;
      }
    }

    @Override
    public Container next() {
      // next never advances the cursor, so calling it without a preceding hasNext throws even when
      // rows remain.
      if (mNext == null) {
        throw new NoSuchElementException("No more items");
      }

      final Container next = mNext;
      mNext = null;
      return next;
    }

    @Override
    public void remove() { throw new UnsupportedOperationException(); }

  }

  /**
   * Converts the current row of the result set into a Container; an SQLException thrown here makes
   * hasNext log and skip that row.
   */
  public interface ResultContainerCreation {
    Container create(ResultSet rs) throws SQLException;
  }

}
