/*
 * Operation-blocking error bound to an operation context and raised with the merged-map-empty
 * code.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class EmptyMergedMapError extends OperationBlockingError {

    public EmptyMergedMapError(ZEOperation context) {
      super(context, ErrorCodes.MERGED_MAP_EMPTY);
    }
}
