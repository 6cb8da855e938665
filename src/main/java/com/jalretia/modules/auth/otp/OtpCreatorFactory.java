/*
 * Holds the settings for one TOTP enrolment and turns them into OtpCreator objects: create builds
 * a QrData from the stored label, secret, issuer, algorithm, digits and period. The secret is
 * either supplied or generated once in the constructor. Every create call on the same factory
 * therefore repeats the same secret, while each OtpCreator gets its own random id.
 */
package com.jalretia.modules.auth.otp;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import dev.samstevens.totp.code.HashingAlgorithm;
import dev.samstevens.totp.qr.QrData;
import dev.samstevens.totp.secret.DefaultSecretGenerator;

import java.util.Optional;

import javax.annotation.Nonnull;

public class OtpCreatorFactory
{

  public static final int DEFAULT_SECRET_LENGTH = 32;
  public static final String DEFAULT_HASHING_ALGORITHM = HashingAlgorithm.SHA1.toString();

  private final String label;
  private final String secret;
  private final String issuer;
  private final HashingAlgorithm algorithm;
  private final int digits;
  private final int period;

  public OtpCreatorFactory(
    @Nonnull final String label,
    @Nonnull final String secret,
    @Nonnull final String issuer,
    @Nonnull final String algorithmName,
    final int digits,
    final int period
  )
  {
    this.label = label;
    this.secret = secret;
    this.issuer = issuer;
    this.algorithm = fromName(algorithmName);
    this.digits = digits;
    this.period = period;
  }

  public OtpCreatorFactory(
    final String label,
    final Optional<Integer> secretLength,
    final String issuer,
    final String algorithmName,
    final int digits,
    final int period
    )
  {
    // An empty secretLength uses 32 characters. The secret is produced inside the argument list
    // because this() must be the first statement.
    this(label,generateSecret(secretLength.orElse(DEFAULT_SECRET_LENGTH)),issuer,algorithmName,digits,period);
  }

  private static String generateSecret(final int length)
  {
    return new DefaultSecretGenerator(length).generate();
  }
  
  public static HashingAlgorithm fromName(String algorithmName)
  {
    // The enum lookup is by exact constant name, so "SHA256" resolves. "sha256" or an unknown name
    // is logged as a warning and replaced by the SHA1 default.
    return Try
      .of(() -> HashingAlgorithm.valueOf(algorithmName))
      .getOrElse(error -> {
          ZELog.auth.warn(ZEUtils.exceptionToString(error));
          return HashingAlgorithm.valueOf(DEFAULT_HASHING_ALGORITHM);
        });
  }

  public OtpCreator create()
  {
    final QrData qrData = new QrData.Builder()
      .label(label)
      .secret(secret)
      .issuer(issuer)
      .algorithm(algorithm)
      .digits(digits)
      .period(period)
      .build();
    return new OtpCreator(qrData);
  }

}
