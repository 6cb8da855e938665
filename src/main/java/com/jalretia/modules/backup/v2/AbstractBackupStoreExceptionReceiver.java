package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.utils.ExceptionReceiver;

import java.util.List;

/**
 * Base of the receivers of the errors met while reading or writing a store: the public calls are
 * serialized here, so the subclasses' methods never run at the same time.
 */
public abstract class AbstractBackupStoreExceptionReceiver implements ExceptionReceiver
{
  protected abstract boolean _receiveException(Throwable exception);

  protected abstract List<Throwable> _getExceptionList();

  protected abstract void _throwsBlockingErrorIfNeeded() throws OperationBlockingError;

  protected abstract boolean _hasExceptions();

  @Override
  public synchronized boolean continueAfterException(Throwable exception)
  {
    return _receiveException(exception);
  }

  @Override
  public synchronized boolean hasExceptions()
  {
    return _hasExceptions();
  }

  @Override
  public synchronized List<Throwable> getExceptionList()
  {
    return _getExceptionList();
  }

  @Override
  public synchronized void throwsBlockingErrorIfNeeded() throws OperationBlockingError
  {
    _throwsBlockingErrorIfNeeded();
  }
}
