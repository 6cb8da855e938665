/*
 * Error for an OTP label whose prefix is not accepted, recording the label.
 */
package com.jalretia.lib.Error;

public class ErrorOTPLabelPrefixNotValid extends ZxError {

  public ErrorOTPLabelPrefixNotValid(String label) {
    super(ErrorCodes.ERROR_OTP_LABEL_PREFIX_NOT_VALID);
    setDetail("label",label);
  }
}
