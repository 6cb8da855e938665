package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

/**
 * The Class NullItemError.
 */
public class NullItemError extends OperationBlockingError {

  /**
   * Instantiates a new null item error.
   *
   * @param op the op
   */
  public NullItemError(ZEOperation op) {
    // Carries no item id, since there is no item to read one from.
    super(op, ErrorCodes.NULL_ITEM_PROCESSED);
  }

}
