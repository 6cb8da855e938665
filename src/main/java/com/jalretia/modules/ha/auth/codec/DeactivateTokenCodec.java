/*
 * Converts a DeactivateToken command to and from a container that stores the server id and the
 * token id. The encoder also adds an action entry holding HA_ACTION_NAME. The decoder reads back
 * the same two keys the encoder writes, so the key names on both sides must stay in step.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.DeactivateToken;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;

public class DeactivateTokenCodec {

  public static final String HA_ACTION_NAME = "AuthDeactivateToken";

  private static final String TOKEN_ID = "TOKEN_ID";

  public static class Decoder implements JsonDecoder<DeactivateToken> {

    @Override
    public Try<DeactivateToken> decode(IContainer container) {
      // Both keys must be present, and any failure while reading them or building the command is
      // raised inside the Try.of supplier; the action entry is not read back.
      return Try.of(() -> new DeactivateToken(container.get("SERVER_ID"), container.get(TOKEN_ID)));
    }
  }

  public static class Encoder implements JsonEncoder<DeactivateToken> {

    @Override
    public IContainer encode(DeactivateToken v) {
      IContainer container = new Container();
      container.put("SERVER_ID", Value.from(v.getServerId()));
      container.put(TOKEN_ID, Value.from(v.getTokenId()));
      container.put("action", Value.from(HA_ACTION_NAME));
      return container;
    }
  }

}
