/*
 * Converts a DeleteStaticCodesCommand to and from a container with the server id, the account id
 * and an action entry holding HA_ACTION_NAME. It also carries two independent optional entries, an
 * OTP id and a code. Each optional is written only when present and read back as empty when its
 * key is missing, so all four combinations of present and absent survive a round trip.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.DeleteStaticCodesCommand;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;

import java.util.Optional;

public class DeleteStaticCodesCodec {

  public static final String HA_ACTION_NAME = "AuthDeleteStaticCodes";

  private static final String OTP_ID = "OTP_ID";
  private static final String CODE = "CODE";

  public static class Decoder implements JsonDecoder<DeleteStaticCodesCommand> {

    @Override
    public Try<DeleteStaticCodesCommand> decode(IContainer container) {
      // Arguments follow constructor order: server, account, OTP id, code. Both optionals are read
      // the same way, so swapping the two lookups would exchange their values without any error.
      return Try.of(() -> new DeleteStaticCodesCommand(
          container.get("SERVER_ID"),
          container.get("accountId"),
          Optional.ofNullable(container.getOrDefault(OTP_ID, null)),
          Optional.ofNullable(container.getOrDefault(CODE, null))));
    }
  }

  public static class Encoder implements JsonEncoder<DeleteStaticCodesCommand> {

    @Override
    public IContainer encode(DeleteStaticCodesCommand command) {
      final IContainer container = new Container();
      container.put("SERVER_ID", Value.from(command.getServerId()));
      container.put("action", Value.from(HA_ACTION_NAME));
      container.put("accountId", Value.from(command.getUserId()));
      // Each optional is handled separately, so a command may carry a code with no OTP id, or an
      // OTP id with no code.
      command.getOtpId()
          .map(otpId -> container.put(OTP_ID, Value.from(command.getOtpId().get())));
      command.getCode()
          .map(code -> container.put(CODE, Value.from(command.getCode().get())));
      return container;
    }

  }

}
