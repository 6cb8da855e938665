/*
 * Mobile authentication error for an account status, recording the user and the status string.
 */
package com.jalretia.lib.Error;

public class InvalidAccountStatusError extends MobileAuthenticationError {

  public InvalidAccountStatusError(String user,String status) {
    super(ErrorCodes.INVALID_ACCOUNT_STATUS);
    setDetail("user",user);
    setDetail("status",status);
  }
}
