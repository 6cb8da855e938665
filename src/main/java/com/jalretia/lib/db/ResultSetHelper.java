/*
 * Wraps one JDBC ResultSet and reads columns by name from whatever row the cursor is on. next
 * moves that cursor, so the caller decides when each row is read. The primitive getters read the
 * column and then ask wasNull, so an SQL NULL comes back as null rather than JDBC's 0 or false.
 * The getNonnull and opt methods are built on these boxed getters.
 */
package com.jalretia.lib.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the current row of a result set. The getters return null for an SQL NULL; the
 * getNonnull ones throw SQLException for it, and the opt ones return the given default.
 */
public class ResultSetHelper
{
  private final ResultSet mResultSet;
  private Set<String> mColumns;

  public ResultSetHelper(ResultSet resultSet)
  {
    mResultSet = resultSet;
  }

  public ResultSet getResultSet()
  {
    return mResultSet;
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    return mResultSet.getMetaData();
  }

  public boolean next() throws SQLException
  {
    return mResultSet.next();
  }

  /**
   * Whether the result has a column of that name or label, in any case.
   */
  public boolean hasColumn(String column) throws SQLException
  {
    // The column set is built on the first call and reused afterwards, since every row of one
    // result set has the same columns.
    if (mColumns == null)
    {
      Set<String> columns = new HashSet<>();
      ResultSetMetaData metaData = mResultSet.getMetaData();
      for (int i = 1; i <= metaData.getColumnCount(); i++)
      {
        // Both the label and the name are stored upper-cased, so an alias and the underlying
        // column both match. For example, with "SELECT id AS itemId", hasColumn("ITEMID") and
        // hasColumn("itemid") are both true.
        columns.add(metaData.getColumnLabel(i).toUpperCase());
        columns.add(metaData.getColumnName(i).toUpperCase());
      }
      mColumns = columns;
    }
    return mColumns.contains(column.toUpperCase());
  }

  public String getString(String column) throws SQLException
  {
    return mResultSet.getString(column);
  }

  public byte[] getBytes(String column) throws SQLException
  {
    return mResultSet.getBytes(column);
  }

  public Boolean getBoolean(String column) throws SQLException
  {
    boolean value = mResultSet.getBoolean(column);
    // wasNull reports on the last column read, so it must be asked right after the getter. A NULL
    // integer column reads as 0, wasNull is then true, and the result is null.
    return mResultSet.wasNull() ? null : value;
  }

  public Byte getByte(String column) throws SQLException
  {
    byte value = mResultSet.getByte(column);
    return mResultSet.wasNull() ? null : value;
  }

  public Short getShort(String column) throws SQLException
  {
    short value = mResultSet.getShort(column);
    return mResultSet.wasNull() ? null : value;
  }

  public Integer getInt(String column) throws SQLException
  {
    int value = mResultSet.getInt(column);
    return mResultSet.wasNull() ? null : value;
  }

  public Long getLong(String column) throws SQLException
  {
    long value = mResultSet.getLong(column);
    return mResultSet.wasNull() ? null : value;
  }

  public Timestamp getTimestamp(String column) throws SQLException
  {
    return mResultSet.getTimestamp(column);
  }

  public String getNonnullString(String column) throws SQLException
  {
    return nonnull(column, getString(column));
  }

  public Boolean getNonnullBoolean(String column) throws SQLException
  {
    return nonnull(column, getBoolean(column));
  }

  public Byte getNonnullByte(String column) throws SQLException
  {
    return nonnull(column, getByte(column));
  }

  public Short getNonnullShort(String column) throws SQLException
  {
    return nonnull(column, getShort(column));
  }

  public Integer getNonnullInt(String column) throws SQLException
  {
    return nonnull(column, getInt(column));
  }

  public Long getNonnullLong(String column) throws SQLException
  {
    return nonnull(column, getLong(column));
  }

  public Timestamp getNonnullTimestamp(String column) throws SQLException
  {
    return nonnull(column, getTimestamp(column));
  }

  public short optShort(String column, short defaultValue) throws SQLException
  {
    Short value = getShort(column);
    // The null check comes before unboxing, so a NULL column yields defaultValue instead of a
    // NullPointerException.
    return value == null ? defaultValue : value;
  }

  public int optInt(String column, int defaultValue) throws SQLException
  {
    Integer value = getInt(column);
    return value == null ? defaultValue : value;
  }

  public long optLong(String column, long defaultValue) throws SQLException
  {
    Long value = getLong(column);
    return value == null ? defaultValue : value;
  }

  public String optString(String column, String defaultValue) throws SQLException
  {
    String value = getString(column);
    return value == null ? defaultValue : value;
  }

  /**
   * Closes the result set; a failure to close is ignored.
   */
  public void close()
  {
    try
    {
      mResultSet.close();
    }
    catch (SQLException ignore)
    {
    }
  }

  private static <T> T nonnull(String column, T value) throws SQLException
  {
    // The exception names the column, so the NULL that failed can be traced in the query.
    if (value == null)
    {
      throw new SQLException("Column " + column + " is null");
    }
    return value;
  }
}
