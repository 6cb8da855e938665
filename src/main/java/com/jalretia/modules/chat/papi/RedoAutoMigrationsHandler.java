/*
 * Reruns two chat database migrations on demand inside one transaction. handle calls migrate,
 * which opens a transaction through DbHelper over the chat DB handler. It runs the address-to-id
 * replacement and then the conversation-created addition on that same connection, and commits only
 * when both succeed.
 */
package com.jalretia.modules.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.server.db.AddConversationCreatedMigration;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.db.ReplaceAddressWithIdMigration;

import java.sql.SQLException;

public class RedoAutoMigrationsHandler extends ZEPAPIHandler
{
  private final ReplaceAddressWithIdMigration mReplaceAddressWithIdMigration;
  private final AddConversationCreatedMigration mAddConversationCreatedMigration;
  private final ChatDbHandler            mDbHandler;

  @Inject
  public RedoAutoMigrationsHandler(
      ReplaceAddressWithIdMigration replaceAddressWithIdMigration,
      AddConversationCreatedMigration addConversationCreatedMigration,
      ChatDbHandler dbHandler
  )
  {
    mReplaceAddressWithIdMigration = replaceAddressWithIdMigration;
    mAddConversationCreatedMigration = addConversationCreatedMigration;
    mDbHandler = dbHandler;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context
  )
      throws ZxError, JSONException
  {
    try {
      migrate();
    } catch (SQLException e) {
      // An SQL failure becomes an unchecked exception, so the caller gets no ok response.
      throw new RuntimeException(e);
    }

    ZEPAPIResponse zepapiResponse = new ZEPAPIResponse();
    return zepapiResponse.setOk();
  }

  public void migrate()
      throws SQLException
  {
    DbHelper dbHelper = new DbHelper(mDbHandler);
    // Both migrations share this connection, so the second sees the first's uncommitted changes
    // and a failure in either undoes both.
    DbHelper.DbConnection connection = dbHelper.beginTransaction();
    try {
      mReplaceAddressWithIdMigration.replaceEmailWithId(connection);
      mAddConversationCreatedMigration.addConversationCreated(connection);
      connection.commitAndClose();
    } catch (Exception ex) {
      // Rollback closes the connection before the original exception is rethrown unchanged.
      connection.rollbackAndClose();
      throw ex;
    }
  }
}
