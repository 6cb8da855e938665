package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Error.TooManyIOErrorsError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.modules.backup.v2.ScanStatistics;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.IOException;
import java.util.function.Function;

/**
 * Read and write errors are counted and let the operation go on until there are more than the
 * allowed number; then the operation stops with TooManyIOErrorsError. Any other error is thrown
 * back.
 */
public class MaxTrivialIOHandlerExceptionHandler implements BackupStoreExceptionHandler
{
  private volatile int         mMaxTrivialIOErrors;
  private final ScanStatistics mScanStatistics;

  public MaxTrivialIOHandlerExceptionHandler(int maxTrivialIOErrors, ScanStatistics scanStatistics)
  {
    mMaxTrivialIOErrors = maxTrivialIOErrors;
    mScanStatistics = scanStatistics;
  }

  public void setMaxTrivialIOErrors(int maxTrivialIOErrors)
  {
    mMaxTrivialIOErrors = maxTrivialIOErrors;
  }

  @Override
  public boolean _handleException(Throwable exception, Function<Throwable, Boolean> writeOperation) throws Throwable
  {
    try
    {
      throw exception;
    }
    catch (VfsError | IOException e)
    {
      ZELog.backup.warn(ZEUtils.exceptionToString(e));
      mScanStatistics.incrementIOErrors();
      writeOperation.apply(e);
      if (mScanStatistics.getCountIOErrors() > mMaxTrivialIOErrors)
      {
        writeOperation.apply(new TooManyIOErrorsError(mMaxTrivialIOErrors, e.getMessage()));
        return false;
      }
      return true;
    }
  }
}
