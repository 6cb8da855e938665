/*
 * Converts an ActivateToken command to and from a key-value Container for the auth HA actions.
 * Encoder writes the server id and the token id plus an "action" tag, and Decoder rebuilds the
 * token from the same two keys.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.ActivateToken;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

public class ActivateTokenCodec {

  private static final String TOKEN_ID = "TOKEN_ID";
  public static final String HA_ACTION_NAME = "AuthActivateToken";

  public static class Encoder implements JsonEncoder<ActivateToken> {

    @Override
    public IContainer encode(ActivateToken v) {
      IContainer container = new Container();
      container.put("SERVER_ID", IContainer.Value.from(v.getServerId()));
      container.put("TOKEN_ID", IContainer.Value.from(v.getTokenId()));
      // The "action" entry carries HA_ACTION_NAME, and Decoder never reads it back.
      container.put("action", IContainer.Value.from(HA_ACTION_NAME));
      return container;
    }
  }

  public static class Decoder implements JsonDecoder<ActivateToken> {

    public Decoder() {
    }

    @Override
    public Try<ActivateToken> decode(IContainer container) {
      // The two reads are positional, server id first and then token id, to match the
      // ActivateToken constructor.
      return Try.of(() -> new ActivateToken(
          container.get("SERVER_ID"),
          container.get("TOKEN_ID")
      ));
    }
  }
}
