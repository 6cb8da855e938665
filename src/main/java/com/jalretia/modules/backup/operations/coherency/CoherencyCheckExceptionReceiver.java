/*
 * Collects and classifies errors raised during a coherency check. Each received exception is
 * counted and passed to an aggregator of handlers, which keeps deduplicated message strings in a
 * linked set. A local handler sorts coherency errors: some are ignored, duplicated states are only
 * summed, and the rest are logged, recorded and remembered as the last exception. The collected
 * list joins item-not-found exceptions with the kept messages rebuilt as stackless errors.
 * Blocking is decided from the total count against a limit and from the type of the last
 * remembered exception. Moved-file counts, written size and new digests come from the
 * corrupted-files handler.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.EmptyBackupAccount;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.InvalidBackupAccountCosMetadata;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.TooManyErrors;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.operations.JSONExceptionHandler;
import com.jalretia.modules.backup.operations.MaxTrivialIOHandlerExceptionHandler;
import com.jalretia.modules.backup.operations.MetadataHasNoStatesException;
import com.jalretia.modules.backup.operations.OperationBlockingErrorHandler;
import com.jalretia.modules.backup.operations.ZimbraItemNotFoundExceptionHandler;
import com.jalretia.modules.backup.v2.AbstractBackupStoreExceptionReceiver;
import com.jalretia.modules.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.modules.backup.v2.ExceptionsHandlersAggregator;
import com.jalretia.modules.backup.v2.ScanStatistics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.openzal.zal.Provisioning;

public class CoherencyCheckExceptionReceiver extends AbstractBackupStoreExceptionReceiver
{
  private final ExceptionsHandlersAggregator mExceptionReceiverAggregator;
  private final Set<String>                  mExceptionList;
  /**
   * Set only by the local handler for invalid CoS metadata and for the coherency,
   * server-configuration and empty-account errors; stays null until one of these arrives.
   */
  private       Throwable                      mLastException;
  private final ZimbraItemNotFoundExceptionHandler   mZimbraItemNotFoundExceptionHandler;
  private final CorruptedBackupFilesHandler  mCorruptedBackupFilesHandler;
  private final int                          mMaxException;
  private final Optional<CoherencyCheckReportHelper> mCoherencyCheckReportHelper;
  private int mTotalDuplicatedStates;
  /**
   * Counts every received exception, including those that are later ignored or only summed.
   */
  private int mExceptionCounter = 0;

  public CoherencyCheckExceptionReceiver(
    Optional<CoherencyCheckReportHelper> coherencyCheckReportHelper,
    CorruptedBackupFilesHandler corruptedBackupFilesHandler,
    JSONExceptionHandler jsonExceptionHandler,
    Provisioning provisioning
  )
  {
    // Uses a fresh scan statistics object and a limit of 5000 received exceptions.
    this(corruptedBackupFilesHandler, jsonExceptionHandler, provisioning, new ScanStatistics(), 5000, coherencyCheckReportHelper);
  }

  public CoherencyCheckExceptionReceiver(
    CorruptedBackupFilesHandler corruptedBackupFilesHandler,
    JSONExceptionHandler jsonExceptionHandler,
    Provisioning provisioning, ScanStatistics scanStatistics,
    int maxException,
    Optional<CoherencyCheckReportHelper> coherencyCheckReportHelper
  )
  {
    mCoherencyCheckReportHelper = coherencyCheckReportHelper;
    mTotalDuplicatedStates = 0;
    mCorruptedBackupFilesHandler = corruptedBackupFilesHandler;
    mMaxException = maxException;
    OperationBlockingErrorHandler operationBlockingErrorHandler = new OperationBlockingErrorHandler();
    // The trivial I/O handler is built with 100 and shares the scan statistics with the
    // item-not-found handler.
    MaxTrivialIOHandlerExceptionHandler maxTrivialIOHandlerExceptionHandler = new MaxTrivialIOHandlerExceptionHandler(100,
      scanStatistics
    );
    mZimbraItemNotFoundExceptionHandler = new ZimbraItemNotFoundExceptionHandler(provisioning, scanStatistics);
    BackupStoreExceptionHandler coherencyCheckExceptionsHandler = new BackupStoreExceptionHandler()
    {
      @Override
      public boolean _handleException(Throwable exception, final Function<Throwable, Boolean> adder) throws Throwable
      {
        try
        {
          // Rethrowing dispatches on the exception's type through the catch blocks; a type matched
          // by none escapes this handler as thrown.
          throw exception;
        }
        catch(MetadataHasNoStatesException e)
        {
          // Metadata without states is accepted silently: not recorded, logged or remembered.
          return true;
        }
        catch(InvalidBackupAccountCosMetadata e)
        {
          adder.apply(e);
          mLastException = e;
          return true;
        }
        catch(CoherencyCheckFoundDuplicatedStates e)
        {
          // Duplicated states only add to the running total and go to the debug log. They are not
          // added to the list, so they never make the receiver report exceptions.
          mTotalDuplicatedStates += e.getDuplicates();
          ZELog.backup.debug(ZEUtils.exceptionToString(e));
          return true;
        }
        catch(CoherencyCheckServerConfigurationsException | CoherencyCheckException | EmptyBackupAccount e)
        {
          ZELog.backup.warn(ZEUtils.exceptionToString(e));
          mLastException = e;
          adder.apply(e);
          return true;
        }
      }
    };
    // The handlers are passed in this order, with the report helper and corrupted-files handler
    // first and the JSON handler last.
    mExceptionReceiverAggregator = new ExceptionsHandlersAggregator(
      mCoherencyCheckReportHelper,
      mCorruptedBackupFilesHandler,
      operationBlockingErrorHandler,
      maxTrivialIOHandlerExceptionHandler,
      mZimbraItemNotFoundExceptionHandler,
      coherencyCheckExceptionsHandler,
      jsonExceptionHandler
    );
    // A linked set keeps the first occurrence of each message and drops repeats with the same
    // text.
    mExceptionList = new LinkedHashSet<>();
  }

  @Override
  protected boolean _receiveException(Throwable exception)
  {
    // Incremented before handling, so the TooManyErrors limit counts every exception whatever the
    // handler does with it.
    mExceptionCounter++;
    return mExceptionReceiverAggregator.handleExceptionAndKeepMessageOnly(exception, mExceptionList);
  }

  @Override
  protected List<Throwable> _getExceptionList()
  {
    // The item-not-found exceptions come first, with the presized list holding both groups.
    List<Throwable> itemNotFoundExceptions = mZimbraItemNotFoundExceptionHandler.getExceptions();
    ArrayList<Throwable> exceptions = new ArrayList<>(mExceptionList.size() + itemNotFoundExceptions.size());

    exceptions.addAll(itemNotFoundExceptions);
    exceptions.addAll(mExceptionList
      .stream()
      .map(exceptionMessage ->
      {
        GenericError genericError = new GenericError(exceptionMessage);
        // The empty stack trace leaves only the message, since the original trace was not kept.
        genericError.setStackTrace(new StackTraceElement[0]);
        return genericError;
      })
      .collect(Collectors.toSet()));

    return exceptions;
  }

  protected int getTotalDuplicatedStates()
  {
    return mTotalDuplicatedStates;
  }

  @Override
  protected void _throwsBlockingErrorIfNeeded() throws OperationBlockingError
  {

    // With the default limit, the 5000th received exception makes this throw TooManyErrors with
    // the count.
    if(mExceptionCounter >= mMaxException)
    {
      throw new TooManyErrors(mExceptionCounter);
    }

    if(mExceptionList.size() > 0)
    {
      try
      {
        // Only the most recently remembered exception decides. An OperationBlockingError is
        // rethrown unless it is an UnableToCheckCaseSensitiveError, and any other type is ignored.
        // If nothing was remembered, throwing null raises a NullPointerException, which the last
        // catch ignores.
        throw mLastException;
      }
      catch(UnableToCheckCaseSensitiveError ignored)
      {
        // do nothing
      }
      catch(OperationBlockingError exception)
      {
        throw exception;
      }
      catch(Throwable ignored)
      {
        // do nothing
      }
    }
  }

  @Override
  protected boolean _hasExceptions()
  {
    // Ignored and duplicated-state exceptions leave the message set unchanged, so they do not
    // count here.
    return !mExceptionList.isEmpty();
  }

  public int getMovedFilesCount()
  {
    return mCorruptedBackupFilesHandler.getCountHandledFiles();
  }

  public long getWrittenSize()
  {
    return mCorruptedBackupFilesHandler.getWrittenSize();
  }

  public Set<String> getNewDigests()
  {
    return mCorruptedBackupFilesHandler.getNewDigests();
  }
}
