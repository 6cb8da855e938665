/*
 * Holds one static OTP code as an immutable value, linked to its OTP by otpId, and converts it to
 * and from a Container. toInsert builds fresh rows for a batch of codes. Encoder and Decoder use
 * the FIELD_STATIC_OTP_CODE_ keys and are the ones OtpTableRecord uses for its nested codes. Only
 * lastUsed may be missing; every other key is required.
 */
package com.jalretia.modules.auth.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.DateUtil;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.jalretia.modules.auth.AuthConstants.FIELD_STATIC_OTP_CODE_CODE;
import static com.jalretia.modules.auth.AuthConstants.FIELD_STATIC_OTP_CODE_CREATED;
import static com.jalretia.modules.auth.AuthConstants.FIELD_STATIC_OTP_CODE_ENABLED;
import static com.jalretia.modules.auth.AuthConstants.FIELD_STATIC_OTP_CODE_ID;
import static com.jalretia.modules.auth.AuthConstants.FIELD_STATIC_OTP_CODE_LAST_USED;
import static com.jalretia.modules.auth.AuthConstants.FIELD_STATIC_OTP_CODE_OTP_ID;
import static com.jalretia.modules.auth.AuthConstants.FIELD_STATIC_OTP_CODE_USED;

/**
 * A row of AUTH.STATIC_OTP_CODE: a single-use recovery code of an OTP.
 */
public class StaticOtpCodeTable {

  private final UUID                    id;
  private final UUID                    otpId;
  private final String                  code;
  private final boolean                 enabled;
  private final LocalDateTime           created;
  /**
   * Empty means no use has been recorded; the encoder then writes no key.
   */
  private final Optional<LocalDateTime> lastUsed;
  /**
   * Starts at 0 for rows made by toInsert; it is written as a long and cast back to int on decode.
   */
  private final int                     used;

  public StaticOtpCodeTable(UUID id, UUID otpId, String code, boolean enabled,
      LocalDateTime created, Optional<LocalDateTime> lastUsed, int used) {
    this.id = id;
    this.otpId = otpId;
    this.code = code;
    this.enabled = enabled;
    this.created = created;
    this.lastUsed = lastUsed;
    this.used = used;
  }

  /**
   * New enabled, unused rows for the given codes of an OTP, each with a random id.
   */
  public static List<StaticOtpCodeTable> toInsert(UUID otpId, List<String> codes) {
    // One timestamp is taken before the stream, so every row in the batch gets the same created
    // value. Example: codes [a, b] give two enabled rows with that created time, distinct random
    // ids, empty lastUsed and used 0. An empty list gives an empty list, and a code listed twice
    // gives two separate rows.
    final LocalDateTime now = LocalDateTime.now();
    return codes.stream()
        .map(code -> new StaticOtpCodeTable(UUID.randomUUID(), otpId, code, true, now,
            Optional.empty(), 0))
        .collect(Collectors.toList());
  }

  public UUID getId() {
    return id;
  }

  public UUID getOtpId() {
    return otpId;
  }

  public String getCode() {
    return code;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public LocalDateTime getCreated() {
    return created;
  }

  public Optional<LocalDateTime> getLastUsed() {
    return lastUsed;
  }

  public int getUsed() {
    return used;
  }

  public static class Encoder implements com.jalretia.lib.Encoder<StaticOtpCodeTable> {

    @Override
    public Container encode(StaticOtpCodeTable code) {
      Container container = new ContainerImpl();
      // id and otpId must be non-null, because toString() is called on both.
      container.putString(FIELD_STATIC_OTP_CODE_ID, code.getId().toString());
      container.putString(FIELD_STATIC_OTP_CODE_OTP_ID, code.getOtpId().toString());
      container.putString(FIELD_STATIC_OTP_CODE_CODE, code.getCode());
      container.putBoolean(FIELD_STATIC_OTP_CODE_ENABLED, code.isEnabled());
      container.putLong(FIELD_STATIC_OTP_CODE_CREATED, DateUtil.toMillis(code.getCreated()));
      // lastUsed is the only key that may be left out.
      code.getLastUsed().ifPresent(
          it -> container.putLong(FIELD_STATIC_OTP_CODE_LAST_USED, DateUtil.toMillis(it)));
      container.putLong(FIELD_STATIC_OTP_CODE_USED, code.getUsed());
      return container;
    }
  }

  public static class Decoder implements com.jalretia.lib.Decoder<StaticOtpCodeTable> {

    @Override
    public Try<StaticOtpCodeTable> decode(Container container) {
      // Any missing required key or malformed UUID becomes a failed Try. used is read as a long
      // and narrowed by the cast, so only values within int range come back unchanged.
      return Try.of(() -> new StaticOtpCodeTable(
          UUID.fromString(container.getString(FIELD_STATIC_OTP_CODE_ID)),
          UUID.fromString(container.getString(FIELD_STATIC_OTP_CODE_OTP_ID)),
          container.getString(FIELD_STATIC_OTP_CODE_CODE),
          container.getBoolean(FIELD_STATIC_OTP_CODE_ENABLED),
          DateUtil.asLocalDate(container.getLong(FIELD_STATIC_OTP_CODE_CREATED)),
          container.has(FIELD_STATIC_OTP_CODE_LAST_USED)
              ? Optional.of(DateUtil.asLocalDate(container.getLong(FIELD_STATIC_OTP_CODE_LAST_USED)))
              : Optional.empty(),
          (int) container.getLong(FIELD_STATIC_OTP_CODE_USED)
      ));
    }
  }
}
