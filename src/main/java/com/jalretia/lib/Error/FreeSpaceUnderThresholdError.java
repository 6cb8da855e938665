/*
 * Operation-blocking error for free space below a threshold; both byte counts are turned into
 * display strings by TextUtils before they are stored, so the details hold formatted text rather
 * than raw numbers.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.utils.TextUtils;

public class FreeSpaceUnderThresholdError  extends OperationBlockingError {
  public FreeSpaceUnderThresholdError( long threshold, long availableSpace ) {
    super(ErrorCodes.FREE_SPACE_UNDER_THRESHOLD);
    setDetail("threshold", TextUtils.bytesAsDisplayString(threshold));
    setDetail("available", TextUtils.bytesAsDisplayString(availableSpace));
  }

  /**
   * Stores the same two details as the first constructor, but binds the error to the given
   * operation context.
   */
  public FreeSpaceUnderThresholdError( ZEOperation context, long threshold, long availableSpace ) {
    super(context, ErrorCodes.FREE_SPACE_UNDER_THRESHOLD);
    setDetail( "threshold", TextUtils.bytesAsDisplayString(threshold));
    setDetail( "available", TextUtils.bytesAsDisplayString(availableSpace));
  }
}
