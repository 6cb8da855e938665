/*
 * Runs the drive database as an HSQLDB file database through AbstractHsqlDbHandler. setUp is a
 * separate step from start: it issues an HSQLDB CHECKPOINT, which writes the current data to the
 * database files.
 */
package com.jalretia.modules.chat.server.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The drive database. Its schema comes from the drive update scripts, run after start; setUp then
 * writes the updated database to disk.
 */
@Singleton
public class DriveHsqlDbHandler extends AbstractHsqlDbHandler implements DriveDbHandler
{
  public static final String DRIVE_DB_PATH = "/opt/zimbra/data/drive/";
  private static final String DATABASE_USERNAME = "jalretia";
  private static final String DATABASE_PASSWORD = "";

  @Inject
  public DriveHsqlDbHandler()
  {
    // Same URL form as the chat database, under the drive directory instead.
    this(
      "jdbc:hsqldb:file:" + DRIVE_DB_PATH + "db;hsqldb.log_size=1",
      DATABASE_USERNAME,
      DATABASE_PASSWORD
    );
  }

  public DriveHsqlDbHandler(
    String databaseUrl,
    String username,
    String password
  )
  {
    super(databaseUrl, username, password);
  }

  public void setUp() throws Service.ServiceStartException
  {
    try( Connection connection = getConnection();
         Statement statement = connection.createStatement() )
    {
      // CHECKPOINT is an HSQLDB command; it saves the database state to disk and starts a new log.
      statement.execute("CHECKPOINT");
    }
    catch( SQLException e )
    {
      // Any SQL failure, including failing to connect, stops the service start and keeps the
      // cause.
      throw new Service.ServiceStartException("Unable to set up the drive database: " + e.getMessage(), e);
    }
  }

  @Override
  public String getAlias()
  {
    return "drive";
  }
}
