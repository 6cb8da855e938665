/*
 * Empties the MEETING_JOINED table with a single TRUNCATE, run on a connection from a DbHelper
 * that the factory builds on each call. try-with-resources closes the connection. An SQLException
 * is logged rather than thrown, so callers cannot tell whether the table was emptied.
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

public class MeetingJoinedCleanupProcedure
{
  private static final String sCLEANUP_MEETING_JOINED = "TRUNCATE TABLE MEETING_JOINED";
  private final ChatDbHandler  mChatDbHandler;
  private final DbHelperFactory mDbHelperFactory;

  @Inject
  public MeetingJoinedCleanupProcedure(ChatDbHandler chatDbHandler, DbHelperFactory dbHelperFactory)
  {
    mChatDbHandler = chatDbHandler;
    mDbHelperFactory = dbHelperFactory;
  }


  public void executeCleanup()
  {
    DbHelper dbHelper = mDbHelperFactory.create( mChatDbHandler );
    // No transaction is begun; the statement runs on a plain connection.
    try( DbConnection dbConnection = dbHelper.beginConnection() )
    {
      dbHelper.executeQuery( dbConnection, sCLEANUP_MEETING_JOINED );
    }
    catch(SQLException e)
    {
      ZELog.chat.err(
        String.format(
          "Could not perform meetings cleanup:\n%s",
          ZEUtils.exceptionToString(e)
        )
      );
    }
  }


}
