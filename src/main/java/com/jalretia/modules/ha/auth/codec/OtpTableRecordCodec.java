/*
 * Converts a stored OTP record, including its nested static codes, to and from a container with
 * snake_case keys. The encoder widens int fields to long and turns dates into epoch milliseconds,
 * and the decoder reverses both, so the two sides must agree on key names and numeric widths.
 * Static codes go through the injected StaticOtpCodeTableCodec encoder and decoder, one container
 * per code, stored as a list under static_otp_codes. Pin, modified and the static codes are left
 * out when empty and read back as empty when their key is missing.
 */
package com.jalretia.modules.ha.auth.codec;

import static java.lang.Math.toIntExact;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;
import com.jalretia.modules.auth.repository.DateUtil;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class OtpTableRecordCodec {

  public static class Decoder implements JsonDecoder<OtpTableRecord> {

    private final StaticOtpCodeTableCodec.Decoder staticOtpCodeDecoder;

    @Inject
    public Decoder(StaticOtpCodeTableCodec.Decoder staticOtpCodeDecoder) {
      this.staticOtpCodeDecoder = staticOtpCodeDecoder;
    }

    /**
     * Returns an empty list when the key is absent, so a record encoded without static codes
     * decodes to an empty list, never to null.
     */
    private List<StaticOtpCodeTable> getStaticCodes(IContainer container) {
      if (container.has("static_otp_codes")) {
        final List<IContainer> staticOtpCodeList = container.get("static_otp_codes");
        return ZEUtils.toStream(staticOtpCodeList.iterator())
            .map(staticOtpCodeTable -> staticOtpCodeDecoder.decode(staticOtpCodeTable)
                .getOrThrow())
            .collect(Collectors.toList());
      }
      return Collections.emptyList();
    }

    @Override
    public Try<OtpTableRecord> decode(IContainer container) {
      // Every exception from the reads below is raised inside this supplier, including a failed
      // UUID parse, a missing required key or a bad static code. user_id falls back to an empty
      // string when missing. toIntExact narrows the stored longs back to int: a period of 30 is
      // written as 30L and read back as 30, while a value above Integer.MAX_VALUE throws
      // ArithmeticException.
      return Try.of(() -> new OtpTableRecord(
          UUID.fromString(container.get("id")),
          container.has("user_id") ? container.get("user_id") : "",
          container.get("secret"),
          container.get("label"),
          container.get("issuer"),
          container.get("algorithm"),
          toIntExact(container.get("digits_length")),
          toIntExact(container.get("period")),
          container.has("pin")
              ? Optional.of(toIntExact(container.get("pin")))
              : Optional.empty(),
          container.get("pin_prepend"),
          container.get("enabled"),
          DateUtil.asLocalDate(new Timestamp(container.get("created"))),
          container.has("modified") ? Optional.of(
              DateUtil.asLocalDate(new Timestamp(
                  container.get("modified")))) : Optional.empty(),
          toIntExact(container.get("failed_attempts")),
          getStaticCodes(container)
      ));
    }
  }

  public static class Encoder implements JsonEncoder<OtpTableRecord> {

    private final StaticOtpCodeTableCodec.Encoder staticOtpCodeEncoder;

    @Inject
    public Encoder(StaticOtpCodeTableCodec.Encoder staticOtpCodeEncoder) {
      this.staticOtpCodeEncoder = staticOtpCodeEncoder;
    }

    @Override
    public IContainer encode(OtpTableRecord otpTableRecord) {
      IContainer container = new Container();
      container.put("id", Value.from(otpTableRecord.getId().toString()));
      container.put("user_id", Value.from(otpTableRecord.getUserId()));
      container.put("secret", Value.from(otpTableRecord.getSecret()));
      container.put("label", Value.from(otpTableRecord.getLabel()));
      container.put("issuer", Value.from(otpTableRecord.getIssuer()));
      container.put("algorithm", Value.from(otpTableRecord.getAlgorithm()));
      // Cast to long because the decoder reads these keys as long and narrows them with
      // toIntExact.
      container.put("digits_length", Value.from((long) otpTableRecord.getDigitsLength()));
      container.put("period", Value.from((long) otpTableRecord.getPeriod()));
      // The pin is written only when present, so the decoder's has("pin") check gives
      // Optional.empty for a record without one.
      otpTableRecord.getPin()
          .ifPresent(pin -> container.put("pin", Value.from((long) pin)));
      container.put("pin_prepend", Value.from(otpTableRecord.isPinPrepend()));
      container.put("enabled", Value.from(otpTableRecord.isEnabled()));
      container.put("failed_attempts", Value.from((long) otpTableRecord.getFailedAttempts()));
      // Dates are stored as epoch milliseconds, and the decoder rebuilds them through new
      // Timestamp(millis) and DateUtil.asLocalDate.
      container.put("created", Value.from(DateUtil.toMillis(otpTableRecord.getCreated())));
      otpTableRecord.getModified()
          .ifPresent(modified -> container.put("modified",
              Value.from(DateUtil.toMillis(modified))));
      // A null list and an empty list both skip the key, and both decode back as an empty list.
      if (CollectionUtils.isNotEmpty(otpTableRecord.getStaticOtpCodeTables())) {
        final ContainerList<IContainer> staticOtpCodeContainerList = otpTableRecord
            .getStaticOtpCodeTables().stream()
            .map(staticOtpCodeEncoder::encode)
            .collect(Collectors.toCollection(ContainerList::new));
        container.put("static_otp_codes", Value.from(staticOtpCodeContainerList));
      }
      return container;
    }
  }
}
