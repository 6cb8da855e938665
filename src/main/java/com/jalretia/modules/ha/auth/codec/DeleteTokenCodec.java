/*
 * Converts a DeleteToken command to and from a container holding the server id and the token id;
 * the encoder also adds an action entry holding HA_ACTION_NAME. The key layout matches
 * DeactivateTokenCodec, so in encoded form only the action value separates the two commands.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.DeleteToken;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainer.Value;

public class DeleteTokenCodec {

  public static final String HA_ACTION_NAME = "AuthDeleteToken";
  private static final String TOKEN_ID = "TOKEN_ID";

  public static class Decoder implements JsonDecoder<DeleteToken> {

    @Override
    public Try<DeleteToken> decode(IContainer container) {
      // Both keys are required, and the action entry is not read back.
      return Try.of(() -> new DeleteToken(container.get("SERVER_ID"), container.get(TOKEN_ID)));
    }
  }

  public static class Encoder implements JsonEncoder<DeleteToken> {

    @Override
    public IContainer encode(DeleteToken v) {
      IContainer container = new Container();
      container.put("SERVER_ID", Value.from(v.getServerId()));
      container.put(TOKEN_ID, Value.from(v.getTokenId()));
      container.put("action", Value.from(HA_ACTION_NAME));
      return container;
    }
  }
}
