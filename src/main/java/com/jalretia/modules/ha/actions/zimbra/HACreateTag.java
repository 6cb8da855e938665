/*
 * Replicates tag creation between nodes. buildMessage reads the tag row for a redo operation's
 * mailbox and item id from the mailbox group's tag table and packs its columns into a container.
 * internalReplicate writes those same fields back into the matching tag table on the receiving
 * side. Both directions derive the table from the mailbox id with qualifyTableName, and numeric
 * columns travel as Long values that the writer narrows back to int. The write runs with foreign
 * key checks switched off and then switched back on, so a tag row can be stored even when its
 * related rows are absent.
 */
package com.jalretia.modules.ha.actions.zimbra;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraDatabaseHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.redolog.op.RedoableOp;

/**
 * Action reflected after the createTag command
 */
public class HACreateTag extends HAZimbraAction<Pair<RedoableOp, Integer>> {

  public static final String NAME = "createTag";
  /**
   * The %s placeholder takes the group-qualified table name from qualifyTableName, and the row is
   * matched on both the mailbox id and the tag id.
   */
  private static final String TAG_SELECT_QUERY =
    "SELECT name, color, item_count, unread, listed, sequence, policy FROM %s WHERE mailbox_id = ? AND id = ?";
  /**
   * REPLACE INTO overwrites any existing row with the same key, so replaying the same tag twice
   * leaves one row with the latest values instead of failing on a duplicate.
   */
  private static final String TAG_INSERT_QUERY =
    "REPLACE INTO %s (mailbox_id, id, name, color, item_count, unread, listed, sequence, policy) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
  /**
   * Both statements set a MySQL session variable, so they only affect the insert when they run on
   * the same connection as it.
   */
  private static final String REMOVE_FOREIGN_KEYS_CHECKS = "SET FOREIGN_KEY_CHECKS=0;";
  private static final String ADD_FOREIGN_KEYS_CHECKS = "SET FOREIGN_KEY_CHECKS=1;";
  private final Provisioning             provisioning;
  private final ZimbraDatabaseHelper zimbraDatabaseHelper;

  @Inject
  public HACreateTag(
    final MailboxManager mailboxManager,
    final Provisioning provisioning,
    final ZimbraDatabaseHelper zimbraDatabaseHelper,
    final DatabaseAccessor databaseAccessor
  ) {
    super(mailboxManager, provisioning);

    this.provisioning = provisioning;
    this.zimbraDatabaseHelper = zimbraDatabaseHelper;
  }

  @Override
  protected void internalReplicate(final IContainer message, final Mailbox mbox)
    throws UnableToFindStateInDateError {
    // The item id arrives as a Long and is narrowed to int, and the row is written under the local
    // mailbox id rather than one carried in the message.
    final String accountId = (String) message.get(ACCOUNT_ID);
    final int itemIdInt = ((Long)message.get(HAZimbraAction.ITEM_ID)).intValue();
    final int mboxId = mbox.getId();

    final BackupZimbraItemId itemId = new BackupZimbraItemId(accountId, itemIdInt);

    ZELog.ha.info("Restoring zimbra item " + itemId.getMailboxId() + " in mailbox " + mboxId);

    zimbraDatabaseHelper
      .withConnection(connection -> {
        // Disabling the checks is wrapped in Try, so a failure here is not thrown, and the insert
        // still runs with whatever setting the connection already had.
        Try.of(() -> {
          try (PreparedStatement fkStatement = connection.prepareStatement(REMOVE_FOREIGN_KEYS_CHECKS)) {
            return fkStatement.execute();
          }
        });
        // An insert or commit failure is only logged and the lambda returns normally, so
        // internalReplicate does not throw for it.
        try {
          insertRecordTag(connection, mboxId, message);
          connection.commit();
        } catch (Exception e) {
          ZELog.ha.err(ZEUtils.exceptionToString(e));
          return null;
        } finally {
          // This runs on every path, including after a failed insert, so the connection is not
          // left with foreign key checks off; a failure here is likewise swallowed by Try.
          Try.of(() -> {
            try (PreparedStatement fkStatement = connection.prepareStatement(ADD_FOREIGN_KEYS_CHECKS)) {
              return fkStatement.execute();
            }
          });
        }
        return null;
      })
      .getOrThrow();
  }

  /**
   * Binds the nine placeholders in column order from the message. Every field except policy must
   * be present with the type buildMessage stored, or a cast or unboxing throws before
   * executeUpdate runs.
   */
  private void insertRecordTag(
    Connection   connection,
    int          mboxId,
    IContainer   message
  ) throws SQLException
  {
    PreparedStatement statement = null;
    try {
      statement = connection.prepareStatement(
          String.format(
              TAG_INSERT_QUERY,
              qualifyTableName(
                ( ( mboxId - 1 ) % 100 ) + 1,
                "tag"
              )
          )
        );

      // Pre-incrementing idx makes the first bind use index 1, since JDBC parameters are 1-based,
      // and the last bind land on 9.
      int idx = 0;
      statement.setInt(++idx, mboxId);
      statement.setInt(++idx, ((Long) message.get(HAZimbraItem.ITEM_ID)).intValue());
      statement.setString(++idx, (String) message.get("name"));
      statement.setLong(++idx, (long)message.get("color"));
      statement.setInt(++idx, ((Long)message.get("item_count")).intValue());
      statement.setInt(++idx, ((Long)message.get("unread")).intValue());
      statement.setBoolean(++idx, (Boolean) message.get("listed"));
      statement.setInt(++idx, ((Long)message.get("sequence")).intValue());
      // buildMessage leaves policy out when the column is null, so an absent key is written back
      // as SQL NULL.
      if(message.has("policy")){
        statement.setString(++idx, (String) message.get("policy"));
      } else {
        statement.setNull(++idx, Types.VARCHAR);
      }
      statement.executeUpdate();
    } finally {
      closeQuietly(statement);
    }
  }

  /**
   * Swallows close failures, so only an exception from executeUpdate reaches the caller of
   * insertRecordTag.
   */
  private void closeQuietly(final AutoCloseable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (final Exception ignored) {
      }
    }
  }

  /**
   * Builds a schema-qualified name, for example mboxgroup7.tag for group 7 and the table name
   * "tag".
   */
  private String qualifyTableName(final int groupId, final String tableName) {
    return "mboxgroup".concat(String.valueOf(groupId)).concat(".").concat(tableName);
  }

  @Override
  public Optional<IContainer> buildMessage(
    Pair<RedoableOp, Integer> pair
  )
  {
    // The right side of the pair is the tag id, and the redo operation on the left supplies only
    // the mailbox id.
    final int itemId = pair.getRight();
    final int mid = pair.getLeft().getMailboxId();
    final Mailbox mailbox = mailboxManager.getMailboxById(mid);
    final Account account = mailbox.getAccount();

    final IContainer container = new Container();
    container.put("action", Value.from(NAME));

    try {
      this.zimbraDatabaseHelper.withConnection(connection -> {
        try (final PreparedStatement ps = connection.prepareStatement(
          String.format(
            TAG_SELECT_QUERY,
            qualifyTableName(
              ( ( mid - 1 ) % 100 ) + 1,
              "tag"
            )
          )
        )) {
          ps.setInt(1, mid);
          ps.setInt(2, itemId);
          try (final ResultSet rs = ps.executeQuery()) {
            final ResultSetHelper result = new ResultSetHelper(rs);
            // A missing row raises SQLException, which the outer catch turns into an empty result,
            // so no message is produced for the tag.
            if (!rs.next()) {
              throw new SQLException("Tag row not found");
            }
            container.put(ITEM_ID, Value.from(Long.valueOf(itemId)));
            container.put("name", Value.from(result.getString("name")));
            container.put("color", Value.from(result.getLong("color")));
            // Integer columns are widened to Long because internalReplicate casts these fields to
            // Long before narrowing them to int.
            container.put("item_count", Value.from(Long.valueOf(result.getInt("item_count"))));
            container.put("unread", Value.from(Long.valueOf(result.getInt("unread"))));
            container.put("listed", Value.from(result.getBoolean("listed")));
            container.put("sequence", Value.from(Long.valueOf(result.getInt("sequence"))));
            if(Objects.nonNull(result.getString("policy"))){
              // Policy can be null, and in case we shouldn't use this key in message.
              container.put("policy", Value.from(result.getString("policy")));
            }
          }
        }
        return null;
      }).getOrThrow();
    } catch (Exception e) {
      ZELog.ha.err(ZEUtils.exceptionToString(e));
      return Optional.empty();
    }

    // The account id is added only after the read succeeds, so a failed read never yields a partly
    // filled message.
    container.put(HAZimbraAction.ACCOUNT_ID, Value.from(account.getId()));
    return Optional.of(container);

  }
}
