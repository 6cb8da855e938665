/*
 * Stand-in for the host mail server's ZAL layer: Connection, a JDBC connection to the host database
 * (see lib.ZimbraDatabase). It hands every call on to the HSQLDB connection it wraps; the one
 * MySQL-only statement the extension sends, SET FOREIGN_KEY_CHECKS, becomes HSQLDB's referential
 * integrity switch. commit, rollback and close throw the unchecked ZimbraException, as the
 * host's callers expect.
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.ZimbraException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Connection implements java.sql.Connection
{
  private static final Pattern sForeignKeyChecks =
    Pattern.compile("\\s*SET\\s+FOREIGN_KEY_CHECKS\\s*=\\s*([01])\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

  private final java.sql.Connection mConnection;

  public Connection(java.sql.Connection connection)
  {
    mConnection = connection;
  }

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    Matcher matcher = sForeignKeyChecks.matcher(sql);
    // Only a statement that is nothing but this switch is rewritten, in any letter case and with
    // optional spaces and one trailing semicolon: for example "set foreign_key_checks = 0;" is
    // sent as SET DATABASE REFERENTIAL INTEGRITY FALSE, and a value of 1 gives TRUE. This differs
    // from a plain JDBC connection, which hands the SQL text to its driver as written. Any other
    // SQL, including one that only contains the switch among other text, goes to the wrapped
    // connection unchanged.
    if (matcher.matches())
    {
      sql = "SET DATABASE REFERENTIAL INTEGRITY " + ("1".equals(matcher.group(1)) ? "TRUE" : "FALSE");
    }
    return mConnection.prepareStatement(sql);
  }

  @Override
  public void commit()
  {
    try
    {
      mConnection.commit();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("database commit failed", e);
    }
  }

  @Override
  public void rollback()
  {
    try
    {
      mConnection.rollback();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("database rollback failed", e);
    }
  }

  @Override
  public void close()
  {
    try
    {
      mConnection.close();
    }
    catch (SQLException e)
    {
      throw new ZimbraException("database close failed", e);
    }
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException
  {
    mConnection.setTransactionIsolation(level);
  }

  public void closeStatement(PreparedStatement statement)
  {
    if (statement != null)
    {
      try
      {
        statement.close();
      }
      catch (SQLException ignore)
      {
      }
    }
  }

  @Override
  public java.sql.Statement createStatement() throws java.sql.SQLException
  {
    return mConnection.createStatement();
  }

  @Override
  public java.sql.CallableStatement prepareCall(String sql) throws java.sql.SQLException
  {
    return mConnection.prepareCall(sql);
  }

  @Override
  public String nativeSQL(String sql) throws java.sql.SQLException
  {
    return mConnection.nativeSQL(sql);
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws java.sql.SQLException
  {
    mConnection.setAutoCommit(autoCommit);
  }

  @Override
  public boolean getAutoCommit() throws java.sql.SQLException
  {
    return mConnection.getAutoCommit();
  }

  @Override
  public boolean isClosed() throws java.sql.SQLException
  {
    return mConnection.isClosed();
  }

  @Override
  public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException
  {
    return mConnection.getMetaData();
  }

  @Override
  public void setReadOnly(boolean readOnly) throws java.sql.SQLException
  {
    mConnection.setReadOnly(readOnly);
  }

  @Override
  public boolean isReadOnly() throws java.sql.SQLException
  {
    return mConnection.isReadOnly();
  }

  @Override
  public void setCatalog(String catalog) throws java.sql.SQLException
  {
    mConnection.setCatalog(catalog);
  }

  @Override
  public String getCatalog() throws java.sql.SQLException
  {
    return mConnection.getCatalog();
  }

  @Override
  public int getTransactionIsolation() throws java.sql.SQLException
  {
    return mConnection.getTransactionIsolation();
  }

  @Override
  public java.sql.SQLWarning getWarnings() throws java.sql.SQLException
  {
    return mConnection.getWarnings();
  }

  @Override
  public void clearWarnings() throws java.sql.SQLException
  {
    mConnection.clearWarnings();
  }

  @Override
  public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException
  {
    return mConnection.createStatement(resultSetType, resultSetConcurrency);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException
  {
    return mConnection.prepareStatement(sql, resultSetType, resultSetConcurrency);
  }

  @Override
  public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException
  {
    return mConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws java.sql.SQLException
  {
    return mConnection.getTypeMap();
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws java.sql.SQLException
  {
    mConnection.setTypeMap(map);
  }

  @Override
  public void setHoldability(int holdability) throws java.sql.SQLException
  {
    mConnection.setHoldability(holdability);
  }

  @Override
  public int getHoldability() throws java.sql.SQLException
  {
    return mConnection.getHoldability();
  }

  @Override
  public java.sql.Savepoint setSavepoint() throws java.sql.SQLException
  {
    return mConnection.setSavepoint();
  }

  @Override
  public java.sql.Savepoint setSavepoint(String name) throws java.sql.SQLException
  {
    return mConnection.setSavepoint(name);
  }

  @Override
  public void rollback(java.sql.Savepoint savepoint) throws java.sql.SQLException
  {
    mConnection.rollback(savepoint);
  }

  @Override
  public void releaseSavepoint(java.sql.Savepoint savepoint) throws java.sql.SQLException
  {
    mConnection.releaseSavepoint(savepoint);
  }

  @Override
  public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException
  {
    return mConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException
  {
    return mConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException
  {
    return mConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws java.sql.SQLException
  {
    return mConnection.prepareStatement(sql, autoGeneratedKeys);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws java.sql.SQLException
  {
    return mConnection.prepareStatement(sql, columnIndexes);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames) throws java.sql.SQLException
  {
    return mConnection.prepareStatement(sql, columnNames);
  }

  @Override
  public java.sql.Clob createClob() throws java.sql.SQLException
  {
    return mConnection.createClob();
  }

  @Override
  public java.sql.Blob createBlob() throws java.sql.SQLException
  {
    return mConnection.createBlob();
  }

  @Override
  public java.sql.NClob createNClob() throws java.sql.SQLException
  {
    return mConnection.createNClob();
  }

  @Override
  public java.sql.SQLXML createSQLXML() throws java.sql.SQLException
  {
    return mConnection.createSQLXML();
  }

  @Override
  public boolean isValid(int timeout) throws java.sql.SQLException
  {
    return mConnection.isValid(timeout);
  }

  @Override
  public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException
  {
    mConnection.setClientInfo(name, value);
  }

  @Override
  public void setClientInfo(Properties properties) throws java.sql.SQLClientInfoException
  {
    mConnection.setClientInfo(properties);
  }

  @Override
  public String getClientInfo(String name) throws java.sql.SQLException
  {
    return mConnection.getClientInfo(name);
  }

  @Override
  public Properties getClientInfo() throws java.sql.SQLException
  {
    return mConnection.getClientInfo();
  }

  @Override
  public java.sql.Array createArrayOf(String typeName, Object[] elements) throws java.sql.SQLException
  {
    return mConnection.createArrayOf(typeName, elements);
  }

  @Override
  public java.sql.Struct createStruct(String typeName, Object[] attributes) throws java.sql.SQLException
  {
    return mConnection.createStruct(typeName, attributes);
  }

  @Override
  public void setSchema(String schema) throws java.sql.SQLException
  {
    mConnection.setSchema(schema);
  }

  @Override
  public String getSchema() throws java.sql.SQLException
  {
    return mConnection.getSchema();
  }

  @Override
  public void abort(Executor executor) throws java.sql.SQLException
  {
    mConnection.abort(executor);
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws java.sql.SQLException
  {
    mConnection.setNetworkTimeout(executor, milliseconds);
  }

  @Override
  public int getNetworkTimeout() throws java.sql.SQLException
  {
    return mConnection.getNetworkTimeout();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws java.sql.SQLException
  {
    return mConnection.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException
  {
    return mConnection.isWrapperFor(iface);
  }
}
