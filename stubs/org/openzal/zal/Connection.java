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
  public java.sql.CallableStatement prepareCall(String a0) throws java.sql.SQLException
  {
    return mConnection.prepareCall(a0);
  }

  @Override
  public String nativeSQL(String a0) throws java.sql.SQLException
  {
    return mConnection.nativeSQL(a0);
  }

  @Override
  public void setAutoCommit(boolean a0) throws java.sql.SQLException
  {
    mConnection.setAutoCommit(a0);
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
  public void setReadOnly(boolean a0) throws java.sql.SQLException
  {
    mConnection.setReadOnly(a0);
  }

  @Override
  public boolean isReadOnly() throws java.sql.SQLException
  {
    return mConnection.isReadOnly();
  }

  @Override
  public void setCatalog(String a0) throws java.sql.SQLException
  {
    mConnection.setCatalog(a0);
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
  public java.sql.Statement createStatement(int a0, int a1) throws java.sql.SQLException
  {
    return mConnection.createStatement(a0, a1);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String a0, int a1, int a2) throws java.sql.SQLException
  {
    return mConnection.prepareStatement(a0, a1, a2);
  }

  @Override
  public java.sql.CallableStatement prepareCall(String a0, int a1, int a2) throws java.sql.SQLException
  {
    return mConnection.prepareCall(a0, a1, a2);
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws java.sql.SQLException
  {
    return mConnection.getTypeMap();
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> a0) throws java.sql.SQLException
  {
    mConnection.setTypeMap(a0);
  }

  @Override
  public void setHoldability(int a0) throws java.sql.SQLException
  {
    mConnection.setHoldability(a0);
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
  public java.sql.Savepoint setSavepoint(String a0) throws java.sql.SQLException
  {
    return mConnection.setSavepoint(a0);
  }

  @Override
  public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException
  {
    mConnection.rollback(a0);
  }

  @Override
  public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException
  {
    mConnection.releaseSavepoint(a0);
  }

  @Override
  public java.sql.Statement createStatement(int a0, int a1, int a2) throws java.sql.SQLException
  {
    return mConnection.createStatement(a0, a1, a2);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws java.sql.SQLException
  {
    return mConnection.prepareStatement(a0, a1, a2, a3);
  }

  @Override
  public java.sql.CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws java.sql.SQLException
  {
    return mConnection.prepareCall(a0, a1, a2, a3);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String a0, int a1) throws java.sql.SQLException
  {
    return mConnection.prepareStatement(a0, a1);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String a0, int[] a1) throws java.sql.SQLException
  {
    return mConnection.prepareStatement(a0, a1);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String a0, String[] a1) throws java.sql.SQLException
  {
    return mConnection.prepareStatement(a0, a1);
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
  public boolean isValid(int a0) throws java.sql.SQLException
  {
    return mConnection.isValid(a0);
  }

  @Override
  public void setClientInfo(String a0, String a1) throws java.sql.SQLClientInfoException
  {
    mConnection.setClientInfo(a0, a1);
  }

  @Override
  public void setClientInfo(Properties a0) throws java.sql.SQLClientInfoException
  {
    mConnection.setClientInfo(a0);
  }

  @Override
  public String getClientInfo(String a0) throws java.sql.SQLException
  {
    return mConnection.getClientInfo(a0);
  }

  @Override
  public Properties getClientInfo() throws java.sql.SQLException
  {
    return mConnection.getClientInfo();
  }

  @Override
  public java.sql.Array createArrayOf(String a0, Object[] a1) throws java.sql.SQLException
  {
    return mConnection.createArrayOf(a0, a1);
  }

  @Override
  public java.sql.Struct createStruct(String a0, Object[] a1) throws java.sql.SQLException
  {
    return mConnection.createStruct(a0, a1);
  }

  @Override
  public void setSchema(String a0) throws java.sql.SQLException
  {
    mConnection.setSchema(a0);
  }

  @Override
  public String getSchema() throws java.sql.SQLException
  {
    return mConnection.getSchema();
  }

  @Override
  public void abort(Executor a0) throws java.sql.SQLException
  {
    mConnection.abort(a0);
  }

  @Override
  public void setNetworkTimeout(Executor a0, int a1) throws java.sql.SQLException
  {
    mConnection.setNetworkTimeout(a0, a1);
  }

  @Override
  public int getNetworkTimeout() throws java.sql.SQLException
  {
    return mConnection.getNetworkTimeout();
  }

  @Override
  public <T> T unwrap(Class<T> a0) throws java.sql.SQLException
  {
    return mConnection.unwrap(a0);
  }

  @Override
  public boolean isWrapperFor(Class<?> a0) throws java.sql.SQLException
  {
    return mConnection.isWrapperFor(a0);
  }
}
