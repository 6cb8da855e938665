/*
 * Operation-critical I/O error that either wraps an IOException as its cause or is built from a
 * given error code.
 */
package com.jalretia.lib.Error;

import java.io.IOException;

public class IOError  extends OperationCriticalError {
  public IOError(IOException ex) {
    super( ErrorCodes.IO_ERROR );
    // Attaches the IOException as the cause, so callers can reach the underlying failure.
    initCause(ex);
  }

  public IOError(ErrorCode errorCode) { super(errorCode); }

  @Override
  public String notificationText() {
    String msg = "";
    msg += "IO Exception occured: " + getMessage() + "\n";
    msg += "stack trace:\n" + toString() + "\n\n";
    return msg;
  }
}
