package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.operations.UpdateLegacyOperationStats;

/**
 * Hands the HSM mover's progress and stop checks to the MoveBlobs operation it runs for.
 */
public class MoveBlobOperationStats implements UpdateLegacyOperationStats
{
  private final ZEMoveBlobOperation mOperation;

  public MoveBlobOperationStats(ZEMoveBlobOperation operation)
  {
    mOperation = operation;
  }

  @Override
  public void feedback()
  {
    mOperation.feedback();
  }

  @Override
  public void checkOperationState() throws OperationBlockingError
  {
    mOperation.checkOperationState();
  }
}
