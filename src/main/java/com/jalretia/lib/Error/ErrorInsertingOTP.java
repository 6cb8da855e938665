/*
 * Error for a failed OTP insert, recording the account and the cause's message; the cause must be
 * non-null.
 */
package com.jalretia.lib.Error;

public class ErrorInsertingOTP extends ZxError {

  public ErrorInsertingOTP(String account, Throwable error) {
    super(ErrorCodes.ERROR_INSERTING_OTP);
    setDetail("account", account);
    setDetail("cause",error.getMessage());
  }
}
