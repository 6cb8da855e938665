/*
 * Imports one chat database table of a mailbox being moved; the request header names the table and
 * its columns, and each following data stream carries one row as a JSON array. exec opens a
 * transaction and turns off referential integrity. It runs the cleanup query built for the mailbox
 * and table, with the account id as its parameter, and commits, then inserts every streamed row
 * through the statement class for that table and commits again. An SQLException on a row is logged
 * and the row skipped, while any other failure rolls back the inserts not yet committed. The
 * finally chain turns integrity back on, closes the connection, drains remaining streams, writes
 * the ok/result or error header and ends the log context, in that order.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.db.DbHandler;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.operations.MailboxMoveOperation;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class MailboxMoveHandlerUpdateChatTable implements ZxLinkRequestHandler
{
  /**
   * Action name matched by match and used as the log context label.
   */
  public static final  String                        NAME = "MailboxMoveUpdateChatTable";
  private final        DriveStoreProvider                mDriveStoreProvider;
  private final        DbHandler                         mDbHandler;
  private final        MailboxManager                    mMailboxManager;
  private final        Provisioning                      mProvisioning;
  private final        MailboxMoveHandlerHelper          mHandlerHelper;
  private final        ImMessageStatements               mImMessageStatements;
  private final RoomStatements                         mRoomStatements;
  /**
   * A second DbHelper over the same chat DbHandler; it runs the cleanup query, while exec's local
   * helper runs the integrity statements, both on the one transaction connection.
   */
  private final        DbHelper                          mChatDbHelper;
  private final UserStatements                         mUserStatements;
  /**
   * Used only to build a hash for user rows that arrive without one.
   */
  private final        Clock                             mClock;

  @Inject
  public MailboxMoveHandlerUpdateChatTable(
      DriveStoreProvider driveStoreProvider,
      @CustomInstanceBinding ChatDbHandler chatDbHandler,
      MailboxManager  mailboxManager,
      Provisioning provisioning,
      MailboxMoveHandlerHelper handlerHelper,
      ImMessageStatements imMessageStatements,
      RoomStatements roomStatements,
      UserStatements userStatements,
      Clock clock)
  {
    mDriveStoreProvider = driveStoreProvider;
    mDbHandler = chatDbHandler;
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mHandlerHelper = handlerHelper;
    mChatDbHelper = new DbHelper(chatDbHandler);
    mImMessageStatements = imMessageStatements;
    mRoomStatements = roomStatements;
    mUserStatements = userStatements;
    mClock = clock;
  }

  @Override
  public boolean match(String action)
  {
    return NAME.equals(action);
  }

  @Override
  public void exec(ZELinkStream stream, JSONObject request) throws Exception
  {
    final JSONObject respJsonObject = new JSONObject();
    // A new helper per call opens the transaction connection that every statement below shares.
    final DbHelper dbHelper = new DbHelper(mDbHandler);
    DbHelper.DbConnection connection = null;
    // Declared outside the try so the error handlers can report the table, the last row read and
    // its 1-based position.
    String table = null;
    Container row = null;
    int line = 0;
    try
    {
      final String accountId = request.getString("accountId");
      mDriveStoreProvider.getPrimary();
      table = request.getString("table");
      request.getInt("databaseVersion");
      final JSONArray jsonColumns = request.getJSONArray("columns");
      final Mailbox mailbox = mMailboxManager.getMailboxByAccountId(accountId, true);
      final Account account = mProvisioning.assertAccountById(accountId);

      mHandlerHelper.beginLogContext(account,  stream.getSourceHost(), NAME);
      // The transaction starts before any stream is read so the cleanup and the inserts run on one
      // connection.
      connection = dbHelper.beginTransaction();

      // Column name to array index, e.g. [ID, SENDER] gives {ID=0, SENDER=1}; buildContainer uses
      // it to name each row value.
      final Map<String, Integer> jsonMap = new HashMap<>();
      final int columns = jsonColumns.length();
      for (int i = 0; i < columns; i++)
      {
        final JSONObject json = jsonColumns.getJSONObject(i);
        final String name = json.getString("name");
        jsonMap.put(name, i);
      }
      ZELinkStream.ZEProtocolDataStream dataStream = stream.nextDataStream();

      // No first stream means a broken link, reported as an error before anything is cleaned.
      if (dataStream == null)
      {
        throw new PAPIStreamConnectionError();
      }

      // Foreign key checks are turned off on this connection so rows of related chat tables can be
      // loaded in whatever order the tables arrive; the finally block turns them back on.
      dbHelper.executeQuery(connection,"SET DATABASE REFERENTIAL INTEGRITY FALSE");

      ZELog.powerstore.debug("Cleaning chat table " + table);
      final String sqlDelete = MailboxMoveOperation.buildQuery(mailbox, table, 5);
      // An empty query means there is nothing to clean for this table.
      if (!sqlDelete.isEmpty())
      {
        mChatDbHelper.executeQuery(connection, sqlDelete, new DbHelper.ParametersFactory()
        {
          @Override
          public int init(PreparedStatement statement) throws SQLException
          {
            // The account id binds the first placeholder of the cleanup query.
            statement.setString(1, accountId);
            return 2;
          }
        });
        // Committed at once, so a later rollback undoes only the inserted rows, never this
        // cleanup.
        connection.commit();
      }

      int inserted = 0;
      while (dataStream != null)
      {
        final JSONArray jsonArray = JSONArray.fromString(ZEUtils.toString(dataStream));
        row = ZEUtils.buildContainer(jsonArray, jsonMap);
        ++line;

        try
        {
          if (!row.isEmpty())
          {
            // No migration step here: fields are read by their upper-case column names as sent.
            switch (table) {
              case "chat.MESSAGE":
                // REPLIED_TO and FORWARDED_FROM are optional columns, read with a null default.
                mImMessageStatements.insert(connection,
                                            new ImMessage(row.getString("ID"),
                                                          row.getLong("SENT_TIMESTAMP"),
                                                          row.getLong("EDIT_TIMESTAMP"),
                                                          EventType.fromShort((short) row.getInt(
                                                              "MESSAGE_TYPE")),
                                                          TargetType.fromShort((short) row.getInt(
                                                              "TARGET_TYPE")),
                                                          (short) row.getInt("INDEX_STATUS"),
                                                          row.getString("SENDER"),
                                                          row.getString("DESTINATION"),
                                                          row.getBoolean("DELETED"),
                                                          Optional.of(row.optString("REPLIED_TO", null)),
                                                          Optional.of(row.optString("FORWARDED_FROM", null)),
                                                          row.getString("TEXT"), row.getString("REACTIONS"),
                                                          row.getString("TYPE_EXTRAINFO"))
                );
                ++inserted;
                break;
              case "chat.MESSAGE_READ":
                mImMessageStatements.upsertMessageRead(connection,
                                                       row.getString("SENDER"),
                                                       row.getString("DESTINATION"),
                                                       row.getLong("TIMESTAMP"),
                                                       row.getString("MESSAGE_ID")
                );
                ++inserted;
                break;
              case "chat.USER_ROOM_JOIN":
                // The join is stored for the moving account rather than for a user column of the
                // row.
                mRoomStatements.insertUserRoomJoin(connection, row.getString("ROOM_ADDRESS"), accountId);
                ++inserted;
                break;
              case "chat.USERV3":
                // Optional columns start empty and are filled only when present in the row.
                Optional<Long> lastSeen = Optional.empty();
                Optional<byte[]> image = Optional.empty();
                Optional<Long> imageUpdate = Optional.empty();
                Optional<String> hash = Optional.empty();

                if (row.has("LAST_SEEN"))
                {
                  lastSeen = Optional.of(row.getLong("LAST_SEEN"));
                }

                final Optional<String> statusMessage = Optional.of(row.optString("STATUS_MESSAGE", null));

                if (row.has("IMAGE"))
                {
                  // IMAGE travels as Base64 text; a malformed value throws
                  // IllegalArgumentException, which is not an SQLException, so it aborts the whole
                  // table.
                  image = Optional.of(Base64.getDecoder().decode(row.getString("IMAGE")));
                }

                if (row.has("IMAGE_UPDATE"))
                {
                  imageUpdate = Optional.of(row.getLong("IMAGE_UPDATE"));
                }

                if (row.has("HASH"))
                {
                  hash = Optional.of(row.getString("HASH"));
                }
                else
                {
                  // Rows without HASH get one from TeamUtils.encodeUuidHash, built from the
                  // account id and the clock.
                  hash = Optional.of(TeamUtils.encodeUuidHash(accountId, mClock));
                }

                // Unlike the other cases, this call is not handed the transaction connection.
                mUserStatements.insertWithOptionalValues(accountId,
                                                         lastSeen,
                                                         statusMessage,
                                                         image,
                                                         imageUpdate,
                                                         hash);++inserted;
                break;
              case "chat.MUTED_CONVERSATION":
                mRoomStatements.muteConversation(connection,
                                              row.getString("USER_ID"),
                         row.getString("DESTINATION"),
                                              TargetType.fromShort((short) row.getInt(
                                                                       "TARGET_TYPE")));
                ++inserted;
                break;
              case "chat.CLEARED_CONVERSATION":
                mRoomStatements.addClearedConversation(connection,
                                                    row.getString("USER_ID"),
                                                    row.getString("DESTINATION"),
                                                    row.getLong("TIMESTAMP"),
                                                    TargetType.fromShort((short) row.getInt("TARGET_TYPE")));
                ++inserted;
                break;
              // Unknown tables are logged and not counted; the debug line below still reports them
              // as moved.
              default:
                ZELog.powerstore.warn("Skipped chat db item, table " +
                    table + " row " + line);
                break;
            }
            ZELog.powerstore.debug("Moved chat db item, table " +
                table + " row " + line);
          }
        } catch (SQLException e) {
          // An SQL error on one row is logged with its JSON, and the import continues with the
          // next stream.
          ZELog.powerstore.err("Error on chat table " + table + " row " + line + " : " +
          ZEUtils.exceptionToString(e));
          ZELog.powerstore.err("Json " + row.toJsonString());
        }
        finally
        {
          // Each row stream is closed before the next is requested, even when handling it failed.
          ZEUtils.closeQuietly(dataStream);
        }
        dataStream = stream.nextDataStream();
      }
      // All inserts are committed together only after the last stream; result counts rows sent to
      // a known table.
      connection.commit();
      respJsonObject.put("ok",true);
      respJsonObject.put("result",inserted);
    }
    catch (ZxError ex)
    {
      final String error = MailboxMoveHandlerHelper.buildDbErrorInfo(NAME, table, row, line);
      ZELog.powerstore.err(error + '\n' + ZEUtils.exceptionToString(ex));
      if( connection != null )
      {
        // Rolls back the inserts not yet committed; the cleanup committed earlier stays.
        connection.rollback();
      }
      respJsonObject.put("ok",false);
      respJsonObject.put("error", MailboxMoveHandlerHelper.augmentExceptionDetails(ex, error));
    }
    catch (Throwable e)
    {
      final String error = MailboxMoveHandlerHelper.buildDbErrorInfo(NAME, table, row, line);
      ZELog.powerstore.err(error + '\n' + ZEUtils.exceptionToString(e));
      if( connection != null )
      {
        connection.rollback();
      }
      respJsonObject.put("ok",false);
      // Other failures are wrapped in a GenericError with their message so the caller sees one
      // error format.
      respJsonObject.put("error", MailboxMoveHandlerHelper.augmentExceptionDetails(new GenericError(e.getMessage()),
                                                                                   error));
    }
    finally
    {
      try
      {
        if (connection != null)
        {
          // Integrity checks are restored on every path where a connection was opened, before that
          // connection is closed.
          dbHelper.executeQuery(connection,"SET DATABASE REFERENTIAL INTEGRITY TRUE");
        }
      }
      finally
      {
        ZEUtils.closeQuietly(connection);
        try
        {
          // Unread streams are drained before the header is written, so the reply is not sent
          // while row data is still pending.
          stream.consumeStreams();
          stream.writeHeader(respJsonObject);
        }
        finally
        {
          // Innermost finally, so the log context ends even if restoring integrity, closing,
          // draining or writing throws.
          mHandlerHelper.endLogContext();
        }
      }
    }
  }
}
