/*
 * Collects each sender and destination pair from one-to-one chat messages, in both directions.
 * Each direction that has no conversation-created row gets one, timestamped one unit before the
 * first message between the two users. The work runs on a connection the caller passes in and is
 * neither committed nor closed here, so the caller owns the transaction. Each direction costs a
 * count query and, when the row is missing, a timestamp query and an insert.
 */
package com.jalretia.modules.chat.server.db;

import com.google.inject.Inject;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.tordara.jalretia.lib.log.ZELog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.openzal.zal.Pair;

/**
 * Each side of a one-to-one conversation needs its own conversation-created message, or the
 * conversation is not found. Older data has none: for every pair of users who exchanged messages,
 * this adds the missing ones, dated just before the first message between them.
 */
public class AddConversationCreatedMigration
{
  /**
   * DISTINCT removes repeats only for the same order of sender and destination, so a to b and b to
   * a are still two rows.
   */
  private static final String sSQL_SELECT_SINGLE_CONVERSATIONS = "SELECT DISTINCT "
    + "SENDER, DESTINATION"
    + " FROM chat.MESSAGE WHERE TARGET_TYPE=?";

  private static final String sSQL_COUNT_CONVERSATION_CREATED = "SELECT COUNT(*) AS CREATED"
    + " FROM chat.MESSAGE WHERE SENDER=? AND DESTINATION=? AND MESSAGE_TYPE=?";

  private static final String sSQL_SELECT_FIRST_TIMESTAMP = "SELECT SENT_TIMESTAMP"
    + " FROM chat.MESSAGE WHERE TARGET_TYPE=?"
    + " AND ((SENDER=? AND DESTINATION=?) OR (SENDER=? AND DESTINATION=?))"
    + " ORDER BY SENT_TIMESTAMP ASC LIMIT 1";

  private static final String sSQL_INSERT_CONVERSATION_CREATED = "INSERT INTO chat.MESSAGE ("
    + "ID, SENT_TIMESTAMP, EDIT_TIMESTAMP, MESSAGE_TYPE, TARGET_TYPE, INDEX_STATUS, SENDER, DESTINATION"
    + ") VALUES(?,?,?,?,?,?,?,?)";

  private final DbHelper mDbHelper;

  @Inject
  public AddConversationCreatedMigration(ChatDbHandler chatDbHandler)
  {
    mDbHelper = new DbHelper(chatDbHandler);
  }

  public void addConversationCreated(DbHelper.DbConnection connection)
    throws SQLException
  {
    final List<Pair<String, String>> directions = new ArrayList<>();
    mDbHelper.query(connection, sSQL_SELECT_SINGLE_CONVERSATIONS, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setShort(i++, TargetType.toShort(TargetType.Chat));
      return i;
    }, (rs, dbConnection) -> {
      final String sender = rs.getString("SENDER");
      final String destination = rs.getString("DESTINATION");
      directions.add(new Pair<>(sender, destination));
      // Both directions are queued, so the list may hold duplicates: if a wrote to b and b wrote
      // to a, it holds (a,b), (b,a), (b,a), (a,b).
      directions.add(new Pair<>(destination, sender));
      return null;
    });

    int added = 0;
    for( Pair<String, String> direction : directions )
    {
      // The check runs on the same connection as the inserts, so a repeated direction sees the row
      // just inserted for it and is skipped. In the example above only two rows are added.
      if( hasConversationCreated(connection, direction.getFirst(), direction.getSecond()) )
      {
        continue;
      }
      // Subtracting one dates the new row just before the first message in either direction: a
      // first message at 1000 gives 999.
      final long timestamp = firstTimestamp(connection, direction.getFirst(), direction.getSecond()) - 1;
      mDbHelper.executeQuery(connection, sSQL_INSERT_CONVERSATION_CREATED, (preparedStatement) -> {
        int i = 1;
        preparedStatement.setString(i++, UUID.randomUUID().toString());
        preparedStatement.setLong(i++, timestamp);
        preparedStatement.setLong(i++, timestamp);
        preparedStatement.setShort(i++, EventType.ConversationCreated.toShort());
        preparedStatement.setShort(i++, TargetType.toShort(TargetType.Chat));
        preparedStatement.setShort(i++, (short) 0);
        preparedStatement.setString(i++, direction.getFirst());
        preparedStatement.setString(i++, direction.getSecond());
        // Returns the next free parameter index, 9 after eight values.
        return i;
      });
      added++;
    }
    ZELog.chat.info("Added " + added + " conversation created messages");
  }

  private boolean hasConversationCreated(DbHelper.DbConnection connection, String sender, String destination)
    throws SQLException
  {
    // A one-element array lets the row callback hand the count back to this method.
    final long[] created = { 0 };
    mDbHelper.query(connection, sSQL_COUNT_CONVERSATION_CREATED, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, sender);
      preparedStatement.setString(i++, destination);
      preparedStatement.setShort(i++, EventType.ConversationCreated.toShort());
      return i;
    }, (rs, dbConnection) -> {
      created[0] = rs.getLong("CREATED");
      return null;
    });
    // Any existing row counts whatever its target type, since the count query does not filter on
    // it.
    return created[0] > 0;
  }

  private long firstTimestamp(DbHelper.DbConnection connection, String user, String buddy)
    throws SQLException
  {
    // Stays 0 if no row matches. Each direction collected above comes from a chat message between
    // the two users, so the query finds one.
    final long[] timestamp = { 0 };
    mDbHelper.query(connection, sSQL_SELECT_FIRST_TIMESTAMP, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setShort(i++, TargetType.toShort(TargetType.Chat));
      // The user and buddy are bound in both orders, so the earliest message either way is chosen.
      preparedStatement.setString(i++, user);
      preparedStatement.setString(i++, buddy);
      preparedStatement.setString(i++, buddy);
      preparedStatement.setString(i++, user);
      return i;
    }, (rs, dbConnection) -> {
      timestamp[0] = rs.getLong("SENT_TIMESTAMP");
      return null;
    });
    return timestamp[0];
  }
}
