/*
 * Error for a failed OTP listing, recording the account, the id and the cause's message; the cause
 * must be non-null.
 */
package com.jalretia.lib.Error;

public class ErrorListingOTPs extends ZxError {

  public ErrorListingOTPs(String account, String id, Throwable cause) {
    super(ErrorCodes.ERROR_LISTING_OTPS);
    setDetail("account",account);
    setDetail("id",id);
    setDetail("cause",cause.getMessage());
  }
}
