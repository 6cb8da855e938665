/*
 * Builds an operation error that always has CRITICAL severity, from a default blocking code, a
 * caller-supplied code or a wrapped cause. The two constructors that take operation info use the
 * general operation error code instead, and record the operation's descriptiveName and a detail
 * text as error details. They pass no operation to the superclass, so its notification subject
 * falls back to "Exception".
 */
package com.tordara.jalretia.lib.Error;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ErrorCodes;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.log.SeverityLevel;

public class OperationBlockingError extends OperationError {

  public OperationBlockingError() {
    super(SeverityLevel.CRITICAL, ErrorCodes.OPERATION_BLOCKING_ERROR);
  }

  public OperationBlockingError(ErrorCode code) {
    super(SeverityLevel.CRITICAL, code);
  }

  public OperationBlockingError(Throwable e) {
    super(SeverityLevel.CRITICAL, ErrorCodes.OPERATION_BLOCKING_ERROR);
    // The cause is attached after construction because the superclass constructor used here takes
    // no cause.
    this.initCause(e);
  }

  public OperationBlockingError(IContainer operationInfo, String error) {
    super(SeverityLevel.CRITICAL, ErrorCodes.OPERATION_ERROR);
    setDetail("opName", operationInfo.get("descriptiveName"));
    setDetail("details", error);
  }

  public OperationBlockingError(IContainer operationInfo, Throwable e) {
    super(SeverityLevel.CRITICAL, ErrorCodes.OPERATION_ERROR);
    this.initCause(e);
    setDetail("opName", operationInfo.get("descriptiveName"));
    setDetail("details", e.getMessage());
  }
}
