/*
 * Holds the SQL text and parameter binding for the chat module's room storage. It covers room
 * metadata, kept in one table per room kind (group, space, channel, instant meeting, user personal
 * room), plus owners, subscriptions, user-room joins, muted and cleared conversations, and a
 * per-room join queue. Every operation goes through the single DbHelper built in the constructor.
 * Most operations come in pairs: the overload without a DbConnection opens a connection or a
 * transaction and delegates to the overload that takes one, so callers can chain several writes on
 * one shared connection. Binder lambdas number placeholders from 1 in the order the SQL lists
 * them, and row handlers copy values into a local list, array slot or atomic holder that the
 * method returns after the query. Methods that choose a statement by RoomType switch over the
 * kinds they support and either return quietly or throw UnsupportedOperationException for the
 * rest.
 */
package com.jalretia.modules.chat.v3.server.db.sql;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.server.ClearConversationRecord;
import com.jalretia.modules.chat.v3.server.MuteRecord;
import com.jalretia.modules.chat.v3.server.RoomSubscription;
import com.jalretia.modules.chat.v3.server.events.NotificationStatus;
import com.jalretia.modules.chat.v3.server.events.QueueStatus;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openzal.zal.Pair;
import org.openzal.zal.lib.Clock;

public class RoomStatements
{
  /**
   * Column names used to read result rows by name. TOPIC, IMAGE, IMAGE_UPDATE and VALUES are also
   * spliced as text into the dynamically built group insert, so changing their values changes that
   * SQL too.
   */
  public static final String ADDRESS = "ADDRESS";
  public static final String SPACE_ID = "SPACE_ID";
  public static final String TOPIC = "TOPIC";
  public static final String NAME = "NAME";
  public static final String OWNER = "OWNER";
  public static final String RESOURCE = "RESOURCE";
  public static final String CHANNEL_NAME = "CHANNEL_NAME";
  public static final String IS_INVITE_ONLY = "IS_INVITE_ONLY";
  public static final String ROOM_ADDRESS = "ROOM_ADDRESS";
  public static final String GROUP_ADDRESS = "GROUP_ADDRESS";
  public static final String VALUES = "VALUES";
  public static final String IMAGE = "IMAGE";
  public static final String IMAGE_UPDATE = "IMAGE_UPDATE";
  public static final String JOINED_TIMESTAMP = "JOINED_TIMESTAMP";
  public static final String LEFT_TIMESTAMP = "LEFT_TIMESTAMP";
  public static final String BANNED = "BANNED";
  public static final String CAN_ACCESS_ARCHIVE = "CAN_ACCESS_ARCHIVE";
  public static final String USER_ID = "USER_ID";
  public static final String MUTED_UNTIL = "MUTED_UNTIL";
  public static final String CONVERSATION_ID = "CONVERSATION_ID";
  public static final String DESTINATION = "DESTINATION";
  public static final String TARGET_TYPE = "TARGET_TYPE";
  /**
   * Both this constant and TIMESTAMP hold the same column name, so either one reads the time at
   * which a conversation was cleared.
   */
  public static final String CLEAR_CONVERSATION_TIMESTAMP = "TIMESTAMP";
  public static final String CONVERSATION_CLEARED = "CONVERSATION_CLEARED";
  public static final String TIMESTAMP = "TIMESTAMP";
  public static final String DOMAIN = "DOMAIN";

  public static final String HASH = "HASH";

  public static final String ACCOUNT_ID = "ACCOUNT_ID";
  public static final String STATUS = "STATUS";

  /**
   * Fragments appended to a base SELECT. Each starts with a space so it can be concatenated
   * directly, and each adds exactly one placeholder, which the caller must bind in the same order
   * the fragments were appended.
   */
  public static final String QUERY_WHERE_DESTINATION = " WHERE DESTINATION = ?";
  public static final String QUERY_LIMIT = " LIMIT ?";
  public static final String QUERY_OFFSET = " OFFSET ?";

  /**
   * Produces exactly one row through the single-row VALUES(0) source. The CASE tests the five room
   * tables in a fixed order and yields 1 to 5 for the first table that holds the address, or NULL
   * when none does. The address is therefore bound five times, once per EXISTS.
   */
  private static final String sSQL_RETRIEVE_ROOM_TYPE = ""
    + "SELECT "
    + "CASE " // 1 - Group
    + "  WHEN EXISTS (SELECT ADDRESS FROM chat.GROUP              WHERE ADDRESS=? LIMIT 1) THEN 1 "
    + "  WHEN EXISTS (SELECT ADDRESS FROM chat.SPACE              WHERE ADDRESS=? LIMIT 1) THEN 2 "
    + "  WHEN EXISTS (SELECT ADDRESS FROM chat.CHANNELV3          WHERE ADDRESS=? LIMIT 1) THEN 3 "
    + "  WHEN EXISTS (SELECT ADDRESS FROM chat.INSTANT_MEETING    WHERE ADDRESS=? LIMIT 1) THEN 4 "
    + "  WHEN EXISTS (SELECT ADDRESS FROM chat.USER_PERSONAL_ROOM WHERE ADDRESS=? LIMIT 1) THEN 5 "
    + "END AS TARGET_TYPE "
    + "FROM (VALUES(0))";

  /**
   * Per-kind metadata reads used by getRoomInfo. The columns each one selects must match what
   * getRoomInfo's row handler reads for that room kind, or the read fails.
   */
  private static final String sSQL_RETRIEVE_GROUP_ROOM_INFO = "SELECT "
    + "TOPIC"
    + ",IMAGE_UPDATE"
    + ",HASH"
    + ",DOMAIN"
    + " FROM chat.GROUP WHERE ADDRESS = ?";

  private static final String sSQL_RETRIEVE_SPACE_ROOM_INFO = "SELECT "
    + "TOPIC"
    + ",RESOURCE"
    + ",NAME"
    + ",HASH"
    + ",DOMAIN"
    + " FROM chat.SPACE WHERE ADDRESS = ?";

  private static final String sSQL_RETRIEVE_CHANNEL_ROOM_INFO = "SELECT "
    + "SPACE_ID"
    + ",NAME"
    + ",TOPIC"
    + ",IS_INVITE_ONLY"
    + ",IMAGE_UPDATE"
    + ",HASH"
    + ",DOMAIN"
    + " FROM chat.CHANNELV3 WHERE ADDRESS = ?";

  private static final String sSQL_RETRIEVE_INSTANT_MEETING_ROOM_INFO = "SELECT "
    + "NAME"
    + ",HASH"
    + ",DOMAIN"
    + " FROM chat.INSTANT_MEETING WHERE ADDRESS = ?";

  /**
   * A user personal room has no HASH column of its own. The hash comes from the owning user's
   * chat.USERV3 row through the inner join on USER_ID, so a room whose user row is missing returns
   * no row at all.
   */
  private static final String sSQL_RETRIEVE_USER_PERSONAL_ROOM_INFO = "SELECT "
    + "ROOM.ADDRESS, "
    + "ROOM.USER_ID, "
    + "ROOM.NAME, "
    + "USER.HASH, "
    + "ROOM.DOMAIN "
    + "FROM chat.USER_PERSONAL_ROOM AS ROOM "
    + "INNER JOIN chat.USERV3 AS USER "
    + "ON ROOM.USER_ID = USER.ID "
    + "WHERE ROOM.ADDRESS = ?";

  /**
   * Full group insert with four placeholders, bound in column order by the six-argument
   * insertGroup overload.
   */
  @VisibleForTesting
  private static final String sSQL_INSERT_GROUP = "INSERT INTO chat.GROUP ("
    + "ADDRESS"
    + ",TOPIC"
    + ",HASH"
    + ",DOMAIN"
    + ") VALUES("
    + "?"
    + ",?"
    + ",?"
    + ",?"
    + ")";

  /**
   * Column list with no closing parenthesis and no VALUES clause. The nine-argument insertGroup
   * appends the optional columns, then the closing parenthesis and the matching number of
   * placeholders. These three columns fix bind positions 1 to 3.
   */
  private static final String sSQL_INSERT_GROUP_NOT_COMPLETE = "INSERT INTO chat.GROUP ("
    + "ADDRESS"
    + ",HASH"
    + ",DOMAIN";

  private static final String sSQL_DELETE_GROUP = "DELETE FROM chat.GROUP "
    + "WHERE ADDRESS = ?";

  private static final String sSQL_INSERT_SPACE = "INSERT INTO chat.SPACE ("
    + "ADDRESS"
    + ",TOPIC"
    + ",RESOURCE"
    + ",NAME"
    + ",HASH"
    + ",DOMAIN"
    + ") VALUES("
    + "?"
    + ",?"
    + ",?"
    + ",?"
    + ",?"
    + ",?"
    + ")";

  private static final String sSQL_DELETE_SPACE = "DELETE FROM chat.SPACE "
    + "WHERE ADDRESS=?";

  /**
   * Nine columns, bound positionally in exactly this order by insertChannel; the leading spaces
   * before some column names do not change the SQL.
   */
  private static final String sSQL_INSERT_CHANNEL = "INSERT INTO chat.CHANNELV3 ("
    + "ADDRESS"
    + ",SPACE_ID"
    + ",NAME"
    + ",TOPIC"
    + ", IS_INVITE_ONLY"
    + ", IMAGE"
    + ", IMAGE_UPDATE"
    + ",HASH"
    + ",DOMAIN"
    + ") VALUES("
    + "?"
    + ",?"
    + ",?"
    + ",?"
    + ",?"
    + ",?"
    + ",?"
    + ",?"
    + ",?"
    + ")";

  private static final String sSQL_DELETE_CHANNELV3 = "DELETE FROM chat.CHANNELV3 "
    + "WHERE ADDRESS=?";

  private static final String sSQL_INSERT_INSTANT_MEETING = "INSERT INTO chat.INSTANT_MEETING ("
    + "ADDRESS"
    + ",NAME"
    + ",HASH"
    + ",DOMAIN"
    + ") VALUES("
    + "?"
    + ",?"
    + ",?"
    + ",?"
    + ")";

  private static final String sSQL_DELETE_INSTANT_MEETING = "DELETE FROM chat.INSTANT_MEETING "
    + "WHERE ADDRESS=?";

  private static final String sSQL_INSERT_USER_PERSONAL_ROOM = "INSERT INTO chat.USER_PERSONAL_ROOM ("
    + "ADDRESS"
    + ",USER_ID"
    + ",NAME"
    + ",DOMAIN"
    + ") VALUES("
    + "?"
    + ",?"
    + ",?"
    + ",?"
    + ")";

  private static final String sSQL_DELETE_USER_PERSONAL_ROOM = "DELETE FROM chat.USER_PERSONAL_ROOM "
    + "WHERE ADDRESS=?";

  /**
   * Topic updates exist only for groups, spaces and channels, and name updates only for spaces,
   * channels, instant meetings and user rooms. The setter methods return without writing for any
   * kind not listed.
   */
  private static final String sSQL_UPDATE_GROUP_TOPIC = "UPDATE chat.GROUP SET "
    + "TOPIC=? WHERE ADDRESS=?";

  private static final String sSQL_UPDATE_SPACE_TOPIC = "UPDATE chat.SPACE SET "
    + "TOPIC=? WHERE ADDRESS=?";

  private static final String sSQL_UPDATE_CHANNEL_TOPIC = "UPDATE chat.CHANNELV3 SET "
    + "TOPIC=? WHERE ADDRESS=?";

  private static final String sSQL_UPDATE_SPACE_NAME = "UPDATE chat.SPACE SET "
    + "NAME=? WHERE ADDRESS=?";

  private static final String sSQL_UPDATE_CHANNEL_NAME = "UPDATE chat.CHANNELV3 SET "
    + "NAME = ? WHERE ADDRESS = ?";

  private static final String sSQL_UPDATE_INSTANT_MEETING_NAME = "UPDATE chat.INSTANT_MEETING SET "
    + "NAME=? WHERE ADDRESS=?";

  private static final String sSQL_UPDATE_USER_ROOM_NAME = "UPDATE chat.USER_PERSONAL_ROOM SET "
    + "NAME=? WHERE ADDRESS=?";

  /**
   * Image reads and writes exist only for channels and groups. Each update writes the bytes and
   * IMAGE_UPDATE in one statement, so the two columns change together.
   */
  public static final String sSQL_SELECT_CHANNEL_IMAGE = "SELECT IMAGE "
    + "FROM chat.CHANNELV3 "
    + "WHERE ADDRESS = ?";

  public static final String sSQL_SELECT_GROUP_IMAGE = "SELECT IMAGE "
    + "FROM chat.GROUP "
    + "WHERE ADDRESS = ?";

  public static final String sSQL_UPDATE_CHANNEL_IMAGE = "UPDATE chat.CHANNELV3 "
    + "SET CHANNELV3.IMAGE = ?, CHANNELV3.IMAGE_UPDATE = ? "
    + "WHERE CHANNELV3.ADDRESS = ?";

  public static final String sSQL_UPDATE_GROUP_IMAGE = "UPDATE chat.GROUP "
    + "SET GROUP.IMAGE = ?, GROUP.IMAGE_UPDATE = ? "
    + "WHERE GROUP.ADDRESS = ?";

  /**
   * One domain read and one domain write per room kind, all keyed by ADDRESS, and selected by
   * getDomain and setDomain.
   */
  public static final String sSQL_SELECT_GROUP_DOMAIN = "SELECT DOMAIN "
    + "FROM chat.GROUP "
    + "WHERE ADDRESS=?";

  public static final String sSQL_SELECT_SPACE_DOMAIN = "SELECT DOMAIN "
    + "FROM chat.SPACE "
    + "WHERE ADDRESS=?";

  public static final String sSQL_SELECT_CHANNELV3_DOMAIN = "SELECT DOMAIN "
    + "FROM chat.CHANNELV3 "
    + "WHERE ADDRESS=?";

  public static final String sSQL_SELECT_IM_DOMAIN = "SELECT DOMAIN "
    + "FROM chat.INSTANT_MEETING "
    + "WHERE ADDRESS=?";

  public static final String sSQL_SELECT_USER_ROOM_DOMAIN = "SELECT DOMAIN "
    + "FROM chat.USER_PERSONAL_ROOM "
    + "WHERE ADDRESS=?";

  public static final String sSQL_UPDATE_GROUP_DOMAIN = "UPDATE chat.GROUP "
    + "SET DOMAIN=? "
    + "WHERE ADDRESS=?";

  public static final String sSQL_UPDATE_SPACE_DOMAIN = "UPDATE chat.SPACE "
    + "SET DOMAIN=? "
    + "WHERE ADDRESS=?";

  public static final String sSQL_UPDATE_CHANNELV3_DOMAIN = "UPDATE chat.CHANNELV3 "
    + "SET DOMAIN=? "
    + "WHERE ADDRESS=?";

  public static final String sSQL_UPDATE_IM_DOMAIN = "UPDATE chat.INSTANT_MEETING "
    + "SET DOMAIN=? "
    + "WHERE ADDRESS=?";

  public static final String sSQL_UPDATE_USER_ROOM_DOMAIN = "UPDATE chat.USER_PERSONAL_ROOM "
    + "SET DOMAIN=? "
    + "WHERE ADDRESS=?";

  /**
   * Hash reads per room kind. The user-room variant joins chat.USERV3, so it returns the user's
   * hash rather than a room column.
   */
  public static final String sSQL_SELECT_GROUP_HASH = "SELECT HASH "
    + "FROM chat.GROUP "
    + "WHERE ADDRESS=?";

  public static final String sSQL_SELECT_SPACE_HASH = "SELECT HASH "
    + "FROM chat.SPACE "
    + "WHERE ADDRESS=?";

  public static final String sSQL_SELECT_CHANNELV3_HASH = "SELECT HASH "
    + "FROM chat.CHANNELV3 "
    + "WHERE ADDRESS=?";

  public static final String sSQL_SELECT_IM_HASH = "SELECT HASH "
    + "FROM chat.INSTANT_MEETING "
    + "WHERE ADDRESS=?";

  public static final String sSQL_SELECT_USER_ROOM_HASH = "SELECT USER.HASH "
    + "FROM chat.USER_PERSONAL_ROOM ROOM "
    + "JOIN chat.USERV3 USER "
    + "ON ROOM.USER_ID = USER.ID "
    + "WHERE ROOM.ADDRESS=?";

  /**
   * Hash updates cover four kinds only. There is no user-room statement, which matches the
   * user-room hash being read from chat.USERV3 in sSQL_SELECT_USER_ROOM_HASH.
   */
  public static final String sSQL_UPDATE_GROUP_HASH = "UPDATE chat.GROUP "
    + "SET HASH=? "
    + "WHERE ADDRESS=?";

  public static final String sSQL_UPDATE_SPACE_HASH = "UPDATE chat.SPACE "
    + "SET HASH=? "
    + "WHERE ADDRESS=?";

  public static final String sSQL_UPDATE_CHANNELV3_HASH = "UPDATE chat.CHANNELV3 "
    + "SET HASH=? "
    + "WHERE ADDRESS=?";

  public static final String sSQL_UPDATE_IM_HASH = "UPDATE chat.INSTANT_MEETING "
    + "SET HASH=? "
    + "WHERE ADDRESS=?";

  /**
   * Lists every owner row of one room. Callers read only ADDRESS from the result.
   */
  @VisibleForTesting
  public static final String sSQL_SELECT_OWNER = "SELECT ADDRESS,GROUP_ADDRESS "
    + "FROM chat.OWNER "
    + "WHERE GROUP_ADDRESS=?";

  private static final String sSQL_INSERT_OWNER = "INSERT INTO chat.OWNER ("
    + "ADDRESS"
    + ",GROUP_ADDRESS"
    + ") VALUES("
    + "?"
    + ",?"
    + ")";

  /**
   * Removes one owner from one room. The by-id variant below removes the address as an owner of
   * every room.
   */
  private static final String sSQL_DELETE_OWNER = "DELETE FROM chat.OWNER "
    + "WHERE ADDRESS=? AND GROUP_ADDRESS=?";

  private static final String sSQL_DELETE_OWNER_BY_ID = "DELETE FROM chat.OWNER "
    + "WHERE ADDRESS=?";

  /**
   * Seven placeholders, numbered in the trailing comments. insertSubscription binds them in
   * exactly this order.
   */
  private static final String sSQL_INSERT_SUBSCRIPTION = "INSERT INTO chat.SUBSCRIPTION ("
    + "    ADDRESS            " // 1
    + ",  GROUP_ADDRESS      " // 2
    + ",  JOINED_TIMESTAMP   " // 3
    + ",  LEFT_TIMESTAMP     " // 4
    + ",  BANNED             " // 5
    + ",  CAN_ACCESS_ARCHIVE " // 6
    + ",  TEMPORARY ) " // 7
    + " VALUES"
    + "(?,?,?,?,?,?,?)";

  /**
   * A member is a subscriber who is neither banned nor cut off from the archive. Other
   * subscription rows stay in the table but are not returned by getMembers.
   */
  public static final String sSQL_SIMPLE_SELECT_MEMBERS = "SELECT "
    + "ADDRESS"
    + " FROM chat.SUBSCRIPTION WHERE GROUP_ADDRESS = ?"
    + " AND BANNED = FALSE"
    + " AND CAN_ACCESS_ARCHIVE = TRUE";

  public static final String sSQL_GET_SUBSCRIPTIONS_DETAILS = "SELECT "
    + "ADDRESS"
    + ", GROUP_ADDRESS"
    + ", JOINED_TIMESTAMP"
    + ", LEFT_TIMESTAMP"
    + ", BANNED"
    + ", CAN_ACCESS_ARCHIVE"
    + ", TEMPORARY"
    + " FROM chat.SUBSCRIPTION WHERE GROUP_ADDRESS = ?";

  /**
   * DISTINCT makes a user subscribed to several rooms appear once.
   */
  public static final String sSQL_GET_ALL_SUBSCRIPTIONS_IDS = "SELECT DISTINCT "
    + "ADDRESS"
    + " FROM chat.SUBSCRIPTION";

  public static final String sSQL_GET_TEMPORARY_MEMBERS = "SELECT DISTINCT "
    + "ADDRESS"
    + " FROM chat.SUBSCRIPTION "
    + "WHERE GROUP_ADDRESS=? "
    + "AND TEMPORARY=TRUE";

  /**
   * Three delete scopes: one member in one room, one member in every room, and every member of one
   * room.
   */
  private static final String sSQL_DELETE_SUBSCRIPTION = "DELETE FROM chat.SUBSCRIPTION "
    + "WHERE ADDRESS=? AND GROUP_ADDRESS=?";

  private static final String sSQL_DELETE_SUBSCRIPTION_BY_ID = "DELETE FROM chat.SUBSCRIPTION "
    + "WHERE ADDRESS=?";

  private static final String sSQL_DELETE_SUBSCRIPTION_BY_GROUP_ADDRESS = "DELETE FROM chat.SUBSCRIPTION "
    + "WHERE GROUP_ADDRESS=?";

  /**
   * Records that an account has joined a room. The insert is always preceded by a delete of the
   * same pair, so the table keeps at most one row per pair written through this class.
   */
  private static final String sSQL_INSERT_USER_ROOM_JOIN = "INSERT INTO chat.USER_ROOM_JOIN ("
    + "    ACCOUNT_ID         " // 1
    + ",  ROOM_ADDRESS ) " // 2
    + " VALUES"
    + "(?,?)";

  public static final String sSQL_SELECT_USER_ROOM_JOIN = "SELECT "
    + "ROOM_ADDRESS"
    + " FROM chat.USER_ROOM_JOIN WHERE ACCOUNT_ID=?";

  public static final String sSQL_SELECT_ALL_USER_ROOM_JOIN_ACCOUNT_IDS = "SELECT DISTINCT "
    + "ACCOUNT_ID"
    + " FROM chat.USER_ROOM_JOIN";

  private static final String sSQL_DELETE_USER_ROOM_JOIN = "DELETE FROM chat.USER_ROOM_JOIN "
    + "WHERE ACCOUNT_ID=? AND ROOM_ADDRESS=?";

  private static final String sSQL_DELETE_USER_ROOM_JOIN_BY_ID = "DELETE FROM chat.USER_ROOM_JOIN "
    + "WHERE ACCOUNT_ID=?";

  private static final String sSQL_SELECT_ALL_SPACES = "SELECT "
    + "ADDRESS"
    + " FROM chat.SPACE";

  private static final String sSQL_SELECT_ALL_GROUPS = "SELECT DISTINCT "
    + "ADDRESS"
    + " FROM chat.GROUP";

  private static final String sSQL_SELECT_ALL_CHANNELS = "SELECT DISTINCT "
    + "ADDRESS"
    + ", SPACE_ID"
    + " FROM chat.CHANNELV3";

  private static final String sSQL_SELECT_ALL_INSTANT_MEETINGS = "SELECT DISTINCT "
         + "ADDRESS" + ", NAME"
         + " FROM chat.INSTANT_MEETING";

  private static final String sSQL_SELECT_ALL_USER_ROOMS = "SELECT DISTINCT "
            + "ADDRESS"
            + " FROM chat.USER_PERSONAL_ROOM";

  /**
   * Reads the separate legacy chat.CHANNEL table, which has its own CHANNEL_NAME column and no
   * HASH or DOMAIN.
   */
  private static final String sSQL_SELECT_ALL_LEGACY_CHANNELS = ""
    + "SELECT ADDRESS, CHANNEL_NAME, TOPIC, IS_INVITE_ONLY FROM chat.CHANNEL";

  private static final String sSQL_SELECT_ROOM_ADDRESS_BY_USER_ID = ""
            + "SELECT ADDRESS FROM chat.USER_PERSONAL_ROOM WHERE USER_ID = ?";

  /**
   * Base for listMutedTableForConversation, which appends the WHERE clause and the optional LIMIT
   * and OFFSET. The trailing space keeps the concatenated text valid SQL.
   */
  private static final String sSQL_LIST_CONVERSATION_NOTIFICATION_STATUS = ""
    + "SELECT * FROM chat.MUTED_CONVERSATION ";

  private static final String sSQL_SELECT_ALL_THE_USERS_THAT_HAS_MUTED_A_CONVERSATION = ""
    + "SELECT DISTINCT USER_ID FROM chat.MUTED_CONVERSATION WHERE DESTINATION=?";

  private static final String sSQL_CHECK_CONVERSATION_NOTIFICATION_STATUS = ""
    + "SELECT * FROM chat.MUTED_CONVERSATION WHERE USER_ID=? AND DESTINATION =?";

  /**
   * One insert serves both indefinite mutes, which pass MUTED_UNTIL 0, and timed mutes, which pass
   * an end time.
   */
  private static final String sSQL_INSERT_MUTED_CONVERSATION = ""
    + "INSERT INTO chat.MUTED_CONVERSATION (USER_ID, DESTINATION, TARGET_TYPE, MUTED_UNTIL) VALUES(?,?,?,?)";

  private static final String sSQL_DELETE_MUTED_CONVERSATION_RECORDS = ""
    + "DELETE FROM chat.MUTED_CONVERSATION WHERE USER_ID=? AND DESTINATION=?";

  private static final String sSQL_DELETE_ALL_MUTED_CONVERSATIONS_RECORDS = ""
    + "DELETE FROM chat.MUTED_CONVERSATION WHERE DESTINATION=?";

  private static final String sSQL_SELECT_CONVERSATIONS_FROM_CLEARED_CONVERSATION_TABLE = ""
    + "SELECT * FROM chat.CLEARED_CONVERSATION WHERE TARGET_TYPE=?";

  private static final String sSQL_SELECT_RECORDS_FROM_CLEARED_CONVERSATION_TABLE = ""
    + "SELECT * FROM chat.CLEARED_CONVERSATION WHERE DESTINATION=?";

  private static final String sSQL_SELECT_ALL_THE_USERS_THAT_HAS_CLEARED_A_CONVERSATION = ""
    + "SELECT DISTINCT USER_ID FROM chat.CLEARED_CONVERSATION WHERE DESTINATION=?";

  private static final String sSQL_GET_USER_CLEAR_CONVERSATION_TIMESTAMP = ""
    + "SELECT * FROM chat.CLEARED_CONVERSATION WHERE USER_ID=? AND DESTINATION=?";

  /**
   * Upsert keyed on user, destination and target type. A matching row gets only its TIMESTAMP
   * replaced; otherwise a new row is inserted. The four placeholders are bound in the order of the
   * TO_INSERT column list: user, destination, timestamp, type.
   */
  private static final String sSQL_UPSERT_CLEARED_CONVERSATION =
    "MERGE INTO chat.CLEARED_CONVERSATION"
      + " USING (VALUES ?, ?, ?, ?) TO_INSERT (USER_ID, DESTINATION, TIMESTAMP, TARGET_TYPE)"
      + " ON (chat.CLEARED_CONVERSATION.USER_ID = TO_INSERT.USER_ID"
      + " AND chat.CLEARED_CONVERSATION.DESTINATION = TO_INSERT.DESTINATION"
      + " AND chat.CLEARED_CONVERSATION.TARGET_TYPE = TO_INSERT.TARGET_TYPE)"
      + " WHEN MATCHED THEN"
      + "     UPDATE"
      + "     SET chat.CLEARED_CONVERSATION.TIMESTAMP  = TO_INSERT.TIMESTAMP"
      + " WHEN NOT MATCHED THEN"
      + "     INSERT (USER_ID, DESTINATION, TIMESTAMP, TARGET_TYPE)"
      + "     VALUES (TO_INSERT.USER_ID, TO_INSERT.DESTINATION, TO_INSERT.TIMESTAMP, TO_INSERT.TARGET_TYPE);";

  private static final String sSQL_DELETE_CLEARED_CONVERSATION = ""
    + "DELETE FROM chat.CLEARED_CONVERSATION WHERE USER_ID=? AND DESTINATION=?";

  private static final String sSQL_DELETE_ALL_CLEARED_CONVERSATIONS = ""
    + "DELETE FROM chat.CLEARED_CONVERSATION WHERE DESTINATION=?";

  /**
   * A new queue entry. addQueuedUser always writes the status as PENDING, and
   * sSQL_UPDATE_ROOM_QUEUE_STATUS changes it later for the same user and room.
   */
  private static final String sSQL_INSERT_ROOM_QUEUE = "INSERT INTO chat.ROOM_QUEUE ("
    + "USER_ID"
    + ", ROOM_ID"
    + ", TIMESTAMP"
    + ", STATUS"
    + ") VALUES("
    + "?"
    + ",?"
    + ",?"
    + ",?"
    + ")";

  private static final String sSQL_UPDATE_ROOM_QUEUE_STATUS = ""
    + "UPDATE chat.ROOM_QUEUE SET STATUS=? WHERE USER_ID=? AND ROOM_ID=?";

  private static final String sSQL_DELETE_ROOM_QUEUE_RECORD =
    "DELETE FROM chat.ROOM_QUEUE WHERE USER_ID=? AND ROOM_ID=?";

  private static final String sSQL_DELETE_ALL_ROOM_QUEUE_RECORDS =
    "DELETE FROM chat.ROOM_QUEUE WHERE ROOM_ID=?";

  private static final String sSQL_CHECK_ROOM_QUEUE_STATUS_FOR_USER_ID = ""
    + "SELECT STATUS FROM chat.ROOM_QUEUE WHERE USER_ID=? AND ROOM_ID=?";

  private static final String sSQL_RETRIEVE_ROOM_QUEUE = ""
    + "SELECT USER_ID, STATUS FROM chat.ROOM_QUEUE WHERE ROOM_ID=?";

  /**
   * Every statement runs through this helper. The clock supplies the default subscription join
   * time and the time written to IMAGE_UPDATE when an image is set.
   */
  @Nonnull private final DbHelper mChatDbHelper;
  @Nonnull private final Clock    mClock;

  @Inject
  public RoomStatements(
    @Nonnull ChatDbHandler chatDbHandler,
    @Nonnull Clock clock
  )
  {
    // A new DbHelper is wrapped around the injected handler here, so every method in this class
    // uses that one helper instance.
    mChatDbHelper = new DbHelper(chatDbHandler);
    mClock = clock;
  }

  public Optional<RoomType> getRoomType(String conversationAddress) throws SQLException
  {
    // Opens a plain connection, which try-with-resources closes, and delegates. No commit or
    // rollback is called in this method.
    try (DbHelper.DbConnection db = mChatDbHelper.beginConnection()) {
      return getRoomType(db, conversationAddress);
    }
  }

  public Optional<RoomType> getRoomType(DbHelper.DbConnection db, String conversationAddress)
  throws SQLException
  {
    // One-element array so the row-handler lambda, which can capture only effectively final
    // variables, can replace the result.
    final Optional<RoomType>[] type = new Optional[]{Optional.empty()};

    mChatDbHelper.query(db, sSQL_RETRIEVE_ROOM_TYPE, (preparedStatement) -> {
      // The same address is bound once per EXISTS branch. The returned i, 6 here, is one past the
      // last bound index, as every binder in this class returns.
      int i = 1;

      preparedStatement.setString(i++, conversationAddress);
      preparedStatement.setString(i++, conversationAddress);
      preparedStatement.setString(i++, conversationAddress);
      preparedStatement.setString(i++, conversationAddress);
      preparedStatement.setString(i++, conversationAddress);

      return i;
    }, (rs, connection) -> {
      // With no matching table the CASE yields NULL, and the result stays empty unless a non-null
      // code is read. Example: an address present only in chat.CHANNELV3 yields 3, which
      // RoomType.fromShort converts.
      if (rs.hasColumn("TARGET_TYPE")) {
        Short targetType = rs.getShort("TARGET_TYPE");
        if (targetType != null) {
          type[0] = Optional.of(RoomType.fromShort(targetType));
        }
      }
      return null;
    });

    return type[0];
  }

  public Optional<String> getRoomAddressByUserId(String userId)
    throws SQLException
  {
    try (DbHelper.DbConnection db = mChatDbHelper.beginConnection()) {
      return getRoomAddressByUserId(db, userId);
    }
  }

  public Optional<String> getRoomAddressByUserId(DbHelper.DbConnection db, String userId)
    throws SQLException
  {
    // Holder written by the row handler. If the user has several personal rooms, each row
    // overwrites the last, so the final row read wins.
    final AtomicReference<String> roomId = new AtomicReference<>();
    mChatDbHelper.query(db, sSQL_SELECT_ROOM_ADDRESS_BY_USER_ID, (preparedStatement) -> {
      int i = 1;

      preparedStatement.setString(i++, userId);

      return i;
    }, (rs, connection) -> {
      roomId.set(rs.getString("address"));
      return null;
    });
    return Optional.of(roomId.get());
  }

  public int insertSubscription(
    String roomAddress,
    String memberId,
    Optional<Long> joinedTimestamp,
    Optional<Long> leftTimestamp,
    Optional<Boolean> isBanned,
    Optional<Boolean> canAccessArchive,
    Optional<Boolean> isTemporary
  )
  throws SQLException
  {
    // Begins a transaction so the delete and the insert in the connection-taking overload commit
    // together. Any SQLException, RuntimeException or Error rolls back, closes the connection and
    // is rethrown.
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      int recordsAffected = insertSubscription(
        db, roomAddress, memberId, joinedTimestamp,
        leftTimestamp, isBanned, canAccessArchive, isTemporary
      );
      db.commitAndClose();
      return recordsAffected;
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  public int insertSubscription(
    DbHelper.DbConnection db,
    String roomAddress,
    String memberId,
    Optional<Long> joinedTimestamp,
    Optional<Long> leftTimestamp,
    Optional<Boolean> isBanned,
    Optional<Boolean> canAccessArchive,
    Optional<Boolean> isTemporary
  )
  throws SQLException
  {
    // Deleting any existing row for this member and room first makes the call a replace: calling
    // it twice leaves one row carrying the latest values.
    mChatDbHelper.executeQuery(
      db,
      sSQL_DELETE_SUBSCRIPTION, (preparedStatement) -> {

        int i = 1;

        preparedStatement.setString(i++, memberId);
        preparedStatement.setString(i++, roomAddress);

        return i;
      }
    );
    // Returns the insert's result from the helper, not the delete's, so the count reflects only
    // the new row.
    return mChatDbHelper.executeQuery(db, sSQL_INSERT_SUBSCRIPTION, (preparedStatement) -> {
      int i = 1;

      // Defaults when an Optional is empty: join time from the clock, LEFT_TIMESTAMP NULL, not
      // banned, archive access granted, not temporary. Example: member m, room r, clock 1000, all
      // Optionals empty binds (m, r, 1000, NULL, false, true, false).
      preparedStatement.setString(i++, memberId);
      // 2 GROUP_ADDRESS
      preparedStatement.setString(i++, roomAddress);
      // 3 JOINED_TIMESTAMP
      preparedStatement.setLong(i++, joinedTimestamp.orElse(mClock.now()));
      // 4 LEFT_TIMESTAMP
      if (leftTimestamp.hasValue()) {
        preparedStatement.setLong(i++, leftTimestamp.get());
      } else {
        // A typed SQL NULL for the BIGINT column, because there is no long value to pass.
        preparedStatement.setNull(i++, Types.BIGINT);
      }
      // 5 BANNED
      preparedStatement.setBoolean(i++, isBanned.orElse(false));
      // 6 CAN_ACCESS_ARCHIVE
      preparedStatement.setBoolean(i++, canAccessArchive.orElse(true));
      // 7 TEMPORARY
      preparedStatement.setBoolean(i++, isTemporary.orElse(false));

      return i;
    });
  }

  public int removeSubscription(String roomAddress, String memberAddress)
    throws SQLException
  {
    // A single delete run in its own transaction by the helper. Returns the value the helper
    // reports for the delete.
    return mChatDbHelper.executeTransactionQuery(
      sSQL_DELETE_SUBSCRIPTION,
      (preparedStatement) -> {
        int i = 1;
        preparedStatement.setString(i++, memberAddress);
        preparedStatement.setString(i++, roomAddress);
        return i;
      }
    );
  }

  public void removeSubscriptionByUserId(String id)
    throws SQLException
  {
    // Wraps the delete in a transaction that commits on success and, on any exception or Error,
    // rolls back, closes and rethrows. The same pattern repeats in the other non-connection write
    // overloads that call beginTransaction.
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      removeSubscriptionByUserId(db, id);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  /**
   * Removes this user's subscription rows in every room, since the statement filters on ADDRESS
   * only.
   */
  public void removeSubscriptionByUserId(DbHelper.DbConnection db, String id)
    throws SQLException
  {
    final DbHelper.ParametersFactory parametersFactory = (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, id);
      return i;
    };

    mChatDbHelper.executeQuery(
      db,
      sSQL_DELETE_SUBSCRIPTION_BY_ID,
      parametersFactory
    );
  }

  public void removeSubscriptionByGroupAddress(String groupAddress)
    throws SQLException
  {
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      removeSubscriptionByGroupAddress(db, groupAddress);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  /**
   * Removes every subscription row of one room, whatever the member, on the caller's connection.
   */
  public void removeSubscriptionByGroupAddress(DbHelper.DbConnection db, String groupAddress)
    throws SQLException
  {
    final DbHelper.ParametersFactory parametersFactory = (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, groupAddress);
      return i;
    };

    mChatDbHelper.executeQuery(
      db,
      sSQL_DELETE_SUBSCRIPTION_BY_GROUP_ADDRESS,
      parametersFactory
    );
  }

  /**
   * Runs on the helper's own connection handling rather than on a caller's connection. Each row
   * becomes a RoomSubscription with every column value wrapped in Optional, so banned and
   * temporary subscribers are included.
   */
  public List<RoomSubscription> getSubscriptionsDetails(String roomAddress)
    throws SQLException
  {
    final List<RoomSubscription> roomSubscriptions = new ArrayList<>();
    mChatDbHelper.query(sSQL_GET_SUBSCRIPTIONS_DETAILS, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, roomAddress);

      return i;
    }, (rs, connection) -> {
      return roomSubscriptions.add(new RoomSubscription(
        rs.getString("address"),
        rs.getString("group_address"),
        Optional.of(rs.getLong("joined_timestamp")),
        Optional.of(rs.getLong("left_timestamp")),
        Optional.of(rs.getBoolean("banned")),
        Optional.of(rs.getBoolean("can_access_archive")),
        Optional.of(rs.getBoolean("temporary"))
      ));
    });

    return roomSubscriptions;
  }

  public List<String> getAllSubscriptionsIds()
    throws SQLException
  {
    try (DbHelper.DbConnection db = mChatDbHelper.beginConnection()) {
      return getAllSubscriptionsIds(db);
    }
  }

  /**
   * Binds no parameter and lists each distinct subscriber address across all rooms.
   */
  public List<String> getAllSubscriptionsIds(DbHelper.DbConnection db)
    throws SQLException
  {
    List<String> roomSubscriptionsIds = new ArrayList<>();
    mChatDbHelper.query(db, sSQL_GET_ALL_SUBSCRIPTIONS_IDS, (preparedStatement) -> 2,
      (rs, connection) -> roomSubscriptionsIds.add(rs.getString(ADDRESS))
    );

    return roomSubscriptionsIds;
  }

  public List<String> getTemporaryMembers(String roomId)
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      return getTemporaryMembers(dbConnection, roomId);
    }
  }

  /**
   * Returns only subscribers flagged TEMPORARY for the room. DISTINCT collapses duplicate rows for
   * the same address.
   */
  public List<String> getTemporaryMembers(DbHelper.DbConnection dbConnection, String roomId)
    throws SQLException
  {
    final List<String> temporaryMembers = new ArrayList<>(2);

    mChatDbHelper.query(dbConnection, sSQL_GET_TEMPORARY_MEMBERS, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, roomId);

      return i;
    }, (rs, ignoredConnection) -> {
      temporaryMembers.add(rs.getString(ADDRESS));
      return null;
    });

    return temporaryMembers;
  }

  public List<String> getMembers(String groupAddress)
    throws SQLException
  {
    try (DbHelper.DbConnection db = mChatDbHelper.beginConnection()) {
      return getMembers(db, groupAddress);
    }
  }

  /**
   * Fills the list from sSQL_SIMPLE_SELECT_MEMBERS, so banned members and members without archive
   * access are left out.
   */
  public List<String> getMembers(DbHelper.DbConnection db, String groupAddress)
    throws SQLException
  {
    final List<String> members = new ArrayList<>(16);

    mChatDbHelper.query(db, sSQL_SIMPLE_SELECT_MEMBERS, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, groupAddress);
      return i;
    }, (rs, ignoredConnection) -> {
      members.add(rs.getString(ADDRESS));
      return null;
    });

    return members;
  }

  /**
   * Uses one plain connection, not a transaction, and runs one delete-then-insert pair per member.
   * An empty collection executes nothing, and no rollback is called here if a later member fails.
   */
  public void insertUserRoomJoin(String conversationId, Collection<String> members)
    throws SQLException
  {
    try(DbHelper.DbConnection db = mChatDbHelper.beginConnection()) {
      for (String member: members) {
        insertUserRoomJoin(db, conversationId, member);
      }
    }
  }

  public void insertUserRoomJoin(
    String roomAddress,
    String userAddress
  )
    throws SQLException
  {
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      insertUserRoomJoin(db, roomAddress, userAddress);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  public void insertUserRoomJoin(
    DbHelper.DbConnection db,
    String roomAddress,
    String userAddress
  )
    throws SQLException
  {
    // Deleting the pair first makes the insert repeatable: joining twice leaves one row for the
    // account and room. Both statements bind the account first and the room second.
    mChatDbHelper.executeQuery(
      db,
      sSQL_DELETE_USER_ROOM_JOIN, (preparedStatement) -> {
        int i = 1;
        // 1 ACCOUNT_ID
        preparedStatement.setString(i++, userAddress);
        // 2 ROOM_ADDRESS
        preparedStatement.setString(i++, roomAddress);

        return i;
      }
    );
    mChatDbHelper.executeQuery(
      db,
      sSQL_INSERT_USER_ROOM_JOIN, (preparedStatement) -> {
        int i = 1;
        // 1 ACCOUNT_ID
        preparedStatement.setString(i++, userAddress);
        // 2 ROOM_ADDRESS
        preparedStatement.setString(i++, roomAddress);

        return i;
      }
    );
  }

  public void removeUserRoomJoin(String roomAddress, String userAddress)
    throws SQLException
  {
    // Deletes one account-room pair in its own transaction through the helper.
    mChatDbHelper.executeTransactionQuery(
      sSQL_DELETE_USER_ROOM_JOIN,
      (preparedStatement) -> {
        int i = 1;
        preparedStatement.setString(i++, userAddress);
        preparedStatement.setString(i++, roomAddress);
        return i;
      }
    );
  }

  public void removeUserRoomJoinByUserId(String id)
    throws SQLException
  {
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      removeUserRoomJoinByUserId(db, id);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  /**
   * Removes every room join of this account, on the caller's connection.
   */
  public void removeUserRoomJoinByUserId(DbHelper.DbConnection db, String id)
    throws SQLException
  {
    mChatDbHelper.executeQuery(db, sSQL_DELETE_USER_ROOM_JOIN_BY_ID, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, id);
      return i;
    });
  }

  public List<String> getUserRoomJoin(String userAddress)
    throws SQLException
  {
    try (DbHelper.DbConnection db = mChatDbHelper.beginConnection()) {
      return getUserRoomJoin(db, userAddress);
    }
  }

  /**
   * Rooms joined by the given account, one entry per row of chat.USER_ROOM_JOIN.
   */
  public List<String> getUserRoomJoin(DbHelper.DbConnection db, String userAddress)
    throws SQLException
  {
    final List<String> rooms = new ArrayList<>(16);

    mChatDbHelper.query(db, sSQL_SELECT_USER_ROOM_JOIN, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, userAddress);
      return i;
    }, (rs, connection) -> {
      rooms.add(rs.getString(ROOM_ADDRESS));
      return null;
    });

    return rooms;
  }

  public List<String> getAllUserRoomJoinAccountIds()
    throws SQLException
  {
    try (DbHelper.DbConnection db = mChatDbHelper.beginConnection()) {
      return getAllUserRoomJoinAccountIds(db);
    }
  }

  /**
   * Distinct accounts with at least one join row. No parameter is bound.
   */
  public List<String> getAllUserRoomJoinAccountIds(DbHelper.DbConnection db)
    throws SQLException
  {
    final List<String> userIds = new ArrayList<>(16);

    mChatDbHelper.query(db, sSQL_SELECT_ALL_USER_ROOM_JOIN_ACCOUNT_IDS, (preparedStatement) -> 2 ,
      (rs, connection) -> userIds.add(rs.getString(ACCOUNT_ID))
    );

    return userIds;
  }

  public void insertOwner(String roomAddress, String roomOwner)
    throws SQLException
  {
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      insertOwner(db, roomAddress, roomOwner);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  public void insertOwner(DbHelper.DbConnection db, String roomAddress, String roomOwner)
    throws SQLException
  {
    // One binder serves both statements because the delete and the insert take the same two
    // parameters in the same order, owner then room. Deleting first keeps a re-added owner from
    // producing a second row.
    final DbHelper.ParametersFactory parametersFactory = (preparedStatement) -> {
      int i = 1;
      // 1 ADDRESS
      preparedStatement.setString(i++, roomOwner);
      // 2 GROUP_ADDRESS
      preparedStatement.setString(i++, roomAddress);
      return i;
    };
    mChatDbHelper.executeQuery(db, sSQL_DELETE_OWNER, parametersFactory);
    mChatDbHelper.executeQuery(db, sSQL_INSERT_OWNER, parametersFactory);
  }

  public void removeOwner(String roomAddress, String roomOwner)
    throws SQLException
  {
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      removeOwner(db, roomAddress, roomOwner);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  public void removeOwner(DbHelper.DbConnection db, String roomAddress, String roomOwner)
    throws SQLException
  {
    final DbHelper.ParametersFactory parametersFactory = (preparedStatement) -> {
      int i = 1;
      // 1 ADDRESS
      preparedStatement.setString(i++, roomOwner);
      // 2 GROUP_ADDRESS
      preparedStatement.setString(i++, roomAddress);
      return i;
    };
    // Deletes only the given owner's row for this room; other owners of the room remain.
    mChatDbHelper.executeQuery(db, sSQL_DELETE_OWNER, parametersFactory);
  }

  public void removeOwnerByUserId(String id)
    throws SQLException
  {
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      removeOwnerByUserId(db, id);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  public void removeOwnerByUserId(DbHelper.DbConnection db, String id)
    throws SQLException
  {
    final DbHelper.ParametersFactory parametersFactory = (preparedStatement) -> {
      int i = 1;
      // 1 ADDRESS
      preparedStatement.setString(i++, id);
      return i;
    };
    // Removes the address as owner of every room, since the delete filters on ADDRESS alone.
    mChatDbHelper.executeQuery(db, sSQL_DELETE_OWNER_BY_ID, parametersFactory);
  }

  public List<String> getOwners(String groupAddress)
    throws SQLException
  {
    try (DbHelper.DbConnection db = mChatDbHelper.beginConnection()) {
      return getOwners(db, groupAddress);
    }
  }

  /**
   * Collects the ADDRESS of every owner row of the room; it returns an empty list when the room
   * has no owners.
   */
  public List<String> getOwners(DbHelper.DbConnection db, String groupAddress)
    throws SQLException
  {
    final List<String> owners = new ArrayList<>();
    mChatDbHelper.query(db, sSQL_SELECT_OWNER, (preparedStatement) -> {
      preparedStatement.setString(1, groupAddress);
      // Returns 2, one past the single bound index, following the same convention as the other
      // binders.
      return 2;
    }, (rs, ignoredConnection) -> {
      owners.add(rs.getString(ADDRESS));
      return null;
    });
    return owners;
  }

  public void insertGroup(
    String group,
    String topic,
    List<String> roomOwners,
    Optional<String> domain,
    Optional<String> hash
  )
    throws SQLException
  {
    // The commit sits after the try block, so only failures inside insertGroup reach the rollback
    // branch.
    final DbHelper.DbConnection dbConnection = mChatDbHelper.beginTransaction();
    try {
      insertGroup(dbConnection, group, topic, roomOwners, domain, hash);
    } catch (SQLException | RuntimeException | Error e) {
      dbConnection.rollbackAndClose();
      throw e;
    }

    dbConnection.commitAndClose();
  }

  public void insertGroup(
    DbHelper.DbConnection db,
    String group,
    String topic,
    List<String> roomOwners,
    Optional<String> domain,
    Optional<String> hash
  )
    throws SQLException
  {
    // Writes the group row first, then one owner row per list entry, all on the same connection.
    // An empty owner list stores a group with no owners. A missing hash or domain is stored as a
    // VARCHAR NULL.
    mChatDbHelper.executeQuery(db, sSQL_INSERT_GROUP, (preparedStatement) -> {
      int i = 1;
      // 1 ADDRESS
      preparedStatement.setString(i++, group);
      // 2 TOPIC
      preparedStatement.setString(i++, topic);
      // 3 HASH
      if (hash.hasValue()) {
        preparedStatement.setString(i++, hash.get());
      } else {
        preparedStatement.setNull(i++, Types.VARCHAR);
      }
      // 4 DOMAIN
      if (domain.hasValue()) {
        preparedStatement.setString(i++, domain.get());
      } else {
        preparedStatement.setNull(i++, Types.VARCHAR);
      }
      return i;
    });
    for (String owner: roomOwners) {
      insertOwner(db, group, owner);
    }
  }

  /**
   * Variant that names only the optional columns actually present. An absent topic, image or image
   * time is left out of the INSERT entirely instead of being bound as NULL, so those columns take
   * whatever the table assigns by default. Runs on the caller's connection.
   */
  public void insertGroup(
    DbHelper.DbConnection db,
    String group,
    Optional<String> optTopic,
    Optional<byte[]> optImage,
    Optional<Long> optTimestamp,
    List<String> roomOwners,
    Optional<String> domain,
    Optional<String> hash
  )
    throws SQLException
  {
    final String comma = ", ";
    final String parenthesisClosed = ") ";
    final String parenthesisOpen = "( ";
    final String arg = "?";

    final StringBuilder sql = new StringBuilder(sSQL_INSERT_GROUP_NOT_COMPLETE);
    // Starts at 3 for the fixed ADDRESS, HASH and DOMAIN placeholders; each present optional adds
    // one more.
    final AtomicInteger argCounter = new AtomicInteger(3);

    optTopic.ifPresent((topic) -> {
      sql.append(comma);
      sql.append(RoomStatements.TOPIC);
      argCounter.incrementAndGet();
    });
    optImage.ifPresent((image) -> {
      sql.append(comma);
      sql.append(RoomStatements.IMAGE);
      argCounter.incrementAndGet();
    });
    optTimestamp.ifPresent((timestamp) -> {
      sql.append(comma);
      sql.append(RoomStatements.IMAGE_UPDATE);
      argCounter.incrementAndGet();
    });

    // Closes the column list and emits argCounter placeholders joined by commas. Example: topic
    // and image present, timestamp absent gives argCounter 5 and the text ADDRESS,HASH,DOMAIN,
    // TOPIC, IMAGE) VALUES( ?, ?, ?, ?, ?) .
    sql.append(parenthesisClosed);
    sql.append(VALUES);
    sql.append(parenthesisOpen);
    sql.append(
      Stream
        .generate(() -> arg)
        .limit(argCounter.get())
        .collect(Collectors.joining(comma))
    );
    sql.append(parenthesisClosed);

    // The bind order must mirror the column order built above: ADDRESS, HASH, DOMAIN, then TOPIC,
    // IMAGE and IMAGE_UPDATE for those present. Reordering either side would put values into the
    // wrong columns or bind bytes where text is expected.
    mChatDbHelper.executeQuery(db, sql.toString(), (preparedStatement) -> {
      int i = 1;
      // ADDRESS
      preparedStatement.setString(i++, group);
      // HASH
      if (hash.hasValue()) {
        preparedStatement.setString(i++, hash.get());
      } else {
        preparedStatement.setNull(i++, Types.VARCHAR);
      }
      // DOMAIN
      if (domain.hasValue()) {
        preparedStatement.setString(i++, domain.get());
      } else {
        preparedStatement.setNull(i++, Types.VARCHAR);
      }
      // TOPIC
      if (optTopic.hasValue()) {
        preparedStatement.setString(i++, optTopic.get());
      }
      // IMAGE
      if (optImage.hasValue()) {
        preparedStatement.setBytes(i++, optImage.get());
      }
      // IMAGE_UPDATE
      if (optTimestamp.hasValue()) {
        preparedStatement.setLong(i++, optTimestamp.get());
      }
      return i;
    });

    // Owners are added after the group row, each through insertOwner's delete-then-insert, so
    // duplicate names in the list leave one row each.
    for (String owner: roomOwners) {
      insertOwner(db, group, owner);
    }
  }

  public void insertSpace(
    String roomAddress,
    String name,
    Optional<String> topic,
    Optional<String> resource,
    List<String> roomOwners,
    Optional<String> domain,
    Optional<String> hash
  )
    throws SQLException
  {
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      insertSpace(db, roomAddress, name, topic, resource, roomOwners, domain, hash);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  public void insertSpace(
    DbHelper.DbConnection db,
    String roomAddress,
    String name,
    Optional<String> topic,
    Optional<String> resource,
    List<String> roomOwners,
    Optional<String> domain,
    Optional<String> hash
  )
    throws SQLException
  {
    // Owners are inserted before the space row, all on the caller's connection. Through the
    // transactional overload, a failure in either step rolls back both.
    for (String owner: roomOwners) {
      insertOwner(db, roomAddress, owner);
    }
    mChatDbHelper.executeQuery(
      db,
      sSQL_INSERT_SPACE, (preparedStatement) -> {
        // Topic, resource, hash and domain become VARCHAR NULL when absent. The name is always
        // bound as passed.
        int i = 1;
        // 1 ADDRESS
        preparedStatement.setString(i++, roomAddress);
        // 2 TOPIC
        if (topic.hasValue()) {
          preparedStatement.setString(i++, topic.get());
        } else {
          preparedStatement.setNull(i++, Types.VARCHAR);
        }
        // 3 RESOURCE
        if (resource.hasValue()) {
          preparedStatement.setString(i++, resource.get());
        } else {
          preparedStatement.setNull(i++, Types.VARCHAR);
        }
        // 4 NAME
        preparedStatement.setString(i++, name);
        // 5 HASH
        if (hash.hasValue()) {
          preparedStatement.setString(i++, hash.get());
        } else {
          preparedStatement.setNull(i++, Types.VARCHAR);
        }
        // 6 DOMAIN
        if (domain.hasValue()) {
          preparedStatement.setString(i++, domain.get());
        } else {
          preparedStatement.setNull(i++, Types.VARCHAR);
        }

        return i;
      }
    );
  }
  public void insertChannel(
    String spaceId,
    String channelId,
    String name,
    Optional<String> topic,
    Optional<Boolean> isInviteOnly,
    Optional<byte[]> picture,
    Optional<Long> imageUpdate,
    List<String> roomOwners,
    Optional<String> domain,
    Optional<String> hash
  ) throws SQLException
  {
    // Transaction wrapper for insertChannel. The owner rows and the channel row commit together or
    // are rolled back together.
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
        try {
            insertChannel(db, spaceId, channelId, name, topic, isInviteOnly, picture, imageUpdate,
                roomOwners, domain, hash);
            db.commitAndClose();
        } catch (SQLException | RuntimeException | Error e) {
            db.rollbackAndClose();
            throw e;
        }
    }

  public void insertChannel(
            DbHelper.DbConnection db,
            String spaceId,
            String channelId,
            String name,
            Optional<String> topic,
            Optional<Boolean> isInviteOnly,
            Optional<byte[]> picture,
            Optional<Long> imageUpdate,
            List<String> roomOwners,
            Optional<String> domain,
            Optional<String> hash
    ) throws SQLException
    {
        // The catch only rethrows, so exceptions reach the caller unchanged and any rollback is
        // left to whoever owns the connection.
        try {
            for (String owner : roomOwners) {
                insertOwner(db, channelId, owner);
            }
            mChatDbHelper.executeQuery(
                db, sSQL_INSERT_CHANNEL, (preparedStatement) -> {
                    // Unlike the other inserts, an absent topic is stored as an empty string and
                    // an absent invite flag as false. A missing image becomes a BLOB NULL and a
                    // missing image time a BIGINT NULL.
                    int i = 1;
                    // 1 ADDRESS
                    preparedStatement.setString(i++, channelId);
                    // 2 SPACE_ID
                    preparedStatement.setString(i++, spaceId);
                    // 3 NAME
                    preparedStatement.setString(i++, name);
                    // 4 TOPIC
                    preparedStatement.setString(i++, topic.orElse(""));
                    // 5 IS_INVITE_ONLY
                    preparedStatement.setBoolean(i++, isInviteOnly.orElse(false));
                    // 6 IMAGE
                    if (picture.hasValue()) {
                        preparedStatement.setBytes(i++, picture.get());
                    } else {
                        preparedStatement.setNull(i++, Types.BLOB);
                    }
                    // 7 IMAGE_UPDATE
                    if (imageUpdate.hasValue()) {
                        preparedStatement.setLong(i++, imageUpdate.get());
                    } else {
                        preparedStatement.setNull(i++, Types.BIGINT);
                    }
                    // 8 HASH
                    if (hash.hasValue()) {
                        preparedStatement.setString(i++, hash.get());
                    } else {
                        preparedStatement.setNull(i++, Types.VARCHAR);
                    }
                    // 9 DOMAIN
                    if (domain.hasValue()) {
                        preparedStatement.setString(i++, domain.get());
                    } else {
                        preparedStatement.setNull(i++, Types.VARCHAR);
                    }

                    return i;
                }
            );
        } catch (SQLException | RuntimeException | Error e) {
            throw e;
        }
  }

  /**
   * Writes the meeting row and its single owner in one transaction. The topic argument fills the
   * NAME column, and hash and domain are bound exactly as given, with no Optional handling.
   */
  public void insertInstantMeeting(String address, String topic, String owner, String domain, String hash)
          throws SQLException
  {
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {

      mChatDbHelper.executeQuery(db, sSQL_INSERT_INSTANT_MEETING, (preparedStatement) -> {
        int i = 1;
        // 1 ADDRESS
        preparedStatement.setString(i++, address);
        // 2 NAME
        preparedStatement.setString(i++, topic);
        // 3 HASH
        preparedStatement.setString(i++, hash);
        // 4 DOMAIN
        preparedStatement.setString(i++, domain);

        return i;
      });

      insertOwner(db, address, owner);
      db.commitAndClose();

    } catch (SQLException | RuntimeException | Error e) {
      // Rolls back through the helper's rollbackAndClose rather than through the connection's own
      // method, which the other wrappers use.
      mChatDbHelper.rollbackAndClose(db);
      throw e;
    }
  }

  public void insertUserRoom(String address, String name, String owner, String domain) throws SQLException
  {
    DbHelper.DbConnection db = mChatDbHelper.beginTransaction();
    try {
      insertUserRoom(db, address, name, owner, domain);
      db.commitAndClose();
    } catch (SQLException | RuntimeException | Error e) {
      db.rollbackAndClose();
      throw e;
    }
  }

  /**
   * The owner string fills USER_ID and is also registered in chat.OWNER, so the room's user
   * becomes its owner. Name and domain are bound as given.
   */
  public void insertUserRoom(DbHelper.DbConnection db, String address, String name, String owner, String domain)
    throws SQLException
  {
    mChatDbHelper.executeQuery(db, sSQL_INSERT_USER_PERSONAL_ROOM, (preparedStatement) -> {
      int i = 1;
      // 1 ADDRESS
      preparedStatement.setString(i++, address);

      // 2 USER_ID
      preparedStatement.setString(i++, owner);

      // 3 NAME
      preparedStatement.setString(i++, name);

      // 4 DOMAIN
      preparedStatement.setString(i++, domain);

      return i;
    });

    insertOwner(db, address, owner);
  }

  public void setConversationTopic(String conversationId, RoomType roomType, String topic)
    throws SQLException
  {
    // Room kinds without a topic statement fall to default, and the method returns without
    // touching the database.
    final String sql;
    switch (roomType) {
      case Group:   sql = sSQL_UPDATE_GROUP_TOPIC; break;
      case Space:   sql = sSQL_UPDATE_SPACE_TOPIC; break;
      case Channel: sql = sSQL_UPDATE_CHANNEL_TOPIC; break;
      default:
       return;
    }

    // A single update in its own transaction. TOPIC is bound before ADDRESS to match the
    // SET-then-WHERE order of the SQL.
    mChatDbHelper.executeTransactionQuery(sql, (preparedStatement) -> {
      int i = 1;
       // TOPIC=?
      preparedStatement.setString(i++, topic);
       // ADDRESS=?
      preparedStatement.setString(i++, conversationId);

      return i;
    });

  }

  public void setConversationName(String conversationId, RoomType roomType, String name)
            throws SQLException
    {
        // Group is not listed, so renaming a group returns without any write; the same happens for
        // any other unlisted kind.
        final String sql;
        switch (roomType) {
            case Space:
                sql = sSQL_UPDATE_SPACE_NAME; break;
            case Channel:
                sql = sSQL_UPDATE_CHANNEL_NAME; break;
            case InstantMeeting:
                sql = sSQL_UPDATE_INSTANT_MEETING_NAME; break;
            case UserRoom:
                sql = sSQL_UPDATE_USER_ROOM_NAME; break;
            default:
                return;
        }

        // Runs the update through the helper's two-argument query overload, which takes no row
        // handler.
        mChatDbHelper.query(sql, (preparedStatement) -> {
            int i = 1;
            // NAME=?
            preparedStatement.setString(i++, name);
            // ADDRESS=?
            preparedStatement.setString(i++, conversationId);

            return i;
        });
    }

  public void setRoomImage(
    String roomAddress,
    byte[] image,
    RoomType roomType
  )
    throws SQLException
  {
    final String sql;

    // Only groups and channels have image columns here. Any other kind throws
    // UnsupportedOperationException before the database is touched.
    switch (roomType) {
      case Group:
        sql = sSQL_UPDATE_GROUP_IMAGE;
        break;
      case Channel:
        sql = sSQL_UPDATE_CHANNEL_IMAGE;
        break;
      default:
        throw new UnsupportedOperationException();
    }

    // The bytes and the current clock time are written in one statement, so IMAGE_UPDATE reflects
    // this call. Bind order follows the SQL: image, time, address.
    mChatDbHelper.query(sql, (preparedStatement) -> {
      int i = 1;
      // IMAGE=?
      preparedStatement.setBytes(i++, image);
      // IMAGE_UPDATE=?
      preparedStatement.setLong(i++, mClock.now());
      // ADDRESS=?
      preparedStatement.setString(i++, roomAddress);

      return i;
    });
  }

  public Optional<byte[]> getRoomImage(
    String roomAddress,
    RoomType roomType
  )
    throws SQLException
  {
    // One-slot holder that the row handler replaces. It stays empty when no row matches the
    // address.
    final Optional<byte[]>[] image = new Optional[]{Optional.empty()};
    final String sql;
    switch (roomType) {
      case Group:
        sql = sSQL_SELECT_GROUP_IMAGE;
        break;
      case Channel:
        sql = sSQL_SELECT_CHANNEL_IMAGE;
        break;
      default:
        throw new UnsupportedOperationException();
    }

    mChatDbHelper.query(sql, (preparedStatement) -> {
      int i = 1;
      // ADDRESS=?
      preparedStatement.setString(i++, roomAddress);

      return i;
    }, (rs, connection) -> {
      image[0] = Optional.of(rs.getBytes("IMAGE"));
      return null;
    });

    return image[0];
  }

  public Set<String> getLegacySpaces() throws SQLException
  {

    // Reads every legacy channel and keeps only its address in a set, so repeated addresses
    // collapse. Each call re-reads the whole legacy table.
    final Set<String> legacySpaces = new HashSet<>();
    for(final Container legacyChannel : this.getLegacyChannels()) {
      legacySpaces.add(legacyChannel.getString("address"));
    }
    return legacySpaces;
  }

  public List<Container> getLegacyChannels() throws SQLException
  {
    final List<Container> channels = new ArrayList<>();
    mChatDbHelper.query(sSQL_SELECT_ALL_LEGACY_CHANNELS, (preparedStatement) -> {
      return 2;
    }, (rs, connection) -> {
      // ADDRESS and CHANNEL_NAME go through getNonnullString. The topic key is added only when the
      // column is non-null, and a NULL invite flag is stored as false.
      final Container channel = new ContainerImpl();
      channel.putString("address", rs.getNonnullString(ADDRESS));
      channel.putString("channel_name", rs.getNonnullString(CHANNEL_NAME));
      final String topic = rs.getString(TOPIC);
      if(topic != null) {
        channel.putString("topic", topic);
      }
      final Boolean inviteOnly = rs.getBoolean(IS_INVITE_ONLY);
      channel.putBoolean("is_invite_only", inviteOnly != null && inviteOnly);
      channels.add(channel);
      return null;
    });
    return channels;
  }

  public List<String> getGroups()
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      return getGroups(dbConnection);
    }
  }

  /**
   * Lists the address of every group row, on the caller's connection; no parameter is bound.
   */
  public List<String> getGroups(DbHelper.DbConnection connection)
    throws SQLException
  {
    final List<String> groups = new ArrayList<>();

    mChatDbHelper.query(
      connection,
      sSQL_SELECT_ALL_GROUPS,
      (preparedStatement) -> 2,
      (rs, ignoredConnection) -> {
        groups.add(rs.getString(ADDRESS));
        return null;
      }
    );
    return groups;
  }

  public List<String> getSpaces()
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      return getSpaces(dbConnection);
    }
  }

  public List<String> getSpaces(DbHelper.DbConnection dbConnection)
    throws SQLException
  {
    final List<String> spaces = new ArrayList<>();
    mChatDbHelper.query(dbConnection, sSQL_SELECT_ALL_SPACES, (preparedStatement) -> 2,
      (rs, connection) -> {
        spaces.add(rs.getString(ADDRESS));
        return null;
      }
    );

    return spaces;
  }

  public List<Pair<String , String>> getChannels()
            throws SQLException
    {
        try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
            return getChannels(dbConnection);
        }
    }

  /**
   * Each channel becomes a pair of its own address and the SPACE_ID it belongs to, in the order
   * the database returns the rows.
   */
  public List<Pair<String, String>> getChannels(DbHelper.DbConnection dbConnection)
    throws SQLException
  {
    final List<Pair<String, String>> channels = new ArrayList<>();
    mChatDbHelper.query(
      dbConnection, sSQL_SELECT_ALL_CHANNELS, (preparedStatement) -> 2,
      (rs, connection) -> {
        channels.add(new Pair(rs.getString(ADDRESS), rs.getString(SPACE_ID)));
        return null;
      }
    );

    return channels;
  }

  public List<String> getInstantMeetings()
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return getInstantMeetings(connection);
    }
  }

  /**
   * Only ADDRESS is copied into the list for each instant meeting row.
   */
  public List<String> getInstantMeetings(DbHelper.DbConnection connection)
    throws SQLException
  {
    final List<String> instantMeetings = new ArrayList<>();

    mChatDbHelper.query(
      connection,
      sSQL_SELECT_ALL_INSTANT_MEETINGS,
      (preparedStatement) -> 2,
      (rs, ignoredConnection) -> {
        instantMeetings.add(rs.getString(ADDRESS));
        return null;
      }
    );
    return instantMeetings;
  }

  public List<String> getUserRooms()
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return getUserRooms(connection);
    }
  }

  /**
   * Lists the address of every user personal room; no parameter is bound.
   */
  public List<String> getUserRooms(DbHelper.DbConnection connection)
    throws SQLException
  {
    final List<String> userRooms = new ArrayList<>();

    mChatDbHelper.query(
      connection,
      sSQL_SELECT_ALL_USER_ROOMS,
      (preparedStatement) -> 2,
      (rs, ignoredConnection) -> {
        userRooms.add(rs.getString(ADDRESS));
        return null;
      }
    );
    return userRooms;
  }

  public int deleteConversationMetadata(String roomAddress, RoomType roomType)
    throws SQLException
  {

    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return deleteConversationMetadata(connection, roomAddress, roomType);
    }
  }

  /**
   * Deletes only the row in the per-kind metadata table. Owners, subscriptions, joins, mutes,
   * clears and queue rows are removed through their own methods. Returns the helper's count for
   * the delete.
   */
  public int deleteConversationMetadata(DbHelper.DbConnection connection, String roomAddress, RoomType roomType)
    throws SQLException
  {
    final String sql;
    switch (roomType)
    {
      case Group:
        sql = sSQL_DELETE_GROUP;
        break;
      case Space:
        sql = sSQL_DELETE_SPACE;
        break;
      case Channel:
        sql = sSQL_DELETE_CHANNELV3;
        break;
      case InstantMeeting:
        sql = sSQL_DELETE_INSTANT_MEETING;
        break;
      case UserRoom:
        sql = sSQL_DELETE_USER_PERSONAL_ROOM;
        break;
      default:
        throw new UnsupportedOperationException();
    }
    return mChatDbHelper.executeQuery(connection, sql, (preparedStatement) -> {
      int i = 1;
      // ADDRESS=?
      preparedStatement.setString(i++, roomAddress);

      return i;
    });
  }

  /**
   * Immutable snapshot of one room's metadata row, built by getRoomInfo. Fields a given room kind
   * does not have are passed in as null.
   */
  public static class RoomInfo {
      @Nullable private final String mSpaceId;
      @Nonnull  private final RoomType mRoomType;
      @Nullable private final String mTopic;
      @Nullable private final String mName;
      @Nullable private final String mResource;
      @Nullable private final Long mImageUpdate;
      @Nullable private final Boolean mIsInviteOnly;
      @Nullable private final String mDomain;
      @Nullable private final String mHash;
      @Nullable private final String mAddress;
      @Nullable private final String mUserId;

      public RoomInfo(
              @Nullable final String spaceId,
              @Nonnull RoomType roomType,
              @Nullable final String topic,
              @Nullable final String name,
              @Nullable final String resource,
              @Nullable final Long imageUpdate,
              @Nullable final Boolean isInviteOnly,
              @Nullable final String domain,
              @Nullable final String hash,
              @Nullable final String address,
              @Nullable final String userId
      )
      {
          mSpaceId = spaceId;
          mRoomType = roomType;
          mTopic = topic;
          mName = name;
          mImageUpdate = imageUpdate;
          mIsInviteOnly = isInviteOnly;
          mResource = resource;
          mDomain = domain;
          mHash = hash;
          mAddress = address;
          mUserId = userId;
      }

      public Optional<String> getSpaceId() { return Optional.of(mSpaceId); }

      public RoomType getRoomType() { return mRoomType; }

      public Optional<String> getTopic() { return Optional.of(mTopic); }

      public Optional<String> getName() { return Optional.of(mName); }

      public Optional<String> getResource() { return Optional.of(mResource); }

      public Optional<Long> getImageUpdate() {return Optional.of(mImageUpdate);}

      public Optional<Boolean> getIsInviteOnly() { return Optional.of(mIsInviteOnly); }

      public Optional<String> getDomain() { return Optional.of(mDomain); }

      public Optional<String> getHash() { return Optional.of(mHash); }

      public Optional<String> getAddress() { return Optional.of(mAddress); }

      public Optional<String> getUserId() { return Optional.of(mUserId); }
  }

  /**
   * Picks the per-kind SELECT, binds the address once and builds a RoomInfo from the columns that
   * SELECT returns. If several rows matched, the last would replace earlier ones; with no row, the
   * result stays empty.
   */
  public Optional<RoomInfo> getRoomInfo(String conversationAddress, RoomType roomType )
    throws SQLException
  {
    final String query;
    switch (roomType) {
      case Group:
        query = sSQL_RETRIEVE_GROUP_ROOM_INFO;
        break;
      case Space:
        query = sSQL_RETRIEVE_SPACE_ROOM_INFO;
        break;
      case Channel:
        query = sSQL_RETRIEVE_CHANNEL_ROOM_INFO;
        break;
      case InstantMeeting:
        query = sSQL_RETRIEVE_INSTANT_MEETING_ROOM_INFO;
        break;
      case UserRoom:
        query = sSQL_RETRIEVE_USER_PERSONAL_ROOM_INFO;
        break;
      default:
        throw new UnsupportedOperationException();
    }

    final Optional<RoomInfo>[] roomInfo = new Optional[]{Optional.empty()};
    mChatDbHelper.query(
      query,
      (preparedStatement) -> {
        preparedStatement.setString(1, conversationAddress);
        return 2;
      },
      (rs, connection) -> {
        // InstantMeeting has no case of its own and falls to default, which reads only NAME,
        // DOMAIN and HASH, the columns its SELECT returns. UserRoom also fills the address and
        // user id, and Channel is the only kind that sets a space id and an invite flag.
        switch (roomType) {
          case Group:
            roomInfo[0] = Optional.of(
              new RoomInfo(null, roomType, rs.getString(TOPIC), null, null,
                rs.getLong(IMAGE_UPDATE), null, rs.getString(DOMAIN), rs.getString(HASH), null, null));
            break;
          case Space:
            roomInfo[0] = Optional.of(
              new RoomInfo(null, roomType, rs.getString(TOPIC), rs.getString(NAME),
                rs.getString(RESOURCE), null, null, rs.getString(DOMAIN), rs.getString(HASH), null, null));
            break;
          case Channel:
            roomInfo[0] = Optional.of(new RoomInfo(rs.getString(SPACE_ID), roomType, rs.getString(TOPIC),
              rs.getString(NAME), null, rs.getLong(IMAGE_UPDATE), rs.getBoolean(IS_INVITE_ONLY),
              rs.getString(DOMAIN), rs.getString(HASH), null, null));
            break;
          case UserRoom:
            roomInfo[0] = Optional.of(
                    new RoomInfo(null, roomType, null, rs.getString(NAME), null, null, null,
                            rs.getString(DOMAIN), rs.getString(HASH), rs.getString(ADDRESS),
                            rs.getString(USER_ID)));
            break;
          default:
            roomInfo[0] = Optional.of(
              new RoomInfo(
                null, roomType, null, rs.getString(NAME), null, null, null,
                rs.getString(DOMAIN), rs.getString(HASH), null, null));
            break;
        }
        return null;
      }
    );
    return roomInfo[0];
  }

  public void muteConversation(
    String userId,
    String destination,
    TargetType targetType
  )
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      muteConversation(dbConnection, userId, destination, targetType);
    }
  }

  /**
   * Inserts an indefinite mute, with MUTED_UNTIL 0, without removing earlier rows for the pair.
   * unmuteConversation later deletes every row for that user and destination.
   */
  public void muteConversation(
    DbHelper.DbConnection db,
    String userId,
    String destination,
    TargetType targetType
  )
    throws SQLException
  {
    mChatDbHelper.executeQuery(
      db, sSQL_INSERT_MUTED_CONVERSATION, (preparedStatement) -> {
        int i = 1;

        // 1 USER_ID
        preparedStatement.setString(i++, userId);
        // 2 DESTINATION
        preparedStatement.setString(i++, destination);
        // 3 TARGET_TYPE
        preparedStatement.setShort(i++, TargetType.toShort(targetType));
        // 4 MUTED_UNTIL
        preparedStatement.setLong(i++, 0);

        return i;
      }
    );
  }


  public void muteConversationUntil(String userId, String conversationId, TargetType targetType,
      long untilTimestamp)
      throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      muteConversationUntil(connection, userId, conversationId, targetType, untilTimestamp);
    }
  }

  /**
   * Same insert as muteConversation but with the caller's end time in MUTED_UNTIL. This class
   * never compares that time with the clock.
   */
  public void muteConversationUntil(
      DbHelper.DbConnection db,
      String userId,
      String conversationId,
      TargetType targetType,
      long untilTimestamp
    )
      throws SQLException
  {
    mChatDbHelper.executeQuery(
        db, sSQL_INSERT_MUTED_CONVERSATION, (preparedStatement) -> {
          int i = 1;

          // 1 USER_ID
          preparedStatement.setString(i++, userId);
          // 2 DESTINATION
          preparedStatement.setString(i++, conversationId);
          // 3 TARGET_TYPE
          preparedStatement.setShort(i++, TargetType.toShort(targetType));
          // 4 MUTED_UNTIL
          preparedStatement.setLong(i++, untilTimestamp);

          return i;
        }
    );
  }

  public int unmuteConversation(String userId, String destination)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return unmuteConversation(connection, userId, destination);
    }
  }

  /**
   * Removes every mute row of the user for the destination, whatever its target type or end time,
   * and returns the helper's count.
   */
  public int unmuteConversation(DbHelper.DbConnection connection, String userId, String destination)
    throws SQLException
  {
    return mChatDbHelper.executeQuery(
      connection,
      sSQL_DELETE_MUTED_CONVERSATION_RECORDS,
      (preparedStatement) -> {
        int i = 1;

        // 1 USER_ID
        preparedStatement.setString(i++, userId);
        // 2 DESTINATION
        preparedStatement.setString(i++, destination);

        return i;
      }
    );
  }

  public Set<String> getAllUsersThatHasMutedAConversation(String destination)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return getAllUsersThatHasMutedAConversation(connection, destination);
    }
  }

  /**
   * Collected into a set, so users with several mute rows for the destination appear once.
   */
  public Set<String> getAllUsersThatHasMutedAConversation(
    DbHelper.DbConnection connection,
    String destination
  )
    throws SQLException
  {
    final Set<String> users = new HashSet<>(2);
    mChatDbHelper.query(
      connection,
      sSQL_SELECT_ALL_THE_USERS_THAT_HAS_MUTED_A_CONVERSATION,
      (preparedStatement) -> {
        int i = 1;
        preparedStatement.setString(i++, destination);

        return i;
      },
      (rs, ignoredConnection) -> {
        users.add(rs.getString(USER_ID));
        return null;
      }
    );
    return users;
  }

  public NotificationStatus checkConversationNotificationStatus(String userId, String destination)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return checkConversationNotificationStatus(connection, userId, destination);
    }
  }

  /**
   * Starts at ACTIVE and switches to MUTED when any row for the pair has a non-null DESTINATION.
   * MUTED_UNTIL is not read here, so a timed mute counts as muted whatever its end time.
   */
  public NotificationStatus checkConversationNotificationStatus(
    DbHelper.DbConnection connection,
    String userId,
    String destination
  )
    throws SQLException
  {
    final AtomicReference<NotificationStatus> notificationStatus =
      new AtomicReference<>(NotificationStatus.ACTIVE);

    mChatDbHelper.query(
      connection,
      sSQL_CHECK_CONVERSATION_NOTIFICATION_STATUS,
      (preparedStatement) -> {
        int i = 1;
        //1 USER_ID
        preparedStatement.setString(i++, userId);
        //2 DESTINATION
        preparedStatement.setString(i++, destination);

        return i;
      },
      (rs, ignoredConnection) -> {
        if (rs.getString(DESTINATION) != null) {
          notificationStatus.set(NotificationStatus.MUTED);
        }
        return null;
      }
    );
    return notificationStatus.get();
  }

  public int removeAllMutesForConversation(String destination)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return removeAllMutesForConversation(connection, destination);
    }
  }

  /**
   * Deletes every user's mute rows for the destination, for example when the whole conversation
   * goes away.
   */
  public int removeAllMutesForConversation(DbHelper.DbConnection connection, String destination)
    throws SQLException
  {
    return mChatDbHelper.executeQuery(
      connection,
      sSQL_DELETE_ALL_MUTED_CONVERSATIONS_RECORDS,
      (preparedStatement) -> {
        int i = 1;
        preparedStatement.setString(i++, destination);

        return i;
      }
    );
  }

  public List<MuteRecord> listMutedTableForConversation(
    String conversationId,
    Optional<Integer> limit,
    Optional<Integer> offset
  )
    throws SQLException
  {
    final List<MuteRecord> mutes = new LinkedList<>();

    final StringBuilder queryBuilder = new StringBuilder(
      sSQL_LIST_CONVERSATION_NOTIFICATION_STATUS
    );
    queryBuilder.append(QUERY_WHERE_DESTINATION);

    // LIMIT is appended before OFFSET and bound in the same order below. Example: limit 10, offset
    // empty gives ...WHERE DESTINATION = ? LIMIT ? with parameters (conversationId, 10).
    limit.ifPresent(l -> queryBuilder.append(QUERY_LIMIT));
    offset.ifPresent(o -> queryBuilder.append(QUERY_OFFSET));

    mChatDbHelper.query(
      queryBuilder.toString(),
      (preparedStatement) -> {
        int i = 1;
        preparedStatement.setString(i++, conversationId);

        if (limit.hasValue()) {
          preparedStatement.setInt(i++, limit.get());
        }
        if (offset.hasValue()) {
          preparedStatement.setInt(i++, offset.get());
        }
        return i;
      },
      (rs, ignoredConnection) -> {
        // A missing TARGET_TYPE or MUTED_UNTIL falls back to 0 through optShort and optLong, and
        // the type code is converted by TargetType.fromShort.
        mutes.add(
          new MuteRecord(
            rs.getString(USER_ID),
            rs.getString(DESTINATION),
            TargetType.fromShort(rs.optShort(TARGET_TYPE, (short) 0)),
            rs.optLong(MUTED_UNTIL, 0)
          )
        );
        return null;
      }
    );
    return mutes;
  }

  public void addClearedConversation(
    String userId,
    String destination,
    long timestamp,
    TargetType targetType
  )
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      addClearedConversation(dbConnection, userId, destination, timestamp, targetType);
    }
  }

  /**
   * Runs the MERGE upsert, so calling it again for the same user, destination and type moves the
   * stored time instead of adding a row.
   */
  public void addClearedConversation(
    DbHelper.DbConnection db,
    String userId,
    String destination,
    long timestamp,
    TargetType targetType
  )
    throws SQLException
  {
    mChatDbHelper.executeQuery(
      db, sSQL_UPSERT_CLEARED_CONVERSATION, (preparedStatement) -> {
        int i = 1;

        // 1 USER_ID
        preparedStatement.setString(i++, userId);
        // 2 DESTINATION
        preparedStatement.setString(i++, destination);
        // 3 TIMESTAMP
        preparedStatement.setLong(i++, timestamp);
        // 4 TARGET_TYPE
        preparedStatement.setShort(i++, TargetType.toShort(targetType));

        return i;
      }
    );
  }

  public int removeClearedConversation(String userId, String destination)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return removeClearedConversation(connection, userId, destination);
    }
  }

  /**
   * Deletes every cleared row of the user for the destination, across target types, and returns
   * the helper's count.
   */
  public int removeClearedConversation(DbHelper.DbConnection connection, String userId, String destination)
    throws SQLException
  {
    return mChatDbHelper.executeQuery(
      connection,
      sSQL_DELETE_CLEARED_CONVERSATION,
      (preparedStatement) -> {
        int i = 1;

        // 1 USER_ID
        preparedStatement.setString(i++, userId);
        // 2 DESTINATION
        preparedStatement.setString(i++, destination);

        return i;
      }
    );
  }

  public int removeAllClearsForConversation(String destination)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return removeAllClearsForConversation(connection, destination);
    }
  }

  /**
   * Deletes every user's cleared rows for the destination.
   */
  public int removeAllClearsForConversation(DbHelper.DbConnection connection, String destination)
    throws SQLException
  {
    return mChatDbHelper.executeQuery(
      connection,
      sSQL_DELETE_ALL_CLEARED_CONVERSATIONS,
      (preparedStatement) -> {
        int i = 1;
        preparedStatement.setString(i++, destination);

        return i;
      }
    );
  }


  public List<String> getAllUsersThatHasClearedAConversation(String destination)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return getAllUsersThatHasClearedAConversation(connection, destination);
    }
  }

  /**
   * A list rather than a set, but the query's DISTINCT already keeps each user once.
   */
  public List<String> getAllUsersThatHasClearedAConversation(
    DbHelper.DbConnection connection,
    String destination
  )
    throws SQLException
  {
    final List<String> users = new ArrayList<>();
    mChatDbHelper.query(
      connection,
      sSQL_SELECT_ALL_THE_USERS_THAT_HAS_CLEARED_A_CONVERSATION,
      (preparedStatement) -> {
        int i = 1;
        preparedStatement.setString(i++, destination);

        return i;
      },
      (rs, ignoredConnection) -> {
        users.add(rs.getString(USER_ID));
        return null;
      }
    );
    return users;
  }


  public long getUserClearConversationTimestamp(String userId, String destination)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return getUserClearConversationTimestamp(connection, userId, destination);
    }
  }

  public long getUserClearConversationTimestamp(
    DbHelper.DbConnection connection,
    String userId,
    String destination
  )
    throws SQLException
  {
    // Returns 0 when the user has not cleared the destination. The upsert key includes the target
    // type, so one pair can have several rows; in that case the last row read wins.
    final AtomicLong timestamp = new AtomicLong(0L);

    mChatDbHelper.query(
      connection,
      sSQL_GET_USER_CLEAR_CONVERSATION_TIMESTAMP,
      (preparedStatement) -> {
        int i = 1;
        //1 USER_ID
        preparedStatement.setString(i++, userId);
        //2 DESTINATION
        preparedStatement.setString(i++, destination);

        return i;
      },
      (rs, ignoredConnection) -> {
        if (rs.getString(DESTINATION) != null) {
          timestamp.set(rs.optLong(TIMESTAMP, 0));
        }
        return null;
      }
    );
    return timestamp.get();
  }

  public List<ClearConversationRecord> listClearConversationsRecordsForConversation(
    String conversationId,
    Optional<Integer> limit,
    Optional<Integer> offset
  )
    throws SQLException
  {

    final List<ClearConversationRecord> records = new LinkedList<>();

    // The base query already holds WHERE DESTINATION=?, so only the optional LIMIT and OFFSET are
    // appended, in that order, and bound after the destination.
    final StringBuilder queryBuilder = new StringBuilder(
      sSQL_SELECT_RECORDS_FROM_CLEARED_CONVERSATION_TABLE
    );

    limit.ifPresent(l -> queryBuilder.append(QUERY_LIMIT));
    offset.ifPresent(o -> queryBuilder.append(QUERY_OFFSET));

    mChatDbHelper.query(
      queryBuilder.toString(),
      (preparedStatement) -> {
        int i = 1;
        preparedStatement.setString(i++, conversationId);

        if (limit.hasValue()) {
          preparedStatement.setInt(i++, limit.get());
        }
        if (offset.hasValue()) {
          preparedStatement.setInt(i++, offset.get());
        }

        return i;
      },
      (rs, ignoredConnection) -> {
        records.add(
          new ClearConversationRecord(
            rs.getString(USER_ID),
            rs.getString(DESTINATION),
            TargetType.fromShort(rs.optShort(TARGET_TYPE, (short) 0)),
            rs.optLong(TIMESTAMP, 0)
          )
        );
        return null;
      }
    );
    return records;
  }

  public List<ClearConversationRecord> listClearedConversationRecordsForType(
    final short targetType,
    Optional<Integer> limit,
    Optional<Integer> offset
  )
    throws SQLException
  {

    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      return listClearedConversationRecordsForType(
        dbConnection,
        targetType,
        limit,
        offset
      );
    }
  }

  public List<ClearConversationRecord> listClearedConversationRecordsForType(
    DbHelper.DbConnection connection,
    final short targetType,
    Optional<Integer> limit,
    Optional<Integer> offset
  )
    throws SQLException
  {
    final List<ClearConversationRecord> records = new LinkedList<>();

    final StringBuilder queryBuilder = new StringBuilder(
      sSQL_SELECT_CONVERSATIONS_FROM_CLEARED_CONVERSATION_TABLE
    );

    limit.ifPresent(l -> queryBuilder.append(QUERY_LIMIT));
    offset.ifPresent(o -> queryBuilder.append(QUERY_OFFSET));

    mChatDbHelper.query(
      connection,
      queryBuilder.toString(),
      (preparedStatement) -> {
        int i = 1;
        // The raw short code is bound first, before any LIMIT and OFFSET values, matching the
        // order in which the clauses were appended.
        preparedStatement.setShort(i++, targetType);

        if (limit.hasValue()) {
          preparedStatement.setInt(i++, limit.get());
        }
        if (offset.hasValue()) {
          preparedStatement.setInt(i++, offset.get());
        }
        return i;
      },
      (rs, ignoredConnection) -> {
        records.add(
          new ClearConversationRecord(
            rs.getString(USER_ID),
            rs.getString(DESTINATION),
            TargetType.fromShort(rs.optShort(TARGET_TYPE, (short) 0)),
            rs.optLong(TIMESTAMP, 0)
          )
        );
        return null;
      }
    );
    return records;
  }

  public String getDomain(String roomAddress, RoomType roomType)
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      return getDomain(dbConnection, roomAddress, roomType);
    }
  }

  /**
   * Returns null when no row matches, because the array slot starts out null and the handler never
   * runs.
   */
  public String getDomain(DbHelper.DbConnection dbConnection, String roomAddress, RoomType roomType)
    throws SQLException
  {
    final String[] domain = new String[1];
    final String sql;
    switch (roomType) {
      case Group:
        sql = sSQL_SELECT_GROUP_DOMAIN;
        break;
      case Space:
        sql = sSQL_SELECT_SPACE_DOMAIN;
        break;
      case Channel:
        sql = sSQL_SELECT_CHANNELV3_DOMAIN;
        break;
      case InstantMeeting:
        sql = sSQL_SELECT_IM_DOMAIN;
        break;
      case UserRoom:
        sql = sSQL_SELECT_USER_ROOM_DOMAIN;
        break;
      default:
        throw new UnsupportedOperationException();
    }
    mChatDbHelper.query(dbConnection, sql, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, roomAddress);
      return i;
    }, (rs, connection) -> {
      domain[0] = rs.getString(DOMAIN);
      return null;
    });

    return domain[0];
  }

  public void setDomain(String roomAddress, RoomType roomType, String domain)
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      setDomain(dbConnection, roomAddress, roomType, domain);
    }
  }

  public void setDomain(DbHelper.DbConnection dbConnection, String roomAddress,
    RoomType roomType, String domain)
    throws SQLException
  {
    // Each room kind has its own update. DOMAIN is bound before ADDRESS to match SET-then-WHERE,
    // and an unknown kind throws before any write.
    final String sql;
    switch (roomType) {
      case Group:
        sql = sSQL_UPDATE_GROUP_DOMAIN;
        break;
      case Space:
        sql = sSQL_UPDATE_SPACE_DOMAIN;
        break;
      case Channel:
        sql = sSQL_UPDATE_CHANNELV3_DOMAIN;
        break;
      case InstantMeeting:
        sql = sSQL_UPDATE_IM_DOMAIN;
        break;
      case UserRoom:
        sql = sSQL_UPDATE_USER_ROOM_DOMAIN;
        break;
      default:
        throw new UnsupportedOperationException();
    }
    mChatDbHelper.executeQuery(dbConnection, sql, (preparedStatement) -> {
      int i = 1;
      // DOMAIN
      preparedStatement.setString(i++, domain);
      // ADDRESS
      preparedStatement.setString(i++, roomAddress);
      return i;
    });
  }

  public String getHash(String roomAddress, RoomType roomType)
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      return getHash(dbConnection, roomAddress, roomType);
    }
  }

  /**
   * For user rooms the value read is the owning user's hash from chat.USERV3 through the join. The
   * result is null when no row matches.
   */
  public String getHash(DbHelper.DbConnection dbConnection, String roomAddress, RoomType roomType)
    throws SQLException
  {
    final String[] domain = new String[1];
    final String sql;
    switch (roomType) {
      case Group:
        sql = sSQL_SELECT_GROUP_HASH;
        break;
      case Space:
        sql = sSQL_SELECT_SPACE_HASH;
        break;
      case Channel:
        sql = sSQL_SELECT_CHANNELV3_HASH;
        break;
      case InstantMeeting:
        sql = sSQL_SELECT_IM_HASH;
        break;
      case UserRoom:
        sql = sSQL_SELECT_USER_ROOM_HASH;
        break;
      default:
        throw new UnsupportedOperationException();
    }
    mChatDbHelper.query(dbConnection, sql, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, roomAddress);
      return i;
    }, (rs, connection) -> {
      domain[0] = rs.getString(HASH);
      return null;
    });

    return domain[0];
  }

  public void setHash(String roomAddress, RoomType roomType, String hash)
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      setHash(dbConnection, roomAddress, roomType, hash);
    }
  }

  public void setHash(DbHelper.DbConnection dbConnection, String roomAddress,
    RoomType roomType, String hash)
    throws SQLException
  {
    // There is no UserRoom case here, so a user-room hash cannot be set through this method and
    // the call throws UnsupportedOperationException.
    final String sql;
    switch (roomType) {
      case Group:
        sql = sSQL_UPDATE_GROUP_HASH;
        break;
      case Space:
        sql = sSQL_UPDATE_SPACE_HASH;
        break;
      case Channel:
        sql = sSQL_UPDATE_CHANNELV3_HASH;
        break;
      case InstantMeeting:
        sql = sSQL_UPDATE_IM_HASH;
        break;
      default:
        throw new UnsupportedOperationException();
    }
    mChatDbHelper.executeQuery(dbConnection, sql, (preparedStatement) -> {
      int i = 1;
      preparedStatement.setString(i++, hash);
      preparedStatement.setString(i++, roomAddress);
      return i;
    });
  }

  public void addQueuedUser(String userId, String roomId, long timestamp)
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      addQueuedUser(dbConnection, userId, roomId, timestamp);
    }
  }

  public void addQueuedUser(
    DbHelper.DbConnection db,
    String userId,
    String roomId,
    long timestamp
  )
    throws SQLException
  {
    // Each call inserts a new row whose status is the string form of QueueStatus.PENDING, using
    // the caller's timestamp rather than the clock.
    mChatDbHelper.executeQuery(
      db, sSQL_INSERT_ROOM_QUEUE, (preparedStatement) -> {
        int i = 1;

        // 1 USER_ID
        preparedStatement.setString(i++, userId);
        // 2 ROOM_ID
        preparedStatement.setString(i++, roomId);
        // 3 TIMESTAMP
        preparedStatement.setLong(i++, timestamp);
        // 4 STATUS
        preparedStatement.setString(i++, QueueStatus.PENDING.toString());

        return i;
      }
    );
  }

  public void updateQueuedUserStatus(String userId, String roomId, QueueStatus status)
    throws SQLException
  {
    try (DbHelper.DbConnection dbConnection = mChatDbHelper.beginConnection()) {
      updateQueuedUserStatus(dbConnection, userId, roomId, status);
    }
  }

  public void updateQueuedUserStatus(
    DbHelper.DbConnection db,
    String userId,
    String roomId,
    QueueStatus status
  )
    throws SQLException
  {
    // STATUS is bound first, then the user and room of the WHERE clause. An UPDATE that matches no
    // row changes nothing.
    mChatDbHelper.executeQuery(
      db, sSQL_UPDATE_ROOM_QUEUE_STATUS, (preparedStatement) -> {
        int i = 1;

        // 1 STATUS
        preparedStatement.setString(i++, status.toString());
        // 2 USER_ID
        preparedStatement.setString(i++, userId);
        // 3 ROOM_ID
        preparedStatement.setString(i++, roomId);

        return i;
      }
    );
  }

  public int removeQueuedUser(String userId, String roomId)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return removeQueuedUser(connection, userId, roomId);
    }
  }

  public int removeQueuedUser(DbHelper.DbConnection connection, String userId, String roomId)
    throws SQLException
  {
    // Removes one user's entry from one room's queue and returns the helper's count.
    return mChatDbHelper.executeQuery(
      connection,
      sSQL_DELETE_ROOM_QUEUE_RECORD,
      (preparedStatement) -> {
        int i = 1;

        // 1 USER_ID
        preparedStatement.setString(i++, userId);
        // 2 ROOM_ID
        preparedStatement.setString(i++, roomId);

        return i;
      }
    );
  }

  public int removeRoomQueue(String roomId)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return removeRoomQueue(connection, roomId);
    }
  }

  public int removeRoomQueue(DbHelper.DbConnection connection, String roomId)
    throws SQLException
  {
    // Clears the whole queue of one room and returns the helper's count.
    return mChatDbHelper.executeQuery(
      connection,
      sSQL_DELETE_ALL_ROOM_QUEUE_RECORDS,
      (preparedStatement) -> {
        int i = 1;

        // 1 ROOM_ID
        preparedStatement.setString(i++, roomId);

        return i;
      }
    );
  }

  public Optional<QueueStatus> checkRoomQueueStatus(String userId, String roomId)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return checkRoomQueueStatus(connection, userId, roomId);
    }
  }

  public Optional<QueueStatus> checkRoomQueueStatus(DbHelper.DbConnection connection, String userId, String roomId)
    throws SQLException
  {
    // Holder set from the STATUS string through QueueStatus.fromString. If several rows exist for
    // the pair, the last one read wins.
    final AtomicReference<QueueStatus> queueStatus = new AtomicReference<>();

    mChatDbHelper.query(
      connection,
      sSQL_CHECK_ROOM_QUEUE_STATUS_FOR_USER_ID,
      (preparedStatement) -> {
        int i = 1;
        //1 USER_ID
        preparedStatement.setString(i++, userId);
        //2 ROOM_ID
        preparedStatement.setString(i++, roomId);

        return i;
      },
      (rs, ignoredConnection) -> {
        queueStatus.set(QueueStatus.fromString(rs.getString(STATUS)));
        return null;
      }
    );
    return Optional.of(queueStatus.get());
  }

  public List<Pair<String, QueueStatus>> listQueue(String roomId)
    throws SQLException
  {
    try (DbHelper.DbConnection connection = mChatDbHelper.beginConnection()) {
      return listQueue(connection, roomId);
    }
  }

  public List<Pair<String, QueueStatus>> listQueue(DbHelper.DbConnection connection, String roomId)
    throws SQLException
  {
    final List<Pair<String, QueueStatus>> queue = new ArrayList<>();

    // Pairs each queued user with the parsed status. No ORDER BY is used, so the order is whatever
    // the database returns.
    mChatDbHelper.query(
      connection,
      sSQL_RETRIEVE_ROOM_QUEUE,
      (preparedStatement) -> {
        int i = 1;
        //1 ROOM_ID
        preparedStatement.setString(i++, roomId);

        return i;
      },
      (rs, ignoredConnection) -> {
        queue.add(new Pair<>(rs.getString(USER_ID), QueueStatus.fromString(rs.getString(STATUS))));
        return null;
      }
    );
    return queue;
  }
}
