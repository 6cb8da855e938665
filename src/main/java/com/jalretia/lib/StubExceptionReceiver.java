/*
 * ExceptionReceiver that records nothing: it always asks to continue, always reports no
 * exceptions, and its blocking-error check never throws.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collections;
import java.util.List;

public class StubExceptionReceiver implements ExceptionReceiver
{

  public boolean continueAfterException(
    Throwable rThrowable
  )
  {
    return true;
  }

  public List<Throwable> getExceptionList()
  {
    // Returns the shared immutable empty list, so callers cannot add to it.
    return Collections.EMPTY_LIST;
  }

  public void throwsBlockingErrorIfNeeded() throws OperationBlockingError
  {

  }

  public boolean hasExceptions()
  {
    return false;
  }

}
