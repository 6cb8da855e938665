package com.jalretia.lib.sql;

import com.tordara.jalretia.lib.Error.UnableToObtainDBConnectionError;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads the rows of a query block by block: each block is asked of the executor with the number
 * of rows already read as offset, parsed at once and handed out one by one. A block shorter than
 * the block size is the last one, after which the executor is closed. Database errors surface as
 * RuntimeException from hasNext.
 */
public class DbPrefetchIterator<T> implements Iterator<T>
{
  private final QueryExecutor       mExecutor;
  private final ResultSetParser<T>  mParser;
  private final int                 mBlockSize;
  private final Deque<T>            mBuffer = new ArrayDeque<>();
  private int                       mOffset = 0;
  private boolean                   mLastBlock = false;

  public DbPrefetchIterator(QueryExecutor executor, ResultSetParser<T> parser, int blockSize)
  {
    mExecutor = executor;
    mParser = parser;
    mBlockSize = blockSize;
  }

  @Override
  public boolean hasNext()
  {
    if (mBuffer.isEmpty() && !mLastBlock)
    {
      try
      {
        readBlock();
      }
      catch (SQLException | UnableToObtainDBConnectionError e)
      {
        closeExecutor();
        throw new RuntimeException(e);
      }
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

  private void readBlock() throws SQLException, UnableToObtainDBConnectionError
  {
    int rows = 0;
    try (ResultSet resultSet = mExecutor.executeQuery(mOffset, mBlockSize))
    {
      while (resultSet.next())
      {
        mBuffer.add(mParser.readFromResultSet(resultSet));
        ++rows;
      }
    }
    mOffset += rows;
    if (rows < mBlockSize)
    {
      mLastBlock = true;
      closeExecutor();
    }
  }

  private void closeExecutor()
  {
    try
    {
      mExecutor.close();
    }
    catch (IOException ignore)
    {
    }
  }
}
