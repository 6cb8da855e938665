/*
 * Mobile authentication error with the internal-server code and the number 500 under the code key.
 */
package com.jalretia.lib.Error;

public class InternalServerError extends MobileAuthenticationError {

  public InternalServerError() {
    super(ErrorCodes.INTERNAL_SERVER_ERROR);
    setDetail("code", 500);
  }
}
