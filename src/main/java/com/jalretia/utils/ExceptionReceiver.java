/*
 * Contract for collecting throwables: each reported one answers whether to continue, and a
 * blocking error can be raised on request.
 */
package com.jalretia.utils;

import com.jalretia.lib.Error.OperationBlockingError;

import java.util.List;

public interface ExceptionReceiver
{
  boolean continueAfterException(Throwable exception);
  boolean hasExceptions();
  List<Throwable> getExceptionList();
  void throwsBlockingErrorIfNeeded() throws OperationBlockingError;
}
