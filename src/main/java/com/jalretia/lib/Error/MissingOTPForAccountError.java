package com.jalretia.lib.Error;

import org.openzal.zal.Account;

/**
 * The Class MissingOTPForAccountError.
 */
public class MissingOTPForAccountError extends ZxError {

  public static final String ACCOUNT = "account";

  /**
   * Instantiates a new missing oTP for account error.
   *
   */
  public MissingOTPForAccountError() {
    super(ErrorCodes.OTP_MISSING_FOR_ACCOUNT);
    // The key is always set, empty when no account is known, so readers can rely on it.
    setDetail(ACCOUNT, "");
  }

  public MissingOTPForAccountError(final Account account) {
    super(ErrorCodes.OTP_MISSING_FOR_ACCOUNT);
    // account must be non-null; use the no-argument constructor otherwise.
    setDetail(ACCOUNT, account.getName());
  }
}
