/*
 * Streams the mail items of a mailbox together with their revisions, data source item and tag
 * links, using one paged SQL join instead of one query per item. dumpAllItems builds a
 * QueryExecutor that runs the join with LIMIT paging on a caller-supplied connection.
 * DbPrefetchIterator maps each joined row to a JSONObject keyed by table-prefixed column aliases.
 * wrapIterator then regroups consecutive rows that share a mail_item id and passes each group to
 * buildSingleItemContainer, which splits the columns by prefix into the item and its related
 * records. Grouping works only because the ORDER BY on mail_item.id keeps each item's rows
 * adjacent.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.sql.DbPrefetchIterator;
import com.jalretia.lib.sql.QueryExecutor;
import com.jalretia.modules.ha.services.HADataSourceItemService;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Connection;
import org.openzal.zal.lib.ZimbraDatabase;

@Singleton
public class MailItemRelatedDumper extends ZimbraTableDumper
{
  /**
   * This counts joined rows, not mail items. An item with several revisions or tags uses several
   * rows of a block, and its rows may straddle two blocks; wrapIterator still groups them because
   * it sees only the continuous row stream.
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
  public static final String TAGGED_ITEMS = "taggedItems";

  /**
   * Every column is aliased as table name plus column name with no separator; for example,
   * revision.version becomes revisionversion, which is the prefix scheme retrieveTableRelatedData
   * relies on. LEFT OUTER JOIN keeps items that have no related rows and leaves those columns
   * NULL.
   */
  private static final String DUMP_MAIL_ITEM_PAGED = "SELECT " +
    "mail_item.mailbox_id AS mail_itemmailbox_id, mail_item.id AS mail_itemid, mail_item.type AS " +
    "mail_itemtype, mail_item.parent_id AS mail_itemparent_id, mail_item.folder_id AS mail_itemfolder_id, " +
    "mail_item.prev_folders AS mail_itemprev_folders, mail_item.index_id AS mail_itemindex_id, mail_item.imap_id AS " +
    "mail_itemimap_id, mail_item.date AS mail_itemdate, mail_item.size AS mail_itemsize, mail_item.locator AS " +
    "mail_itemlocator, mail_item.blob_digest AS mail_itemblob_digest, mail_item.unread AS mail_itemunread, " +
    "mail_item.flags AS mail_itemflags, mail_item.tags AS mail_itemtags, mail_item.tag_names AS mail_itemtag_names, " +
    "mail_item.sender AS mail_itemsender, mail_item.recipients AS mail_itemrecipients, mail_item.subject AS " +
    "mail_itemsubject, mail_item.name AS mail_itemname, mail_item.metadata AS mail_itemmetadata, mail_item" +
    ".mod_metadata AS mail_itemmod_metadata, mail_item.change_date AS mail_itemchange_date, mail_item.mod_content AS " +
    "mail_itemmod_content, mail_item.uuid AS mail_itemuuid, " +
    " revision.mailbox_id AS revisionmailbox_id, revision.item_id AS revisionitem_id, revision.version AS " +
    "revisionversion, revision.date AS revisiondate, revision.size AS revisionsize, revision.locator AS revisionlocator, " +
    "revision.blob_digest AS revisionblob_digest, revision.name AS revisionname, revision.metadata AS " +
    "revisionmetadata, revision.mod_metadata AS revisionmod_metadata, revision.change_date AS " +
    "revisionchange_date, revision.mod_content AS revisionmod_content, " +
    "data_source_item.mailbox_id AS data_source_itemmailbox_id, data_source_item.data_source_id AS " +
    "data_source_itemdata_source_id, data_source_item.item_id AS data_source_itemitem_id, data_source_item.folder_id " +
    "AS data_source_itemfolder_id, data_source_item.remote_id AS data_source_itemremote_id, data_source_item.metadata " +
    "AS data_source_itemmetadata, " +
    "tagged_item.mailbox_id AS tagged_itemmailbox_id, tagged_item.tag_id AS tagged_itemtag_id, tagged_item.item_id AS " +
    "tagged_itemitem_id " +
    "FROM mboxgroup%s.mail_item " +
    "LEFT OUTER JOIN mboxgroup%s.revision ON mail_item.id = revision.item_id AND mail_item.mailbox_id = revision" +
    ".mailbox_id " +
    "LEFT OUTER JOIN mboxgroup%s.data_source_item ON mail_item.id = data_source_item.item_id AND mail_item" +
    ".mailbox_id = data_source_item.mailbox_id " +
    "LEFT OUTER JOIN mboxgroup%s.tagged_item ON mail_item.id = tagged_item.item_id AND mail_item.mailbox_id = " +
    "tagged_item.mailbox_id " +
    "WHERE mail_item.mailbox_id = ? AND mail_item.mod_metadata >= ? " +
    "ORDER BY mail_item.id, revision.version, data_source_item.data_source_id, tagged_item.tag_id LIMIT ?,?";

  private final RevisionsDumper revisionsDumper;
  private final HADataSourceItemService haDataSourceItemService;

  @Inject
  public MailItemRelatedDumper(
    ZimbraDatabaseHelper zimbraDatabaseHelper,
    RevisionsDumper revisionsDumper,
    HADataSourceItemService haDataSourceItemService
  )
  {
    super(zimbraDatabaseHelper);
    this.revisionsDumper = revisionsDumper;
    this.haDataSourceItemService = haDataSourceItemService;
  }

  /**
   * Picks one table's keys by alias prefix, strips the prefix and drops that table's mailbox_id.
   * For "revision", revisionversion becomes version and revisionmailbox_id is skipped. No table
   * name is a prefix of another table's aliases, so the groups do not mix.
   */
  private IContainer retrieveTableRelatedData(String tablename, JSONObject sqlResult){
    JSONObject tablerelated=new JSONObject();
    sqlResult
      .keySet()
      .stream()
      .filter(k -> k.startsWith(tablename) && !k.equals(tablename+MAILBOX_ID))
      .forEach(k -> tablerelated.put(k.replaceFirst(tablename,""), sqlResult.get(k)));

    return ContainerUtils.buildContainer(tablerelated);
  }

  /**
   * A joined table supplied a real row only when its item_id alias (for example
   * tagged_itemitem_id) is present and not null; an unmatched LEFT OUTER JOIN leaves it NULL.
   * mail_item has no item_id alias, so this check is not used for it.
   */
  private boolean isTableInfoOnRow(String tablename, JSONObject sqlResult){
    String key = tablename+"item_id";
    return sqlResult.containsKey(key) && Objects.nonNull(sqlResult.get(key));
  }

  private void addDataIfNeeded(JSONObject sqlResult, String tableRelated, Set<IContainer> accumulator){
    if(isTableInfoOnRow(tableRelated, sqlResult)){
      accumulator.add(retrieveTableRelatedData(tableRelated, sqlResult));
    }
  }

  /**
   * The three joins multiply rows: an item with 2 revisions and 3 tags yields 6 rows, each
   * revision repeated 3 times and each tag twice. Records are therefore gathered into sets so that
   * repeats can merge.
   */
  private IContainer buildSingleItemContainer(List<JSONObject> sqlRowsForSingleItem){
    Set<IContainer> revisions = new HashSet<>();
    Set<IContainer> datasourceItems = new HashSet<>();
    Set<IContainer> taggedItems = new HashSet<>();
    sqlRowsForSingleItem.forEach(singleRow -> {
      addDataIfNeeded(singleRow, "revision", revisions);
      addDataIfNeeded(singleRow, "data_source_item", datasourceItems);
      addDataIfNeeded(singleRow, "tagged_item", taggedItems);
    });

    // Two or more distinct data source records for one item fail the whole item with an exception,
    // because the item carries a single DATASOURCE container.
    if(datasourceItems.size()>1){
      throw new RuntimeException("More data source associated to the same mail item");
    }
    // The mail_item columns repeat on every row of the group, so the first row is enough.
    IContainer mailItem = retrieveTableRelatedData("mail_item", sqlRowsForSingleItem.get(0));
    // HashSet iteration order is unspecified, so the revisions and tag lists need not keep the
    // ORDER BY sequence.
    if(! revisions.isEmpty()){
      mailItem.put(REVISIONS, IContainer.Value.from(new ContainerList(revisions)));
    }
    if(! datasourceItems.isEmpty()){
      mailItem.put(DATASOURCE, IContainer.Value.from(datasourceItems.iterator().next()));
    }
    if(! taggedItems.isEmpty()){
      mailItem.put(TAGGED_ITEMS, IContainer.Value.from(new ContainerList(taggedItems)));
    }
    return mailItem;
  }

  // Groups consecutive joined rows with the same mail item id into a single container
  private Iterator<IContainer> wrapIterator(Iterator<JSONObject> resultIterator){
    return new Iterator<IContainer>()
    {
      // next holds a row already consumed from the source that starts the following item, or null
      // when none is pending. last records that the source reported no more rows.
      private JSONObject next=null;
      private boolean last=false;

      // A pending lookahead row counts as a remaining element even when the source is exhausted,
      // because it was read but not yet returned.
      @Override public boolean hasNext(){ return resultIterator.hasNext() || !Objects.isNull(next);
      }

      @Override public IContainer next(){
        // A group starts from the pending lookahead row if there is one, otherwise from a fresh
        // row.
        if(Objects.isNull(next)) {
          next = resultIterator.next();
        }
        boolean sameItem = true;
        List<JSONObject> sqlRowsForSingleItem = new ArrayList<>(1);
        sqlRowsForSingleItem.add(next);
        Long currentItemId;

        try
        {
          // Iterator.next cannot throw the checked JSONException that getLong declares, so it is
          // wrapped in an unchecked exception.
          currentItemId = next.getLong("mail_itemid");
        }
        catch(JSONException e)
        {
          throw new RuntimeException("burp");
        }

        // Reads until a row with a different id appears or the source ends, and keeps that
        // different row in next as the start of the following group. For rows A, A, B, the first
        // call builds A from two rows and leaves B pending; the second call returns B alone.
        while(resultIterator.hasNext() && sameItem){
          next=resultIterator.next();
          sameItem = currentItemId.equals(next.get("mail_itemid"));
          if(sameItem) {
            sqlRowsForSingleItem.add(next);
          }
        }
        // The loop ended because the source ran out with every row belonging to this group, so
        // nothing is pending.
        if(sameItem){
          next=null;
        }
        // When the source runs dry, last is set; on the following call next is cleared, so hasNext
        // then depends only on the source.
        if(last){
          next=null;
        }else if(!resultIterator.hasNext()){
          last=true;
        }
        return buildSingleItemContainer(sqlRowsForSingleItem);
      }
    };
  }

  public Try<Iterator<IContainer>> dumpAllItems(int mailboxId, Connection connection)
  {
    // A threshold of 0 includes every item whose mod_metadata is non-negative.
    return dumpAllItems(mailboxId, connection, 0);
  }

  public Try<Iterator<IContainer>> dumpAllItems(int mailboxId, Connection connection, int modMetadata)
  {
    return Try.of(
      () ->
      {
        // Each call closes the previous block's statement before preparing a new one, and close
        // releases the last one. The caller's connection is used on every call, so it must stay
        // open while iteration runs.
        final QueryExecutor executor = new QueryExecutor()
        {
          private PreparedStatement preparedStatement = null;

          @Override
          public ResultSet executeQuery(int offset, int blockSize) throws SQLException
          {
            // The one group number fills all four %s placeholders: mail_item and the three joined
            // tables live in the same group schema.
            int mboxGroup = ZimbraDatabase.getMailboxGroupFromMailboxId(mailboxId);
            String sql = String.format(
              DUMP_MAIL_ITEM_PAGED,
              mboxGroup, mboxGroup, mboxGroup, mboxGroup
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

        Iterator<JSONObject> resultIterator = new DbPrefetchIterator<>(
          executor,
          resultSet ->
          {
            final ResultSetMetaData metaData = resultSet.getMetaData();
            final int columnsCount = metaData.getColumnCount();

            final JSONObject objects = new JSONObject();

            for (int i = 1; i <= columnsCount; i++)
            {
              // getColumnLabel returns the AS alias, which carries the table prefix; getColumnName
              // can return the bare column name, which would lose the prefix the grouping depends
              // on.
              String columnName = metaData.getColumnLabel(i).toLowerCase();
              Object param = resultSet.getObject(i);
              addObject(objects, columnName, param, false, Collections.emptySet());
            }
            return objects;
          },
          BLOCK_SIZE
        );
        // Raw rows from the block iterator are regrouped here, so callers receive one container
        // per mail item.
        return wrapIterator(resultIterator);
      }
    );
  }
}
