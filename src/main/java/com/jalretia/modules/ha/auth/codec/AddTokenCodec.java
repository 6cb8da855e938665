/*
 * Encodes and decodes AddToken, which is a server id paired with one Token nested as its own
 * container under TOKEN. The Token fields are handled by the injected Token encoder and decoder.
 * This codec only adds the server id and the "action" tag around them.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.ha.auth.JsonDecoder;
import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.model.AddToken;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import javax.inject.Inject;

public class AddTokenCodec {

  private static final String TOKEN = "TOKEN";
  public static final String HA_ACTION_NAME = "AuthAddToken";

  public static class Encoder implements JsonEncoder<AddToken> {

    private final JsonEncoder<Token> tokenEncoder;

    @Inject
    public Encoder(JsonEncoder<Token> tokenEncoder) {
      this.tokenEncoder = tokenEncoder;
    }

    @Override
    public IContainer encode(AddToken v) {
      IContainer container = new Container();
      container.put("SERVER_ID", IContainer.Value.from(v.getServerId()));
      // tokenEncoder produces the nested token container, so whatever keys it writes must be the
      // ones tokenDecoder reads in Decoder.
      container.put(TOKEN, IContainer.Value.from(tokenEncoder.encode(v.getToken())));
      container.put("action", IContainer.Value.from(HA_ACTION_NAME));
      return container;
    }
  }

  public static class Decoder implements JsonDecoder<AddToken> {

    private final JsonDecoder<Token> tokenDecoder;

    @Inject
    public Decoder(JsonDecoder<com.jalretia.modules.auth.entities.Token> tokenDecoder) {
      this.tokenDecoder = tokenDecoder;
    }

    @Override
    public Try<AddToken> decode(IContainer container) {
      // getOrThrow unwraps the nested token result inside Try.of, so a failed token decode fails
      // this decode too.
      return Try.of(() -> new AddToken(
          container.get("SERVER_ID"),
          tokenDecoder.decode(container.get(TOKEN)).getOrThrow()
      ));
    }
  }
}
