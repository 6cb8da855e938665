/*
 * Immutable, deprecated record of one OTP entry for a user: the secret, label, issuer, algorithm,
 * code length, period, an optional PIN and an active flag. Each instance generates its own random
 * id when it is built. The failed-attempt count always starts at zero because the constructor
 * takes no value for it.
 */
package com.jalretia.modules.auth.db.entities;

import java.sql.Timestamp;
import java.util.Optional;
import java.util.UUID;

@Deprecated
public class InputOtpTableRecord {
  /**
   * Generated per object rather than passed in, so two records built from the same values still
   * have different ids.
   */
  private final UUID id = UUID.randomUUID();

  private final String userId;
  private final String secret;
  private final String label;
  private final String issuer;
  private final String algorithm;
  private final int digitsLength;
  private final int period;
  /**
   * Held as an Optional rather than a nullable value; callers pass Optional.empty() when there is
   * no PIN.
   */
  private final Optional<Integer> pin;
  private final boolean pinPrepend;
  private final Optional<Timestamp> modified;
  private final int failedAttempts;
  private final boolean active;

  /**
   * The parameter order differs from the field order: active comes before the optional timestamp,
   * and the timestamp becomes the modified field.
   */
  public InputOtpTableRecord(
    String userId,
    String secret,
    String label,
    String issuer,
    String algorithm,
    int digitsLength,
    int period,
    Optional<Integer> pin,
    boolean pinPrepend,
    boolean active,
    Optional<Timestamp> timestamp
  ) {
    this.userId = userId;
    this.secret = secret;
    this.label = label;
    this.issuer = issuer;
    this.algorithm = algorithm;
    this.digitsLength = digitsLength;
    this.period = period;
    this.pin = pin;
    this.pinPrepend = pinPrepend;
    this.active = active;
    modified = timestamp;
    failedAttempts = 0;
  }

  public UUID getId() {
    return id;
  }

  public String getUserId() {
    return userId;
  }

  public String getSecret() {
    return secret;
  }

  public String getLabel() {
    return label;
  }

  public String getIssuer() {
    return issuer;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public int getDigitsLength() {
    return digitsLength;
  }

  public int getPeriod() {
    return period;
  }

  public Optional<Integer> getPin() {
    return pin;
  }

  public boolean isPinPrepend() {
    return pinPrepend;
  }

  public boolean isActive() {
    return active;
  }

  public Optional<Timestamp> getModified() {
    return modified;
  }

  public int getFailedAttempts() {
    return failedAttempts;
  }
}
