package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Optional;
import com.jalretia.modules.backup.operations.coherency.CoherencyCheckReportHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Offers an error to each handler in turn; a handler that does not know it throws it back. An
 * error no handler knows is reported (when there is a report helper) and recorded.
 */
public class ExceptionsHandlersAggregator implements BackupStoreExceptionHandler
{
  private final Optional<CoherencyCheckReportHelper> mReportHelper;
  private final List<BackupStoreExceptionHandler>    mHandlers;

  public ExceptionsHandlersAggregator(
    Optional<CoherencyCheckReportHelper> reportHelper,
    BackupStoreExceptionHandler... handlers
  )
  {
    mReportHelper = reportHelper;
    mHandlers = Arrays.asList(handlers);
  }

  @Override
  public boolean _handleException(Throwable exception, Function<Throwable, Boolean> writeOperation) throws Throwable
  {
    for (BackupStoreExceptionHandler handler : mHandlers)
    {
      try
      {
        return handler._handleException(exception, writeOperation);
      }
      catch (Throwable notHandled)
      {
        if (notHandled != exception)
        {
          throw notHandled;
        }
      }
    }
    if (mReportHelper.hasValue())
    {
      mReportHelper.getValue().report(exception);
    }
    writeOperation.apply(exception);
    return true;
  }

  /**
   * An error thrown while the handlers deal with the exception is kept the same way, and the work
   * goes on.
   */
  @Override
  public boolean handleExceptionAndKeepMessageOnly(Throwable throwable, Set<String> encodedErrors)
  {
    try
    {
      return BackupStoreExceptionHandler.super.handleExceptionAndKeepMessageOnly(throwable, encodedErrors);
    }
    catch (Throwable unexpected)
    {
      encodedErrors.add(unexpected.getMessage());
      return true;
    }
  }
}
