/*
 * Error with the generic-operation code, passing the caller's details text through unchanged.
 */
package com.jalretia.lib.Error;

public class GenericOperationError extends ZxError {
  public GenericOperationError( String details ) {
    super(ErrorCodes.GENERIC_OPERATION_ERROR );
    setDetail("details",details);
  }
}
