package com.jalretia.modules.backup.operations.coherency;

import com.jalretia.lib.Error.OperationBlockingError;

/**
 * This interface is responsible for counting the accounts taking part
 * in backup operations
 */
public interface AccountCounter
{
  /**
   * Counts the accounts taking part in an operation
   *
   * @return Account count
   * @throws OperationBlockingError if the accounts cannot be counted
   */
  public int count() throws OperationBlockingError;
}
