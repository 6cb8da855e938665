/*
 * Converts an UpdateOtpCommand to and from a key-value container. Along with the server id, user
 * id and OTP id, the command's action enum travels by its name(). Its parameters travel as a
 * nested container, stored as the model returns them.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.UpdateOtpCommand;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import static com.tordara.jalretia.lib.container.contracts.IContainer.Value.from;

public class UpdateOtpCodec {

  public static final String HA_ACTION_NAME = "AuthUpdateOTP";

  private static final String OTP_ID = "OTP_ID";
  private static final String COMMAND_ACTION_NAME = "COMMAND_ACTION";
  private static final String COMMAND_ACTION_PARAMS_CONTAINER = "COMMAND_ACTION_PARAMS";

  public static class Decoder implements JsonDecoder<UpdateOtpCommand> {

    @Override
    public Try<UpdateOtpCommand> decode(IContainer container) {
      // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
      // constant of UpdateOtpCommand.Action, and NullPointerException for a null name; both happen
      // inside the supplier given to Try.of.
      return Try.of(() -> new UpdateOtpCommand(
              (String) container.get("SERVER_ID"),
              (String) container.get("accountId"),
              (String) container.get(OTP_ID),
              UpdateOtpCommand.Action.valueOf((String) container.get(COMMAND_ACTION_NAME)),
              (IContainer) container.get(COMMAND_ACTION_PARAMS_CONTAINER)
          )
      );
    }
  }

  public static class Encoder implements JsonEncoder<UpdateOtpCommand> {

    @Override
    public IContainer encode(UpdateOtpCommand command) {
      IContainer container = new Container();
      container.put("SERVER_ID", from(command.getServerId()));
      container.put("action", from(HA_ACTION_NAME));
      container.put("accountId", from(command.getUserId()));
      container.put(OTP_ID, from(command.getOtpId()));
      // name() gives the exact constant name that the decoder's valueOf needs to match.
      container.put(COMMAND_ACTION_NAME, from(command.getAction().name()));
      container.put(COMMAND_ACTION_PARAMS_CONTAINER, from(command.getActionParams()));
      return container;
    }
  }
}
