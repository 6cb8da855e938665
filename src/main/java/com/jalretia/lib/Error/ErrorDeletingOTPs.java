/*
 * Error for a failed OTP deletion, recording the account, the id and the cause's message; the
 * cause must be non-null.
 */
package com.jalretia.lib.Error;

public class ErrorDeletingOTPs extends ZxError {

  public ErrorDeletingOTPs(String account, String id, Throwable error) {
    super(ErrorCodes.ERROR_DELETING_OTPS);
    setDetail("account",account);
    setDetail("id",id);
    setDetail("cause",error.getMessage());
  }


}
