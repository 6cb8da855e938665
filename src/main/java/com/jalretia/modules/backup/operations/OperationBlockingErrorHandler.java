package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.function.Function;

/**
 * A blocking error is recorded and stops the operation; any other error is thrown back.
 */
public class OperationBlockingErrorHandler implements BackupStoreExceptionHandler
{
  @Override
  public boolean _handleException(Throwable exception, Function<Throwable, Boolean> writeOperation) throws Throwable
  {
    try
    {
      throw exception;
    }
    catch (OperationBlockingError e)
    {
      ZELog.backup.err(ZEUtils.exceptionToString(e));
      writeOperation.apply(e);
      return false;
    }
  }
}
