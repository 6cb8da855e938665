/*
 * Builds every statement from constant SQL fragments. For query, the WHERE clause is assembled
 * from whichever options are present, and parameters are bound in exactly the order their
 * placeholders appear. Some writes come in two forms: one begins and ends its own transaction, and
 * the other runs on a caller's DbConnection so that several writes can commit together. Reads
 * collect rows through callbacks into a local list or an AtomicReference, with readMessage turning
 * each row into an ImMessage.
 */
package com.jalretia.modules.chat.v3.server.db.sql;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.ResultSetHelper;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.openzal.zal.Pair;

/**
 * SQL access for stored conversation messages (chat.MESSAGE) and read markers (chat.MESSAGE_READ).
 * A one-to-one message is stored on its sender's server with the buddy's id as destination, so the
 * sender/destination pair reads one direction of a conversation. A room message has the room id as
 * destination.
 */
public class ImMessageStatements
{
  /**
   * Order by sent time: MostRecentFirst sorts DESC and MostRecentLast sorts ASC.
   */
  public enum Sort
  {
    MostRecentFirst,
    MostRecentLast
  }

  /**
   * Shared by the insert and the selects. The insert binds values in this order, while readMessage
   * reads columns by name, so only the insert depends on the order.
   */
  private static final String sCOLUMNS = "ID"
    + ",SENT_TIMESTAMP"
    + ",EDIT_TIMESTAMP"
    + ",MESSAGE_TYPE"
    + ",TARGET_TYPE"
    + ",INDEX_STATUS"
    + ",SENDER"
    + ",DESTINATION"
    + ",DELETED"
    + ",REPLIED_TO"
    + ",FORWARDED_FROM"
    + ",TEXT"
    + ",REACTIONS"
    + ",TYPE_EXTRAINFO";

  /**
   * Fourteen placeholders, one for each column of sCOLUMNS.
   */
  private static final String sSQL_INSERT_MESSAGE = "INSERT INTO chat.MESSAGE ("
    + sCOLUMNS
    + ") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

  /**
   * Only the editable columns change. The row is found by ID and DESTINATION, so the same message
   * id under another destination is left untouched.
   */
  private static final String sSQL_UPDATE_MESSAGE = "UPDATE chat.MESSAGE SET "
    + "EDIT_TIMESTAMP=?"
    + ",DELETED=?"
    + ",TEXT=?"
    + ",REACTIONS=?"
    + ",TYPE_EXTRAINFO=?"
    + " WHERE ID=? AND DESTINATION=?";

  private static final String sSQL_SELECT_MESSAGES = "SELECT " + sCOLUMNS + " FROM chat.MESSAGE";

  private static final String sSQL_SELECT_MESSAGE = sSQL_SELECT_MESSAGES + " WHERE DESTINATION=? AND ID=?";

  /**
   * Earliest sent time in the sender-to-destination direction only. The target type is not checked
   * here.
   */
  private static final String sSQL_SELECT_FIRST_SINGLE_CONVERSATION_TIMESTAMP = "SELECT "
    + "SENT_TIMESTAMP"
    + " FROM chat.MESSAGE WHERE SENDER=? AND DESTINATION=?"
    + " ORDER BY SENT_TIMESTAMP ASC LIMIT 1";

  /**
   * Ends inside the WHERE clause, so a further AND condition can be appended, as
   * queryAllSingleConversationDestinations does with its since bound.
   */
  private static final String sSQL_SELECT_SINGLE_CONVERSATION_DESTINATIONS = "SELECT DISTINCT "
    + "DESTINATION"
    + " FROM chat.MESSAGE WHERE SENDER=? AND TARGET_TYPE=?";

  private static final String sSQL_DELETE_ROOM_MESSAGES = "DELETE FROM chat.MESSAGE "
    + "WHERE DESTINATION=?";

  private static final String sSQL_DELETE_ROOM_MESSAGES_UNTIL = "DELETE FROM chat.MESSAGE "
    + "WHERE DESTINATION=? AND SENT_TIMESTAMP<=?";

  /**
   * The target type condition limits the delete to one-to-one rows.
   */
  private static final String sSQL_DELETE_ONE_TO_ONE_MESSAGES_UNTIL = "DELETE FROM chat.MESSAGE "
    + "WHERE SENDER=? AND DESTINATION=? AND TARGET_TYPE=? AND SENT_TIMESTAMP<=?";

  /**
   * Marker rows are keyed by SENDER, which holds the reader, and by DESTINATION.
   */
  private static final String sSQL_DELETE_MESSAGE_READ = "DELETE FROM chat.MESSAGE_READ "
    + "WHERE SENDER=? AND DESTINATION=?";

  private static final String sSQL_INSERT_MESSAGE_READ = "INSERT INTO chat.MESSAGE_READ ("
    + "SENDER"
    + ",DESTINATION"
    + ",TIMESTAMP"
    + ",MESSAGE_ID"
    + ") VALUES(?,?,?,?)";

  private static final String sSQL_SELECT_MESSAGE_READ = "SELECT "
    + "TIMESTAMP"
    + ",MESSAGE_ID"
    + " FROM chat.MESSAGE_READ WHERE SENDER=? AND DESTINATION=?";

  /**
   * Messages after the reader's read marker and after the clear date, oldest first. The reader's own
   * messages are never unread.
   */
  private static final String sSQL_SELECT_UNREAD_ROOM_MESSAGE_IDS = "SELECT ID"
    + " FROM chat.MESSAGE WHERE DESTINATION=? AND SENDER<>?"
    + " AND SENT_TIMESTAMP>?"
    + " AND SENT_TIMESTAMP>COALESCE((SELECT MAX(TIMESTAMP) FROM chat.MESSAGE_READ WHERE SENDER=? AND DESTINATION=?), 0)"
    + " ORDER BY SENT_TIMESTAMP ASC";

  /**
   * Messages sent by the buddy to the reader after the reader's read marker for that buddy and after
   * the clear date, oldest first.
   */
  private static final String sSQL_SELECT_UNREAD_MESSAGE_IDS = "SELECT ID"
    + " FROM chat.MESSAGE WHERE SENDER=? AND DESTINATION=?"
    + " AND SENT_TIMESTAMP>?"
    + " AND SENT_TIMESTAMP>COALESCE((SELECT MAX(TIMESTAMP) FROM chat.MESSAGE_READ WHERE SENDER=? AND DESTINATION=?), 0)";

  /**
   * Appended between the unread query and sORDER_ASC, so the extra condition lands before ORDER
   * BY.
   */
  private static final String sAND_NOT_MESSAGE_TYPE = " AND MESSAGE_TYPE<>?";
  private static final String sORDER_ASC = " ORDER BY SENT_TIMESTAMP ASC";

  private final DbHelper mChatDbHelper;

  @Inject
  public ImMessageStatements(ChatDbHandler chatDbHandler)
  {
    mChatDbHelper = new DbHelper(chatDbHandler);
  }

  public void insert(ImMessage message)
    throws SQLException
  {
    // Uses its own transaction for a single insert. On SQLException, RuntimeException or Error it
    // rolls back and rethrows the same throwable, so no partial write is committed.
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      insert(db, message);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  /**
   * Does not commit; the caller's DbConnection decides when the row is committed.
   */
  public void insert(DbHelper.DbConnection db, ImMessage message)
    throws SQLException
  {
    // Parameters follow sCOLUMNS one by one. setOptionalString writes SQL NULL for the reply and
    // forward ids when they are absent.
    mChatDbHelper.executeQuery(db, sSQL_INSERT_MESSAGE, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, message.getId());
      preparedStatement.setLong(i++, message.getSentTimestamp());
      preparedStatement.setLong(i++, message.getEditTimestamp());
      preparedStatement.setShort(i++, message.getEventType().toShort());
      preparedStatement.setShort(i++, TargetType.toShort(message.getTargetType()));
      preparedStatement.setShort(i++, message.getIndexStatus());
      preparedStatement.setString(i++, message.getSender());
      preparedStatement.setString(i++, message.getDestination());
      preparedStatement.setBoolean(i++, message.isDeleted());
      setOptionalString(preparedStatement, i++, message.getRepliedTo());
      setOptionalString(preparedStatement, i++, message.getForwardedFrom());
      preparedStatement.setString(i++, message.getText());
      preparedStatement.setString(i++, message.getReactions());
      preparedStatement.setString(i++, message.getTypeExtrainfo());
      return i;
    });
  }

  /**
   * Rewrites the editable part of a stored message: edit time, deleted flag, text, reactions and
   * extra info. The message is found by id and destination.
   */
  public void update(ImMessage message)
    throws SQLException
  {
    mChatDbHelper.executeTransactionQuery(sSQL_UPDATE_MESSAGE, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setLong(i++, message.getEditTimestamp());
      preparedStatement.setBoolean(i++, message.isDeleted());
      preparedStatement.setString(i++, message.getText());
      preparedStatement.setString(i++, message.getReactions());
      preparedStatement.setString(i++, message.getTypeExtrainfo());
      preparedStatement.setString(i++, message.getId());
      preparedStatement.setString(i++, message.getDestination());
      return i;
    });
  }

  public Optional<ImMessage> getMessage(String destination, String messageId)
    throws SQLException
  {
    // The row callback cannot assign a local variable, so the row goes into an AtomicReference.
    // With no matching row the reference stays null and the result is empty.
    final AtomicReference<ImMessage> message = new AtomicReference<>();
    mChatDbHelper.query(sSQL_SELECT_MESSAGE, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, destination);
      preparedStatement.setString(i++, messageId);
      return i;
    }, (rs, connection) -> {
      message.set(readMessage(rs));
      return null;
    });
    return Optional.ofNullable(message.get());
  }

  /**
   * Same as the full query with no offset, message id, type or sort, so newest first.
   */
  public List<ImMessage> query(
    String sender,
    String destination,
    Optional<Long> from,
    Optional<Long> to,
    Optional<Integer> limit
  )
    throws SQLException
  {
    return query(
      sender,
      destination,
      from,
      to,
      limit,
      Optional.empty(),
      Optional.empty(),
      Optional.empty(),
      Optional.empty()
    );
  }

  /**
   * An empty sender reads every message of the destination, as for rooms; otherwise only the
   * messages that sender sent to that destination. from and to are exclusive bounds on the sent
   * time. Without a sort the most recent message comes first.
   */
  public List<ImMessage> query(
    String sender,
    String destination,
    Optional<Long> from,
    Optional<Long> to,
    Optional<Integer> limit,
    Optional<Integer> offset,
    Optional<String> messageId,
    Optional<EventType> eventType,
    Optional<Sort> sort
  )
    throws SQLException
  {
    // Example: sender u1, from 100, limit 20 and no sort build WHERE DESTINATION=? AND SENDER=?
    // AND SENT_TIMESTAMP>? ORDER BY SENT_TIMESTAMP DESC LIMIT ?, bound as destination, u1, 100 and
    // 20.
    final StringBuilder sql = new StringBuilder(sSQL_SELECT_MESSAGES).append(" WHERE DESTINATION=?");
    if (!sender.isEmpty()) {
      sql.append(" AND SENDER=?");
    }
    if (from.hasValue()) {
      sql.append(" AND SENT_TIMESTAMP>?");
    }
    if (to.hasValue()) {
      sql.append(" AND SENT_TIMESTAMP<?");
    }
    if (messageId.hasValue()) {
      sql.append(" AND ID=?");
    }
    if (eventType.hasValue()) {
      sql.append(" AND MESSAGE_TYPE=?");
    }
    sql.append(" ORDER BY SENT_TIMESTAMP ")
       .append(sort.orElse(Sort.MostRecentFirst) == Sort.MostRecentLast ? "ASC" : "DESC");
    // LIMIT and OFFSET are bound as ints after all filter values, matching their place at the end
    // of the SQL.
    if (limit.hasValue()) {
      sql.append(" LIMIT ?");
    }
    if (offset.hasValue()) {
      sql.append(" OFFSET ?");
    }

    final List<ImMessage> messages = new ArrayList<>();
    // The binder repeats every condition test of the builder, in the same order. A new filter must
    // be added to both places, or the placeholders and the values fall out of step.
    mChatDbHelper.query(sql.toString(), (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, destination);
      if (!sender.isEmpty()) {
        preparedStatement.setString(i++, sender);
      }
      if (from.hasValue()) {
        preparedStatement.setLong(i++, from.get());
      }
      if (to.hasValue()) {
        preparedStatement.setLong(i++, to.get());
      }
      if (messageId.hasValue()) {
        preparedStatement.setString(i++, messageId.get());
      }
      if (eventType.hasValue()) {
        preparedStatement.setShort(i++, eventType.get().toShort());
      }
      if (limit.hasValue()) {
        preparedStatement.setInt(i++, limit.get());
      }
      if (offset.hasValue()) {
        preparedStatement.setInt(i++, offset.get());
      }
      return i;
    }, (rs, connection) -> {
      messages.add(readMessage(rs));
      return null;
    });
    return messages;
  }

  /**
   * Time of the first message the user sent to the buddy, empty when there is none.
   */
  public Optional<Long> getFirstMessageSingleConversationTimestamp(String userId, String buddyId)
    throws SQLException
  {
    // Stays null when the user never wrote to the buddy, which yields an empty Optional.
    final AtomicReference<Long> timestamp = new AtomicReference<>();
    mChatDbHelper.query(sSQL_SELECT_FIRST_SINGLE_CONVERSATION_TIMESTAMP, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, userId);
      preparedStatement.setString(i++, buddyId);
      return i;
    }, (rs, connection) -> {
      // LIMIT 1 means at most one row reaches this callback.
      timestamp.set(rs.getLong("SENT_TIMESTAMP"));
      return null;
    });
    return Optional.ofNullable(timestamp.get());
  }

  /**
   * Everyone the user sent a one-to-one message to, each once. With a value, only messages sent
   * after that time count.
   */
  public List<String> queryAllSingleConversationDestinations(String userId, Optional<?> since)
    throws SQLException
  {
    // The since bound is strict: a message sent exactly at since does not count.
    final String sql = since.hasValue()
      ? sSQL_SELECT_SINGLE_CONVERSATION_DESTINATIONS + " AND SENT_TIMESTAMP>?"
      : sSQL_SELECT_SINGLE_CONVERSATION_DESTINATIONS;
    final List<String> destinations = new ArrayList<>();
    mChatDbHelper.query(sql, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, userId);
      preparedStatement.setShort(i++, TargetType.toShort(TargetType.Chat));
      if (since.hasValue()) {
        // since is typed Optional<?>, so its value is turned into text and then parsed. A Long 500
        // or the string "500" both bind 500, while a non-numeric value throws
        // NumberFormatException.
        preparedStatement.setLong(i++, Long.parseLong(String.valueOf(since.get())));
      }
      return i;
    }, (rs, connection) -> {
      destinations.add(rs.getString("DESTINATION"));
      return null;
    });
    return destinations;
  }

  /**
   * Parameters bind as the room, the user to exclude as sender, the clear date, and then the user
   * and room again for the marker subquery. Example: with clear date 100 and marker 250, only
   * messages sent after 250 are returned. With no marker, COALESCE gives 0, so the clear date
   * alone decides.
   */
  public List<String> queryUnreadRoomMessageIds(String roomId, String userId, long lastClearDate)
    throws SQLException
  {
    final List<String> ids = new ArrayList<>();
    mChatDbHelper.query(sSQL_SELECT_UNREAD_ROOM_MESSAGE_IDS, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, roomId);
      preparedStatement.setString(i++, userId);
      preparedStatement.setLong(i++, lastClearDate);
      preparedStatement.setString(i++, userId);
      preparedStatement.setString(i++, roomId);
      return i;
    }, (rs, connection) -> {
      ids.add(rs.getString("ID"));
      return null;
    });
    return ids;
  }

  /**
   * Unread messages of one direction of a conversation: those sent by the first user to the second,
   * read against the second user's marker for the first.
   */
  public List<String> queryUnreadMessageIds(
    String senderId,
    String readerId,
    boolean skipConversationCreated,
    long lastClearDate
  )
    throws SQLException
  {
    // With skipConversationCreated, ConversationCreated messages are left out of the result.
    final String sql = sSQL_SELECT_UNREAD_MESSAGE_IDS
      + (skipConversationCreated ? sAND_NOT_MESSAGE_TYPE : "")
      + sORDER_ASC;
    final List<String> ids = new ArrayList<>();
    mChatDbHelper.query(sql, (preparedStatement) -> {
      int i = 1;
      // The marker subquery looks up the reader as SENDER and the sender as DESTINATION, which is
      // why the two ids are bound twice, in swapped order.
      preparedStatement.setString(i++, senderId);
      preparedStatement.setString(i++, readerId);
      preparedStatement.setLong(i++, lastClearDate);
      preparedStatement.setString(i++, readerId);
      preparedStatement.setString(i++, senderId);
      if (skipConversationCreated) {
        preparedStatement.setShort(i++, EventType.ConversationCreated.toShort());
      }
      return i;
    }, (rs, connection) -> {
      ids.add(rs.getString("ID"));
      return null;
    });
    return ids;
  }

  /**
   * The overload that takes a DbConnection runs on the caller's connection; this one leaves the
   * connection to executeTransactionQuery.
   */
  public void deleteAllRoomMessages(String roomId)
    throws SQLException
  {
    mChatDbHelper.executeTransactionQuery(sSQL_DELETE_ROOM_MESSAGES, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, roomId);
      return i;
    });
  }

  /**
   * Runs on the caller's connection, so the delete commits or rolls back with the caller's other
   * writes.
   */
  public void deleteAllRoomMessages(DbHelper.DbConnection db, String roomId)
    throws SQLException
  {
    mChatDbHelper.executeQuery(db, sSQL_DELETE_ROOM_MESSAGES, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, roomId);
      return i;
    });
  }

  /**
   * Deletes the room messages sent at or before the timestamp.
   */
  public void deleteAllRoomMessagesUntil(DbHelper.DbConnection db, String roomId, long timestamp)
    throws SQLException
  {
    // Leaves the commit to the caller, like every method here that takes a DbConnection.
    mChatDbHelper.executeQuery(db, sSQL_DELETE_ROOM_MESSAGES_UNTIL, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, roomId);
      preparedStatement.setLong(i++, timestamp);
      return i;
    });
  }

  /**
   * Deletes the one-to-one messages the user sent to the buddy at or before the timestamp.
   */
  public void deleteAllOneToOneMessagesUntil(String userId, String buddyId, long timestamp)
    throws SQLException
  {
    // Only the user's own direction is touched. The buddy's messages to the user have sender and
    // destination swapped, so they stay in place.
    mChatDbHelper.executeTransactionQuery(sSQL_DELETE_ONE_TO_ONE_MESSAGES_UNTIL, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, userId);
      preparedStatement.setString(i++, buddyId);
      preparedStatement.setShort(i++, TargetType.toShort(TargetType.Chat));
      preparedStatement.setLong(i++, timestamp);
      return i;
    });
  }

  public void upsertMessageRead(String reader, String destination, long timestamp, String messageId)
    throws SQLException
  {
    // Delete and insert share one transaction, so a failed insert also rolls back the delete and
    // the old marker survives.
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      upsertMessageRead(db, reader, destination, timestamp, messageId);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  /**
   * Keeps one read marker per reader and destination: the previous one is replaced.
   */
  public void upsertMessageRead(
    DbHelper.DbConnection db,
    String reader,
    String destination,
    long timestamp,
    String messageId
  )
    throws SQLException
  {
    // Deleting first leaves at most the new row for this reader and destination.
    mChatDbHelper.executeQuery(db, sSQL_DELETE_MESSAGE_READ, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, reader);
      preparedStatement.setString(i++, destination);
      return i;
    });
    mChatDbHelper.executeQuery(db, sSQL_INSERT_MESSAGE_READ, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, reader);
      preparedStatement.setString(i++, destination);
      preparedStatement.setLong(i++, timestamp);
      preparedStatement.setString(i++, messageId);
      return i;
    });
  }

  /**
   * The reader's read marker for the destination as (timestamp, message id); (0, "") when the
   * reader has read nothing there.
   */
  public Pair<Long, String> getLastMessageRead(String reader, String destination)
    throws SQLException
  {
    // If several rows match, the last one the callback sees wins; with no rows, the initial pair
    // is returned.
    final AtomicReference<Pair<Long, String>> read = new AtomicReference<>(new Pair<>(0L, ""));
    mChatDbHelper.query(sSQL_SELECT_MESSAGE_READ, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, reader);
      preparedStatement.setString(i++, destination);
      return i;
    }, (rs, connection) -> {
      read.set(new Pair<>(rs.getLong("TIMESTAMP"), rs.getString("MESSAGE_ID")));
      return null;
    });
    return read.get();
  }

  private static void setOptionalString(
    PreparedStatement preparedStatement,
    int index,
    Optional<String> value
  )
    throws SQLException
  {
    // A present Optional that holds null also becomes SQL NULL, so both cases are stored as absent
    // and read back as empty.
    if (value.hasValue() && value.get() != null) {
      preparedStatement.setString(index, value.get());
    } else {
      preparedStatement.setNull(index, Types.VARCHAR);
    }
  }

  private static ImMessage readMessage(ResultSetHelper rs)
    throws SQLException
  {
    // Columns are read by name. TARGET_TYPE and INDEX_STATUS go through optShort with a default of
    // 0, and a null REPLIED_TO or FORWARDED_FROM becomes an empty Optional.
    return new ImMessage(
      rs.getString("ID"),
      rs.getLong("SENT_TIMESTAMP"),
      rs.getLong("EDIT_TIMESTAMP"),
      EventType.fromShort(rs.getShort("MESSAGE_TYPE")),
      TargetType.fromShort(rs.optShort("TARGET_TYPE", (short) 0)),
      rs.optShort("INDEX_STATUS", (short) 0),
      rs.getString("SENDER"),
      rs.getString("DESTINATION"),
      rs.getBoolean("DELETED"),
      Optional.ofNullable(rs.getString("REPLIED_TO")),
      Optional.ofNullable(rs.getString("FORWARDED_FROM")),
      rs.getString("TEXT"),
      rs.getString("REACTIONS"),
      rs.getString("TYPE_EXTRAINFO")
    );
  }
}
