/*
 * Error optionally tied to an operation container, which shapes how it is reported.
 * notificationText builds a support-request body holding the operation's descriptiveName, when an
 * operation is present, and this exception's stack trace. notificationSubject and notificationKey
 * read descriptiveName and uuid from the same container.
 */
package com.tordara.jalretia.lib.Error;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.Utils;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.log.SeverityLevel;

public class OperationError extends ZxError {
  private IContainer mOperation;

  public OperationError(IContainer operation, SeverityLevel severity, ErrorCode code) {
    super(severity, code);
    mOperation = operation;

  }

  public OperationError(SeverityLevel severity, ErrorCode code) {
    super(severity, code);
  }

  @Override
  public String notificationText() {
    String msg = "";
    msg += "If you want to report this error please open a support ticket.\n";
    if (mOperation != null) {
      msg += "Exception occured on operation: " + mOperation.get("descriptiveName") + "\n";
    }
    msg += "stack trace:\n" + Utils.exceptionToString(this) + "\n\n";
    return msg;
  }

  @Override
  public String notificationSubject() {
    // Without an operation, the subject falls back to the literal "Exception".
    return (mOperation != null) ? mOperation.get("descriptiveName") : "Exception";
  }

  @Override
  public String notificationKey() {
    // With no operation attached, the key is null.
    return (mOperation != null) ? mOperation.get("uuid") : null;
  }
}
