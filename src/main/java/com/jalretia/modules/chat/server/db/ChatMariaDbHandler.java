package com.jalretia.modules.chat.server.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.db.DbHandler;

import java.sql.Connection;
import java.sql.SQLException;

import org.openzal.zal.lib.ZimbraDatabase;

/**
 * The chat data of older versions, kept in the "chat" schema of the mail server's own MariaDB. It is
 * read only to migrate it into the HSQLDB chat database, through the mail server's connections.
 */
@Singleton
public class ChatMariaDbHandler implements DbHandler
{
  @Inject
  public ChatMariaDbHandler()
  {
  }

  @Override
  public void start()
  {
  }

  @Override
  public void stop()
  {
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    return ZimbraDatabase.getConnectionLegacy();
  }

  @Override
  public String cleanSql(String sql)
  {
    return sql;
  }
}
