/*
 * Keeps the most recently reported exception and always tells the caller to stop. It then reports
 * that exception as a one-element list or wraps it in an OperationBlockingError.
 */
package com.tordara.jalretia.lib;

import com.jalretia.lib.Error.OperationBlockingError;

import java.util.Collections;
import java.util.List;

/**
 * An execption receiver that stores at most one exception at a time, throwing it as blocking
 */
public class SingleExceptionReceiver implements ExceptionReceiver
{
    private Throwable mException = null;

    public SingleExceptionReceiver() { }

    @Override
    public boolean continueAfterException(Throwable exception) {
        // Overwrites any earlier exception, so only the last one reported is kept; returning false
        // tells the caller not to go on.
        mException = exception;
        return false;
    }

    @Override
    public List<Throwable> getExceptionList() {
        if (mException != null) {
            return Collections.singletonList(mException);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void throwsBlockingErrorIfNeeded() throws OperationBlockingError {
        if (mException != null) {
            throw new OperationBlockingError(mException);
        }
    }

    @Override
    public boolean hasExceptions() {
        return mException != null;
    }
}
