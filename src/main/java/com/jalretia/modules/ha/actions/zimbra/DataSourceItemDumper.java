/*
 * Reads rows of the data_source_item table, which lives in a per-mailbox-group schema, and returns
 * them as containers. One item is read through the inherited executeDumpQuery; a set of items is
 * read with a single IN query whose rows are converted column by column with addObject. Both paths
 * pass ALL_FIELDS_BUT_MBOX along with each query.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.google.common.collect.ImmutableSet;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Connection;
import org.openzal.zal.lib.ZimbraDatabase;

@Singleton
public class DataSourceItemDumper extends ZimbraTableDumper
{
  public static final String MAILBOX_ID = "mailbox_id";
  public static final String DATA_SOURCE_ID = "data_source_id";
  public static final String ITEM_ID = "item_id";
  public static final String FOLDER_ID = "folder_id";
  public static final String REMOTE_ID = "remote_id";
  public static final String METADATA = "metadata";
  /**
   * The first %s is the mailbox group, so the same table name resolves to a different mboxgroupN
   * schema per mailbox.
   */
  private static final String DUMP_DATA_SOURCE_ITEM = "SELECT * FROM mboxgroup%s.data_source_item WHERE item_id = ? and mailbox_id = ?";
  /**
   * The second %s takes the placeholder list produced for the item id set.
   */
  private static final String DUMP_DATA_SOURCE_ITEMS = "SELECT * FROM mboxgroup%s.data_source_item WHERE item_id IN %s and mailbox_id = ?";
  /**
   * mailbox_id is left out of this set of field names.
   */
  private static final Set<String> ALL_FIELDS_BUT_MBOX = ImmutableSet.of(DATA_SOURCE_ID, ITEM_ID, FOLDER_ID, REMOTE_ID, METADATA);

  @Inject
  public DataSourceItemDumper(ZimbraDatabaseHelper zimbraDatabaseHelper)
  {super(zimbraDatabaseHelper);}

  public Try<IContainer> dumpDataSourceItem(int itemId, int mailboxId)
  {
    // getOrThrow rethrows a failure from the inner call so that it surfaces as the result of
    // withConnection.
    return zimbraDatabaseHelper.withConnection(connection -> dumpDataSourceItem(connection, itemId, mailboxId).getOrThrow());
  }
  /**
   * For callers that already hold a connection; item id and mailbox id are passed in the same
   * order as the query's placeholders.
   */
  public Try<IContainer> dumpDataSourceItem(Connection connection, int itemId, int mailboxId)
  {
    return Try.of(() -> executeDumpQuery(connection, DUMP_DATA_SOURCE_ITEM, itemId, mailboxId, ALL_FIELDS_BUT_MBOX));
  }

  public Try<IContainerList<IContainer>> dumpDataSourceItems(Set<Integer> itemIds, int mailboxId)
  {
    return zimbraDatabaseHelper.withConnection(connection -> {
      ResultSet resultSet = null;
      try {
      // The schema comes from the mailbox id, and the number of placeholders from the size of
      // itemIds.
      String query = String.format(DUMP_DATA_SOURCE_ITEMS, ZimbraDatabase.getMailboxGroupFromMailboxId(mailboxId), ZimbraDatabase.suitableNumberOfVariables(itemIds));
      PreparedStatement preparedStatement = connection.prepareStatement(query);
      // j is raised before each bind so positions start at 1; with three ids they fill 1 to 3 and
      // the mailbox id goes to 4.
      int j = 0;
      for(int itemId : itemIds) {
        j++;
        preparedStatement.setInt(j, itemId );
      }
      preparedStatement.setInt(++j, mailboxId);
      resultSet = preparedStatement.executeQuery();
      final ResultSetMetaData metaData = resultSet.getMetaData();
      final int columnCount = metaData.getColumnCount();
      final IContainerList<IContainer> rows = new ContainerList<>();
      while (resultSet.next())
      {

        final JSONObject singleRow = new JSONObject();
        for(int i = 1; i<=columnCount; i++)
        {
          // Column names are lowercased so they compare with the lowercase field constants.
          addObject(singleRow, metaData.getColumnName(i).toLowerCase(), resultSet.getObject(i), true, ALL_FIELDS_BUT_MBOX);
        }
        rows.add(ContainerUtils.buildContainer(singleRow));
      }

      return rows;
    } finally {
        // Runs even when the query or a row conversion throws, so the result set is closed on
        // every path.
        ZEUtils.closeQuietly(resultSet);
      }
    });
  }
}
