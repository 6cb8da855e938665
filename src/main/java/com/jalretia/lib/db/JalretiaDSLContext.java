/*
 * Builds jOOQ DSLContexts for the HSQLDB dialect whose connections come from a DbHelper wrapped
 * around the given DbHandler. Each getDslContext call creates a fresh configuration with its own
 * connection provider. jOOQ calls acquire before running a query and release afterwards, so every
 * acquired connection is closed when jOOQ gives it back.
 */
package com.jalretia.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;
import org.jooq.ConnectionProvider;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.impl.DefaultExecuteListener;

public class JalretiaDSLContext
{
  private final DbHelper dbHelper;

  public JalretiaDSLContext(DbHandler dbHandler)
  {
    dbHelper = new DbHelper(
      dbHandler
    );
  }

  public DSLContext getDslContext()
  {
    DefaultConfiguration jooqConfiguration = new DefaultConfiguration();
    jooqConfiguration.set(new ConnectionProvider()
    {
      @Override
      public Connection acquire() throws DataAccessException
      {
        try
        {
          // Each acquire opens a new connection through the helper; connections are not pooled or
          // reused here.
          return dbHelper.beginConnection().getConnection();
        }
        catch (SQLException error)
        {
          // SQLException is checked and cannot leave acquire, so it is wrapped in jOOQ's unchecked
          // DataAccessException with the original as its cause.
          throw new DataAccessException(error.getMessage(), error);
        }
      }

      @Override
      public void release(Connection connection) throws DataAccessException
      {
        // Close errors are swallowed, so a failing close never masks the result of the query.
        DbUtils.closeQuietly(connection);
      }
    });
    jooqConfiguration.set(new DefaultExecuteListener());

    jooqConfiguration.set(SQLDialect.HSQLDB);
    return DSL.using(jooqConfiguration);
  }
}
