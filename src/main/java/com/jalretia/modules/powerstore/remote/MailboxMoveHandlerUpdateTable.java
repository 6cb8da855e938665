/*
 * Link request handler selected by match on the action name; exec does all the work on one
 * request. It reads the column list, finds which positions hold the mailbox id, the group, the
 * blob locator and the centralized flag, then clears the mailbox's rows in the table and inserts
 * one row per data stream through a single connection. Any failure is logged with the table, the
 * last row and its count, the connection is rolled back, and an error reply is built. In every
 * case the remaining streams are drained, the reply header is written and the log context is
 * ended.
 */
package com.jalretia.modules.powerstore.remote;

import com.google.inject.Inject;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.powerstore.operations.MailboxMoveOperation;
import com.tordara.jalretia.lib.log.ZELog;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManagerConst;
import org.openzal.zal.lib.ZimbraDatabase;

/**
 * Handler for the "MailboxMoveUpdateTable" link action: the rows of one mail database table of a
 * moved mailbox. The account's mailbox here first loses its rows in that table, then gets one row
 * per incoming data stream, with its own mailbox id. The blob location goes to the requested
 * volume, except for rows flagged as kept on a centralized store, which keep theirs. The rows are
 * committed together at the end, or rolled back on failure; the reply counts them.
 */
public class MailboxMoveHandlerUpdateTable implements ZxLinkRequestHandler
{
  public static final String NAME             = "MailboxMoveUpdateTable";
  /**
   * Matched case-insensitively; the column is read for each row but has no name in names, so it is
   * never inserted.
   */
  private static final String CENTRALIZED_FLAG = "jalretia_store_centralized";

  private final MailboxManager           mMailboxManager;
  private final Provisioning             mProvisioning;
  private final MailboxMoveHandlerHelper mHandlerHelper;

  @Inject
  public MailboxMoveHandlerUpdateTable(
    MailboxManager mailboxManager,
    Provisioning provisioning,
    MailboxMoveHandlerHelper handlerHelper
  )
  {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mHandlerHelper = handlerHelper;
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
    // Declared outside the try so the catch blocks can roll back and the finally can close; table,
    // row and line likewise feed buildDbErrorInfo.
    Connection connection = null;
    String table = null;
    JSONArray row = null;
    // Rows read so far; 0 in an error message means the failure came before the first row.
    int line = 0;
    try
    {
      final String accountId = request.getString("accountId");
      table = request.getString("table");
      // Without volumeId every locator is inserted as sent.
      final String volumeId = request.has("volumeId") ? request.getString("volumeId") : null;
      final JSONArray jsonColumns = request.getJSONArray("columns");

      final Account account = mProvisioning.assertAccountById(accountId);
      final Mailbox mailbox = mMailboxManager.getMailboxByAccountId(accountId, true);
      mHandlerHelper.beginLogContext(account, stream.getSourceHost(), NAME);

      // The mailbox id, the group and the blob location are this server's (the mailboxes table
      // holds the mailbox id as id, beside its group); the flag column is only read, never written.
      final int columns = jsonColumns.length();
      // A null entry marks a column that is not inserted, which only the centralized flag column
      // gets; the insert loop skips those entries and numbers its parameters only over the others.
      final String[] names = new String[columns];
      // -1 means the column is absent; it never equals a loop index, so nothing is replaced.
      int mailboxIdField = -1;
      int groupIdField = -1;
      int locatorField = -1;
      int centralizedField = -1;
      for (int i = 0; i < columns; i++)
      {
        final String name = jsonColumns.getJSONObject(i).getString("name");
        if (name.equalsIgnoreCase(CENTRALIZED_FLAG))
        {
          centralizedField = i;
          continue;
        }
        names[i] = name;
        if (name.equalsIgnoreCase("mailbox_id")
          || (table.endsWith(".mailbox") && name.equalsIgnoreCase("id")))
        {
          mailboxIdField = i;
        }
        else if (table.endsWith(".mailbox") && name.equalsIgnoreCase("group_id"))
        {
          groupIdField = i;
        }
        else if (name.equalsIgnoreCase(StoreManagerConst.getVolumeField()))
        {
          locatorField = i;
        }
      }

      // The first stream is checked before anything is deleted: a request with no data fails with
      // PAPIStreamConnectionError and leaves the table untouched.
      ZELinkStream.ZEProtocolDataStream dataStream = stream.nextDataStream();
      if (dataStream == null)
      {
        throw new PAPIStreamConnectionError();
      }

      // One connection holds the delete and every insert; commit comes only after the last row,
      // and the catch blocks roll back this same connection, so a failing row also undoes the
      // delete.
      connection = ZimbraDatabase.getConnectionLegacy();
      PreparedStatement delete = connection.prepareStatement(MailboxMoveOperation.buildQuery(mailbox, table, MailboxMoveOperation.TABLE_DELETE));
      try
      {
        // The delete's single parameter is this server's mailbox id, not the sender's.
        delete.setInt(1, mailbox.getId());
        delete.executeUpdate();
      }
      finally
      {
        delete.close();
      }

      final PreparedStatement insert = connection.prepareStatement(
        MailboxMoveOperation.buildQuery(mailbox, table, MailboxMoveOperation.TABLE_INSERT, names)
      );
      int inserted = 0;
      try
      {
        while (dataStream != null)
        {
          // Each data stream carries one row as a JSON array, positioned like the columns field of
          // the request.
          row = JSONArray.fromString(ZEUtils.toString(dataStream));
          ++line;
          try
          {
            // A row shorter than the flag's index, or with null there, counts as not centralized.
            boolean centralized = centralizedField != -1 && centralizedField < row.length()
              && !row.isNull(centralizedField) && row.getBoolean(centralizedField);
            int p = 1;
            for (int i = 0; i < columns; i++)
            {
              if (names[i] == null)
              {
                continue;
              }
              // Positions past the row's end and JSON nulls are inserted as SQL null.
              Object value = i < row.length() && !row.isNull(i) ? row.get(i) : null;
              if (i == mailboxIdField)
              {
                value = mailbox.getId();
              }
              else if (i == groupIdField)
              {
                value = mailbox.getSchemaGroupId();
              }
              else if (i == locatorField && value != null && volumeId != null && !centralized)
              {
                value = volumeId;
              }
              insert.setObject(p++, value);
            }
            inserted += insert.executeUpdate();
          }
          finally
          {
            // Each stream is closed whether or not its insert succeeded, before the next one is
            // requested.
            ZEUtils.closeQuietly(dataStream);
          }
          dataStream = stream.nextDataStream();
        }
      }
      finally
      {
        insert.close();
      }
      connection.commit();
      ZELog.powerstore.debug("Moved " + inserted + " rows of table " + table);
      respJsonObject.put("ok", true);
      respJsonObject.put("result", inserted);
    }
    catch (ZxError ex)
    {
      // A ZxError keeps its own details; any other throwable is wrapped in a GenericError carrying
      // only its message. Both get the table, row and line text.
      final String error = MailboxMoveHandlerHelper.buildDbErrorInfo(NAME, table, row, line);
      ZELog.powerstore.err(error + '\n' + ZEUtils.exceptionToString(ex));
      rollback(connection);
      respJsonObject.put("ok", false);
      respJsonObject.put("error", MailboxMoveHandlerHelper.augmentExceptionDetails(ex, error));
    }
    catch (Throwable e)
    {
      final String error = MailboxMoveHandlerHelper.buildDbErrorInfo(NAME, table, row, line);
      ZELog.powerstore.err(error + '\n' + ZEUtils.exceptionToString(e));
      rollback(connection);
      respJsonObject.put("ok", false);
      respJsonObject.put("error", MailboxMoveHandlerHelper.augmentExceptionDetails(new GenericError(e.getMessage()), error));
    }
    finally
    {
      DatabaseAccessor.quietClose(connection);
      // Drains any data streams left unread after an early failure, so the reply header comes
      // after all request data.
      try
      {
        stream.consumeStreams();
        stream.writeHeader(respJsonObject);
      }
      finally
      {
        // Runs even if draining or writing the reply throws, and also after a failure that came
        // before beginLogContext.
        mHandlerHelper.endLogContext();
      }
    }
  }

  /**
   * Rolls back only when a connection was opened; a failed rollback is only logged, so the error
   * reply is still sent.
   */
  private static void rollback(Connection connection)
  {
    if (connection != null)
    {
      try
      {
        connection.rollback();
      }
      catch (Exception e)
      {
        ZELog.powerstore.warn("Rollback failed: " + e.getMessage());
      }
    }
  }
}
