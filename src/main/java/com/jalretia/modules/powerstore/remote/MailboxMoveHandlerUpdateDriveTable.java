/*
 * Loads one Drive database table, sent row by row over a link stream during a mailbox move, into
 * the local Drive database inside a single transaction. exec reads the request header (account,
 * optional volume, table name, source schema version and column list) and builds a
 * column-name-to-index map. It then turns each data stream into one row container, migrates that
 * row to the local schema version and dispatches on the table name to the matching Drive statement
 * calls. Referential integrity is switched off for the load and switched back on in the finally
 * block. The transaction commits only after the last stream has been read and is rolled back on
 * any escaping error; the finally block then writes a JSON header with ok plus either the inserted
 * count or error details.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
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
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.drive.server.DriveAclStatements;
import com.jalretia.modules.drive.server.DriveMigration;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.StoreAccessor;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class MailboxMoveHandlerUpdateDriveTable implements ZxLinkRequestHandler
{
  /**
   * Action name accepted by match; it also tags the log context and the error info built on
   * failure.
   */
  public final static String NAME = "MailboxMoveUpdateDriveTable";

  private final DriveStoreProvider              mDriveStoreProvider;
  private final DbHandler                       mDbHandler;
  private final MailboxManager                  mMailboxManager;
  private final Provisioning                    mProvisioning;
  private final MailboxMoveHandlerHelper        mHandlerHelper;
  private final DriveStatements                 mDriveStatements;
  private final DriveAclStatements              mDriveAclStatements;

  @Inject
  public MailboxMoveHandlerUpdateDriveTable(
    DriveStoreProvider driveStoreProvider,
    @CustomInstanceBinding
    DriveDbHandler dbHandler,
    MailboxManager mailboxManager,
    Provisioning provisioning,
    MailboxMoveHandlerHelper handlerHelper,
    DriveStatements driveStatements,
    DriveAclStatements driveAclStatements
  )
  {
    mDriveStoreProvider = driveStoreProvider;
    mDbHandler = dbHandler;
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mHandlerHelper = handlerHelper;
    mDriveStatements = driveStatements;
    mDriveAclStatements = driveAclStatements;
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
    DbHelper dbHelper = new DbHelper(mDbHandler);
    // These are declared outside the try so both catch blocks can roll back and report the table,
    // row and row number that failed.
    DbHelper.DbConnection connection = null;
    String table = null;
    int line = 0;
    Container row = null;

    try
    {
      final String accountId = request.getString("accountId");
      final StoreAccessor store;
      // Without volumeId the primary store is used; the store's volume id is the default volume
      // for DRIVE.REVISION rows.
      if( request.has("volumeId") )
      {
        store = mDriveStoreProvider.get(request.getString("volumeId"));
      }
      else
      {
        store = mDriveStoreProvider.getPrimary();
      }
      table = request.getString("table");
      final int databaseVersion = request.getInt("databaseVersion");
      final JSONArray jsonColumns = request.getJSONArray("columns");

      mMailboxManager.getMailboxByAccountId(accountId, true);
      final Account account = mProvisioning.assertAccountById(accountId);

      mHandlerHelper.beginLogContext(account, stream.getSourceHost(), NAME);

      connection = dbHelper.beginTransaction();

      // Maps each column name to its index so buildContainer can name the values of each row
      // array; for example columns [{name:NODE_ID},{name:OWNER_ID}] give NODE_ID→0 and OWNER_ID→1.
      // If a name repeats, its last index wins.
      final Map<String, Integer> jsonMap = new HashMap<>();
      final int columns = jsonColumns.length();
      for(int i = 0; i < columns; i++)
      {
        final JSONObject json = jsonColumns.getJSONObject(i);
        final String name = json.getString("name");
        jsonMap.put(name, i);
      }

      ZELinkStream.ZEProtocolDataStream dataStream = stream.nextDataStream();

      // A request with no data stream at all is reported as a connection error and nothing is
      // committed.
      if( dataStream == null )
      {
        throw new PAPIStreamConnectionError();
      }

      // Lets rows be written even when rows they refer to are not there yet; this is restored in
      // the finally block whatever the outcome.
      dbHelper.executeQuery(connection, "SET DATABASE REFERENTIAL INTEGRITY FALSE");

      int inserted = 0;
      while(dataStream != null)
      {
        final JSONArray jsonArray = JSONArray.fromString(ZEUtils.toString(dataStream));
        row = ZEUtils.buildContainer(jsonArray, jsonMap);
        // 1-based count of rows read, including skipped and failed ones, used only in log and
        // error messages.
        line++;
        try
        {
          // Converts the row from the sender's schema version to the local one; an empty result
          // means the row has no local equivalent.
          row = DriveMigration.migrate(row, table, databaseVersion, mDriveStatements.getDatabaseVersion());
          if( row.isEmpty() )
          {
            // continue still runs the finally block below, so the stream is closed and the next
            // one fetched.
            continue;
          }
          switch(table)
          {
            case "DRIVE.NODE":
              // Deleting by NODE_ID first makes a resent node replace the existing row instead of
              // adding a second one; TOMBSTONE and REVISION rows are handled the same way.
              mDriveStatements.deleteNode(connection, row.getString("NODE_ID"));
              mDriveStatements.addNode(connection, row.getString("OWNER_ID"),
                                       row.getString("NODE_ID"), row.getString("FOLDER_ID"), row.getString("NAME"),
                                       row.getString("DESCRIPTION"), (short) row.getInt("NODE_TYPE"),
                                       (short) row.getInt("INDEX_STATUS"), row.getLong("CREATION_TIMESTAMP"),
                                       row.getLong("UPDATED_TIMESTAMP"), row.getBoolean("DELETED"),
                                       row.getString("CREATOR_ID"), row.getString("EDITOR_ID"));
              inserted++;
              break;
            case "DRIVE.REVISION":
              // Revisions point at the target store's volume unless the row is flagged
              // jalretia_store_centralized, in which case the sender's VOLUME_ID is kept.
              String volume_id = store.getVolumeId();
              if( row.optBoolean("jalretia_store_centralized", false) )
              {
                volume_id = row.getString("VOLUME_ID");
              }
              mDriveStatements.deleteVersion(connection, row.getString("NODE_ID"), row.getInt("VERSION"));
              mDriveStatements
                .addFileVersion(connection, row.getString("NODE_ID"), row.getInt("VERSION"), row.getString("MIME_TYPE"),
                                row.getLong("SIZE"), row.getString("DIGEST"), (short) row.getInt("COMPRESSED"),
                                row.getString("EDITOR_ID"), row.getLong("TIMESTAMP"), volume_id,
                                row.getBoolean("IS_AUTOSAVE"), false);
              inserted++;
              break;
            case "DRIVE.SHARE":
              // Optional columns that are absent from the row are passed as empty Optionals rather
              // than read.
              Optional<Long> expiration = Optional.empty();
              if( row.has("EXPIRE_DATE") )
              {
                expiration = Optional.of(row.getLong("EXPIRE_DATE"));
              }
              mDriveAclStatements.setRights(connection, row.getString("TARGET_UUID"), row.getString("NODE_ID"),
                                            (short) row.getInt("RIGHTS"), expiration, row.getLong("TIMESTAMP"));
              inserted++;
              break;
            case "DRIVE.LINK":
              Optional<Short> item_type = Optional.empty();
              if( row.has("ITEM_TYPE") )
              {
                item_type = Optional.of((short) row.getInt("ITEM_TYPE"));
              }
              Optional<String> password = Optional.empty();
              if( row.has("TARGET_PASSWORD") )
              {
                password = Optional.of(row.getString("TARGET_PASSWORD"));
              }
              Optional<Long> expire_date = Optional.empty();
              if( row.has("EXPIRE_DATE") )
              {
                expire_date = Optional.of(row.getLong("EXPIRE_DATE"));
              }
              mDriveAclStatements
                .addLink(connection, row.getString("TARGET_UUID"), row.getString("NODE_ID"), row.getBoolean("PUBLIC"),
                         row.getLong("TIMESTAMP"), item_type, password, expire_date);
              inserted++;
              break;
            case "DRIVE.CUSTOM":
              Container container = new ContainerImpl();
              container.putBoolean("star", row.getBoolean("STAR"));
              if( row.has("COLOR") )
              {
                container.putLong("color", row.getLong("COLOR"));
              }
              container.putString("extra", row.getString("EXTRA"));
              mDriveStatements.setCustomEntry(connection, row.getString("USER_ID"), row.getString("NODE_ID"), container);
              inserted++;
              break;
            case "DRIVE.TOMBSTONE":
              mDriveStatements.deleteTombstone(connection, row.getString("NODE_ID"));
              mDriveStatements.addTombstone(connection, row.getString("OWNER_ID"), row.getString("NODE_ID"),
                                            row.getLong("TIMESTAMP"));
              inserted++;
              break;
            case "DRIVE.ACTIVITY":
            // DRIVE.ACTIVITY rows, and rows of any table not listed, are logged as skipped and not
            // counted in inserted.
            default:
              ZELog.powerstore.warn("Skipped db item, table " + table + " row " + line);
              break;
          }
          ZELog.powerstore.debug("Moved db item, table " + table + " row " + line);
        }
        catch(SQLException e)
        {
          ZELog.powerstore.err("Error on table " + table + " row " + line + " : " + ZEUtils.exceptionToString(e));
          //noinspection ConstantConditions
          ZELog.powerstore.err("Json " + row.toJsonString());
        }
        finally
        {
          ZEUtils.closeQuietly(dataStream);
          // The loop ends when nextDataStream returns null.
          dataStream = stream.nextDataStream();
        }
      }

      // Commit happens only once every stream has been read.
      connection.commit();

      respJsonObject.put("ok", true);
      respJsonObject.put("result", inserted);
    }
    catch(ZxError ex)
    {
      String error = MailboxMoveHandlerHelper.buildDbErrorInfo(NAME, table, row, line);
      ZELog.powerstore.err(error + "\n" + ZEUtils.exceptionToString(ex));
      if( connection != null )
      {
        // Rolls back every row of this request written so far; the response carries error details
        // built from the failing table, row and row number.
        connection.rollback();
      }
      respJsonObject.put("ok", false);
      respJsonObject.put("error", MailboxMoveHandlerHelper.augmentExceptionDetails(ex, error));
    }
    catch(Throwable e)
    {
      String error = MailboxMoveHandlerHelper.buildDbErrorInfo(NAME, table, row, line);
      ZELog.powerstore.err(error + "\n" + ZEUtils.exceptionToString(e));
      if( connection != null )
      {
        connection.rollback();
      }
      respJsonObject.put("ok", false);
      // Errors that are not ZxError are wrapped in a GenericError carrying only their message.
      respJsonObject
        .put("error", MailboxMoveHandlerHelper.augmentExceptionDetails(new GenericError(e.getMessage()), error));
    }
    finally
    {
      if( connection != null )
      {
        try
        {
          // A failure to restore integrity is only logged, so the connection is still closed and
          // the response header still written.
          dbHelper.executeQuery(connection, "SET DATABASE REFERENTIAL INTEGRITY TRUE");
        }
        catch(Exception e)
        {
          ZELog.powerstore.err("Error restoring referential integrity : " + ZEUtils.exceptionToString(e));
        }
      }
      ZEUtils.closeQuietly(connection);
      try
      {
        // Unread data streams are consumed before the header is written, for example after a
        // failure in the middle of the loop.
        stream.consumeStreams();
        stream.writeHeader(respJsonObject);
      }
      finally
      {
        // Nested finally ends the log context even if writing the header fails.
        mHandlerHelper.endLogContext();
      }
    }
  }
}
