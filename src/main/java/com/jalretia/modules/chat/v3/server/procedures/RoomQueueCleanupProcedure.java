/*
 * Empties the ROOM_QUEUE table with a TRUNCATE statement, using a DbHelper created from the
 * factory on every call. Failures are only logged, so executeCleanup returns normally whether or
 * not the table was emptied.
 */
package com.jalretia.modules.chat.v3.server.procedures;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.DbHelper.DbConnection;
import com.jalretia.lib.db.DbHelperFactory;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.ChatDbHandler;

import java.sql.SQLException;

public class RoomQueueCleanupProcedure
{
  private static final String sCLEANUP_ROOM_QUEUE = "TRUNCATE TABLE ROOM_QUEUE";
  private final ChatDbHandler   mChatDbHandler;
  private final DbHelperFactory mDbHelperFactory;

  @Inject
  public RoomQueueCleanupProcedure(ChatDbHandler chatDbHandler, DbHelperFactory dbHelperFactory)
  {
    mChatDbHandler = chatDbHandler;
    mDbHelperFactory = dbHelperFactory;
  }


  public void executeCleanup()
  {
    DbHelper dbHelper = mDbHelperFactory.create( mChatDbHandler );
    // try-with-resources closes the connection whether the statement succeeds or throws, and no
    // transaction wraps the statement.
    try( DbConnection dbConnection = dbHelper.beginConnection() )
    {
      dbHelper.executeQuery( dbConnection, sCLEANUP_ROOM_QUEUE );
    }
    catch(SQLException e)
    {
      ZELog.chat.err(
        String.format(
          "Could not perform room's queue cleanup:\n%s",
          ZEUtils.exceptionToString(e)
        )
      );
    }
  }
}
