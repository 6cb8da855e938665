package com.jalretia.modules.powerstore.services;

import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.vfs.VfsError;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only counts: every error is trivial until a maximum is set, then errors over it are not.
 */
public class CountTrivialIOAudit implements TrivialIOAudit
{
  private final AtomicInteger mErrors = new AtomicInteger();
  private volatile int        mMaxIOErrors = Integer.MAX_VALUE;

  @Override
  public void addException(VfsError error) throws TrivialIOError
  {
    if (mErrors.incrementAndGet() > mMaxIOErrors)
    {
      throw new TrivialIOError(error);
    }
  }

  @Override
  public TrivialIOAudit addProcessedIO(long nOperations)
  {
    return this;
  }

  @Override
  public void setMaxIOErrors(int maxIOErrors)
  {
    mMaxIOErrors = maxIOErrors;
  }

  @Override
  public int getMaxIoErrors()
  {
    return mMaxIOErrors;
  }
}
