package com.jalretia.modules.chat.server.db;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHandler;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An in-process HSQLDB database reached through a JDBC URL. Every connection uses the schema named
 * by getAlias as its default schema once that schema exists, so unqualified table names resolve
 * there.
 */
public abstract class AbstractHsqlDbHandler implements DbHandler
{
  private final String mDatabaseUrl;
  private final String mUsername;
  private final String mPassword;
  private volatile boolean mStarted;

  public AbstractHsqlDbHandler(
    String databaseUrl,
    String username,
    String password
  )
  {
    mDatabaseUrl = databaseUrl;
    mUsername = username;
    mPassword = password;
    mStarted = false;
  }

  /**
   * Name of the schema that holds this database's tables.
   */
  public abstract String getAlias();

  @Override
  public void start() throws Service.ServiceStartException
  {
    try
    {
      Class.forName("org.hsqldb.jdbc.JDBCDriver");
      // Opening the first connection creates or opens the database files.
      DriverManager.getConnection(mDatabaseUrl, mUsername, mPassword).close();
      mStarted = true;
    }
    catch( ClassNotFoundException | SQLException e )
    {
      throw new Service.ServiceStartException("Unable to open database " + getAlias() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Writes the database to disk and closes it. Connections asked for afterwards fail until start
   * runs again.
   */
  @Override
  public void stop()
  {
    if( !mStarted )
    {
      return;
    }
    mStarted = false;
    try( Connection connection = DriverManager.getConnection(mDatabaseUrl, mUsername, mPassword);
         Statement statement = connection.createStatement() )
    {
      statement.execute("SHUTDOWN");
    }
    catch( SQLException e )
    {
      ZELog.core.warn("Unable to shut down database " + getAlias() + ": " + ZEUtils.exceptionToString(e));
    }
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    if( !mStarted )
    {
      throw new SqlConnectionClosed();
    }
    Connection connection = DriverManager.getConnection(mDatabaseUrl, mUsername, mPassword);
    String schema = getAlias().toUpperCase();
    try( ResultSet schemas = connection.getMetaData().getSchemas(null, schema) )
    {
      if( schemas.next() )
      {
        connection.setSchema(schema);
      }
    }
    return connection;
  }

  /**
   * The statements are written for HSQLDB already.
   */
  @Override
  public String cleanSql(String sql)
  {
    return sql;
  }
}
