/*
 * Error for an OTP label already in use on an account, recording both the account and the label.
 */
package com.jalretia.lib.Error;

public class ErrorOTPLabelAlreadyUsed extends ZxError {

  public ErrorOTPLabelAlreadyUsed(String account, String label) {
    super(ErrorCodes.ERROR_OTP_LABEL_ALREADY_IN_USE);
    setDetail("account",account);
    setDetail("label",label);
  }
}
