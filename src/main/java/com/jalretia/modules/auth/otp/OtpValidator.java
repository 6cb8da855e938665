/*
 * Checks a submitted one-time code against a fixed secret by delegating to the DefaultCodeVerifier
 * that OtpValidatorFactory builds.
 */
package com.jalretia.modules.auth.otp;

import dev.samstevens.totp.code.DefaultCodeVerifier;

public class OtpValidator
{

  private final String secret;
  private final DefaultCodeVerifier verifier;

  OtpValidator(
    final String secret,
    final DefaultCodeVerifier verifier
  )
  {
    this.secret = secret;
    this.verifier = verifier;
  }

  public boolean validateOtpCode(String code)
  {
    return this.verifier.isValidCode(secret, code);
  }

}
