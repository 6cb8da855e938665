/*
 * Produces batches of one-time recovery codes through a single RecoveryCodeGenerator held by this
 * singleton.
 */
package com.jalretia.modules.auth.otp;

import dev.samstevens.totp.recovery.RecoveryCodeGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StaticOtpCodeFactory
{

  public static final int DEFAULT_STATIC_CODES_AMOUNT = 12;
  private final RecoveryCodeGenerator recoveryCodeGenerator;

  @Inject
  public StaticOtpCodeFactory()
  {
    this.recoveryCodeGenerator = new RecoveryCodeGenerator();
  }

  public List<String> generate(int amount)
  {
    // Zero or negative amounts return an empty immutable list without calling the generator.
    if (amount <= 0)
    {
      return Collections.emptyList();
    }

    final String[] strings = this.recoveryCodeGenerator.generateCodes(amount);
    // The returned list is fixed-size and backed by the generated array.
    return Arrays.asList(strings);
  }

}
