package com.tordara.jalretia.lib;

import com.jalretia.lib.Error.OperationBlockingError;

import java.util.List;

/**
 * An ExceptionReceiver is used when performing blocking/unblocking operations, which might produce multiple exceptions.
 */
public interface ExceptionReceiver {

    /**
     * indicates if the receiver should continue or not after an unblocking exception or warning
     */
    boolean continueAfterException(Throwable exception);

    /**
     * returns all received exception
     */
    List<Throwable> getExceptionList();

    /**
     * if needed throws a blocking error containing all blocking itemExceptions
     */
    void throwsBlockingErrorIfNeeded() throws OperationBlockingError;

    /**
     * At least one exception has been received
     */
    boolean hasExceptions();

}
