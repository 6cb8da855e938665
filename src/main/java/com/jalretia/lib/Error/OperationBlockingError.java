package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.ZEOperation;

/**
 * Exceptions raised by the operation system, during the execution of operators.
 *
 * These exceptions bring with them an associated operation, which is the one that has
 * thrown the exception.
 *
 * These exceptions SHOULD only be raised if the error bring on the fact that the
 * operation should be stopped.
 */
public class OperationBlockingError extends OperationError {

  /**
   * Instantiates a new operation blocking error.
   *
   * @param op the operation that has caused the error.
   */
  public OperationBlockingError(ZEOperation op) {
    // Every constructor fixes severity at CRITICAL; only the code, operation and cause vary.
    super(op, SeverityLevel.CRITICAL, ErrorCodes.OPERATION_BLOCKING_ERROR);
  }

  /**
   * Instantiates a new blocking operation error
   */
  public OperationBlockingError() {
    // No operation is attached, so notificationKey returns null and notificationText reports no
    // operation.
    super(SeverityLevel.CRITICAL, ErrorCodes.OPERATION_BLOCKING_ERROR);
  }

  /**
   * Instantiates a new operation blocking error
   * @param op the operation
   * @param type the error code for the exception
   */
  public OperationBlockingError(ZEOperation op, ErrorCode type) {
    super(op, SeverityLevel.CRITICAL, type);
  }

  /**
   * Instantiates a new operation blocking error
   * @param type the error code for the exception
   */
  public OperationBlockingError(ErrorCode type) {
    super(SeverityLevel.CRITICAL, type);
  }

  /**
   * Instantiates a new operation blocking error
   * @param op operation responsible for the error
   * @param cause exception threw by the source
   */
  public OperationBlockingError(ZEOperation op, Throwable cause) {
    super(op, SeverityLevel.CRITICAL, ErrorCodes.OPERATION_BLOCKING_ERROR);
    // Throwable allows initCause once per instance; a second call throws IllegalStateException.
    this.initCause(cause);
  }

  /**
   * Instantiates a new operation blocking error
   * @param cause exception threw by the source
   */
  public OperationBlockingError(Throwable cause) {
    super(SeverityLevel.CRITICAL, ErrorCodes.OPERATION_BLOCKING_ERROR);
    // Same single-use rule for initCause applies here.
    this.initCause(cause);
  }

  /**
   * info must be non-null; only its descriptive name is kept, no operation is attached.
   */
  public OperationBlockingError(final OperationInfo info, final String message) {
    // Uses OPERATION_ERROR, not OPERATION_BLOCKING_ERROR, unlike the other constructors.
    super(SeverityLevel.CRITICAL, ErrorCodes.OPERATION_ERROR);
    setDetail("opName", info.getDescriptiveName());
    setDetail("details", message);
  }

  public OperationBlockingError(OperationInfo info, final Throwable cause) {
    super(SeverityLevel.CRITICAL, ErrorCodes.OPERATION_ERROR);
    this.initCause(cause);
    setDetail("opName", info.getDescriptiveName());
    // cause must be non-null; its message may be null and is stored as is.
    setDetail("details", cause.getMessage());
  }
}
