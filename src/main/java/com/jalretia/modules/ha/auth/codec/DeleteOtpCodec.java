/*
 * Converts a DeleteOtpCommand to and from a container holding the server id, the account id and an
 * optional OTP id, plus an action entry holding HA_ACTION_NAME. The OTP id is the only optional
 * part: the encoder writes it only when present, and the decoder turns a missing key into an empty
 * Optional.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.DeleteOtpCommand;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;

import java.util.Optional;

public class DeleteOtpCodec {

  public static final String HA_ACTION_NAME = "AuthDeleteOtp";
  private static final String OTP_ID = "OTP_ID";

  public static class Decoder implements JsonDecoder<DeleteOtpCommand> {

    @Override
    public Try<DeleteOtpCommand> decode(IContainer container) {
      // getOrDefault with a null default, wrapped in Optional.ofNullable, makes a container
      // without OTP_ID decode to Optional.empty instead of failing.
      return Try.of(() -> new DeleteOtpCommand(
          container.get("SERVER_ID"),
          container.get("accountId"),
          Optional.ofNullable(container.getOrDefault(OTP_ID, null))));
    }
  }

  public static class Encoder implements JsonEncoder<DeleteOtpCommand> {

    @Override
    public IContainer encode(DeleteOtpCommand command) {
      IContainer container = new Container();
      container.put("SERVER_ID", Value.from(command.getServerId()));
      container.put("accountId", Value.from(command.getUserId()));
      container.put("action", Value.from(HA_ACTION_NAME));
      // When the OTP id is absent the key is left out entirely rather than written with a null
      // value.
      command.getOtpId()
          .map(otpId -> container.put(OTP_ID, Value.from(command.getOtpId().get())));
      return container;
    }
  }

}
