/*
 * Holds one OTP row of an account as an immutable value, together with the static codes that
 * belong to it, and converts it to and from a Container. Encoder writes each field under its
 * FIELD_OTP_ key and passes each static code to the injected StaticOtpCodeTable encoder. It leaves
 * out pin, modified and the code list when there is nothing to write. Decoder reads the same keys
 * back, treats every key the encoder may leave out as optional, and wraps any failure in a Try.
 */
package com.jalretia.modules.auth.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.auth.repository.DateUtil;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_ALGORITHM;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_CREATED;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_DIGITS_LENGTH;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_ENABLED;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_FAILED_ATTEMPTS;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_ID;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_ISSUER;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_LABEL;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_MODIFIED;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_PERIOD;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_PIN;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_PIN_PREPEND;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_SECRET;
import static com.jalretia.modules.auth.AuthConstants.FIELD_OTP_USER_ID;
import static com.jalretia.modules.auth.AuthConstants.FIELD_STATIC_OTP_CODES;

/**
 * A row of AUTH.OTP, a time-based one-time password of an account, with the static codes that
 * belong to it.
 */
public class OtpTableRecord {

  private final UUID                     id;
  private final String                   userId;
  private final String                   secret;
  private final String                   label;
  private final String                   issuer;
  private final String                   algorithm;
  private final int                      digitsLength;
  private final int                      period;
  /**
   * Empty means the OTP has no pin; the encoder then writes no pin key.
   */
  private final Optional<Integer>        pin;
  private final boolean                  pinPrepend;
  private final boolean                  enabled;
  private final LocalDateTime            created;
  /**
   * Empty means there is no modification time; the encoder then leaves the key out, and the
   * decoder maps a missing key back to empty.
   */
  private final Optional<LocalDateTime>  modified;
  private final int                      failedAttempts;
  /**
   * Holds the reference passed in, without copying it; the shorter constructor passes an immutable
   * empty list.
   */
  private final List<StaticOtpCodeTable> staticOtpCodeTables;

  /**
   * Builds a record with no static codes, using Collections.emptyList(), which the encoder treats
   * as having no codes and leaves out.
   */
  public OtpTableRecord(UUID id, String userId, String secret, String label, String issuer,
      String algorithm, int digitsLength, int period, Optional<Integer> pin, boolean pinPrepend,
      boolean enabled, LocalDateTime created, Optional<LocalDateTime> modified,
      int failedAttempts) {
    this(id, userId, secret, label, issuer, algorithm, digitsLength, period, pin, pinPrepend,
        enabled, created, modified, failedAttempts, Collections.emptyList());
  }

  /**
   * Stores every argument as given, with no checks, so a null id or null strings are accepted here
   * and fail only later, for example at id.toString() in the encoder.
   */
  public OtpTableRecord(UUID id, String userId, String secret, String label, String issuer,
      String algorithm, int digitsLength, int period, Optional<Integer> pin, boolean pinPrepend,
      boolean enabled, LocalDateTime created, Optional<LocalDateTime> modified,
      int failedAttempts, List<StaticOtpCodeTable> staticOtpCodeTables) {
    this.id = id;
    this.userId = userId;
    this.secret = secret;
    this.label = label;
    this.issuer = issuer;
    this.algorithm = algorithm;
    this.digitsLength = digitsLength;
    this.period = period;
    this.pin = pin;
    this.pinPrepend = pinPrepend;
    this.enabled = enabled;
    this.created = created;
    this.modified = modified;
    this.failedAttempts = failedAttempts;
    this.staticOtpCodeTables = staticOtpCodeTables;
  }

  /**
   * A copy holding the given static codes in place of the current ones.
   */
  public OtpTableRecord withStaticCodes(List<StaticOtpCodeTable> staticCodes) {
    // Leaves this record unchanged; every other field, including the Optional fields, is shared
    // with the copy.
    return new OtpTableRecord(id, userId, secret, label, issuer, algorithm, digitsLength, period,
        pin, pinPrepend, enabled, created, modified, failedAttempts, staticCodes);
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

  public boolean isEnabled() {
    return enabled;
  }

  public LocalDateTime getCreated() {
    return created;
  }

  public Optional<LocalDateTime> getModified() {
    return modified;
  }

  public int getFailedAttempts() {
    return failedAttempts;
  }

  public List<StaticOtpCodeTable> getStaticOtpCodeTables() {
    return staticOtpCodeTables;
  }

  /**
   * Uses the injected static code encoder for each nested code, so both classes write codes in one
   * format.
   */
  public static class Encoder implements com.jalretia.lib.Encoder<OtpTableRecord> {

    private final StaticOtpCodeTable.Encoder staticOtpCodeEncoder;

    @Inject
    public Encoder(StaticOtpCodeTable.Encoder staticOtpCodeEncoder) {
      this.staticOtpCodeEncoder = staticOtpCodeEncoder;
    }

    /**
     * Requires a non-null id and created value, since both are converted without a null check;
     * string fields are passed through as they are.
     */
    @Override
    public Container encode(OtpTableRecord otp) {
      Container container = new ContainerImpl();
      container.putString(FIELD_OTP_ID, otp.getId().toString());
      container.putString(FIELD_OTP_USER_ID, otp.getUserId());
      container.putString(FIELD_OTP_SECRET, otp.getSecret());
      container.putString(FIELD_OTP_LABEL, otp.getLabel());
      container.putString(FIELD_OTP_ISSUER, otp.getIssuer());
      container.putString(FIELD_OTP_ALGORITHM, otp.getAlgorithm());
      // The int fields are written as longs, which the decoder reads back with getInt.
      container.putLong(FIELD_OTP_DIGITS_LENGTH, otp.getDigitsLength());
      container.putLong(FIELD_OTP_PERIOD, otp.getPeriod());
      otp.getPin().ifPresent(it -> container.putLong(FIELD_OTP_PIN, it));
      container.putBoolean(FIELD_OTP_PIN_PREPEND, otp.isPinPrepend());
      container.putBoolean(FIELD_OTP_ENABLED, otp.isEnabled());
      // Timestamps are stored as milliseconds from DateUtil.toMillis and are turned back into
      // timestamps by DateUtil.asLocalDate in the decoder.
      container.putLong(FIELD_OTP_CREATED, DateUtil.toMillis(otp.getCreated()));
      otp.getModified().ifPresent(it -> container.putLong(FIELD_OTP_MODIFIED, DateUtil.toMillis(it)));
      container.putLong(FIELD_OTP_FAILED_ATTEMPTS, otp.getFailedAttempts());
      // An empty list writes no key at all, and the decoder maps a missing key to an empty list,
      // so empty and absent code lists look the same after a round trip.
      if (!otp.getStaticOtpCodeTables().isEmpty()) {
        container.putListContainer(FIELD_STATIC_OTP_CODES, otp.getStaticOtpCodeTables().stream()
            .map(staticOtpCodeEncoder::encode)
            .collect(Collectors.toList()));
      }
      return container;
    }
  }

  public static class Decoder implements com.jalretia.lib.Decoder<OtpTableRecord> {

    private final StaticOtpCodeTable.Decoder staticOtpCodeDecoder;

    @Inject
    public Decoder(StaticOtpCodeTable.Decoder staticOtpCodeDecoder) {
      this.staticOtpCodeDecoder = staticOtpCodeDecoder;
    }

    /**
     * Absent pin, modified, failed attempts and static codes read as empty, 0 and none; every
     * other key is required.
     */
    @Override
    public Try<OtpTableRecord> decode(Container container) {
      // Any exception inside the lambda, such as a missing required key or an id that is not a
      // UUID, becomes a failed Try instead of being thrown. getOrThrow on each static code
      // rethrows inside the lambda, so one bad code fails the whole record. Example: a container
      // holding only the required keys decodes with pin and modified empty, failedAttempts 0 and
      // an empty code list.
      return Try.of(() -> new OtpTableRecord(
          UUID.fromString(container.getString(FIELD_OTP_ID)),
          container.getString(FIELD_OTP_USER_ID),
          container.getString(FIELD_OTP_SECRET),
          container.getString(FIELD_OTP_LABEL),
          container.getString(FIELD_OTP_ISSUER),
          container.getString(FIELD_OTP_ALGORITHM),
          container.getInt(FIELD_OTP_DIGITS_LENGTH),
          container.getInt(FIELD_OTP_PERIOD),
          container.has(FIELD_OTP_PIN) ? Optional.of(container.getInt(FIELD_OTP_PIN)) : Optional.empty(),
          container.getBoolean(FIELD_OTP_PIN_PREPEND),
          container.getBoolean(FIELD_OTP_ENABLED),
          DateUtil.asLocalDate(container.getLong(FIELD_OTP_CREATED)),
          container.has(FIELD_OTP_MODIFIED)
              ? Optional.of(DateUtil.asLocalDate(container.getLong(FIELD_OTP_MODIFIED)))
              : Optional.empty(),
          container.optInt(FIELD_OTP_FAILED_ATTEMPTS, 0),
          container.has(FIELD_STATIC_OTP_CODES)
              ? ZEUtils.toStream(container.getListContainer(FIELD_STATIC_OTP_CODES).iterator())
                  .map(it -> staticOtpCodeDecoder.decode(it).getOrThrow())
                  .collect(Collectors.toList())
              : Collections.emptyList()
      ));
    }
  }
}
