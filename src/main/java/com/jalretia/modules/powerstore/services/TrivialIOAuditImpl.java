package com.jalretia.modules.powerstore.services;

import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.vfs.VfsError;

/**
 * Errors are trivial while they stay within a share of the processed operations, and never fewer
 * than a minimum: with a minimum of 10 and a share of 0.05, 1000 processed operations allow 50
 * errors and 100 operations allow 10. A maximum set explicitly replaces that rule.
 */
public class TrivialIOAuditImpl implements TrivialIOAudit
{
  private final int   mMinIOErrors;
  private final float mMaxErrorRatio;
  private long        mProcessedIO;
  private int         mErrors;
  private Integer     mMaxIOErrors;

  public TrivialIOAuditImpl(int minIOErrors, float maxErrorRatio)
  {
    mMinIOErrors = minIOErrors;
    mMaxErrorRatio = maxErrorRatio;
    mProcessedIO = 0;
    mErrors = 0;
    mMaxIOErrors = null;
  }

  @Override
  public synchronized void addException(VfsError error) throws TrivialIOError
  {
    mErrors++;
    if (mErrors > getMaxIoErrors())
    {
      throw new TrivialIOError(error);
    }
  }

  @Override
  public synchronized TrivialIOAudit addProcessedIO(long nOperations)
  {
    mProcessedIO += nOperations;
    return this;
  }

  @Override
  public synchronized void setMaxIOErrors(int maxIOErrors)
  {
    mMaxIOErrors = maxIOErrors;
  }

  @Override
  public synchronized int getMaxIoErrors()
  {
    if (mMaxIOErrors != null)
    {
      return mMaxIOErrors;
    }
    return Math.max(mMinIOErrors, (int) (mProcessedIO * mMaxErrorRatio));
  }
}
