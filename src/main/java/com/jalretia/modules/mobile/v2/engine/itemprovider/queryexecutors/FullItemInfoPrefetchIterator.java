/*
 * Wraps a QueryExecutor as an Iterator: hasNext fetches one chunk only when the buffer is empty,
 * FullItemInfoDbParser turns each row into a FullItemInfo, and next hands them out in query order.
 * The offset grows by the number of rows each chunk returned. The first chunk shorter than the
 * chunk size ends the iteration and closes the executor.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors;

import com.jalretia.lib.sql.QueryExecutor;
import com.jalretia.modules.mobile.v2.engine.itemprovider.FullItemInfoDbParser;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.openzal.zal.FullItemInfo;

/**
 * Iterates over the full rows of a query read in chunks, each asked at the offset of the rows read
 * so far. A failure to read ends the iteration with an unchecked exception.
 */
public class FullItemInfoPrefetchIterator implements Iterator<FullItemInfo>
{
  private final QueryExecutor        mQueryExecutor;
  private final FullItemInfoDbParser mParser;
  private final int                  mChunkSize;
  private final ArrayDeque<FullItemInfo> mBuffer = new ArrayDeque<FullItemInfo>();
  /**
   * The number of rows read so far, passed as the offset of the next chunk.
   */
  private int                        mOffset = 0;
  /**
   * Set once a chunk comes back short; after that, hasNext never queries again.
   */
  private boolean                    mExhausted = false;

  public FullItemInfoPrefetchIterator(QueryExecutor queryExecutor, FullItemInfoDbParser parser, int chunkSize)
  {
    mQueryExecutor = queryExecutor;
    mParser = parser;
    mChunkSize = chunkSize;
  }

  @Override
  public boolean hasNext()
  {
    if (mBuffer.isEmpty() && !mExhausted)
    {
      fetch();
    }
    return !mBuffer.isEmpty();
  }

  @Override
  public FullItemInfo next()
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
    // try-with-resources closes each chunk's result set once its rows are buffered.
    try (ResultSet resultSet = mQueryExecutor.executeQuery(mOffset, mChunkSize))
    {
      while (resultSet.next())
      {
        rows++;
        mBuffer.add(mParser.readFromResultSet(resultSet));
      }
    }
    catch (Exception e)
    {
      // SQL and connection failures are wrapped because Iterator methods cannot throw checked
      // exceptions.
      throw new RuntimeException("Unable to read items", e);
    }
    mOffset += rows;
    // With chunk size 100 and 250 rows, chunks of 100, 100 and 50 come back, and the 50 ends it.
    // With exactly 200 rows, a third, empty chunk is needed before the executor is closed.
    if (rows < mChunkSize)
    {
      mExhausted = true;
      try
      {
        mQueryExecutor.close();
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
    }
  }
}
