/*
 * Lists every legacy chat user and asks Provisioning for each address. Each user without an
 * account loses its relationship rows and then its user row, in one transaction per user. Each
 * user is committed on its own, so a failure stops the run but leaves the earlier removals in
 * place.
 */
package com.jalretia.modules.chat.server.cleanup;

import com.google.inject.Inject;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Provisioning;

/**
 * Removes from the legacy chat the users whose accounts no longer exist, with their buddy lists,
 * and their entries in the buddy lists of the others.
 */
public class ChatAutoCleanupProcedure
{
  private static final String sSQL_SELECT_USERS          = "SELECT ID, ADDRESS FROM chat.\"USER\"";
  private static final String sSQL_DELETE_USER           = "DELETE FROM chat.\"USER\" WHERE ID = ?";
  private static final String sSQL_DELETE_RELATIONSHIPS  = "DELETE FROM chat.RELATIONSHIP WHERE USERID = ? OR BUDDYADDRESS = ?";

  private final DbHelper     mDbHelper;
  private final Provisioning mProvisioning;

  @Inject
  public ChatAutoCleanupProcedure(ChatDbHandler chatDbHandler, Provisioning provisioning)
  {
    mDbHelper = new DbHelper(chatDbHandler);
    mProvisioning = provisioning;
  }

  public void cleanup() throws ChatDbException
  {
    try
    {
      List<String[]> users = new ArrayList<>();
      // All rows are read into memory before any delete, so no delete runs while the select is
      // still open.
      mDbHelper.query(sSQL_SELECT_USERS, (rs, connection) -> users.add(new String[]{rs.getString("ID"), rs.getString("ADDRESS")}));
      int removed = 0;
      for( String[] user : users )
      {
        // Users whose address still resolves to an account are left untouched.
        if( mProvisioning.getAccountByName(user[1]) != null )
        {
          continue;
        }
        DbHelper.DbConnection connection = mDbHelper.beginTransaction();
        try
        {
          // Removes the user's own buddy entries by id and the entries naming it in other lists by
          // address, before the user row goes. The lambda returns 3, one past the last parameter
          // index set.
          mDbHelper.executeQuery(connection, sSQL_DELETE_RELATIONSHIPS, statement -> {
            statement.setString(1, user[0]);
            statement.setString(2, user[1]);
            return 3;
          });
          mDbHelper.executeQuery(connection, sSQL_DELETE_USER, statement -> {
            statement.setString(1, user[0]);
            return 2;
          });
          // removed counts only committed deletions, and the log line below is reached only if
          // every user was handled.
          connection.commitAndClose();
          removed++;
        }
        catch( SQLException | RuntimeException e )
        {
          try
          {
            // A rollback failure is attached to the original error as suppressed, so the first
            // cause is the one rethrown.
            connection.rollbackAndClose();
          }
          catch( Exception rollbackError )
          {
            e.addSuppressed(rollbackError);
          }
          throw e;
        }
      }
      ZELog.chat.info("Chat cleanup removed " + removed + " users whose accounts no longer exist");
    }
    catch( SQLException e )
    {
      // Only SQLException is wrapped; a RuntimeException leaves the method as it is.
      throw new ChatDbException(e);
    }
  }
}
