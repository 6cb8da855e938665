package com.jalretia.lib.db;

import com.tordara.jalretia.lib.log.ZELog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Runs SQL through JDBC on the connections of a DbHandler; every statement passes through the
 * handler's cleanSql first. Parameters are bound by a ParametersFactory, which returns the next
 * free parameter index; each row of a result is handed to an Accumulator (or ResultSetFactory).
 * Methods that take no connection open one, use it and close it.
 */
public class DbHelper
{
  /**
   * Binds the statement's parameters and returns the index after the last one bound.
   */
  public interface ParametersFactory
  {
    int init(PreparedStatement preparedStatement) throws SQLException;
  }

  /**
   * Turns the current row into a value.
   */
  public interface Accumulator<T>
  {
    T create(ResultSetHelper rs, DbConnection connection) throws Exception;
  }

  public interface ResultSetFactory<T> extends Accumulator<T>
  {
  }

  private static final ParametersFactory sNoParameters = preparedStatement -> 1;

  private final DbHandler mDbHandler;

  public DbHelper(DbHandler dbHandler)
  {
    mDbHandler = dbHandler;
  }

  /**
   * A connection with auto-commit on.
   */
  public DbConnection beginConnection() throws SQLException
  {
    return new DbConnection(mDbHandler.getConnection(), mDbHandler, true);
  }

  /**
   * A connection with auto-commit off; end it with commitAndClose or rollbackAndClose.
   */
  public DbConnection beginTransaction() throws SQLException
  {
    return new DbConnection(mDbHandler.getConnection(), mDbHandler, false);
  }

  /**
   * Rolls back and closes, ignoring a null connection and any error.
   */
  public void rollbackAndClose(DbConnection connection)
  {
    if (connection != null)
    {
      try
      {
        connection.rollbackAndClose();
      }
      catch (SQLException ignore)
      {
      }
    }
  }

  public int executeQuery(DbConnection connection, String sql) throws SQLException
  {
    return execute(connection, sql, sNoParameters, null);
  }

  public int executeQuery(DbConnection connection, String sql, ParametersFactory parametersFactory) throws SQLException
  {
    return execute(connection, sql, parametersFactory, null);
  }

  public <T> int executeQuery(DbConnection connection, String sql, ParametersFactory parametersFactory, Accumulator<T> accumulator)
    throws SQLException
  {
    return execute(connection, sql, parametersFactory, accumulator);
  }

  /**
   * Runs the statement in a transaction of its own, committed at the end.
   */
  public int executeTransactionQuery(String sql, ParametersFactory parametersFactory) throws SQLException
  {
    DbConnection connection = beginTransaction();
    try
    {
      int result = execute(connection, sql, parametersFactory, null);
      connection.commitAndClose();
      return result;
    }
    catch (SQLException | RuntimeException e)
    {
      rollbackAndClose(connection);
      throw e;
    }
  }

  public int query(String sql) throws SQLException
  {
    return query(sql, sNoParameters);
  }

  public int query(String sql, ParametersFactory parametersFactory) throws SQLException
  {
    return query(sql, parametersFactory, null);
  }

  public <T> int query(String sql, ParametersFactory parametersFactory, Accumulator<T> accumulator) throws SQLException
  {
    try (DbConnection connection = beginConnection())
    {
      return execute(connection, sql, parametersFactory, accumulator);
    }
  }

  public <T> int query(String sql, Accumulator<T> accumulator) throws SQLException
  {
    return query(sql, sNoParameters, accumulator);
  }

  public int query(DbConnection connection, String sql, ParametersFactory parametersFactory) throws SQLException
  {
    return execute(connection, sql, parametersFactory, null);
  }

  public <T> int query(DbConnection connection, String sql, Accumulator<T> accumulator) throws SQLException
  {
    return execute(connection, sql, sNoParameters, accumulator);
  }

  public <T> int query(DbConnection connection, String sql, ParametersFactory parametersFactory, Accumulator<T> accumulator)
    throws SQLException
  {
    return execute(connection, sql, parametersFactory, accumulator);
  }

  /**
   * The values of all rows, read at once on a connection of its own.
   */
  public <T> Iterator<T> buildIterator(String sql, ParametersFactory parametersFactory, Accumulator<T> accumulator)
    throws SQLException
  {
    try (DbConnection connection = beginConnection())
    {
      return buildIterator(connection, sql, parametersFactory, accumulator);
    }
  }

  public <T> Iterator<T> buildIterator(DbConnection connection, String sql, ParametersFactory parametersFactory, Accumulator<T> accumulator)
    throws SQLException
  {
    List<T> values = new ArrayList<>();
    execute(connection, sql, parametersFactory, (rs, dbConnection) -> {
      values.add(accumulator.create(rs, dbConnection));
      return null;
    });
    return values.iterator();
  }

  /**
   * Reads the rows page by page as the iterator advances: the statement must end with
   * "LIMIT ? OFFSET ?", which are bound after the parameters of the factory. Each page is read on
   * a connection of its own.
   */
  public <T> Iterator<T> buildGlobalIterator(String sql, ParametersFactory parametersFactory, Accumulator<T> accumulator, int pageSize)
    throws SQLException
  {
    return new PagedIterator<>(null, sql, parametersFactory, accumulator, pageSize);
  }

  /**
   * As the other buildGlobalIterator, with every page read on the given connection; a failure to
   * read the first page is thrown unchecked, as the later pages are.
   */
  public <T> Iterator<T> buildGlobalIterator(
    DbConnection connection,
    String sql,
    ParametersFactory parametersFactory,
    Accumulator<T> accumulator,
    int pageSize
  )
  {
    try
    {
      return new PagedIterator<>(connection, sql, parametersFactory, accumulator, pageSize);
    }
    catch (SQLException e)
    {
      throw new RuntimeException(e);
    }
  }

  private <T> int execute(DbConnection connection, String sql, ParametersFactory parametersFactory, Accumulator<T> accumulator)
    throws SQLException
  {
    try (PreparedStatement preparedStatement = connection.prepareStatement(sql))
    {
      parametersFactory.init(preparedStatement);
      if (!preparedStatement.execute())
      {
        return preparedStatement.getUpdateCount();
      }
      int rows = 0;
      try (ResultSet resultSet = preparedStatement.getResultSet())
      {
        ResultSetHelper resultSetHelper = new ResultSetHelper(resultSet);
        while (resultSet.next())
        {
          ++rows;
          if (accumulator != null)
          {
            create(accumulator, resultSetHelper, connection);
          }
        }
      }
      return rows;
    }
  }

  private static <T> T create(Accumulator<T> accumulator, ResultSetHelper rs, DbConnection connection) throws SQLException
  {
    try
    {
      return accumulator.create(rs, connection);
    }
    catch (SQLException | RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  private class PagedIterator<T> implements Iterator<T>
  {
    private final DbConnection      mConnection;
    private final String            mSql;
    private final ParametersFactory mParametersFactory;
    private final Accumulator<T>    mAccumulator;
    private final int               mPageSize;
    private Iterator<T>             mPage;
    private int                     mOffset = 0;
    private boolean                 mLastPage = false;

    PagedIterator(DbConnection connection, String sql, ParametersFactory parametersFactory, Accumulator<T> accumulator, int pageSize)
      throws SQLException
    {
      mConnection = connection;
      mSql = sql;
      mParametersFactory = parametersFactory;
      mAccumulator = accumulator;
      mPageSize = pageSize;
      readPage();
    }

    private void readPage() throws SQLException
    {
      ParametersFactory pageParameters = preparedStatement -> {
        int index = mParametersFactory.init(preparedStatement);
        preparedStatement.setInt(index++, mPageSize);
        preparedStatement.setInt(index++, mOffset);
        return index;
      };
      List<T> values = new ArrayList<>();
      Accumulator<Void> collector = (rs, connection) -> {
        values.add(mAccumulator.create(rs, connection));
        return null;
      };
      if (mConnection == null)
      {
        query(mSql, pageParameters, collector);
      }
      else
      {
        execute(mConnection, mSql, pageParameters, collector);
      }
      mOffset += values.size();
      mLastPage = values.size() < mPageSize;
      mPage = values.iterator();
    }

    @Override
    public boolean hasNext()
    {
      if (!mPage.hasNext() && !mLastPage)
      {
        try
        {
          readPage();
        }
        catch (SQLException e)
        {
          throw new RuntimeException(e);
        }
      }
      return mPage.hasNext();
    }

    @Override
    public T next()
    {
      if (!hasNext())
      {
        throw new NoSuchElementException();
      }
      return mPage.next();
    }
  }

  /**
   * A JDBC connection of a DbHandler. Statements prepared through it pass through the handler's
   * cleanSql.
   */
  public static class DbConnection implements AutoCloseable
  {
    private final Connection mConnection;
    private final DbHandler  mDbHandler;

    public DbConnection(Connection connection, DbHandler dbHandler, boolean autoCommit) throws SQLException
    {
      mConnection = connection;
      mDbHandler = dbHandler;
      if (mConnection.getAutoCommit() != autoCommit)
      {
        mConnection.setAutoCommit(autoCommit);
      }
    }

    public Connection getConnection()
    {
      return mConnection;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
      return mConnection.prepareStatement(mDbHandler.cleanSql(sql));
    }

    public PreparedStatement prepareStatementReturningGeneratedKeys(String sql) throws SQLException
    {
      return mConnection.prepareStatement(mDbHandler.cleanSql(sql), Statement.RETURN_GENERATED_KEYS);
    }

    public void commit() throws SQLException
    {
      if (!mConnection.getAutoCommit())
      {
        mConnection.commit();
      }
    }

    public void rollback() throws SQLException
    {
      if (!mConnection.getAutoCommit())
      {
        mConnection.rollback();
      }
    }

    public void commitAndClose() throws SQLException
    {
      try
      {
        commit();
      }
      finally
      {
        close();
      }
    }

    /**
     * Rolls back and closes; the connection is closed even when the rollback fails, and the
     * rollback's error is thrown.
     */
    public void rollbackAndClose() throws SQLException
    {
      try
      {
        rollback();
      }
      finally
      {
        close();
      }
    }

    /**
     * Closes the JDBC connection; a failure to close is logged, not thrown.
     */
    @Override
    public void close()
    {
      try
      {
        mConnection.close();
      }
      catch (SQLException ex)
      {
        ZELog.core.warn("Unable to close the database connection: " + ex.getMessage());
      }
    }
  }
}
