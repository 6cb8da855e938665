/*
 * Collects the errors of an export and decides, through a chain of handlers, whether the export
 * goes on. Each error goes to an aggregator built from four handlers: one for blocking errors, a
 * counter of read and write errors, one for items no longer in the mail store, and one for missing
 * contents. The first error that stops the export is kept, and _throwsBlockingErrorIfNeeded throws
 * it later. The errors recorded in mExceptions and those kept by the item-not-found handler are
 * reported together as one list.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Error.BlobNotFoundForNewItemException;
import com.jalretia.lib.Error.BlobNotFoundException;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.modules.backup.v2.ExceptionsHandlersAggregator;
import com.jalretia.modules.backup.v2.ScanStatistics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchBlobException;

/**
 * The errors of an export: a blocking error stops it, read and write errors stop it once there are
 * more than the threshold, items vanished meanwhile are skipped and contents the mail store lacks
 * are logged and skipped.
 */
public class ExportOperationExceptionReceiver extends AbstractBackupStoreExceptionReceiver
{
  /**
   * Kept as a field so that setReadErrorThreshold can change the limit after construction.
   */
  private final MaxTrivialIOHandlerExceptionHandler mMaxTrivialIOHandler;
  /**
   * Kept as a field because this handler holds its own error list, which _getExceptionList and
   * _hasExceptions read next to mExceptions.
   */
  private final ZimbraItemNotFoundExceptionHandler  mZimbraItemNotFoundHandler;
  private final ExceptionsHandlersAggregator        mHandlers;
  /**
   * LinkedHashSet keeps errors in arrival order and drops an error object received twice.
   */
  private final Set<Throwable>                      mExceptions;
  /**
   * The error that stopped the export, or null while none has stopped it.
   */
  private       OperationBlockingError              mBlockingError;

  public ExportOperationExceptionReceiver(int readErrorThreshold, ScanStatistics scanStatistics, Provisioning provisioning)
  {
    mExceptions = new LinkedHashSet<>();
    mBlockingError = null;
    mMaxTrivialIOHandler = new MaxTrivialIOHandlerExceptionHandler(readErrorThreshold, scanStatistics);
    mZimbraItemNotFoundHandler = new ZimbraItemNotFoundExceptionHandler(provisioning, scanStatistics);
    // Rethrowing the error and catching only the missing-content types lets any other type leave
    // _handleException unchanged.
    BackupStoreExceptionHandler missingContentHandler = new BackupStoreExceptionHandler()
    {
      @Override
      public boolean _handleException(Throwable exception, Function<Throwable, Boolean> writeOperation) throws Throwable
      {
        try
        {
          throw exception;
        }
        catch (NoSuchBlobException | BlobNotFoundException | BlobNotFoundForNewItemException e)
        {
          ZELog.backup.warn(ZEUtils.exceptionToString(e));
          // The item counts as a skipped file rather than as a read or write error, and returning
          // true lets the export go on.
          scanStatistics.incrementSkippedFiles();
          writeOperation.apply(e);
          return true;
        }
      }
    };
    // Every error is passed to this aggregator together with mExceptions, and the result of
    // handleException decides whether the export continues.
    mHandlers = new ExceptionsHandlersAggregator(
      Optional.empty(),
      new OperationBlockingErrorHandler(),
      mMaxTrivialIOHandler,
      mZimbraItemNotFoundHandler,
      missingContentHandler
    );
  }

  /**
   * The handler's limit field is volatile, so a new limit is seen by the next error it counts.
   */
  public void setReadErrorThreshold(int readErrorThreshold)
  {
    mMaxTrivialIOHandler.setMaxTrivialIOErrors(readErrorThreshold);
  }

  @Override
  protected boolean _receiveException(Throwable exception)
  {
    try
    {
      // A false result means the export must stop.
      boolean goOn = mHandlers.handleException(exception, mExceptions);
      // Only the first stopping error is kept, so later errors do not replace the cause that is
      // finally thrown.
      if (!goOn && mBlockingError == null)
      {
        // A blocking error is kept as it is; any other error is wrapped, so the later throw always
        // raises an OperationBlockingError.
        mBlockingError = exception instanceof OperationBlockingError
          ? (OperationBlockingError) exception
          : new OperationBlockingError(exception);
      }
      return goOn;
    }
    catch (Throwable unexpected)
    {
      // Anything thrown while handling is recorded and the export goes on, so such an error never
      // sets mBlockingError.
      mExceptions.add(unexpected);
      return true;
    }
  }

  @Override
  protected List<Throwable> _getExceptionList()
  {
    // Item-not-found errors come first, then the others in arrival order; the result is a new list
    // built on every call.
    List<Throwable> exceptions = new ArrayList<>(mZimbraItemNotFoundHandler.getExceptions());
    exceptions.addAll(mExceptions);
    return exceptions;
  }

  @Override
  protected void _throwsBlockingErrorIfNeeded() throws OperationBlockingError
  {
    // This stays null until an error stops the export.
    if (mBlockingError != null)
    {
      throw mBlockingError;
    }
  }

  @Override
  protected boolean _hasExceptions()
  {
    return !mExceptions.isEmpty() || !mZimbraItemNotFoundHandler.getExceptions().isEmpty();
  }
}
