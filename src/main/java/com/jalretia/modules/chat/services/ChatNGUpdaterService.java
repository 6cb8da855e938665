/*
 * Runs the chat data migrations at service start when the local server's recorded chat data
 * version is below the target. Both migrations share one transaction: addresses are replaced with
 * ids, then the conversation-created records are added, then the transaction commits. Only after
 * the commit is the version written to the server config. A failure rolls back and fails the
 * start, so the old version stays and the next start tries again.
 */
package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.AddConversationCreatedMigration;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.db.ReplaceAddressWithIdMigration;

import java.sql.SQLException;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Brings chat data written by older versions up to the current form, once per server: users are
 * named by account id, and every one-to-one conversation has its creation messages. The server
 * records the data version reached, so a later start skips the work.
 */
public class ChatNGUpdaterService implements Service
{
  /**
   * The version this service brings the data to. Servers recorded at a lower version run both
   * migrations.
   */
  private static final int sAUTO_MIGRATIONS_VERSION = 1;

  private final ChatDbHandler                   mChatDbHandler;
  private final ReplaceAddressWithIdMigration   mReplaceAddressWithIdMigration;
  private final AddConversationCreatedMigration mAddConversationCreatedMigration;
  private final ServerConfig                    mServerConfig;
  private final Provisioning                    mProvisioning;

  @Inject
  public ChatNGUpdaterService(
    ChatDbHandler chatDbHandler,
    ReplaceAddressWithIdMigration replaceAddressWithIdMigration,
    AddConversationCreatedMigration addConversationCreatedMigration,
    ServerConfig serverConfig,
    Provisioning provisioning
  )
  {
    mChatDbHandler = chatDbHandler;
    mReplaceAddressWithIdMigration = replaceAddressWithIdMigration;
    mAddConversationCreatedMigration = addConversationCreatedMigration;
    mServerConfig = serverConfig;
    mProvisioning = provisioning;
  }

  @Override
  public void start() throws ServiceStartException
  {
    Server server = mProvisioning.getLocalServer();
    // A server already at or above the target does nothing, so a restart does not repeat the
    // migrations.
    if( mServerConfig.getChatNGDBVersion(server) >= sAUTO_MIGRATIONS_VERSION )
    {
      return;
    }
    ZELog.chat.info("Updating the chat data to version " + sAUTO_MIGRATIONS_VERSION);
    DbHelper.DbConnection connection;
    try
    {
      connection = new DbHelper(mChatDbHandler).beginTransaction();
    }
    catch( SQLException e )
    {
      throw new ServiceStartException("Unable to update the chat data: " + e.getMessage(), e);
    }
    try
    {
      // Both migrations use the same connection, replacement first, and neither is committed until
      // both have returned.
      mReplaceAddressWithIdMigration.replaceEmailWithId(connection);
      mAddConversationCreatedMigration.addConversationCreated(connection);
      connection.commitAndClose();
      // The version is recorded only after the commit. If anything before it fails, the version is
      // not set and the migrations run again at the next start.
      mServerConfig.setChatNGDBVersion(server, sAUTO_MIGRATIONS_VERSION);
    }
    catch( SQLException | InvalidValueForAttributeError e )
    {
      // A failing rollback is only logged, so the migration error is still the one logged and
      // thrown.
      try
      {
        connection.rollbackAndClose();
      }
      catch( Exception rollbackError )
      {
        ZELog.chat.err(ZEUtils.exceptionToString(rollbackError));
      }
      ZELog.chat.err(ZEUtils.exceptionToString(e));
      throw new ServiceStartException("Unable to update the chat data: " + e.getMessage(), e);
    }
  }

  @Override
  public void stop()
  {
  }
}
