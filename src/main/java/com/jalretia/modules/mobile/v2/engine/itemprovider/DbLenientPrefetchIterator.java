package com.jalretia.modules.mobile.v2.engine.itemprovider;

import com.jalretia.lib.sql.QueryExecutor;
import com.jalretia.lib.sql.ResultSetParser;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the rows of a query read in chunks: each chunk is asked at the offset of the rows
 * read so far, until a chunk comes back empty. A row that cannot be parsed is logged and skipped
 * instead of ending the iteration.
 */
public class DbLenientPrefetchIterator<T> implements Iterator<T>
{
  private final QueryExecutor      mQueryExecutor;
  private final ResultSetParser<T> mParser;
  private final int                mChunkSize;
  private final ArrayDeque<T>      mBuffer = new ArrayDeque<T>();
  private int                      mOffset = 0;
  private boolean                  mExhausted = false;

  public DbLenientPrefetchIterator(QueryExecutor queryExecutor, ResultSetParser<T> parser, int chunkSize)
  {
    mQueryExecutor = queryExecutor;
    mParser = parser;
    mChunkSize = chunkSize;
  }

  @Override
  public boolean hasNext()
  {
    while (mBuffer.isEmpty() && !mExhausted)
    {
      fetch();
    }
    return !mBuffer.isEmpty();
  }

  @Override
  public T next()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    return mBuffer.poll();
  }

  private void fetch()
  {
    int rows = 0;
    try (ResultSet resultSet = mQueryExecutor.executeQuery(mOffset, mChunkSize))
    {
      while (resultSet.next())
      {
        rows++;
        try
        {
          mBuffer.add(mParser.readFromResultSet(resultSet));
        }
        catch (SQLException | RuntimeException e)
        {
          ZELog.mobile.warn("Skipping unreadable row " + (mOffset + rows) + ": " + e.getMessage());
        }
      }
    }
    catch (Exception e)
    {
      ZELog.mobile.warn("Unable to read rows: " + e.getMessage());
      rows = 0;
    }
    mOffset += rows;
    if (rows == 0)
    {
      mExhausted = true;
      try
      {
        mQueryExecutor.close();
      }
      catch (IOException e)
      {
        ZELog.mobile.warn("Unable to close query: " + e.getMessage());
      }
    }
  }
}
