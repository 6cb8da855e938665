/*
 * Converts a StaticOtpCodeTable row to and from a key-value container. UUIDs travel as strings,
 * and dates travel as long values from DateUtil.toMillis that are read back through a millisecond
 * Timestamp and DateUtil.asLocalDate. The use count travels as a long. The last-used date is
 * written only when present and read only when its key exists.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;
import com.jalretia.modules.auth.repository.DateUtil;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.sql.Timestamp;
import java.util.Optional;
import java.util.UUID;

import static com.tordara.jalretia.lib.container.contracts.IContainer.Value.from;

public class StaticOtpCodeTableCodec {

  public static class Decoder implements JsonDecoder<StaticOtpCodeTable> {

    @Override
    public Try<StaticOtpCodeTable> decode(IContainer container) {
      // Every cast and conversion runs inside the supplier given to Try.of. UUID.fromString throws
      // IllegalArgumentException on a malformed id. Math.toIntExact throws ArithmeticException
      // outside the int range, so 3L becomes 3 but 2147483648L fails.
      return Try.of(() -> new StaticOtpCodeTable(
          UUID.fromString((String) container.get("id")),
          UUID.fromString((String) container.get("otp_id")),
          (String) container.get("code"),
          (Boolean) container.get("enabled"),
          DateUtil.asLocalDate(new Timestamp((Long) container.get("created"))),
          container.has("last_used") ?
              Optional.of(DateUtil
                  .asLocalDate(new Timestamp((Long) container.get("last_used")))) : Optional.empty(),
          Math.toIntExact((Long) container.get("used"))
      ));
    }
  }

  public static class Encoder implements JsonEncoder<StaticOtpCodeTable> {

    @Override
    public IContainer encode(StaticOtpCodeTable staticOtpCodeTable) {
      IContainer container = new Container();
      container.put("id", from(staticOtpCodeTable.getId().toString()));
      container.put("otp_id", from(staticOtpCodeTable.getOtpId().toString()));
      container.put("code", from(staticOtpCodeTable.getCode()));
      container.put("enabled", from(staticOtpCodeTable.isEnabled()));
      container.put("created", from(DateUtil.toMillis(staticOtpCodeTable.getCreated())));
      staticOtpCodeTable.getLastUsed().ifPresent(
          lastUsed -> container.put("last_used", from(DateUtil.toMillis(lastUsed)))
      );
      // The count is widened to long to match the decoder's (Long) cast before toIntExact narrows
      // it back.
      container.put("used", from((long) staticOtpCodeTable.getUsed()));
      return container;
    }
  }
}
