/*
 * Operation-blocking error bound to the given operation context, carrying the
 * distributed-full-scan error code.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class DistributedFullScanError extends OperationBlockingError {

  public DistributedFullScanError( ZEOperation context) {
    super(context, ErrorCodes.DISTRIBUTED_FULL_SCAN_ERROR );
  }
}
