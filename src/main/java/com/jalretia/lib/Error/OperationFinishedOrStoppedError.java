/*
 * Error for an operation that has already finished or been stopped; it stores the operation's UUID
 * as text under the "id" detail.
 */
package com.jalretia.lib.Error;

import java.util.UUID;

public class OperationFinishedOrStoppedError extends ZxError
{
  public OperationFinishedOrStoppedError( UUID operation )
  {
    super( ErrorCodes.OPERATION_FINISHED_OR_STOPPED );
    setDetail( "id", operation.toString() );
  }
}
