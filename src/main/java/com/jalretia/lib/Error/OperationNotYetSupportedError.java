/*
 * Error naming an operation that is not supported; it is an InvalidSyncObjectError and stores the
 * name under "operation".
 */
package com.jalretia.lib.Error;

public class OperationNotYetSupportedError extends InvalidSyncObjectError
{
  public OperationNotYetSupportedError( String operation )
  {
    super( ErrorCodes.OPERATION_NOT_YET_SUPPORTED );
    setDetail( "operation", operation );
  }
}
