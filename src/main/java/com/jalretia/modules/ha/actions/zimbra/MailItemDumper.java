/*
 * Reads rows of a mailbox group's mail_item table into containers, either for a given list of item
 * ids or as a lazy paged walk over a whole mailbox. The id-based path borrows a connection from
 * the database helper and runs one single-row query per id through the inherited executeDumpQuery.
 * It can also attach each item's revisions and register data source references. The paged path
 * works on a caller-supplied connection: a QueryExecutor issues one LIMIT query per call, and
 * DbPrefetchIterator turns each row into a container with its revisions attached. In both paths a
 * failed revisions lookup is only logged, and the item is still dumped.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.sql.DbPrefetchIterator;
import com.jalretia.lib.sql.QueryExecutor;
import com.jalretia.modules.ha.services.HADataSourceItemService;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Connection;
import org.openzal.zal.lib.ZimbraDatabase;

@Singleton
public class MailItemDumper extends ZimbraTableDumper
{
  /**
   * Block size handed to DbPrefetchIterator in dumpAllItems, next to the executor whose
   * executeQuery binds a block size as the row count of the LIMIT clause.
   */
  private static final int BLOCK_SIZE = 100;

  //columns from the table mail_item
  public static final String MAILBOX_ID = "mailbox_id";
  public static final String ID = "id";
  public static final String TYPE = "type";
  public static final String PARENT_ID = "parent_id";
  public static final String FOLDER_ID ="folder_id";
  public static final String PREV_FOLDERS="prev_folders";
  public static final String INDEX_ID="index_id";
  public static final String IMAP_ID="imap_id";
  public static final String DATE="date";
  public static final String SIZE="size";
  public static final String LOCATOR="locator";
  public static final String BLOB_DIGEST="blob_digest";
  public static final String UNREAD="unread";
  public static final String FLAGS="flags";
  public static final String TAGS="tags";
  public static final String TAG_NAMES="tag_names";
  public static final String SENDER="sender";
  public static final String RECIPIENTS="recipients";
  public static final String SUBJECT="subject";
  public static final String NAME="name";
  public static final String METADATA="metadata";
  public static final String MOD_METADATA="mod_metadata";
  public static final String CHANGE_DATE="change_date";
  public static final String MOD_CONTENT="mod_content";
  public static final String UUID="uuid";

  //columns from other tables
  public static final String REVISIONS = "revisions";
  public static final String DATASOURCE = "datasource";

  private static final String DUMP_MAIL_ITEM      = "SELECT * FROM mboxgroup%s.mail_item WHERE id = ? and mailbox_id = ?";
  /**
   * LIMIT ?,? takes an offset and then a row count. The condition mod_metadata >= ? lets a caller
   * dump only items at or above a given mod_metadata value; passing 0 takes every item whose value
   * is non-negative.
   */
  private static final String DUMP_MAIL_ITEM_PAGED = "SELECT * FROM mboxgroup%s.mail_item WHERE mailbox_id = ? AND mod_metadata >= ? LIMIT ?,?";

  private final RevisionsDumper revisionsDumper;
  private final HADataSourceItemService haDataSourceItemService;

  @Inject
  public MailItemDumper(
    ZimbraDatabaseHelper zimbraDatabaseHelper,
    RevisionsDumper revisionsDumper,
    HADataSourceItemService haDataSourceItemService
  )
  {
    super(zimbraDatabaseHelper);
    this.revisionsDumper = revisionsDumper;
    this.haDataSourceItemService = haDataSourceItemService;
  }

  public Try<IContainer> dumpMailItem(int itemId, int mailboxId, boolean dumpRevisions, boolean dumpDatasource)
  {
    // Runs the list variant with a single id, then unwraps it: getOrThrow turns a failed inner Try
    // into an exception that Try.of catches as this Try's failure, and get(0) takes the only
    // container.
    return Try.of(
      () -> dumpMailItems(Collections.singletonList(itemId), mailboxId, dumpRevisions, dumpDatasource)
        .getOrThrow()
        .get(0)
    );
  }

  public Try<IContainerList<IContainer>> dumpMailItems(List<Integer> itemIds, int mailboxId, boolean dumpRevisions, boolean dumpDatasource)
  {
    return dumpMailItems(itemIds, mailboxId, dumpRevisions, dumpDatasource, Collections.emptySet());
  }

  public Try<IContainerList<IContainer>> dumpMailItems(
    List<Integer> itemIds,
    int mailboxId,
    boolean dumpRevisions,
    boolean dumpDatasource,
    Set<String> fields
  )
  {
    // The same connection serves every per-item query and every revisions lookup inside this
    // lambda. Results follow the order of itemIds, with one container per entry, repeats included.
    return zimbraDatabaseHelper.withConnection(
      connection ->
      {
        final IContainerList<IContainer> mailItems = new ContainerList<>();

        for (int itemId : itemIds)
        {
          IContainer mailItem = executeDumpQuery(connection, DUMP_MAIL_ITEM, itemId, mailboxId, fields);

          // Unlike dumpAllItems, this path attaches revisions even when the list is empty. On
          // failure the error is logged and the item is added without a revisions key.
          if (dumpRevisions)
          {
            revisionsDumper.dumpRevisions(connection, itemId, mailboxId)
              .map(
                revisions ->
                {
                  mailItem.put(REVISIONS, IContainer.Value.from(revisions));
                  return null;
                }
              )
              .ifFailure(
                e -> ZELog.ha.err(
                  String.format(
                    "Unable to dump revisions mid %s item %s%n%s",
                    mailboxId,
                    itemId,
                    ZEUtils.exceptionToString(e)
                  )
                )
              );
          }
          if (dumpDatasource)
          {
            haDataSourceItemService.addDataSourceItemReferenceIfNeeded(mailboxId, itemIds);
          }
          mailItems.add(mailItem);
        }

        return mailItems;
      }
    );
  }

  public Try<Iterator<IContainer>> dumpAllItems(int mailboxId, Connection connection)
  {
    // A threshold of 0 includes every item of the mailbox whose mod_metadata is non-negative.
    return dumpAllItems(mailboxId, connection, 0);
  }

  public Try<Iterator<IContainer>> dumpAllItems(int mailboxId, Connection connection, int modMetadata)
  {
    return Try.of(
      () ->
      {
        // Paging callback. Each executeQuery call closes the previous statement before preparing
        // the next one, so at most one statement is open, and close releases the last one. The
        // caller's connection is used on every call, so it must stay open for as long as queries
        // run.
        final QueryExecutor executor = new QueryExecutor()
        {
          private PreparedStatement preparedStatement = null;

          @Override
          public ResultSet executeQuery(int offset, int blockSize) throws SQLException
          {
            // The mailbox id is mapped to its group number to pick the schema; for example, a
            // group number of 5 yields mboxgroup5.mail_item.
            String sql = String.format(
              DUMP_MAIL_ITEM_PAGED,
              ZimbraDatabase.getMailboxGroupFromMailboxId(mailboxId)
            );

            Optional.ofNullable(preparedStatement)
              .ifPresent(ZEUtils::closeQuietly);
            preparedStatement = connection.prepareStatement(sql);

            // The binding order must match the placeholders: mailbox_id, mod_metadata, then the
            // LIMIT offset and row count.
            int i = 0;
            preparedStatement.setInt(++i, mailboxId);
            preparedStatement.setInt(++i, modMetadata);

            preparedStatement.setInt(++i, offset);
            preparedStatement.setInt(++i, blockSize);

            return preparedStatement.executeQuery();
          }

          @Override
          public void close()
          {
            Optional.ofNullable(preparedStatement)
              .ifPresent(ZEUtils::closeQuietly);
          }
        };

        return new DbPrefetchIterator<>(
          executor,
          resultSet ->
          {
            // Each row becomes a JSONObject keyed by lowercase column name through the inherited
            // addObject, and that object is then turned into a container.
            final ResultSetMetaData metaData = resultSet.getMetaData();
            final int columnsCount = metaData.getColumnCount();

            final JSONObject object = new JSONObject();

            for (int i = 1; i <= columnsCount; i++)
            {
              String columnName = metaData.getColumnName(i).toLowerCase();
              Object param = resultSet.getObject(i);
              addObject(object, columnName, param, false, Collections.emptySet());
            }

            final IContainer mailItem = ContainerUtils.buildContainer(object);
            // The cast assumes addObject stored the id column as a Long; a different type would
            // throw ClassCastException. intValue narrows the id for the revisions lookup.
            final int itemId = ((Long) object.get(ID)).intValue();

            // Revisions are read on the same caller connection and attached only when non-empty. A
            // failure is logged, and the item is returned without them.
            revisionsDumper.dumpRevisions(connection, itemId, mailboxId)
              .map(revisions ->
              {
                if(! revisions.isEmpty())
                {
                  mailItem.put(REVISIONS, IContainer.Value.from(revisions));
                }
                return null;
              })
              .ifFailure(e ->
                 ZELog.ha.err(String.format(
                   "Unable to dump revisions mid %s item %s%n%s",
                   mailboxId,
                   itemId,
                   ZEUtils.exceptionToString(e)
                 )));

            return mailItem;
          },
          BLOCK_SIZE
        );
      }
    );
  }
}
