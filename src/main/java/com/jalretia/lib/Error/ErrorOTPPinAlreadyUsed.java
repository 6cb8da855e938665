/*
 * Error for an OTP PIN already used on an account, recording both the account and the PIN.
 */
package com.jalretia.lib.Error;

public class ErrorOTPPinAlreadyUsed extends ZxError {

  public ErrorOTPPinAlreadyUsed(String account, String pin) {
    super(ErrorCodes.ERROR_OTP_PIN_ALREADY_USED_FOR_ACCOUNT);
    setDetail("account",account);
    setDetail("pin",pin);
  }
}
