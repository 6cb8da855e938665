/*
 * Adapts a result set whose cursor already sits on its first row so it can be given to code that
 * walks rows with a loop on next(). Only next() behaves differently from the wrapped set: its
 * first call answers true without moving, so the row already reached is not skipped, and each
 * later call moves the real cursor. Every other method, including getters, updaters, cursor moves,
 * metadata, warnings and close, passes straight to the wrapped set and acts on whatever row and
 * state that set holds.
 */
package com.jalretia.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set whose cursor the caller has already moved onto the first row: the first next()
 * stays there and answers true, every other call goes to the wrapped result set.
 */
public class ResultSetOneResultWrapper implements ResultSet
{
  /**
   * Owns the cursor and all row data; the wrapper keeps no copy of any value, so every read or
   * write reaches this set directly.
   */
  private final ResultSet mResultSet;
  /**
   * True until the first next() call; only next() reads or clears it, and no other cursor move
   * changes it.
   */
  private boolean mOnFirstRow;

  /**
   * Precondition: next() has already been called on resultSet and answered true, so its cursor is
   * on a real row. With rows A and B, the caller's next() lands on A; the wrapper's next() calls
   * then answer true on A, true on B and false.
   */
  public ResultSetOneResultWrapper(ResultSet resultSet)
  {
    mResultSet = resultSet;
    // Starting true makes the first next() answer for the row the caller already reached instead
    // of consuming it.
    mOnFirstRow = true;
  }

  /**
   * Moves the real cursor only; if next() has not yet been called on the wrapper, that first call
   * still answers true without moving from the row reached here.
   */
  @Override
  public boolean absolute(int arg0) throws SQLException
  {
    return mResultSet.absolute(arg0);
  }

  @Override
  public void afterLast() throws SQLException
  {
    mResultSet.afterLast();
  }

  /**
   * Leaves mOnFirstRow as it is, so a first next() after this answers true while the wrapped
   * cursor stays before the first row; after that, next() moves normally.
   */
  @Override
  public void beforeFirst() throws SQLException
  {
    mResultSet.beforeFirst();
  }

  @Override
  public void cancelRowUpdates() throws SQLException
  {
    mResultSet.cancelRowUpdates();
  }

  @Override
  public void clearWarnings() throws SQLException
  {
    mResultSet.clearWarnings();
  }

  /**
   * Closes the wrapped set itself, which per JDBC also frees its resources; the wrapper has
   * nothing of its own to release.
   */
  @Override
  public void close() throws SQLException
  {
    mResultSet.close();
  }

  @Override
  public void deleteRow() throws SQLException
  {
    mResultSet.deleteRow();
  }

  @Override
  public int findColumn(java.lang.String arg0) throws SQLException
  {
    return mResultSet.findColumn(arg0);
  }

  /**
   * Cursor moves such as this one are passed on unchanged; the answer reports the wrapped set's
   * success, and mOnFirstRow keeps whatever value it had.
   */
  @Override
  public boolean first() throws SQLException
  {
    return mResultSet.first();
  }

  @Override
  public java.sql.Array getArray(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getArray(arg0);
  }

  @Override
  public java.sql.Array getArray(int arg0) throws SQLException
  {
    return mResultSet.getArray(arg0);
  }

  @Override
  public java.io.InputStream getAsciiStream(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getAsciiStream(arg0);
  }

  @Override
  public java.io.InputStream getAsciiStream(int arg0) throws SQLException
  {
    return mResultSet.getAsciiStream(arg0);
  }

  /**
   * Deprecated JDBC overload with an explicit scale, passed on as is; the driver does the
   * rounding, not this class.
   */
  @Override
  public java.math.BigDecimal getBigDecimal(java.lang.String arg0, int arg1) throws SQLException
  {
    return mResultSet.getBigDecimal(arg0, arg1);
  }

  @Override
  public java.math.BigDecimal getBigDecimal(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getBigDecimal(arg0);
  }

  @Override
  public java.math.BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException
  {
    return mResultSet.getBigDecimal(arg0, arg1);
  }

  @Override
  public java.math.BigDecimal getBigDecimal(int arg0) throws SQLException
  {
    return mResultSet.getBigDecimal(arg0);
  }

  @Override
  public java.io.InputStream getBinaryStream(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getBinaryStream(arg0);
  }

  @Override
  public java.io.InputStream getBinaryStream(int arg0) throws SQLException
  {
    return mResultSet.getBinaryStream(arg0);
  }

  @Override
  public java.sql.Blob getBlob(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getBlob(arg0);
  }

  @Override
  public java.sql.Blob getBlob(int arg0) throws SQLException
  {
    return mResultSet.getBlob(arg0);
  }

  /**
   * Column getters read from the wrapped cursor's current row. Because that cursor is already on
   * the first row, a getter called before the wrapper's first next() already returns first-row
   * values.
   */
  @Override
  public boolean getBoolean(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getBoolean(arg0);
  }

  @Override
  public boolean getBoolean(int arg0) throws SQLException
  {
    return mResultSet.getBoolean(arg0);
  }

  @Override
  public byte getByte(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getByte(arg0);
  }

  @Override
  public byte getByte(int arg0) throws SQLException
  {
    return mResultSet.getByte(arg0);
  }

  @Override
  public byte[] getBytes(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getBytes(arg0);
  }

  @Override
  public byte[] getBytes(int arg0) throws SQLException
  {
    return mResultSet.getBytes(arg0);
  }

  @Override
  public java.io.Reader getCharacterStream(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getCharacterStream(arg0);
  }

  @Override
  public java.io.Reader getCharacterStream(int arg0) throws SQLException
  {
    return mResultSet.getCharacterStream(arg0);
  }

  @Override
  public java.sql.Clob getClob(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getClob(arg0);
  }

  @Override
  public java.sql.Clob getClob(int arg0) throws SQLException
  {
    return mResultSet.getClob(arg0);
  }

  @Override
  public int getConcurrency() throws SQLException
  {
    return mResultSet.getConcurrency();
  }

  @Override
  public java.lang.String getCursorName() throws SQLException
  {
    return mResultSet.getCursorName();
  }

  /**
   * The Calendar goes to the driver, which uses its time zone to build the date; the wrapper
   * neither reads nor changes it.
   */
  @Override
  public java.sql.Date getDate(java.lang.String arg0, java.util.Calendar arg1) throws SQLException
  {
    return mResultSet.getDate(arg0, arg1);
  }

  @Override
  public java.sql.Date getDate(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getDate(arg0);
  }

  @Override
  public java.sql.Date getDate(int arg0, java.util.Calendar arg1) throws SQLException
  {
    return mResultSet.getDate(arg0, arg1);
  }

  @Override
  public java.sql.Date getDate(int arg0) throws SQLException
  {
    return mResultSet.getDate(arg0);
  }

  @Override
  public double getDouble(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getDouble(arg0);
  }

  @Override
  public double getDouble(int arg0) throws SQLException
  {
    return mResultSet.getDouble(arg0);
  }

  @Override
  public int getFetchDirection() throws SQLException
  {
    return mResultSet.getFetchDirection();
  }

  @Override
  public int getFetchSize() throws SQLException
  {
    return mResultSet.getFetchSize();
  }

  @Override
  public float getFloat(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getFloat(arg0);
  }

  @Override
  public float getFloat(int arg0) throws SQLException
  {
    return mResultSet.getFloat(arg0);
  }

  @Override
  public int getHoldability() throws SQLException
  {
    return mResultSet.getHoldability();
  }

  @Override
  public int getInt(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getInt(arg0);
  }

  @Override
  public int getInt(int arg0) throws SQLException
  {
    return mResultSet.getInt(arg0);
  }

  @Override
  public long getLong(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getLong(arg0);
  }

  @Override
  public long getLong(int arg0) throws SQLException
  {
    return mResultSet.getLong(arg0);
  }

  /**
   * Metadata describes the wrapped query's columns, which are the same ones this wrapper exposes,
   * since it adds or hides no column.
   */
  @Override
  public java.sql.ResultSetMetaData getMetaData() throws SQLException
  {
    return mResultSet.getMetaData();
  }

  @Override
  public java.io.Reader getNCharacterStream(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getNCharacterStream(arg0);
  }

  @Override
  public java.io.Reader getNCharacterStream(int arg0) throws SQLException
  {
    return mResultSet.getNCharacterStream(arg0);
  }

  @Override
  public java.sql.NClob getNClob(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getNClob(arg0);
  }

  @Override
  public java.sql.NClob getNClob(int arg0) throws SQLException
  {
    return mResultSet.getNClob(arg0);
  }

  @Override
  public java.lang.String getNString(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getNString(arg0);
  }

  @Override
  public java.lang.String getNString(int arg0) throws SQLException
  {
    return mResultSet.getNString(arg0);
  }

  /**
   * Type conversion to the requested class is left entirely to the driver of the wrapped set.
   */
  @Override
  public <T> T getObject(java.lang.String arg0, java.lang.Class<T> arg1) throws SQLException
  {
    return mResultSet.getObject(arg0, arg1);
  }

  @Override
  public java.lang.Object getObject(java.lang.String arg0, java.util.Map<java.lang.String, java.lang.Class<?>> arg1) throws SQLException
  {
    return mResultSet.getObject(arg0, arg1);
  }

  @Override
  public java.lang.Object getObject(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getObject(arg0);
  }

  @Override
  public <T> T getObject(int arg0, java.lang.Class<T> arg1) throws SQLException
  {
    return mResultSet.getObject(arg0, arg1);
  }

  @Override
  public java.lang.Object getObject(int arg0, java.util.Map<java.lang.String, java.lang.Class<?>> arg1) throws SQLException
  {
    return mResultSet.getObject(arg0, arg1);
  }

  @Override
  public java.lang.Object getObject(int arg0) throws SQLException
  {
    return mResultSet.getObject(arg0);
  }

  @Override
  public java.sql.Ref getRef(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getRef(arg0);
  }

  @Override
  public java.sql.Ref getRef(int arg0) throws SQLException
  {
    return mResultSet.getRef(arg0);
  }

  /**
   * Reports the wrapped cursor's row number, so it already gives the first row's number both
   * before and after the wrapper's first next(), since that call does not move.
   */
  @Override
  public int getRow() throws SQLException
  {
    return mResultSet.getRow();
  }

  @Override
  public java.sql.RowId getRowId(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getRowId(arg0);
  }

  @Override
  public java.sql.RowId getRowId(int arg0) throws SQLException
  {
    return mResultSet.getRowId(arg0);
  }

  @Override
  public java.sql.SQLXML getSQLXML(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getSQLXML(arg0);
  }

  @Override
  public java.sql.SQLXML getSQLXML(int arg0) throws SQLException
  {
    return mResultSet.getSQLXML(arg0);
  }

  @Override
  public short getShort(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getShort(arg0);
  }

  @Override
  public short getShort(int arg0) throws SQLException
  {
    return mResultSet.getShort(arg0);
  }

  /**
   * Returns the statement that produced the wrapped set, not anything tied to this wrapper.
   */
  @Override
  public java.sql.Statement getStatement() throws SQLException
  {
    return mResultSet.getStatement();
  }

  @Override
  public java.lang.String getString(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getString(arg0);
  }

  @Override
  public java.lang.String getString(int arg0) throws SQLException
  {
    return mResultSet.getString(arg0);
  }

  @Override
  public java.sql.Time getTime(java.lang.String arg0, java.util.Calendar arg1) throws SQLException
  {
    return mResultSet.getTime(arg0, arg1);
  }

  @Override
  public java.sql.Time getTime(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getTime(arg0);
  }

  @Override
  public java.sql.Time getTime(int arg0, java.util.Calendar arg1) throws SQLException
  {
    return mResultSet.getTime(arg0, arg1);
  }

  @Override
  public java.sql.Time getTime(int arg0) throws SQLException
  {
    return mResultSet.getTime(arg0);
  }

  @Override
  public java.sql.Timestamp getTimestamp(java.lang.String arg0, java.util.Calendar arg1) throws SQLException
  {
    return mResultSet.getTimestamp(arg0, arg1);
  }

  @Override
  public java.sql.Timestamp getTimestamp(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getTimestamp(arg0);
  }

  @Override
  public java.sql.Timestamp getTimestamp(int arg0, java.util.Calendar arg1) throws SQLException
  {
    return mResultSet.getTimestamp(arg0, arg1);
  }

  @Override
  public java.sql.Timestamp getTimestamp(int arg0) throws SQLException
  {
    return mResultSet.getTimestamp(arg0);
  }

  @Override
  public int getType() throws SQLException
  {
    return mResultSet.getType();
  }

  @Override
  public java.net.URL getURL(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getURL(arg0);
  }

  @Override
  public java.net.URL getURL(int arg0) throws SQLException
  {
    return mResultSet.getURL(arg0);
  }

  /**
   * Deprecated JDBC stream getter, passed on as is like the others.
   */
  @Override
  public java.io.InputStream getUnicodeStream(java.lang.String arg0) throws SQLException
  {
    return mResultSet.getUnicodeStream(arg0);
  }

  @Override
  public java.io.InputStream getUnicodeStream(int arg0) throws SQLException
  {
    return mResultSet.getUnicodeStream(arg0);
  }

  /**
   * Warnings are those the wrapped set gathered, including any from the caller's own earlier
   * next() call.
   */
  @Override
  public java.sql.SQLWarning getWarnings() throws SQLException
  {
    return mResultSet.getWarnings();
  }

  @Override
  public void insertRow() throws SQLException
  {
    mResultSet.insertRow();
  }

  /**
   * Reads the wrapped set's real position: with a single row, this becomes true only after the
   * wrapper's second next() call moved the cursor past it and answered false.
   */
  @Override
  public boolean isAfterLast() throws SQLException
  {
    return mResultSet.isAfterLast();
  }

  @Override
  public boolean isBeforeFirst() throws SQLException
  {
    return mResultSet.isBeforeFirst();
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    return mResultSet.isClosed();
  }

  /**
   * Answers about the real cursor, so it is true both before and after the wrapper's first next(),
   * while the cursor stays on that row.
   */
  @Override
  public boolean isFirst() throws SQLException
  {
    return mResultSet.isFirst();
  }

  @Override
  public boolean isLast() throws SQLException
  {
    return mResultSet.isLast();
  }

  /**
   * Asks the wrapped set, so the answer concerns that set's own type and the objects it wraps, not
   * this wrapper class.
   */
  @Override
  public boolean isWrapperFor(java.lang.Class<?> arg0) throws SQLException
  {
    return mResultSet.isWrapperFor(arg0);
  }

  /**
   * Moving to the last row does not clear mOnFirstRow; if next() was never called on the wrapper,
   * its first call still answers true and stays on the last row.
   */
  @Override
  public boolean last() throws SQLException
  {
    return mResultSet.last();
  }

  @Override
  public void moveToCurrentRow() throws SQLException
  {
    mResultSet.moveToCurrentRow();
  }

  /**
   * Insert-row moves go to the wrapped set; mOnFirstRow is untouched and keeps counting only
   * next() calls.
   */
  @Override
  public void moveToInsertRow() throws SQLException
  {
    mResultSet.moveToInsertRow();
  }

  /**
   * Gets its result in two phases: the first call reports the row the caller already reached, and
   * each later call advances the wrapped cursor. With one row: true (no move), then false from the
   * wrapped set. With three rows: true, true, true, false, so a loop sees each row exactly once.
   */
  @Override
  public boolean next() throws SQLException
  {
    // Only the first call takes this branch; the wrapped cursor is not touched, so getters keep
    // reading the row reached before wrapping.
    if (mOnFirstRow)
    {
      // Cleared before returning so any later call falls through to the real cursor; without this,
      // every call would answer true and a while loop over next() would never end.
      mOnFirstRow = false;
      return true;
    }
    // From here the answer and the movement are the wrapped set's own, including false past the
    // last row and any SQLException it throws.
    return mResultSet.next();
  }

  /**
   * Moves the real cursor back; whether this is allowed depends on the wrapped set's type, since
   * the wrapper adds no buffering of rows.
   */
  @Override
  public boolean previous() throws SQLException
  {
    return mResultSet.previous();
  }

  @Override
  public void refreshRow() throws SQLException
  {
    mResultSet.refreshRow();
  }

  /**
   * Relative moves count from the wrapped cursor's true position, which is the first row until the
   * wrapper's second next() call.
   */
  @Override
  public boolean relative(int arg0) throws SQLException
  {
    return mResultSet.relative(arg0);
  }

  @Override
  public boolean rowDeleted() throws SQLException
  {
    return mResultSet.rowDeleted();
  }

  @Override
  public boolean rowInserted() throws SQLException
  {
    return mResultSet.rowInserted();
  }

  @Override
  public boolean rowUpdated() throws SQLException
  {
    return mResultSet.rowUpdated();
  }

  /**
   * Fetch hints go to the driver of the wrapped set; the wrapper's next() logic does not depend on
   * them.
   */
  @Override
  public void setFetchDirection(int arg0) throws SQLException
  {
    mResultSet.setFetchDirection(arg0);
  }

  @Override
  public void setFetchSize(int arg0) throws SQLException
  {
    mResultSet.setFetchSize(arg0);
  }

  /**
   * Unwrapping is answered by the wrapped set, so asking for an interface returns what that set
   * provides, not this wrapper.
   */
  @Override
  public <T> T unwrap(java.lang.Class<T> arg0) throws SQLException
  {
    return mResultSet.unwrap(arg0);
  }

  /**
   * Column updaters change the wrapped cursor's current row, which is the first row until the
   * wrapper's second next() call; they take effect only once updateRow() is called.
   */
  @Override
  public void updateArray(java.lang.String arg0, java.sql.Array arg1) throws SQLException
  {
    mResultSet.updateArray(arg0, arg1);
  }

  @Override
  public void updateArray(int arg0, java.sql.Array arg1) throws SQLException
  {
    mResultSet.updateArray(arg0, arg1);
  }

  @Override
  public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1, int arg2) throws SQLException
  {
    mResultSet.updateAsciiStream(arg0, arg1, arg2);
  }

  @Override
  public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    mResultSet.updateAsciiStream(arg0, arg1, arg2);
  }

  @Override
  public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1) throws SQLException
  {
    mResultSet.updateAsciiStream(arg0, arg1);
  }

  @Override
  public void updateAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException
  {
    mResultSet.updateAsciiStream(arg0, arg1, arg2);
  }

  @Override
  public void updateAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    mResultSet.updateAsciiStream(arg0, arg1, arg2);
  }

  @Override
  public void updateAsciiStream(int arg0, java.io.InputStream arg1) throws SQLException
  {
    mResultSet.updateAsciiStream(arg0, arg1);
  }

  @Override
  public void updateBigDecimal(java.lang.String arg0, java.math.BigDecimal arg1) throws SQLException
  {
    mResultSet.updateBigDecimal(arg0, arg1);
  }

  @Override
  public void updateBigDecimal(int arg0, java.math.BigDecimal arg1) throws SQLException
  {
    mResultSet.updateBigDecimal(arg0, arg1);
  }

  @Override
  public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1, int arg2) throws SQLException
  {
    mResultSet.updateBinaryStream(arg0, arg1, arg2);
  }

  @Override
  public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    mResultSet.updateBinaryStream(arg0, arg1, arg2);
  }

  @Override
  public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1) throws SQLException
  {
    mResultSet.updateBinaryStream(arg0, arg1);
  }

  @Override
  public void updateBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException
  {
    mResultSet.updateBinaryStream(arg0, arg1, arg2);
  }

  @Override
  public void updateBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    mResultSet.updateBinaryStream(arg0, arg1, arg2);
  }

  @Override
  public void updateBinaryStream(int arg0, java.io.InputStream arg1) throws SQLException
  {
    mResultSet.updateBinaryStream(arg0, arg1);
  }

  @Override
  public void updateBlob(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    mResultSet.updateBlob(arg0, arg1, arg2);
  }

  @Override
  public void updateBlob(java.lang.String arg0, java.io.InputStream arg1) throws SQLException
  {
    mResultSet.updateBlob(arg0, arg1);
  }

  @Override
  public void updateBlob(java.lang.String arg0, java.sql.Blob arg1) throws SQLException
  {
    mResultSet.updateBlob(arg0, arg1);
  }

  @Override
  public void updateBlob(int arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    mResultSet.updateBlob(arg0, arg1, arg2);
  }

  @Override
  public void updateBlob(int arg0, java.io.InputStream arg1) throws SQLException
  {
    mResultSet.updateBlob(arg0, arg1);
  }

  @Override
  public void updateBlob(int arg0, java.sql.Blob arg1) throws SQLException
  {
    mResultSet.updateBlob(arg0, arg1);
  }

  /**
   * Like every updater here, the value goes to the wrapped set unchanged; whether the set allows
   * updates depends on its concurrency.
   */
  @Override
  public void updateBoolean(java.lang.String arg0, boolean arg1) throws SQLException
  {
    mResultSet.updateBoolean(arg0, arg1);
  }

  @Override
  public void updateBoolean(int arg0, boolean arg1) throws SQLException
  {
    mResultSet.updateBoolean(arg0, arg1);
  }

  @Override
  public void updateByte(java.lang.String arg0, byte arg1) throws SQLException
  {
    mResultSet.updateByte(arg0, arg1);
  }

  @Override
  public void updateByte(int arg0, byte arg1) throws SQLException
  {
    mResultSet.updateByte(arg0, arg1);
  }

  @Override
  public void updateBytes(java.lang.String arg0, byte[] arg1) throws SQLException
  {
    mResultSet.updateBytes(arg0, arg1);
  }

  @Override
  public void updateBytes(int arg0, byte[] arg1) throws SQLException
  {
    mResultSet.updateBytes(arg0, arg1);
  }

  @Override
  public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1, int arg2) throws SQLException
  {
    mResultSet.updateCharacterStream(arg0, arg1, arg2);
  }

  @Override
  public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    mResultSet.updateCharacterStream(arg0, arg1, arg2);
  }

  @Override
  public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1) throws SQLException
  {
    mResultSet.updateCharacterStream(arg0, arg1);
  }

  @Override
  public void updateCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws SQLException
  {
    mResultSet.updateCharacterStream(arg0, arg1, arg2);
  }

  @Override
  public void updateCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    mResultSet.updateCharacterStream(arg0, arg1, arg2);
  }

  @Override
  public void updateCharacterStream(int arg0, java.io.Reader arg1) throws SQLException
  {
    mResultSet.updateCharacterStream(arg0, arg1);
  }

  @Override
  public void updateClob(java.lang.String arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    mResultSet.updateClob(arg0, arg1, arg2);
  }

  @Override
  public void updateClob(java.lang.String arg0, java.io.Reader arg1) throws SQLException
  {
    mResultSet.updateClob(arg0, arg1);
  }

  @Override
  public void updateClob(java.lang.String arg0, java.sql.Clob arg1) throws SQLException
  {
    mResultSet.updateClob(arg0, arg1);
  }

  @Override
  public void updateClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    mResultSet.updateClob(arg0, arg1, arg2);
  }

  @Override
  public void updateClob(int arg0, java.io.Reader arg1) throws SQLException
  {
    mResultSet.updateClob(arg0, arg1);
  }

  @Override
  public void updateClob(int arg0, java.sql.Clob arg1) throws SQLException
  {
    mResultSet.updateClob(arg0, arg1);
  }

  @Override
  public void updateDate(java.lang.String arg0, java.sql.Date arg1) throws SQLException
  {
    mResultSet.updateDate(arg0, arg1);
  }

  @Override
  public void updateDate(int arg0, java.sql.Date arg1) throws SQLException
  {
    mResultSet.updateDate(arg0, arg1);
  }

  @Override
  public void updateDouble(java.lang.String arg0, double arg1) throws SQLException
  {
    mResultSet.updateDouble(arg0, arg1);
  }

  @Override
  public void updateDouble(int arg0, double arg1) throws SQLException
  {
    mResultSet.updateDouble(arg0, arg1);
  }

  @Override
  public void updateFloat(java.lang.String arg0, float arg1) throws SQLException
  {
    mResultSet.updateFloat(arg0, arg1);
  }

  @Override
  public void updateFloat(int arg0, float arg1) throws SQLException
  {
    mResultSet.updateFloat(arg0, arg1);
  }

  @Override
  public void updateInt(java.lang.String arg0, int arg1) throws SQLException
  {
    mResultSet.updateInt(arg0, arg1);
  }

  @Override
  public void updateInt(int arg0, int arg1) throws SQLException
  {
    mResultSet.updateInt(arg0, arg1);
  }

  @Override
  public void updateLong(java.lang.String arg0, long arg1) throws SQLException
  {
    mResultSet.updateLong(arg0, arg1);
  }

  @Override
  public void updateLong(int arg0, long arg1) throws SQLException
  {
    mResultSet.updateLong(arg0, arg1);
  }

  @Override
  public void updateNCharacterStream(java.lang.String arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    mResultSet.updateNCharacterStream(arg0, arg1, arg2);
  }

  @Override
  public void updateNCharacterStream(java.lang.String arg0, java.io.Reader arg1) throws SQLException
  {
    mResultSet.updateNCharacterStream(arg0, arg1);
  }

  @Override
  public void updateNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    mResultSet.updateNCharacterStream(arg0, arg1, arg2);
  }

  @Override
  public void updateNCharacterStream(int arg0, java.io.Reader arg1) throws SQLException
  {
    mResultSet.updateNCharacterStream(arg0, arg1);
  }

  @Override
  public void updateNClob(java.lang.String arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    mResultSet.updateNClob(arg0, arg1, arg2);
  }

  @Override
  public void updateNClob(java.lang.String arg0, java.io.Reader arg1) throws SQLException
  {
    mResultSet.updateNClob(arg0, arg1);
  }

  @Override
  public void updateNClob(java.lang.String arg0, java.sql.NClob arg1) throws SQLException
  {
    mResultSet.updateNClob(arg0, arg1);
  }

  @Override
  public void updateNClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    mResultSet.updateNClob(arg0, arg1, arg2);
  }

  @Override
  public void updateNClob(int arg0, java.io.Reader arg1) throws SQLException
  {
    mResultSet.updateNClob(arg0, arg1);
  }

  @Override
  public void updateNClob(int arg0, java.sql.NClob arg1) throws SQLException
  {
    mResultSet.updateNClob(arg0, arg1);
  }

  @Override
  public void updateNString(java.lang.String arg0, java.lang.String arg1) throws SQLException
  {
    mResultSet.updateNString(arg0, arg1);
  }

  @Override
  public void updateNString(int arg0, java.lang.String arg1) throws SQLException
  {
    mResultSet.updateNString(arg0, arg1);
  }

  /**
   * Sets the column to SQL NULL on the wrapped cursor's current row.
   */
  @Override
  public void updateNull(java.lang.String arg0) throws SQLException
  {
    mResultSet.updateNull(arg0);
  }

  @Override
  public void updateNull(int arg0) throws SQLException
  {
    mResultSet.updateNull(arg0);
  }

  @Override
  public void updateObject(java.lang.String arg0, java.lang.Object arg1, int arg2) throws SQLException
  {
    mResultSet.updateObject(arg0, arg1, arg2);
  }

  @Override
  public void updateObject(java.lang.String arg0, java.lang.Object arg1) throws SQLException
  {
    mResultSet.updateObject(arg0, arg1);
  }

  @Override
  public void updateObject(int arg0, java.lang.Object arg1, int arg2) throws SQLException
  {
    mResultSet.updateObject(arg0, arg1, arg2);
  }

  @Override
  public void updateObject(int arg0, java.lang.Object arg1) throws SQLException
  {
    mResultSet.updateObject(arg0, arg1);
  }

  @Override
  public void updateRef(java.lang.String arg0, java.sql.Ref arg1) throws SQLException
  {
    mResultSet.updateRef(arg0, arg1);
  }

  @Override
  public void updateRef(int arg0, java.sql.Ref arg1) throws SQLException
  {
    mResultSet.updateRef(arg0, arg1);
  }

  /**
   * Writes the pending column updates of the wrapped cursor's current row back to the database
   * through the wrapped set.
   */
  @Override
  public void updateRow() throws SQLException
  {
    mResultSet.updateRow();
  }

  @Override
  public void updateRowId(java.lang.String arg0, java.sql.RowId arg1) throws SQLException
  {
    mResultSet.updateRowId(arg0, arg1);
  }

  @Override
  public void updateRowId(int arg0, java.sql.RowId arg1) throws SQLException
  {
    mResultSet.updateRowId(arg0, arg1);
  }

  @Override
  public void updateSQLXML(java.lang.String arg0, java.sql.SQLXML arg1) throws SQLException
  {
    mResultSet.updateSQLXML(arg0, arg1);
  }

  @Override
  public void updateSQLXML(int arg0, java.sql.SQLXML arg1) throws SQLException
  {
    mResultSet.updateSQLXML(arg0, arg1);
  }

  @Override
  public void updateShort(java.lang.String arg0, short arg1) throws SQLException
  {
    mResultSet.updateShort(arg0, arg1);
  }

  @Override
  public void updateShort(int arg0, short arg1) throws SQLException
  {
    mResultSet.updateShort(arg0, arg1);
  }

  @Override
  public void updateString(java.lang.String arg0, java.lang.String arg1) throws SQLException
  {
    mResultSet.updateString(arg0, arg1);
  }

  @Override
  public void updateString(int arg0, java.lang.String arg1) throws SQLException
  {
    mResultSet.updateString(arg0, arg1);
  }

  @Override
  public void updateTime(java.lang.String arg0, java.sql.Time arg1) throws SQLException
  {
    mResultSet.updateTime(arg0, arg1);
  }

  @Override
  public void updateTime(int arg0, java.sql.Time arg1) throws SQLException
  {
    mResultSet.updateTime(arg0, arg1);
  }

  @Override
  public void updateTimestamp(java.lang.String arg0, java.sql.Timestamp arg1) throws SQLException
  {
    mResultSet.updateTimestamp(arg0, arg1);
  }

  @Override
  public void updateTimestamp(int arg0, java.sql.Timestamp arg1) throws SQLException
  {
    mResultSet.updateTimestamp(arg0, arg1);
  }

  /**
   * Refers to the last column read through the wrapped set; since every getter passes through, it
   * matches the last getter called on this wrapper.
   */
  @Override
  public boolean wasNull() throws SQLException
  {
    return mResultSet.wasNull();
  }
}
