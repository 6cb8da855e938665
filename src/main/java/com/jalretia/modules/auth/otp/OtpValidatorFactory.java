/*
 * Builds OtpValidator objects from a secret and TOTP settings. Each create call assembles a new
 * code generator and verifier whose time source is the injected Clock.
 */
package com.jalretia.modules.auth.otp;

import dev.samstevens.totp.code.CodeGenerator;
import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.code.HashingAlgorithm;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.openzal.zal.lib.Clock;

public class OtpValidatorFactory
{

  private final String secret;
  private final HashingAlgorithm algorithm;
  private final int digits;
  private final int period;
  private final int discrepancy;
  private final Clock clock;

  private OtpValidatorFactory(
    @Nonnull final String secret,
    @Nonnull final HashingAlgorithm algorithm,
    final int digits,
    final int period,
    final int discrepancy,
    Clock clock
  )
  {
    this.secret = secret;
    this.algorithm = algorithm;
    this.digits = digits;
    this.period = period;
    this.discrepancy = discrepancy;
    this.clock = clock;
  }

  public OtpValidatorFactory(
    @Nonnull final String secret,
    @Nonnull final String algorithmName,
    final int digits,
    final int period,
    final int discrepancy,
    Clock clock
  )
  {
    // Algorithm names go through OtpCreatorFactory.fromName, so an unknown name falls back to SHA1
    // exactly as it does when the code is created.
    this(secret, OtpCreatorFactory.fromName(algorithmName), digits, period, discrepancy, clock);
  }

  public OtpValidator create()
  {
    final CodeGenerator codeGenerator = new DefaultCodeGenerator(algorithm, digits);
    final DefaultCodeVerifier verifier = new DefaultCodeVerifier(
      codeGenerator,
      () -> TimeUnit.MILLISECONDS.toSeconds(clock.now())
    );
    verifier.setTimePeriod(period);
    // A discrepancy of 1 with a 30-second period also accepts the codes of the preceding and the
    // following period.
    verifier.setAllowedTimePeriodDiscrepancy(discrepancy);
    return new OtpValidator(secret,verifier);
  }

}
