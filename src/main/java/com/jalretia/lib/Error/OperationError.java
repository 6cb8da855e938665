package com.jalretia.lib.Error;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;

/**
 * Exceptions raised by the operation system, during the execution of operators.
 *
 * These exceptions may bring with them an associated operation, which is the one that has
 * thrown the exception.
 */
public class OperationError extends ZxError {

  /**
   * Instantiates a new operation error.
   *
   * @param op    the operation that has caused the error.
   * @param level the severity level, for notification purposes
   * @param type  the error type
   */
  public OperationError(ZEOperation op, SeverityLevel level, ErrorCode type) {
    // op may be null; every method below checks for it.
    super(level, type);
    mOperation = op;
  }

  /**
   * Instantiates a new operation error
   *
   * @param level the severity level, for notification purposes.
   * @param type  the error type
   */
  public OperationError(SeverityLevel level, ErrorCode type) {
    // Leaves the operation null until setOperation attaches one.
    super(level, type);
  }

  /**
   * Exception encoding operation into a String
   *
   * @return String containing the representation of the exception
   */
  public String notificationText() {
    // Parameters and context are dumped only when an operation is attached; otherwise a fixed line
    // replaces them.
    String msg = "";
    msg += "If you want to report this error please open a support ticket.\n";
    if (mOperation != null) {
      msg += "Exception occurred on operation: " + mOperation.getDescName() + "\n";
    }
    msg += "stack trace:\n" + ZEUtils.exceptionToString(this) + "\n\n";
    if (mOperation != null) {
      msg += "Parameters:\n";
      msg += TextUtils.dumpMap(mOperation.getParametersMap());

      msg += "Context dump:\n";
      // getContext must be non-null whenever an operation is attached.
      msg += TextUtils.dumpMap(mOperation.getContext().getMap());
    } else {
      msg += "No operation associated\n";
    }
    return msg;
  }

  public void setOperation(final ZEOperation operation) {
    this.mOperation = operation;
  }

  public ZEOperation getOperation() {
    return mOperation;
  }

  public String notificationSubject() {
    if (mOperation != null) {
      return mOperation.getDescName();
    } else {
      // Without an operation the subject is the vendor's commercial name plus " Exception".
      return PackageVendor.sInstance.getCommercialName() + " Exception";
    }
  }

  /**
   * Provide the operation id for the operation associated with this exception (if present)
   *
   * @return the ID of the associated operation as a String
   */
  public String notificationKey() {
    // Null when no operation is attached, so callers must handle a missing key.
    if (mOperation != null) {
      return mOperation.getUUId().toString();
    } else {
      return null;
    }
  }

  /**
   * Not final, because setOperation can replace it after construction.
   */
  private ZEOperation mOperation;

}
