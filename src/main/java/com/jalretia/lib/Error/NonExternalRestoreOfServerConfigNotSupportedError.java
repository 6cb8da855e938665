package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

/**
 * Signals that a non-external restore of the server configuration is not supported.
 */
public class NonExternalRestoreOfServerConfigNotSupportedError extends OperationBlockingError {

  public NonExternalRestoreOfServerConfigNotSupportedError(ZEOperation op) {
    // Blocking, so the restore operation stops at CRITICAL severity.
    super(op, ErrorCodes.NON_EXTERNAL_RESTORE_OF_SERVER_CONFIG_NOT_SUPPORTED);
  }
}
