/*
 * Lists a mailbox's tags from the tag table of its mailbox group schema, optionally only those
 * whose sequence is at or above a given value. dumpAllTags builds a QueryExecutor that runs the
 * paged query on the caller's connection and a DbPrefetchIterator that requests pages of
 * BLOCK_SIZE rows and turns each row into a container. Unlike the mailbox dump, the iterator is
 * returned to the caller without being drained here.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.google.common.collect.ImmutableSet;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.sql.DbPrefetchIterator;
import com.jalretia.lib.sql.QueryExecutor;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.utils.ContainerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Connection;
import org.openzal.zal.lib.ZimbraDatabase;

@Singleton
public class TagDumper extends ZimbraTableDumper {

  private static final int BLOCK_SIZE = 100;
  public static final String MAILBOX_ID = "mailbox_id";
  public static final String ID = "id";
  public static final String NAME = "name";
  public static final String COLOR = "color";
  public static final String ITEM_COUNT = "item_count";
  public static final String UNREAD = "unread";
  public static final String LISTED = "listed";
  public static final String SEQUENCE = "sequence";
  public static final String POLICY = "policy";
  /**
   * Only positive ids are selected, ORDER BY id orders rows for the LIMIT offset,count paging, and
   * %s is replaced with the mailbox group number before the statement is prepared.
   */
  private static final String DUMP_ALL_TAGS =
      "SELECT * FROM mboxgroup%s.tag WHERE mailbox_id = ? AND sequence >= ? AND id > 0 ORDER BY id LIMIT ?,?";

  @Inject
  public TagDumper(
      ZimbraDatabaseHelper zimbraDatabaseHelper
  )
  {
    super(zimbraDatabaseHelper);
  }

  public Try<Iterator<IContainer>> dumpAllTags(
      int mailboxId,
      Connection connection)
  {
    // Passing 0 as the lower bound selects tags of any non-negative sequence.
    return dumpAllTags(mailboxId, connection, 0);
  }

  /**
   * firstSequenceAvailable is the inclusive lower bound on the tag's sequence column.
   */
  public Try<Iterator<IContainer>> dumpAllTags(
      int mailboxId,
      Connection connection,
      int firstSequenceAvailable)
  {
    return Try.of(() -> {

      final QueryExecutor executor = new QueryExecutor() {

        private PreparedStatement preparedStatement = null;

        @Override
        public ResultSet executeQuery(int from, int size) throws SQLException {
          // The group number is recomputed from mailboxId for every page and formatted into the
          // schema name of the query.
          final int mboxGroup = ZimbraDatabase.getMailboxGroupFromMailboxId(mailboxId);
          final String query = String.format(DUMP_ALL_TAGS, mboxGroup);
          // Closes the previous page's statement, and with it its result set, before preparing the
          // next one.
          Optional.ofNullable(preparedStatement).ifPresent(ZEUtils::closeQuietly);
          preparedStatement = connection.prepareStatement(query);
          int i = 0;
          // Bind order matches the placeholders: mailbox id, minimum sequence, LIMIT offset, row
          // count.
          preparedStatement.setInt(++i, mailboxId);
          preparedStatement.setInt(++i, firstSequenceAvailable);
          preparedStatement.setInt(++i, from);
          preparedStatement.setInt(++i, size);
          return preparedStatement.executeQuery();
        }

        @Override
        public void close() {
          Optional.ofNullable(preparedStatement).ifPresent(ZEUtils::closeQuietly);
        }
      };

      return new DbPrefetchIterator<>(
          executor,
          (resultSet) -> {
            final ResultSetMetaData metaData = resultSet.getMetaData();
            final int columnCount = metaData.getColumnCount();
            final JSONObject singleRow = new JSONObject();

            for (int i = 1; i <= columnCount; i++) {
              // getColumnName is enough here because SELECT * has no aliases; the set passed to
              // addObject lists the tag columns other than mailbox_id.
              addObject(singleRow,
                  metaData.getColumnName(i).toLowerCase(),
                  resultSet.getObject(i),
                  true,
                  ImmutableSet.of(
                      ID,
                      NAME,
                      COLOR,
                      ITEM_COUNT,
                      UNREAD,
                      LISTED,
                      SEQUENCE,
                      POLICY
                  )
              );
            }
            return ContainerUtils.buildContainer(singleRow);
          },
          BLOCK_SIZE);
    });
  }
}
