/*
 * Error for a failed HSM blob mover start, storing the wrapped error's toString as details.
 */
package com.jalretia.lib.Error;

public class InitializingHSMBlobMoverError extends ZxError {

  public InitializingHSMBlobMoverError(ZxError ex) {
    super(ErrorCodes.ERROR_INITIALIZING_HSM_BLOB_MOVER);
    setDetail("details",ex.toString());
  }



}
