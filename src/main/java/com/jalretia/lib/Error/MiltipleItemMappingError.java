package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

/**
 * Class MiltipleItemMappingError signals that the same item has been mapped multiple times.
 */
public class MiltipleItemMappingError extends OperationBlockingError {

  /**
   * Instantiates a new MiltipleItemMappingError
   *
   * @param op      operation responsible for the error
   * @param itemKey key linked to the item causing the error
   */
  public MiltipleItemMappingError(ZEOperation op, String itemKey) {
    // Blocking, so raising it stops the operation at CRITICAL severity.
    super(op, ErrorCodes.ITEM_MAPPED_MULTIPLE_TIMES);
    // Only the key is recorded, which is enough to locate the duplicated mapping.
    setDetail("key", itemKey);
  }
}
