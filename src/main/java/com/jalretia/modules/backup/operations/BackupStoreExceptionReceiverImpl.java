/*
 * Collects exceptions reported during a backup store operation and decides which of them block it.
 * _receiveException rethrows each exception inside handleException. An OperationBlockingError is
 * logged, recorded and answered with false; any other type escapes to _receiveException, which
 * records it and answers true. _throwsBlockingErrorIfNeeded later rethrows the most recently
 * recorded exception, but only when that one is blocking.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.AbstractBackupStoreExceptionReceiver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BackupStoreExceptionReceiverImpl extends AbstractBackupStoreExceptionReceiver
{
  /**
   * A LinkedHashSet keeps the order of reception, which _throwsBlockingErrorIfNeeded depends on,
   * and stores a given exception once.
   */
  protected final Set<Throwable> mExceptionList = new LinkedHashSet<>();

  public BackupStoreExceptionReceiverImpl() {}

  @Override
  protected boolean _receiveException(Throwable exception)
  {
      try
      {
          // A non-blocking exception reaches the catch below as the same exception rethrown by
          // handleException, so t is the one originally received.
          return handleException(exception);
      }
      catch (Throwable t)
      {
          mExceptionList.add(t);
          return true;
      }
  }

  @Override
  protected List<Throwable> _getExceptionList()
  {
      // Returned as a copy in reception order, so callers can't change the recorded set.
      return new ArrayList<Throwable>(mExceptionList);
  }

  @Override
  protected void _throwsBlockingErrorIfNeeded() throws OperationBlockingError {
    if (mExceptionList.size() > 0) {
      Throwable[] exceptiosArray = mExceptionList.toArray(new Throwable[mExceptionList.size()]);
      // Only the last element is checked. With [IOException, OperationBlockingError] the error is
      // thrown; in the reverse order nothing is thrown.
      Throwable lastException = exceptiosArray[mExceptionList.size() - 1];
      try
      {
        throw lastException;
      }
      catch (OperationBlockingError exception)
      {
        throw exception;
      }
      catch (Throwable e)
      {

      }
    }
  }

  @Override
  protected boolean _hasExceptions()
  {
      return !mExceptionList.isEmpty();
  }

  protected boolean handleException(Throwable exception) throws Throwable
  {
      try
      {
          // Rethrowing lets the catch clause select OperationBlockingError by type; every other
          // Throwable propagates to _receiveException.
          throw exception;
      }
      catch (OperationBlockingError operationBlockingError)
      {
          ZELog.backup.err(ZEUtils.exceptionToString(exception));
          mExceptionList.add(operationBlockingError);
          return false;
      }


  }
}
