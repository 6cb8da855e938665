/*
 * Stands in for a query result with no rows, so code that loops on next() finishes at once. Only
 * next(), close() and isClosed() answer normally. Every other method throws SQLException with the
 * same message, including cursor moves, metadata, warnings, fetch settings, updates and wrapper
 * checks. Its only state is the closed flag, which close() sets and isClosed() reads.
 */
package com.jalretia.zxcli.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set with no rows: next() is always false, and reading a column fails since there is
 * no row to read it from.
 */
public class EmptyResultSet implements ResultSet
{
  /**
   * Starts false and is never reset; no other method checks it, so calls after close() behave as
   * they did before.
   */
  private boolean mClosed = false;

  @Override
  public boolean absolute(int arg0) throws SQLException
  {
    // Cursor positioning throws instead of returning false, so callers must not move the cursor
    // before next() has reported a row; absolute(0) fails as well.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void afterLast() throws SQLException
  {
    // afterLast and beforeFirst throw as well, so a caller cannot rewind or jump to the end.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void beforeFirst() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void cancelRowUpdates() throws SQLException
  {
    // Row edits fail like reads, since there is no current row to cancel or change.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void clearWarnings() throws SQLException
  {
    // Clearing warnings also throws, so a caller that routinely clears them after reading must
    // catch SQLException here.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void close() throws SQLException
  {
    // Releases nothing, so calling it again only sets the flag again.
    mClosed = true;
  }

  @Override
  public void deleteRow() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public int findColumn(java.lang.String arg0) throws SQLException
  {
    // No column labels exist, so any label fails, including ones the real query would have
    // returned.
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean first() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Array getArray(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Array getArray(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.io.InputStream getAsciiStream(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.io.InputStream getAsciiStream(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  /**
   * The variants of getBigDecimal that take a scale fail like the others; the scale is never read.
   */
  @Override
  public java.math.BigDecimal getBigDecimal(java.lang.String arg0, int arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.math.BigDecimal getBigDecimal(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.math.BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.math.BigDecimal getBigDecimal(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.io.InputStream getBinaryStream(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.io.InputStream getBinaryStream(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Blob getBlob(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Blob getBlob(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean getBoolean(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean getBoolean(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public byte getByte(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public byte getByte(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public byte[] getBytes(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public byte[] getBytes(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.io.Reader getCharacterStream(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.io.Reader getCharacterStream(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Clob getClob(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Clob getClob(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public int getConcurrency() throws SQLException
  {
    // Cursor properties such as concurrency, holdability, type and cursor name are not reported
    // either.
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.lang.String getCursorName() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Date getDate(java.lang.String arg0, java.util.Calendar arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Date getDate(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Date getDate(int arg0, java.util.Calendar arg1) throws SQLException
  {
    // The Calendar argument is never used, because the call throws first.
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Date getDate(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public double getDouble(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public double getDouble(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public int getFetchDirection() throws SQLException
  {
    // Fetch direction and fetch size can be neither read nor set.
    throw new SQLException("The result set is empty");
  }

  @Override
  public int getFetchSize() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public float getFloat(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public float getFloat(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public int getHoldability() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public int getInt(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public int getInt(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public long getLong(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public long getLong(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.ResultSetMetaData getMetaData() throws SQLException
  {
    // Without metadata the column count and names are unknown, so output laid out from metadata
    // before the first next() stops here.
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.io.Reader getNCharacterStream(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.io.Reader getNCharacterStream(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.NClob getNClob(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.NClob getNClob(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.lang.String getNString(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.lang.String getNString(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public <T> T getObject(java.lang.String arg0, java.lang.Class<T> arg1) throws SQLException
  {
    // Typed getObject throws without looking at the requested class.
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.lang.Object getObject(java.lang.String arg0, java.util.Map<java.lang.String, java.lang.Class<?>> arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.lang.Object getObject(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public <T> T getObject(int arg0, java.lang.Class<T> arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.lang.Object getObject(int arg0, java.util.Map<java.lang.String, java.lang.Class<?>> arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.lang.Object getObject(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Ref getRef(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Ref getRef(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public int getRow() throws SQLException
  {
    // There is no row number, not even 0 for the position before the first row.
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.RowId getRowId(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.RowId getRowId(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.SQLXML getSQLXML(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.SQLXML getSQLXML(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public short getShort(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public short getShort(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Statement getStatement() throws SQLException
  {
    // No statement is reachable through this result set, so code that asks it for its statement
    // gets an exception.
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.lang.String getString(java.lang.String arg0) throws SQLException
  {
    // getString fails by label and by index alike, as every column getter does.
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.lang.String getString(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Time getTime(java.lang.String arg0, java.util.Calendar arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Time getTime(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Time getTime(int arg0, java.util.Calendar arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Time getTime(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Timestamp getTimestamp(java.lang.String arg0, java.util.Calendar arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Timestamp getTimestamp(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Timestamp getTimestamp(int arg0, java.util.Calendar arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.Timestamp getTimestamp(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public int getType() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.net.URL getURL(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.net.URL getURL(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.io.InputStream getUnicodeStream(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.io.InputStream getUnicodeStream(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public java.sql.SQLWarning getWarnings() throws SQLException
  {
    // getWarnings throws rather than returning null.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void insertRow() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean isAfterLast() throws SQLException
  {
    // Position tests throw as well, so a caller cannot ask whether the cursor is before the first
    // row or after the last.
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean isBeforeFirst() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    return mClosed;
  }

  @Override
  public boolean isFirst() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean isLast() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean isWrapperFor(java.lang.Class<?> arg0) throws SQLException
  {
    // Wrapper checks throw instead of answering false, so code that probes for a driver class
    // through isWrapperFor must catch the exception.
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean last() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void moveToCurrentRow() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void moveToInsertRow() throws SQLException
  {
    // Inserting rows is unsupported at every step, from moving to the insert row through
    // insertRow.
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean next() throws SQLException
  {
    // Always false, even after close(), so the body of a while (next()) loop never runs and no
    // column read is reached.
    return false;
  }

  @Override
  public boolean previous() throws SQLException
  {
    // Moving backward fails like any jump of the cursor.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void refreshRow() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean relative(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean rowDeleted() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean rowInserted() throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean rowUpdated() throws SQLException
  {
    // rowDeleted, rowInserted and rowUpdated throw, since no row was ever current.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void setFetchDirection(int arg0) throws SQLException
  {
    // Setting a fetch hint fails, so callers that tune the result set before reading must catch
    // the exception.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void setFetchSize(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public <T> T unwrap(java.lang.Class<T> arg0) throws SQLException
  {
    // unwrap throws for any class, this one included.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateArray(java.lang.String arg0, java.sql.Array arg1) throws SQLException
  {
    // Each update method, by index or by label, throws; none stores the value it is given.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateArray(int arg0, java.sql.Array arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1, int arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateAsciiStream(int arg0, java.io.InputStream arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBigDecimal(java.lang.String arg0, java.math.BigDecimal arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBigDecimal(int arg0, java.math.BigDecimal arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1, int arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBinaryStream(int arg0, java.io.InputStream arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBlob(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBlob(java.lang.String arg0, java.io.InputStream arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBlob(java.lang.String arg0, java.sql.Blob arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBlob(int arg0, java.io.InputStream arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBlob(int arg0, java.io.InputStream arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBlob(int arg0, java.sql.Blob arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBoolean(java.lang.String arg0, boolean arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBoolean(int arg0, boolean arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateByte(java.lang.String arg0, byte arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateByte(int arg0, byte arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBytes(java.lang.String arg0, byte[] arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateBytes(int arg0, byte[] arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1, int arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateCharacterStream(int arg0, java.io.Reader arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateClob(java.lang.String arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateClob(java.lang.String arg0, java.io.Reader arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateClob(java.lang.String arg0, java.sql.Clob arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateClob(int arg0, java.io.Reader arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateClob(int arg0, java.sql.Clob arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateDate(java.lang.String arg0, java.sql.Date arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateDate(int arg0, java.sql.Date arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateDouble(java.lang.String arg0, double arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateDouble(int arg0, double arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateFloat(java.lang.String arg0, float arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateFloat(int arg0, float arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateInt(java.lang.String arg0, int arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateInt(int arg0, int arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateLong(java.lang.String arg0, long arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateLong(int arg0, long arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNCharacterStream(java.lang.String arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNCharacterStream(java.lang.String arg0, java.io.Reader arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNCharacterStream(int arg0, java.io.Reader arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNClob(java.lang.String arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNClob(java.lang.String arg0, java.io.Reader arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNClob(java.lang.String arg0, java.sql.NClob arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNClob(int arg0, java.io.Reader arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNClob(int arg0, java.sql.NClob arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNString(java.lang.String arg0, java.lang.String arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNString(int arg0, java.lang.String arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNull(java.lang.String arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateNull(int arg0) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateObject(java.lang.String arg0, java.lang.Object arg1, int arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateObject(java.lang.String arg0, java.lang.Object arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateObject(int arg0, java.lang.Object arg1, int arg2) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateObject(int arg0, java.lang.Object arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateRef(java.lang.String arg0, java.sql.Ref arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateRef(int arg0, java.sql.Ref arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateRow() throws SQLException
  {
    // updateRow throws, so there is never a pending change to write.
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateRowId(java.lang.String arg0, java.sql.RowId arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateRowId(int arg0, java.sql.RowId arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateSQLXML(java.lang.String arg0, java.sql.SQLXML arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateSQLXML(int arg0, java.sql.SQLXML arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateShort(java.lang.String arg0, short arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateShort(int arg0, short arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateString(java.lang.String arg0, java.lang.String arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateString(int arg0, java.lang.String arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateTime(java.lang.String arg0, java.sql.Time arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateTime(int arg0, java.sql.Time arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateTimestamp(java.lang.String arg0, java.sql.Timestamp arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public void updateTimestamp(int arg0, java.sql.Timestamp arg1) throws SQLException
  {
    throw new SQLException("The result set is empty");
  }

  @Override
  public boolean wasNull() throws SQLException
  {
    // wasNull throws, since it only has meaning after a column read and no column read can
    // succeed.
    throw new SQLException("The result set is empty");
  }
}
