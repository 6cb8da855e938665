package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.utils.ExceptionReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every exception it is given and always lets the work go on; it never blocks.
 */
public class EmptyExceptionReceiver implements ExceptionReceiver
{
  private final List<Throwable> mExceptions = Collections.synchronizedList(new ArrayList<Throwable>());

  @Override
  public boolean continueAfterException(Throwable exception)
  {
    mExceptions.add(exception);
    return true;
  }

  @Override
  public boolean hasExceptions()
  {
    return !mExceptions.isEmpty();
  }

  @Override
  public List<Throwable> getExceptionList()
  {
    return mExceptions;
  }

  /**
   * Forgets the exceptions kept so far.
   */
  public void reset()
  {
    mExceptions.clear();
  }

  @Override
  public void throwsBlockingErrorIfNeeded() throws OperationBlockingError
  {
  }
}
