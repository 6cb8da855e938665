/*
 * Runs the chat database as an HSQLDB file database through AbstractHsqlDbHandler and fills in its
 * schema on first start. start() first lets the base class start, then asks getDatabaseInfo for
 * the recorded version. Only version 0 makes createSchema read the bundled script and run it
 * statement by statement in one transaction. getDatabaseInfo looks the DBINFO table up in the
 * metadata before selecting from it, so a brand-new database reports 0 instead of failing.
 */
package com.jalretia.modules.chat.server.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.SQLScriptError;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.server.db.sql.GenericStatement;
import com.jalretia.modules.chat.server.db.sql.SqlScriptFromResourceReader;
import com.tordara.jalretia.modules.chat.server.db.providers.DbInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The chat database. On start, a database without the chat schema gets it from the schema script
 * shipped with the code, which also records the schema version.
 */
@Singleton
public class ChatHsqlDbHandler extends AbstractHsqlDbHandler implements ChatDbHandler
{
  /**
   * Directory of the file database; the JDBC URL adds "db" to it as the file name prefix.
   */
  public static final String CHAT_DB_PATH = "/opt/zimbra/data/chat/";
  public static final String SCHEMA_SCRIPT = "sql/chat/db_chat_schema.sql";
  private static final String DATABASE_USERNAME = "jalretia";
  private static final String DATABASE_PASSWORD = "";
  private static final String sSQL_SELECT_VERSION = "SELECT VERSION FROM CHAT.DBINFO";

  @Inject
  public ChatHsqlDbHandler()
  {
    // hsqldb.log_size=1 sets the HSQLDB log limit to 1 MB, after which HSQLDB checkpoints on its
    // own.
    this(
      "jdbc:hsqldb:file:" + CHAT_DB_PATH + "db;hsqldb.log_size=1",
      DATABASE_USERNAME,
      DATABASE_PASSWORD
    );
  }

  public ChatHsqlDbHandler(
    String databaseUrl,
    String username,
    String password
  )
  {
    super(databaseUrl, username, password);
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // The base class must start before the version check, because getDatabaseInfo opens a
    // connection.
    super.start();
    // Version 0 covers both a missing DBINFO table and an empty one; any other version skips the
    // script entirely.
    if( getDatabaseInfo().getVersion() == 0 )
    {
      createSchema();
    }
  }

  private void createSchema() throws Service.ServiceStartException
  {
    ZELog.chat.info("Creating the chat database schema");
    try
    {
      // The script is read and split before any connection is opened, so a missing resource fails
      // without touching the database.
      SqlScriptFromResourceReader script = new SqlScriptFromResourceReader(SCHEMA_SCRIPT);
      script.populate();
      try( Connection connection = getConnection() )
      {
        // With auto-commit off, the statements are committed together at the end, or rolled back
        // together on an error.
        connection.setAutoCommit(false);
        try( Statement statement = connection.createStatement() )
        {
          for( GenericStatement sqlStatement : script )
          {
            statement.execute(sqlStatement.sql());
          }
          connection.commit();
        }
        catch( SQLException e )
        {
          // The rollback runs before the exception is rethrown; the outer catch then turns it into
          // a start failure.
          connection.rollback();
          throw e;
        }
      }
    }
    catch( SQLScriptError | SQLException e )
    {
      // Script read errors and SQL errors both end up as one ServiceStartException, which keeps
      // the cause.
      throw new Service.ServiceStartException("Unable to create the chat database schema: " + e.getMessage(), e);
    }
  }

  @Override
  public String getAlias()
  {
    return "chat";
  }

  /**
   * Reads the version the schema script recorded. A database without the chat schema has version
   * 0; a database that cannot be reached fails with an unchecked exception.
   */
  @Override
  public DbInfo getDatabaseInfo()
  {
    try( Connection connection = getConnection() )
    {
      // Looks for table DBINFO in schema CHAT; null catalog and types mean any catalog and any
      // table type.
      try( ResultSet tables = connection.getMetaData().getTables(null, "CHAT", "DBINFO", null) )
      {
        if( !tables.next() )
        {
          return new DbInfo();
        }
      }
      try( PreparedStatement statement = connection.prepareStatement(sSQL_SELECT_VERSION);
           ResultSet resultSet = statement.executeQuery() )
      {
        // A DBINFO table with no rows also gives version 0, so start() would run the schema script
        // again.
        return resultSet.next() ? new DbInfo(resultSet.getInt("VERSION")) : new DbInfo();
      }
    }
    catch( SQLException e )
    {
      // The exception is unchecked, so start() passes it on as it is rather than as a
      // ServiceStartException.
      throw new RuntimeException("Unable to read the chat database version", e);
    }
  }
}
