package com.jalretia.lib.operations;

import com.jalretia.lib.Error.OperationBlockingError;

/**
 * Lets shared work report progress to, and check for a stop of, the legacy operation it runs for.
 */
public interface UpdateLegacyOperationStats
{
  void feedback();

  void checkOperationState() throws OperationBlockingError;
}
